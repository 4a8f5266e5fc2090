/*
 * Holds the outcome of a file download: a message, plus two separate flags for whether the file
 * was downloaded and whether an error occurred. Until set, these fields are null and false.
 */
package de.calvania.specialpro.models;

public class FileDownloadResult {
    String mMessage;
    boolean mIsDownloaded;
    boolean mHasError;

    public String getMessage() {
        return mMessage;
    }
    public void setMessage(String value) {
        mMessage = value;
    }
    public boolean isDownloaded() {
        return mIsDownloaded;
    }

    public void setIsDownloaded(boolean value) {
        mIsDownloaded = value;
    }
    public boolean hasError() {
        return mHasError;
    }
    public void setHasError(boolean value) {
        mHasError = value;
    }
}
