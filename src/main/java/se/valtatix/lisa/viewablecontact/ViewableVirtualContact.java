/*
 * Shows a contact that has no picture of its own: the list icon and the avatar are both fixed
 * images, whatever the wrapped contact holds.
 */
package se.valtatix.lisa.viewablecontact;

import org.eclipse.swt.graphics.Image;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.viewablecontact.ViewableContactContact;

public class ViewableVirtualContact extends ViewableContactContact {
    public ViewableVirtualContact(Contact virtualContact, ContactAvatarCache avatarCache) {
        super(virtualContact, avatarCache);
    }

    @Override
    public Image getImage(ResourceHolder.ImageSizes iconSize) {
        // Picks the size-specific global vCard image, so this icon scales with the requested size,
        // unlike the avatar below.
        Image icon = ResourceHolder.SizedImages.VCARD_GLOBAL.getImage(iconSize);
        return icon;
    }

    /**
     * The callback is never used and no avatar lookup starts; the fixed unknown-contact image is
     * returned at once.
     */
    @Override
    public Image getAvatar(ContactAvatarCache.AvatarCallback avatarCallback) {
        // virtual contact or unknown contact
        return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
    }
    
}
