/*
 * Base class for live contacts. Subclasses install a Wrapper with setWrapper, and every column
 * read goes through that wrapper. Column names are mapped to CommonFields by toString, and an
 * unknown name or an unsupported field returns the caller's default. A live contact can merge with
 * another contact only when that contact holds a server Contact and both numbers convert to the
 * same E.164 number.
 */
package se.valtatix.lisa.viewablecontact;

import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Label;

import se.valtatix.commons.util.PhoneNumberUtils;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.viewablecontact.ViewableContact;

/**
 * Superclass for any "live" contacts, i.e. Extensions, Callgroups
 * and External numbers, and Queues.
 */
public abstract class ViewableContactLive extends ViewableContact {

    /**
     * Built once at class load from every CommonFields constant, keyed by its toString, so a
     * column name can be turned back into its field.
     */
    static final HashMap<String, Contact.CommonFields> COLUMN_NAMES = new HashMap<>();
    static {
        for (Contact.CommonFields field : Contact.CommonFields.values()) {
            COLUMN_NAMES.put(field.toString(), field);
        }
    }

    public ViewableContactLive(ResourceHolder.SizedImages image) {
        super(image);
    }

    @Override
    public final boolean isCombineableWith(ViewableContact otherContact) {
        // Both numbers are normalized, so a local form and an international form of one number
        // compare equal. A null conversion on this side never matches.
        if (otherContact.getContact() != null) {
            Contact contact = otherContact.getContact();
            String otherContactsE164Anumber = PhoneNumberUtils.convertToE164(contact.getField(Contact.CommonFields.ANUMBER).getValue());
            String e164Anumber = PhoneNumberUtils.convertToE164(mWrapper.getAnumber());
            return (e164Anumber != null && e164Anumber.equals(otherContactsE164Anumber));
        } else {
            return false;
        }
    }

    @Override
    public String getValueForColumn(Contact.CommonFields field, String ifNotPresent) {
        String value = null;

        // Only these six fields are backed by the wrapper. Any other field, or a null from the
        // wrapper, yields ifNotPresent.
        if (Contact.CommonFields.ANUMBER == field) {
            value = mWrapper.getAnumber();
        } else if (Contact.CommonFields.FIRSTNAME == field) {
            value = mWrapper.getFirstName();
        } else if (Contact.CommonFields.DISPLAYNAME == field) {
            value = mWrapper.getDisplayName();
        } else if (Contact.CommonFields.EMAIL == field) {
            value = mWrapper.getEmail();
        } else if (Contact.CommonFields.LASTNAME == field) {
            value = mWrapper.getLastName();
        } else if (Contact.CommonFields.MOBILE == field) {
            value = mWrapper.getMobile();
        }

        if (value == null) {
            value = ifNotPresent;
        }

        return value;
    }

    @Override
    public String getValueForColumn(String columnName, String ifNotPresent) {
        // An unknown name returns ifNotPresent without touching the wrapper.
        Contact.CommonFields field = COLUMN_NAMES.get(columnName);
        if (field != null) {
            return getValueForColumn(field, ifNotPresent);
        }

        return ifNotPresent;
    }

    @Override
    public void setVisualRepresentation(ResourceHolder.ImageSizes imageSize, Label image, Label mainLabel, Label smallLabel) {
        image.setImage(getImage(imageSize));
        mainLabel.setText(getValueForColumn(Contact.CommonFields.DISPLAYNAME, ""));
        smallLabel.setText(getValueForColumn(Contact.CommonFields.ANUMBER, ""));
    }

    @Override
    public Image getAvatar(ContactAvatarCache.AvatarCallback avatarCallback) {
        // The callback is unused, and every live contact gets the generic unknown-contact image.
        return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
    }

    /**
     * Must be called in the subclass constructor before any column read, since mWrapper starts out
     * null.
     */
    protected void setWrapper(Wrapper wrapper) {
        mWrapper = wrapper;
    }

    private Wrapper mWrapper;
}
