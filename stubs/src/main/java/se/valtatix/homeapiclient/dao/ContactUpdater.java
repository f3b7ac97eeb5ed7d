/*
 * Stand-in for the maker's home API library (not the maker's code): the pending edits of one contact
 * (changed fields and an avatar change), collected locally and sent by HomeUser.uploadContact.
 */
package se.valtatix.homeapiclient.dao;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContactUpdater {

    private final Map<String, String> mFields = new LinkedHashMap<>();
    private File mAvatar;
    private boolean mRemoveAvatar;

    /** Sets the changed fields (key to new value), replacing the ones set before. */
    public void setFields(Map<String, String> fields) {
        mFields.clear();
        if (fields != null) {
            mFields.putAll(fields);
        }
    }

    /** True when there is anything to send. */
    public boolean doUpdate() {
        return !mFields.isEmpty() || mAvatar != null || mRemoveAvatar;
    }

    /** Sets the image file to upload as the new avatar. */
    public void updateAvatar(File image) {
        mAvatar = image;
        mRemoveAvatar = false;
    }

    /** Asks to remove the avatar. */
    public void removeAvatar() {
        mAvatar = null;
        mRemoveAvatar = true;
    }

    public Map<String, String> getFields() {
        return mFields;
    }

    public File getAvatar() {
        return mAvatar;
    }

    public boolean isRemoveAvatar() {
        return mRemoveAvatar;
    }

    /** Forgets the edits once they were sent. */
    public void clear() {
        mFields.clear();
        mAvatar = null;
        mRemoveAvatar = false;
    }
}
