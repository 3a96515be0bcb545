/*
 * Holds one entry shown in a DLNA browse list: display name, icon URI or decoded bitmap, media
 * type, the UDN of the source media server, and the UPnP ItemNode and Device it came from. It also
 * carries container details when the entry is a folder. Callers fill it through the constructors
 * and setters. getItemNodeMetaData joins the device's DIDL-Lite header, the node's text and a
 * closing tag into one metadata string. judgeMediaType derives a media category from the icon URI
 * or the stored type.
 */
package com.huawei.android.dlna.util;

import android.graphics.Bitmap;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;

public class ListItemInfo {
    private boolean mActiveFlag = false;

    private String mIconUri;

    private String mDisplayItemName;

    private String mItemMediaType;

    private Bitmap mIconBitmap;

    private String mDMSUDNSource;

    private ItemNode mItemNode;

    private Device mDevice;

    private String mId;

    /**
     * Closing tag placed after the node text in getItemNodeMetaData.
     */
    private static final String DIDL_LITE_END = "</DIDL-Lite>";
    
    private boolean isContainer;
    
    private String containerId;
    
    /**
     * Zero by default and only set through its setter; nothing here derives it from the node.
     */
    private int childCountOfContainer;

    public ListItemInfo() {

    }

    public ListItemInfo(String iconuri, String itemname) {
        this.mIconUri = iconuri;
        this.mDisplayItemName = itemname;
    }

    public ListItemInfo(String iconuri, String itemname, Bitmap bitmap) {
        this.mIconUri = iconuri;
        this.mDisplayItemName = itemname;
        this.mIconBitmap = bitmap;

    }

    public ListItemInfo(String iconuri, String itemname, Bitmap bitmap, String mediatype) {
        this.mIconUri = iconuri;
        this.mDisplayItemName = itemname;
        this.mIconBitmap = bitmap;
        this.mItemMediaType = mediatype;
    }

    public void setItemName(String itemname) {
        this.mDisplayItemName = itemname;
    }

    public void setIconUri(String iconuri) {
        this.mIconUri = iconuri;
    }

    /**
     * A null argument releases the current bitmap: if one is held and not yet recycled, it goes to
     * Util.recycleBitmap and the field is cleared. A non-null bitmap replaces the field without
     * recycling the old one, so the caller keeps charge of any bitmap it swaps out. Passing null
     * when the field is already null or recycled just stores null.
     */
    public void setIconBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            if ((mIconBitmap != null) && (!mIconBitmap.isRecycled())) {
                Util.recycleBitmap(mIconBitmap);
                mIconBitmap = null;
                return;
            }
        }
        this.mIconBitmap = bitmap;
    }

    public void setItemMediaType(String mediatype) {
        this.mItemMediaType = mediatype;
    }

    public void setDMSUDNSource(String dmsudn) {
        this.mDMSUDNSource = dmsudn;
    }

    public void setItemNode(ItemNode itemnode) {
        this.mItemNode = itemnode;
    }

    public void setActiveFlag(boolean activeflag) {
        this.mActiveFlag = activeflag;
    }

    public void setItemNodeMetaData(String itemnodemetadata) {

    }

    public String getItemName() {
        return mDisplayItemName;
    }

    public String getIconUri() {
        return mIconUri;
    }

    public Bitmap getIconBitmap() {
        return mIconBitmap;
    }

    public String getItemMediaType() {
        return mItemMediaType;
    }

    public String getDMSUDNSource() {
        return mDMSUDNSource;
    }

    public boolean getActiveFlag() {
        return mActiveFlag;
    }

    public ItemNode getItemNode() {
        return mItemNode;
    }

    /**
     * Builds the metadata by concatenating the device-specific header from MediaController, the
     * node's toString output and DIDL_LITE_END. setItemNode must be called first, because a null
     * mItemNode makes the toString call throw NullPointerException.
     */
    public String getItemNodeMetaData() {
        String deviceHeader = MediaController.getInstance()
                .getDeviceDIDLLiteHeader(this.mDevice);

        String metaInfo = deviceHeader + this.mItemNode.toString()
                + DIDL_LITE_END;
        return metaInfo;
    }

    public void setDevice(Device device) {
        this.mDevice = device;
    }

    public Device getDevice() {
        return mDevice;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getId() {
        return mId;
    }

    /**
     * Checks mIconUri first and accepts only the exact words image, video, audio or file. If none
     * matches, mItemMediaType is checked for image, video or audio. Example: icon URI "cover.jpg"
     * with type "audio" returns "audio". A type of "file" alone returns null, and so do empty
     * strings in both fields.
     */
    public String judgeMediaType() {
        String mediaType = null;
        if (mIconUri != null && !mIconUri.equals("")) {
            if (mIconUri.equals("image")) {
                mediaType = "image";
            } else if (mIconUri.equals("video")) {
                mediaType = "video";
            } else if (mIconUri.equals("audio")) {
                mediaType = "audio";
            } else if (mIconUri.equals("file")) {
                mediaType = "file";
            }
        }
        if (mediaType == null && mItemMediaType != null && !mItemMediaType.equals("")) {
            if (mItemMediaType.equals("image")) {
                mediaType = "image";
            } else if (mItemMediaType.equals("video")) {
                mediaType = "video";
            } else if (mItemMediaType.equals("audio")) {
                mediaType = "audio";
            }
        }
        return mediaType;
    }

    /**
     * Used for logging; it includes the Device's own toString, so a null device prints as null.
     */
    public String toString() {
        String strName = "Device:【" + getDevice() + "】 ItemName:" + getItemName()
                + " ItemId:" + getId();
        return strName;
    }

    public boolean isContainer() {
        return isContainer;
    }

    public void setContainer(boolean isContainer) {
        this.isContainer = isContainer;
    }

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public int getChildCountOfContainer() {
        return childCountOfContainer;
    }

    public void setChildCountOfContainer(int childCountOfContainer) {
        this.childCountOfContainer = childCountOfContainer;
    }

}
