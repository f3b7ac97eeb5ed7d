package se.valtatix.tdp.viewablecontact;

import org.eclipse.swt.graphics.Image;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.DummyContact;
import se.valtatix.tdp.ResourceHolder;

/**
 * Shows a caller with no matching address-book contact by backing the inherited contact logic with
 * a DummyContact built here. That contact holds an optional first name, or a copy of another
 * adapter's fields, so all field reads of ViewableContactContact work unchanged. The avatar is a
 * fixed image chosen at construction, and the display name is a number rather than a name.
 */
public class ViewableContactUnknown extends ViewableContactContact {

    private final ResourceHolder.Images mAvatar;
    private final DummyContact mDummyContact;

    public ViewableContactUnknown(String anumber) {
        // Defaults the first name to the translated unknown-caller text and the avatar to the
        // unknown-contact image.
        this(anumber, I18nString.Unknown_Caller.toString(), ResourceHolder.Images.UNKNOWN_CONTACT);
    }

    public ViewableContactUnknown(String anumber, String firstname, ResourceHolder.Images avatar) {
        super(ResourceHolder.SizedImages.UNKNOWN_GRAY);
        mDummyContact = new DummyContact(anumber, Contact.ContactType.PERSONAL, null);
        // A null first name adds no FIRSTNAME field, so name lookups then fall back to
        // ifNotPresent.
        if (firstname != null) {
            mDummyContact.addField(Contact.CommonFields.FIRSTNAME, firstname);
        }
        mAvatar = avatar;
        setContact(mDummyContact);
    }

    public ViewableContactUnknown(ContactAdapter template) {
        super(ResourceHolder.SizedImages.UNKNOWN_GRAY);
        mDummyContact = new DummyContact(null, Contact.ContactType.PERSONAL, null);
        if (template != null && template.getContact() != null) {
            Contact contact = template.getContact();
            // Copies every field value of the template's contact. A null template, or one without
            // a contact, leaves the dummy with no copied fields.
            for (String key : contact.getFieldKeys()) {
                mDummyContact.addField(key, contact.getField(key).getValue());
            }
        }
        mAvatar = ResourceHolder.Images.UNKNOWN_CONTACT;
        setContact(mDummyContact);
    }

    @Override
    public Image getAvatar(ContactAvatarCache.AvatarCallback avatarCallback) {
        return mAvatar.getImage();
    }

    /**
     * This is the same instance installed as the contact, so fields added to it later show up in
     * every read.
     */
    public DummyContact getDummyContact() {
        return mDummyContact;
    }

    @Override
    public String getDisplayName() {
        String name = this.getAnumber();
        if (name == null) {
            name = this.getMessageNumber();
        }
        return name;
    }

}
