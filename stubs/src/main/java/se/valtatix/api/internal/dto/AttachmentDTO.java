/*
 * Stand-in for the maker's API library (not the maker's code): a file attached to a chat message.
 */
package se.valtatix.api.internal.dto;

public class AttachmentDTO {

    private String mUuid;
    private String mFileName;
    private Integer mFileSize;

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public Integer getFileSize() {
        return mFileSize;
    }

    public void setFileSize(Integer fileSize) {
        mFileSize = fileSize;
    }
}
