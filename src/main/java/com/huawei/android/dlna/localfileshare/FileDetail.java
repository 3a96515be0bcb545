/*
 * Per-row cache for the file list. It holds the File, a soft-referenced thumbnail that the garbage
 * collector may clear, and a description string filled in later. It also holds a flag that starts
 * true and is cleared once a thumbnail load returns nothing.
 */
package com.huawei.android.dlna.localfileshare;

import android.graphics.Bitmap;

import java.io.File;
import java.lang.ref.SoftReference;

public class FileDetail {
    private SoftReference<Bitmap> mBitmap;
    private File mFile;
    private String mFileDetail = null;
    private boolean hasThumbnailFlag = true;

    public SoftReference<Bitmap> getBitmap() {
        return mBitmap;
    }

    public void setBitmap(SoftReference<Bitmap> bitmap) {
        this.mBitmap = bitmap;
    }

    public File getFile() {
        return mFile;
    }

    public void setFile(File file) {
        this.mFile = file;
    }

    public String getDescription() {
        return mFileDetail;
    }

    public void setDescription(String description) {
        this.mFileDetail = description;
    }

    public boolean isHasThumbnailFlag() {
        return hasThumbnailFlag;
    }

    public void setHasThumbnailFlag(boolean hasThumbnailFlag) {
        this.hasThumbnailFlag = hasThumbnailFlag;
    }

}
