/*
 * Stand-in for the Easemob chat SDK: an image message's content. The app sets width and height
 * by reflection, so they are fields of this class. Sending "uploads" the local file: in-process,
 * its remote and thumbnail URLs are the file's own URL.
 */
package com.easemob.chat;

import android.net.Uri;

import java.io.File;

public class ImageMessageBody extends MessageBody {
    private final File mFile;
    private String mRemoteUrl;
    private String mThumbnailUrl;
    private boolean mSendOriginal;
    private int width;
    private int height;

    public ImageMessageBody(File file) {
        mFile = file;
    }

    /**
     * Stored but unused: upload sends the file as is, where the Easemob SDK compresses unless the
     * original is asked for.
     */
    public void setSendOriginalImage(boolean sendOriginal) {
        mSendOriginal = sendOriginal;
    }

    public String getLocalUrl() {
        return mFile.getAbsolutePath();
    }

    public String getRemoteUrl() {
        return mRemoteUrl;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The upload a send does; false when the file is missing. */
    boolean upload() {
        if (!mFile.isFile()) {
            return false;
        }
        mRemoteUrl = Uri.fromFile(mFile).toString();
        mThumbnailUrl = mRemoteUrl;
        return true;
    }
}
