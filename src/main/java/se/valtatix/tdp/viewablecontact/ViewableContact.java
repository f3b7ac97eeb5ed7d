/*
 * Adds UI concerns to a contact view: a sized image set chosen by the subclass, a hook to fill a
 * row of labels, and per-column highlight marks for search results. Highlights are kept in three
 * independent sets keyed by table column, each set and queried separately and all emptied together
 * by clearHighlights. Conversation hooks map to contact fields: display name to the formatted
 * name, SMS number to the mobile field. No extension observable is supplied.
 */
package se.valtatix.tdp.viewablecontact;

import java.util.HashSet;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.messaging.ConversationContactAdapter;

public abstract class ViewableContact extends ConversationContactAdapter {

    public static final Point CONTACT_BADGE_SMALL_SIZE = new Point(230, 50);
    /**
     * Replaceable through setImage, and getImage always reads the current set.
     */
    private ResourceHolder.SizedImages mImage;

    public ViewableContact(ResourceHolder.SizedImages image) {
        mImage = image;
    }

    public Image getImage(ResourceHolder.ImageSizes imageSize) {
        return mImage.getImage(imageSize);
    }

    protected void setImage(ResourceHolder.SizedImages image) {
        mImage = image;
    }

    /**
     * Subclasses fill all three labels, for example the image, the display name and a number.
     */
    public abstract void setVisualRepresentation(ResourceHolder.ImageSizes imageSize, Label image, Label mainLabel, Label smallLabel);

    /**
     * Defaults to false; ViewableContactContact delegates to the other contact's implementation of
     * this method.
     */
    public boolean isCombineableWith(ViewableContact otherContact) {
        return false;
    }

    public String getMessageNumber() {
        return null;
    }

    /**
     * Membership only: marking a column twice has no extra effect, and a column can sit in several
     * sets at once.
     */
    private final HashSet<TableColumn> highlights = new HashSet<>();
    private final HashSet<TableColumn> fuzzy = new HashSet<>();
    private final HashSet<TableColumn> levenshtein = new HashSet<>();

    public boolean getHighlight(TableColumn field) {
        return highlights.contains(field);
    }

    public void setHighlight(TableColumn field) {
        highlights.add(field);
    }

    public void setFuzzyHighlight(TableColumn field) {
        fuzzy.add(field);
    }

    public boolean getFuzzyHighlight(TableColumn field) {
        return fuzzy.contains(field);
    }

    public void setLevenshteinHighlight(TableColumn field) {
        levenshtein.add(field);
    }

    public boolean getLevenshteinHighlight(TableColumn field) {
        return levenshtein.contains(field);
    }

    public void clearHighlights() {
        highlights.clear();
        fuzzy.clear();
        levenshtein.clear();
    }

    @Override
    public Image getAvatar(ContactAvatarCache.AvatarCallback avatarCallback) {
        return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
    }

    public String getAnumber() {
        return getValueForColumn(Contact.CommonFields.ANUMBER, null);
    }


    @Override
    public String getDisplayName() {
        return getFormattedName();
    }

    @Override
    public String getSmsNumber() {
        // Null when the contact has no mobile field.
        return getValueForColumn(Contact.CommonFields.MOBILE, null);
    }

    @Override
    public ExtensionHandler.ExtensionObservable getExtensionObservable() {
        return null;
    }
}
