/*
 * Wraps an address-book Contact so that every field read goes through the two final
 * getValueForColumn overloads. The string overload maps labels of common fields back to the enum
 * overload, so a synthetic DISPLAYNAME is produced for both. Avatars come from a
 * ContactAvatarCache keyed by the numeric contact id. The protected constructor lets subclasses
 * install their own contact later through setContact.
 */
package se.valtatix.tdp.viewablecontact;

import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Label;

import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactField;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.Utils;

public class ViewableContactContact extends ViewableContact {

    /**
     * Both arguments are required, and null for either throws IllegalArgumentException.
     */
    public ViewableContactContact(Contact contact, ContactAvatarCache avatarPicker) {
        super(ResourceHolder.SizedImages.VCARD);
        if (contact == null || avatarPicker == null)
            throw new IllegalArgumentException();
        mAvatarPicker = avatarPicker;
        setContact(contact);
    }

    protected ViewableContactContact(ResourceHolder.SizedImages sizedImage) {
        super(sizedImage);
        mAvatarPicker = null;
    }

    @Override
    public Image getAvatar(ContactAvatarCache.AvatarCallback avatarCallback) {
        // Only ids made up entirely of digits reach the cache: "42" becomes key 42, while "abc" or
        // a null id falls back to the unknown-contact image. The contact's hasAvatar flag is
        // passed to the cache together with the callback.
        if (mAvatarPicker != null && mContact != null && mContact.getId() != null && mContact.getId().matches("[0-9]+")) {
            return mAvatarPicker.retrieveAvatar(new ContactEntityKey(Integer.parseInt(mContact.getId())), avatarCallback, mContact.hasAvatar());
        }
        return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
    }

    @Override
    public final String getValueForColumn(Contact.CommonFields columnName, String ifNotPresent) {
        // DISPLAYNAME is built from first and last name with "" defaults, so it is never
        // blank-checked field by field. With only a first name set the result keeps its trailing
        // space, as "<first> ". When Utils.trimToNull returns null for the joined text,
        // ifNotPresent is returned.
        if (columnName == Contact.CommonFields.DISPLAYNAME) {
            String result = getValueForColumn(Contact.CommonFields.FIRSTNAME, "") + " " + getValueForColumn(Contact.CommonFields.LASTNAME, "");
            if (Utils.trimToNull(result) != null) {
                return result;
            }
            return ifNotPresent;
        }
        return mContact.getField(columnName).getValue(ifNotPresent);
    }

    /**
     * Built once in the static block, mapping each CommonFields constant's toString() text to that
     * constant.
     */
    static final HashMap<String, Contact.CommonFields> mFieldNames = new HashMap<>();

    static {
        for (Contact.CommonFields field : Contact.CommonFields.values()) {
            mFieldNames.put(field.toString(), field);
        }
    }

    @Override
    public final String getValueForColumn(String fieldLabel, String ifNotPresent) {
        Contact.CommonFields f = mFieldNames.get(fieldLabel);
        if (f != null) {
            return getValueForColumn(f, ifNotPresent);
        }
        // Labels that are not common fields are looked up as custom fields, and the null check
        // covers keys the contact lacks.
        ContactField contactField = mContact.getField(fieldLabel);
        if (contactField != null) {
            return contactField.getValue(ifNotPresent);
        }
        return ifNotPresent;
    }

    @Override
    public final boolean isCombineableWith(ViewableContact otherContact) {
        // A contact-backed partner is refused outright. Otherwise the other side decides, with
        // this object as its argument.
        if (otherContact.getContact() != null) return false;
        return otherContact.isCombineableWith(this);
    }

    private Contact mContact;
    private final ContactAvatarCache mAvatarPicker;

    @Override
    public final Contact getContact() {
        return mContact;
    }

    @Override
    public final void setVisualRepresentation(ResourceHolder.ImageSizes imageSize, Label image, Label mainLabel, Label smallLabel) {
        image.setImage(getImage(imageSize));
        mainLabel.setText(getDisplayName());
        // Uses "" rather than null, so the label never shows a missing A-number as null.
        smallLabel.setText(this.getValueForColumn(Contact.CommonFields.ANUMBER, ""));
    }

    @Override
    public String getMessageNumber() {
        return getContact().getField(Contact.CommonFields.MOBILE).getValue();
    }

    protected final void setContact(Contact contact) {
        mContact = contact;
    }
}
