/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * An item backed by a media provider row and its local file, as the media store directories and
 * the upload manager publish it.
 */
package org.cybergarage.upnp.std.av.server.object.item.db;

import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.cybergarage.xml.Node;

public class MediaStoreItemNode extends ItemNode {
    private String mFilePath;
    private long mContentLength;
    private String mMimeType;
    private String mThumbnailFile;
    private short mThumbWidth;
    private short mThumbHeight;
    private boolean mNeedConvert;
    private int mDBItemID;
    private long mLastModified;
    private int mHttpPort;
    private long mDuration;
    private String mResolution;

    public MediaStoreItemNode(String filePath, long contentLength, String mimeType,
            String thumbnailPath) {
        this(filePath, contentLength, mimeType, thumbnailPath, (short) 0, (short) 0, false);
    }

    public MediaStoreItemNode(String filePath, long contentLength, String mimeType,
            String thumbnailPath, short thumbWidth, short thumbHeight, boolean isNeedConvert) {
        mFilePath = filePath;
        mContentLength = contentLength;
        mMimeType = mimeType;
        mThumbnailFile = thumbnailPath;
        mThumbWidth = thumbWidth;
        mThumbHeight = thumbHeight;
        mNeedConvert = isNeedConvert;
    }

    /** A copy with the same fields, attributes, properties and resources (no child objects). */
    public Object clone() {
        MediaStoreItemNode node = new MediaStoreItemNode(mFilePath, mContentLength, mMimeType,
                mThumbnailFile, mThumbWidth, mThumbHeight, mNeedConvert);
        node.set(this);
        node.mDBItemID = mDBItemID;
        node.mLastModified = mLastModified;
        node.mHttpPort = mHttpPort;
        node.mDuration = mDuration;
        node.mResolution = mResolution;
        return node;
    }

    /** True for the same node, and for a String equal to this node's file path. */
    public boolean equals(Object o) {
        if (o instanceof String) {
            return o.equals(mFilePath);
        }
        return super.equals(o);
    }

    public String getmFilePath() {
        return mFilePath;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public long getContentLength() {
        return mContentLength;
    }

    public int getDBItemID() {
        return mDBItemID;
    }

    public void setDBItemID(int id) {
        mDBItemID = id;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long time) {
        mLastModified = time;
    }

    public int getHttpPort() {
        return mHttpPort;
    }

    public void setHttpPort(int port) {
        mHttpPort = port;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public String getResolution() {
        return mResolution;
    }

    public void setResolution(String resolution) {
        mResolution = resolution;
    }

    /** protocolInfo of the main resource, "" when none. */
    public String getProtocolInfo() {
        Node res = getProperty(RES);
        return res == null ? "" : res.getAttributeValue(ResourceNode.PROTOCOL_INFO);
    }

    public String getThumbnailFile() {
        return mThumbnailFile;
    }

    public void setThumbnailFile(String path) {
        mThumbnailFile = path;
    }

    public void setThumbnailResolution(short width, short height) {
        mThumbWidth = width;
        mThumbHeight = height;
    }

    public short getThumbnailWidth() {
        return mThumbWidth;
    }

    public short getThumbnailHeight() {
        return mThumbHeight;
    }

    public boolean isNeedConvert() {
        return mNeedConvert;
    }
}
