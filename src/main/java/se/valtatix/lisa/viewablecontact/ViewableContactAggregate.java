/*
 * Presents a server contact and a live contact as a single entry. Field values come from the
 * server contact first and fall back to the live one. Image, profile status, operator message,
 * call group, refer, queue, tracker and labels all come from the live part, while the avatar comes
 * from the server contact. Both parts can be read back, which the directory does when it refreshes
 * the server part.
 */
package se.valtatix.lisa.viewablecontact;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Label;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactContact;
import se.valtatix.topclient.Callgroup;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.Refer;
import se.valtatix.topclient.facade.ExtensionTracker;

/**
 * A view of a combination of a contact and a live contact, preferring the contact values
 */
public class ViewableContactAggregate extends ViewableContact {

    private final ViewableContactContact contact;
    private final ViewableContactLive liveContact;

    public ViewableContactAggregate(ViewableContactContact iContact, ViewableContactLive iLiveContact) {
        // No image is passed to the superclass, because getImage always delegates to the live
        // contact.
        super(null);
        this.contact = iContact;
        this.liveContact = iLiveContact;
    }

    @Override
    public final Image getImage(ResourceHolder.ImageSizes iconSize) {
        return liveContact.getImage(iconSize);
    }

    @Override
    public final String getValueForColumn(String fieldLabel, String ifNotPresent) {
        // The _PROFILE column is answered from the live contact's profile status rather than from
        // any stored field.
        if (fieldLabel != null && "_PROFILE".equals(fieldLabel)) {
            return liveContact.getCurrentProfileStatus();
        }

        // Null is passed as the fallback so a missing server value can be detected and the live
        // value tried. Example: a server contact without email but an extension with one yields
        // the extension's email. When both lack it, ifNotPresent is returned.
        String value = contact.getValueForColumn(fieldLabel, null);
        if (value == null) {
            value = liveContact.getValueForColumn(fieldLabel, ifNotPresent);
        }
        return value;
    }

    @Override
    public final boolean isCombineableWith(ViewableContact otherContact) {
        // Always false, so the directory never re-merges an aggregate through isCombineableWith.
        // It is refreshed only by id.
        return false;
    }

    @Override
    public final Callgroup getCallgroup() {
        return liveContact.getCallgroup();
    }

    @Override
    public final Contact getContact() {
        return contact.getContact();
    }

    @Override
    public final ExtensionTracker getExtensionTracker() {
        return liveContact.getExtensionTracker();
    }

    @Override
    public final Refer getRefer() {
        return liveContact.getRefer();
    }

    @Override
    public final Queue getQueue() {
        return liveContact.getQueue();
    }

    @Override
    public final String getCurrentProfileStatus() {
        return liveContact.getCurrentProfileStatus();
    }

    @Override
    public final String getCurrentOperatorMessage() {
        return liveContact.getCurrentOperatorMessage();
    }

    @Override
    public final String getMessageNumber() {
        // The mobile number follows the same order: the server value first, then the live contact,
        // else an empty string.
        return getValueForColumn(Contact.CommonFields.MOBILE, "");
    }

    @Override
    public final void setVisualRepresentation(ResourceHolder.ImageSizes imageSize, Label image, Label mainLabel, Label smallLabel) {
        liveContact.setVisualRepresentation(imageSize, image, mainLabel, smallLabel);
    }

    public ViewableContactContact getViewableContactContact() {
        return contact;
    }

    public ViewableContactLive getViewableContactLive() {
        return liveContact;
    }

    @Override
    public ExtensionHandler.ExtensionObservable getExtensionObservable() {
        return liveContact.getExtensionObservable();
    }

    @Override
    public Image getAvatar(ContactAvatarCache.AvatarCallback avatarCallback) {
        return contact.getAvatar(avatarCallback);
    }

    @Override
    public String getFormattedName() {
        // For queue contacts, we use the description
        if (liveContact instanceof ViewableContactQueue) {
            // A queue entry shows the queue's description, or its number when the description is
            // blank, instead of the base name formatting.
            return liveContact.getFormattedName();
        } else {
            return super.getFormattedName();
        }
    }
}
