/*
 * Builds and refreshes a UPnP content-directory tree of shared videos from the Android MediaStore
 * video table. update() runs one pass over every video row sorted by bucket name and keeps only
 * rows whose path is in the shared file list. Each kept row becomes a MediaStoreItemNode, filed
 * under the all-videos, by-date (yyyy-MM), by-path and album containers, or under an upload
 * container inside all videos when the path lies in the received folder. Containers are found by
 * title through getContainerNodeByTitle and created on demand by getOrCreateSubNode, so the title
 * fields must stay in step with the live container titles, which the title setters rename
 * together. After the scan, items whose database IDs were not seen are pruned unless the upload
 * manager still lists them, emptied containers are dropped, and the result tells whether anything
 * changed.
 */
package org.cybergarage.upnp.std.av.server.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.cybergarage.upnp.std.av.server.Directory;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.cybergarage.upnp.std.av.server.action.UploadDate;
import org.cybergarage.upnp.std.av.server.action.UploadManager;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNodeList;
import org.cybergarage.upnp.std.av.server.object.item.db.MediaStoreItemNode;
import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.AttributeList;

/**
 * Top-level children of this directory are the named containers (all videos, albums, by date, by
 * path), each holding item nodes or nested containers built during update().
 */
public class VideoDatabaseDirectory extends Directory {
    private static final String TAG = "VideoDatabaseDirectory";
    /**
     * Placeholder ID given to freshly built item nodes; setResNode replaces it with the next ID
     * from the content directory the first time resources are built, so a placed node carries a
     * real ID.
     */
    private static final String INIT_ID = "-1";
    /**
     * UPnP class set on every item node this directory creates.
     */
    private static final String MEDIA_CLASS = "object.item.videoItem.movie";
    private static final String OBJECT_CONTAINER_VIDEO = "object.container.video";
    private final static String DATE_FORMAT = "yyyy-MM";
    /**
     * Side of the square box thumbnails must fit in; larger thumbnails get scaled dimensions and
     * are flagged for conversion in createNewItemNode.
     */
    private static final short JPEG_TN_MAX_RESOLUTION = 160;
    /**
     * Threshold used after a modification time has been multiplied by 1000: a result above it
     * means the stored value was already in milliseconds and is scaled back.
     */
    private static final Long DATE2100_12_31 = 4131273600000L;

    private Context context;
    /**
     * Current titles of the top-level containers; every lookup matches on these, so a container is
     * reachable only while its title equals the field after stripping <>&'" characters.
     */
    private String mAllVideosTitle;
    private String mAlbumsTitle;
    private String mByDateTitle;
    private String mByPathTitle;
    /**
     * Title of the upload container, which lives inside the all-videos container rather than
     * directly under this directory.
     */
    private String mByUploadTitle;
    /**
     * Absolute file paths allowed to be published; while this is null, update() publishes no rows
     * at all.
     */
    private ArrayList<String> mSharedFileList;


    /**
     * Starts with default English titles; callers rename them through the title setters, which
     * also retitle any container already built.
     */
    public VideoDatabaseDirectory(String name, Context context) {
        super(name);
        setUPnPClass(OBJECT_CONTAINER_VIDEO);
        this.context = context;
        mAllVideosTitle = "All videos";
        mAlbumsTitle = "Albums";
        mByDateTitle = "By date";
        mByPathTitle = "By path";
        mByUploadTitle = "upload folder";
    }

    /**
     * Same as the two-argument constructor, then installs the list of paths that update() is
     * allowed to publish.
     */
    public VideoDatabaseDirectory(String name, Context context, ArrayList<String> shareFilesList) {
        this(name, context);
        setSharedFileList(shareFilesList);
    }

    /**
     * The caller owns the returned cursor and must close it; updateItemNodeList closes it in a
     * finally block and treats a null cursor as nothing to scan. No selection is applied, so every
     * external video row comes back.
     */
    public Cursor getVideosCursor() {
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.RESOLUTION,
        };
        // Get all videos sorted by album A->Z
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " ASC");
        return cursor;
    }

    /**
     * Returns the DATA column of the first thumbnail row whose VIDEO_ID equals id, or null when
     * there is no cursor or no matching row.
     */
    public String getThumbnailFilePath(int id) {
        String[] mProjection = {
                MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails.VIDEO_ID,
                MediaStore.Video.Thumbnails.WIDTH,
                MediaStore.Video.Thumbnails.HEIGHT
        };
        String mSelection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
        String[] mSelectionArgs = {String.valueOf(id)};
        // Get path of thumbnail image.
        String filepath = null;
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                mProjection, mSelection, mSelectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int thumbnailIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                filepath = cursor.getString(thumbnailIndex);
            }
            // Closed whether or not a row was found, so no cursor leaks on the empty case.
            cursor.close();
        }
        return filepath;
    }

    /**
     * Unlike getThumbnailFilePath this never returns null: with no cursor or no row, the returned
     * holder keeps its defaults of a null path and zero width and height.
     */
    public ThumbInfos getThumbnailInfos(int id) {
        String[] mProjection = {
                MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails.VIDEO_ID,
                MediaStore.Video.Thumbnails.WIDTH,
                MediaStore.Video.Thumbnails.HEIGHT
        };
        String mSelection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
        String[] mSelectionArgs = {String.valueOf(id)};
        // Get path of thumbnail image.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                mProjection, mSelection, mSelectionArgs, null);
        // Created before the cursor check so callers can read the fields without a null test.
        ThumbInfos thumbInfos = new ThumbInfos();
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                int thumbnailIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                int widthId = cursor.getColumnIndex(MediaStore.Video.Thumbnails.WIDTH);
                int heigthId = cursor.getColumnIndex(MediaStore.Video.Thumbnails.HEIGHT);
                thumbInfos.mThumbnailPath = cursor.getString(thumbnailIndex);
                // A null WIDTH or HEIGHT value is read as 0.
                thumbInfos.mHeight = cursor.getShort(heigthId);
                thumbInfos.mWidth = cursor.getShort(widthId);
            }
            cursor.close();
        }
        return thumbInfos;
    }

    /**
     * Searches only the direct children of each top-level container, one level deep, returning the
     * first MediaStoreItemNode whose path equals filePath exactly; items held in deeper containers
     * such as by-date months or path folders are not visited, and null is returned when nothing
     * matches.
     */
    public MediaStoreItemNode getItemNode(String filePath) {
        int nContents = this.getNContentNodes();
        for (int n = 0; n < nContents; n++) {
            ContentNode cnode = this.getContentNode(n);
            for (int i = 0; i < cnode.getNNodes(); i++) {
                if (cnode.getNode(i) instanceof MediaStoreItemNode) {
                    MediaStoreItemNode node = (MediaStoreItemNode) (cnode.getNode(i));
                    if (node.getmFilePath().equals(filePath)) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stores the given list reference itself; later changes the caller makes to that list are seen
     * by the next update().
     */
    public synchronized void setSharedFileList(ArrayList<String> mSharedFileList) {
        this.mSharedFileList = mSharedFileList;
    }

    public ArrayList<String> getSharedFileList() {
        return this.mSharedFileList;
    }

    /**
     * The old title is used to find the live container before the field changes; reversing the
     * order would leave the container unreachable and the next update() would build a second one
     * under the new title.
     */
    public synchronized void setAllVideosTitle(String allVideosNodeName) {
        ContainerNode cnode = getContainerNodeByTitle(this, mAllVideosTitle);
        if (cnode != null) {
            cnode.setTitle(allVideosNodeName);
        }
        mAllVideosTitle = allVideosNodeName;
    }

    public synchronized void setAlbumsTitle(String albumsNodeName) {
        ContainerNode cnode = getContainerNodeByTitle(this, mAlbumsTitle);
        if (cnode != null) {
            cnode.setTitle(albumsNodeName);
        }
        mAlbumsTitle = albumsNodeName;
    }

    public synchronized void setByDateTitle(String byDateNodeName) {
        ContainerNode cnode = getContainerNodeByTitle(this, mByDateTitle);
        if (cnode != null) {
            cnode.setTitle(byDateNodeName);
        }
        mByDateTitle = byDateNodeName;
    }

    public synchronized void setByPathTitle(String byPathNodeName) {
        ContainerNode cnode = getContainerNodeByTitle(this, mByPathTitle);
        if (cnode != null) {
            cnode.setTitle(byPathNodeName);
        }
        mByPathTitle = byPathNodeName;
    }

    /**
     * Places the leaf in its year-month container and returns the top-level by-date container
     * rather than the month container; items with no positive modification time are left out of
     * this tree.
     */
    private ContainerNode updateByDateSubTree(MediaStoreItemNode leafNode, boolean updateFlag) {
        ContainerNode cnode = createDateContainerNode(leafNode);
        if (cnode != null) {
            if (updateLeafItemNode(cnode, leafNode));
        }
        return getContainerNodeByTitle(this, mByDateTitle);
    }

    /**
     * Returns the year-month container for the item's modification time, creating the by-date
     * parent and the month container as needed, or null when the time is zero or negative.
     */
    private ContainerNode createDateContainerNode(MediaStoreItemNode itemNode) {
        // 1. Get/Create By-Date parent.
        ContainerNode byDateNodes = getOrCreateSubNode(this, mByDateTitle);
        if (byDateNodes == null) {
            return null;
        }
        long lastModifiedTime = itemNode.getLastModified();
        if (lastModifiedTime > 0) {
            Date date = new Date(lastModifiedTime);
            // Formatting uses the device's default time zone, so an item whose time lies near a
            // month boundary can land in a different month container on devices in other zones.
            final DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            String dateStr = df.format(date);
            // 2.Get/Create node 'yyyy-MM'.
            ContainerNode yearMonthNode = getOrCreateSubNode(byDateNodes, dateStr);
            return yearMonthNode;
        }
        return null;
    }

    /**
     * Places the leaf in the container chain mirroring its folder path and returns the top-level
     * by-path container.
     */
    private ContainerNode updateByPathSubTree(MediaStoreItemNode leafNode, boolean updateFlag) {
        ContainerNode cnode = createPathContainerNode(leafNode);
        if (cnode != null) {
            if (updateLeafItemNode(cnode, leafNode)) {}
        }
        return getContainerNodeByTitle(this, mByPathTitle);
    }

    /**
     * Example: "/storage/emulated/0/Movies/a.mp4" splits into "", "storage", "emulated", "0",
     * "Movies", "a.mp4"; the loop walks storage, emulated, 0 and Movies, creating any missing
     * level, and returns the Movies container as the item's parent.
     */
    private ContainerNode createPathContainerNode(MediaStoreItemNode itemNode) {
        // 1. Get/Create By-Path parent.
        ContainerNode byPathNodes = getOrCreateSubNode(this, mByPathTitle);
        if (byPathNodes == null) {
            return null;
        }
        String absoluteFilePath = itemNode.getmFilePath();
        if (absoluteFilePath == null) {
            return null;
        }
        // The separator is passed to split, which treats it as a regular expression; with "/" this
        // is a plain literal split.
        String[] dirs = absoluteFilePath.split(System.getProperty("file.separator"));
        ContainerNode parentNode = byPathNodes;
        // Ignore the first division: empty folder name.
        // Ignore the last division: video name.
        for (int iFor = 1; iFor < dirs.length - 1; iFor++) {
            parentNode = getOrCreateSubNode(parentNode, dirs[iFor]);
        }
        // Result is the parent of the video node.
        return parentNode;
    }

    /**
     * Returns the existing child container with this title, or creates one with the next
     * content-directory ID and appends it; null only when parentNode is null. Creating a container
     * here does not bump the system update ID; that happens when an item is added below it.
     */
    private ContainerNode getOrCreateSubNode(ContainerNode parentNode, String subNodeName) {
        if (null == parentNode) {
            return null;
        }
        ContainerNode cnode = getContainerNodeByTitle(parentNode, subNodeName);
        if (cnode == null) {
            cnode = new ContainerNode();
            int containerId = getContentDirectory().getNextItemID();
            cnode.setID(containerId);
            cnode.setTitle(subNodeName);
            parentNode.addContentNode(cnode);

            // Only a top-level container whose title equals the all-videos title, ignoring case,
            // gets the object.container.all class; any other new container is not reclassed here.
            if (parentNode == this) {
                if (mAllVideosTitle.equalsIgnoreCase(subNodeName)) {
                    cnode.setUPnPClass("object.container.all");
                }
            }
        }
        return cnode;
    }

    /**
     * The album name becomes a second-level container under the albums container, and the leaf
     * goes inside it.
     */
    private ContainerNode updateAlbumSubTree(String subNodeName, MediaStoreItemNode leafNode, boolean updateFlag) {
        return updateSubTree(mAlbumsTitle, subNodeName, leafNode, updateFlag);
    }

    /**
     * A null sub-node name makes updateSubTree put the leaf straight into the all-videos
     * container.
     */
    private ContainerNode updateAllVideoSubTree(MediaStoreItemNode leafNode, boolean updateFlag) {
        return updateSubTree(mAllVideosTitle, null, leafNode, updateFlag);
    }

    /**
     * Create new node or update exist node under the given parent node.<br>
     * 
     * @param parentNodeName
     *            title of the parent node under this directory
     * @param subNodeName
     *            sub node name, or null to add the leaf node directly under the parent
     * @param leafNode
     *            MediaStoreItemNode
     * @param updateFlag
     *            each sub tree is update flag
     * @return the parent node, or null if it could not be obtained
     */
    private ContainerNode updateSubTree(String parentNodeName, String subNodeName, MediaStoreItemNode leafNode,
            boolean updateFlag) {
        // Create/Get parent.
        ContainerNode parentNodes = getOrCreateSubNode(this, parentNodeName);
        if (parentNodes == null) {
            return null;
        }
        // Add leaf nodes directly under parent/All videos node.
        if (subNodeName == null) {
            if (updateLeafItemNode(parentNodes, leafNode)) {}
        } else {
            // With a sub-node name, the leaf goes into that named container, which is created here
            // if it does not yet exist under the parent.
            ContainerNode containerNode = getContainerNodeByTitle(parentNodes, subNodeName);
            if (containerNode == null) {
                // No exist [subNodeName].
                ContainerNode cnode = new ContainerNode();
                int containerId = getContentDirectory().getNextItemID();
                cnode.setID(containerId);
                cnode.setTitle(subNodeName);
                parentNodes.addContentNode(cnode);
                // In CTT mode each container receives its own clone with its parent ID set to that
                // container; otherwise the same leaf object is added, so one node instance is
                // shared by every container it is placed in during a pass.
                if (GlobalVariables.isCTT_MODE()){
                    MediaStoreItemNode tmpNode = (MediaStoreItemNode) leafNode.clone();
                    tmpNode.setParentID(cnode.getID());
                    // Add resource node
                    setResNode(tmpNode);
                    cnode.addContentNode(tmpNode);
                } else {
                    // Add resource node
                    setResNode(leafNode);
                    cnode.addContentNode(leafNode);
                }
                // A new container plus item changes the published tree, so the system update ID is
                // advanced once for both.
                getContentDirectory().updateSystemUpdateID();
            } else {
                if (updateLeafItemNode(containerNode, leafNode)) {}
            }
        }
        return parentNodes;
    }

    /**
     * Looks for a direct item child with the same database ID; every non-container child is cast
     * to MediaStoreItemNode. Returns true when the leaf was added or its modification time
     * changed; a port change alone rebuilds resources but returns false. Example: an existing node
     * with modified time 1000 and an incoming one with 2000 gets 2000, advances the update ID and
     * returns true.
     */
    private boolean updateLeafItemNode(ContainerNode parentNode, MediaStoreItemNode leafNode) {
        // Set the default value is false.
        boolean updateFlag = false;
        // Exist node in folder xxx .
        boolean isItemNodeExist = false;
        MediaStoreItemNode targetItemNode = null;
        int nodeCount = parentNode.getNContentNodes();
        for (int iFor = 0; iFor < nodeCount; iFor++) {
            ContentNode cnode = parentNode.getContentNode(iFor);
            if (!cnode.isContainerNode()) {
                MediaStoreItemNode inode = (MediaStoreItemNode) cnode;
                if (inode.getDBItemID() == (leafNode.getDBItemID())) {
                    // Find the same node from cnode.
                    isItemNodeExist = true;
                    targetItemNode = inode;
                    break;
                }
            }
        }

        // Exist the same node in Folder, check whether update or not.
        if (isItemNodeExist) {
            // Only the modification time is copied onto the existing node; other fields of the
            // incoming leaf, such as size or title, are not merged.
            if (targetItemNode.getLastModified() != leafNode.getLastModified()) {
                targetItemNode.setLastModified(leafNode.getLastModified());
                updateFlag = true;
                getContentDirectory().updateSystemUpdateID();
            }
            // When the HTTP port stored on the node differs from the incoming node's, resource
            // URLs are rebuilt and the node takes the content directory's current port.
            if (targetItemNode.getHttpPort() != leafNode.getHttpPort()) {
                setResNode(targetItemNode);
                targetItemNode.setHttpPort(getContentDirectory().getHTTPPort());
            }
        } else {
            // A missing item is added, cloned in CTT mode with its parent ID set to this
            // container, and resources are built before it is attached.
            if (GlobalVariables.isCTT_MODE()){
                MediaStoreItemNode tmpNode = (MediaStoreItemNode) leafNode.clone();
                tmpNode.setParentID(parentNode.getID());
                // Add resource node
                setResNode(tmpNode);
                parentNode.addContentNode(tmpNode);
            } else {
                // There is not the same node in the folder ,then create a new last
                // modified node in folder xxx
                setResNode(leafNode);
                parentNode.addContentNode(leafNode);
            }
            updateFlag = true;
            getContentDirectory().updateSystemUpdateID();
        }
        return updateFlag;
    }

    /**
     * Method for removing the invalid node.<br>
     * 
     * @param pnode
     *            parent ContainerNode
     * @param idListInDB
     *            id list
     * @return true: leaf node update <br>
     *         false: not update
     */
    private boolean delInvalidNode(ContainerNode pnode, ArrayList<Integer> idListInDB) {
        // Depth-first: nested containers are pruned first, and one that ends up empty is removed
        // only if its own pruning removed something, so a container that was already empty stays.
        boolean updateFlag = false;
        int nodeCount = pnode.getNContentNodes();
        ArrayList<ContentNode> delList = new ArrayList<ContentNode>();
        for (int iFor = 0; iFor < nodeCount; iFor++) {
            ContentNode cnode = pnode.getContentNode(iFor);
            if (cnode.isContainerNode()) {
                boolean tmpFlag = delInvalidNode((ContainerNode) cnode, idListInDB);
                if (tmpFlag) {
                    if (((ContainerNode) cnode).getNContentNodes() < 1) {
                        // If parent node has no subnodes, the parent node need to be deleted.
                        delList.add(cnode);
                    }
                    updateFlag = true;
                }
            } else {
                // Keep uploaded items and items still present in the database.
                if(MediaServer.getInstance().getUploadManager().findUploadDate(cnode.getID()) == null && !idListInDB.contains(((MediaStoreItemNode) cnode).getDBItemID())) {
                    delList.add(cnode);
                    updateFlag = true;
                }
            }
        }

        // Removal is deferred until after the indexed loop, because removing while iterating would
        // shift later children down and skip some of them.
        for (ContentNode node : delList) {
            pnode.removeContentNode(node);
        }

        return updateFlag;
    }

    /**
     * Adds a container directly under this directory.
     */
    private void addContainerNode(ContainerNode cnode) {
        this.addContentNode(cnode);
    }

    /**
     * The Audio column constants name the same columns as the video projection for ID, data, size,
     * display name, MIME type, duration and dates; ALBUM and ARTIST are not in that projection, so
     * their indexes come back -1 and are skipped below.
     */
    private MediaStoreItemNode createNewItemNode(Cursor c, boolean isIncludeResNode) {
        int idIndex = c.getColumnIndex(MediaStore.Audio.Media._ID);
        int dataIndex = c.getColumnIndex(MediaStore.Audio.Media.DATA);
        int sizeIndex = c.getColumnIndex(MediaStore.Audio.Media.SIZE);
        int titleIndex = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
        int typeIndex = c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
        int durationIndex = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int dateModIndex = c.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
        int albumIndex = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int artistIndex = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int resolutionIndex = c.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
        int dateAddIndex = c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);

        // The thumbnail is looked up by the video's database ID before the node is built, because
        // its size decides the scaled dimensions.
        int recordId = c.getInt(idIndex);
        ThumbInfos thumbInfos = getThumbnailInfos(recordId);
        if (thumbInfos.mThumbnailPath != null) {
            // A thumbnail path is kept only if the file has content and both dimensions are
            // positive; File.length() gives 0 for a missing file, so a stale path is dropped to
            // null.
            boolean isFileExist = ((new File(thumbInfos.mThumbnailPath)).length() > 0) && (thumbInfos.mHeight > 0)
                    && (thumbInfos.mWidth > 0);
            if (!isFileExist) {
                thumbInfos.mThumbnailPath = null;
            }
        }

        // Thumbnails are scaled down to fit 160 * 160
        boolean isNeedConvert = false;
        short thumbWidth = 0;
        short thumbHeight = 0;
        // Example: a 320x240 thumbnail gives scales 0.5 and about 0.667; the smaller, 0.5, keeps
        // the aspect ratio and yields 160x120. If one side is 0 its product is 0, and the fallback
        // sets that side to 160.
        if (thumbInfos.mHeight > JPEG_TN_MAX_RESOLUTION || thumbInfos.mWidth > JPEG_TN_MAX_RESOLUTION) {
            isNeedConvert = true;
            float xScale = JPEG_TN_MAX_RESOLUTION / (float) thumbInfos.mWidth;
            float yScale = JPEG_TN_MAX_RESOLUTION / (float) thumbInfos.mHeight;
            xScale = xScale > yScale ? yScale : xScale;
            thumbWidth = (short) (thumbInfos.mWidth * xScale);
            thumbHeight = (short) (thumbInfos.mHeight * xScale);
            thumbWidth = thumbWidth > 0 ? thumbWidth : JPEG_TN_MAX_RESOLUTION;
            thumbHeight = thumbHeight > 0 ? thumbHeight : JPEG_TN_MAX_RESOLUTION;
        }

        // Thumbnail width and height stay 0 and the convert flag false when the thumbnail already
        // fits in the 160 box.
        MediaStoreItemNode itemNode = new MediaStoreItemNode(c.getString(dataIndex), c.getLong(sizeIndex),
                c.getString(typeIndex), thumbInfos.mThumbnailPath, thumbWidth, thumbHeight, isNeedConvert);

        String title = c.getString(titleIndex);
        // An empty or null display name leaves whatever title the node constructor set.
        if (title != null && title.length() > 0) {
            itemNode.setTitle(title);
        }
        // Placeholder ID; the real ID is assigned by setResNode when the node is first placed in a
        // container.
        itemNode.setID(INIT_ID);
        itemNode.setUPnPClass(MEDIA_CLASS);
        // Millisecond.
        long dateAdd = c.getLong(dateAddIndex) * 1000;
        itemNode.setDate(dateAdd);
        itemNode.setDBItemID(recordId);
        itemNode.setHttpPort(getContentDirectory().getHTTPPort());

        // Example: a stored value already in milliseconds, 1,500,000,000,000, becomes 1.5e15 after
        // multiplying, exceeds the threshold and is divided back to 1.5e12; a stored 0 gives 0 and
        // falls back to the added date.
        long timeMod = c.getLong(dateModIndex) * 1000;
        // Values already in milliseconds are scaled back; empty values fall back to the added date.
        if (timeMod > DATE2100_12_31) {
            timeMod /= 1000;
        } else if (timeMod <= 0) {
            timeMod = dateAdd;
        }
        itemNode.setLastModified(timeMod);

        itemNode.setDuration(c.getInt(durationIndex));
        itemNode.setResolution(c.getString(resolutionIndex));
        // In CTT mode the protocolInfo comes from parsing the file and is then filtered; an empty
        // result makes update() skip the item entirely.
        if (GlobalVariables.isCTT_MODE()){
            String protocolInfo = MediaFileParser.parseMediaFile(itemNode.getmFilePath(), itemNode.getMimeType());
            protocolInfo = filterProtocolInfo(protocolInfo);
            itemNode.setPropertyAttribure("res",
                    "protocolInfo", protocolInfo);
        }

        if (-1 != albumIndex) {
            itemNode.setAlbum(c.getString(albumIndex));
        }
        if (-1 != artistIndex) {
            itemNode.setArtist(c.getString(artistIndex));
        }

        // update() passes false, so resources are built later by setResNode when the node is
        // placed in a container.
        if (isIncludeResNode) {
            // Add resource node
            setResNode(itemNode);
        }

        return itemNode;
    }

    /**
     * Rebuilds the item's resources from scratch: clears the list, assigns a real ID if the node
     * still has the placeholder, then sets the main resource with size, duration and optional
     * resolution attributes before adding a thumbnail resource. Example outside CTT mode: MIME
     * type video/mp4 gives protocolInfo "http-get:*:video/mp4:*".
     */
    private void setResNode(MediaStoreItemNode itemNode) {
        // Add resource node
        itemNode.getResourceNodeList().clear();
        // The export URL is built from the final ID, so the ID must be settled before the URL is
        // formed.
        String newNodeId = itemNode.getID();
        if (itemNode.getID().equals(INIT_ID)) {
            newNodeId = String.valueOf(getContentDirectory().getNextItemID());
            itemNode.setID(newNodeId);
        }
        String url = getContentDirectory().getContentExportURL(newNodeId);
        AttributeList objAttrList = new AttributeList();
        String dataSize = Long.toString(itemNode.getContentLength());
        Attribute sizeAttr = new Attribute("size", dataSize);
        objAttrList.add(sizeAttr);

        Attribute durationAttr = new Attribute("duration", Util.millisToShortHMS(itemNode.getDuration()));
        objAttrList.add(durationAttr);

        String resolution = itemNode.getResolution();
        if (resolution != null) {
            Attribute resolutionAttr = new Attribute("resolution", itemNode.getResolution());
            objAttrList.add(resolutionAttr);
        }

        String protocolInfo;
        if (GlobalVariables.isCTT_MODE()){
            protocolInfo = itemNode.getProtocolInfo();
        }else{
            String mimeType = itemNode.getMimeType();
            protocolInfo = "http-get:*:" + mimeType + ":*";
        }

        itemNode.setResource(url, protocolInfo, objAttrList);
        // Without a thumbnail file, MediaStore is asked for a micro thumbnail; the returned bitmap
        // only signals success and is recycled, while the path and size are re-read from the
        // thumbnails table.
        if (itemNode.getThumbnailFile() != null) {
            // Add Thumbnail resource node.
            addThumbnailRes(itemNode, newNodeId);
        } else {
            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(DlnaApplication.getsContext().getContentResolver(),
                    itemNode.getDBItemID(), MediaStore.Video.Thumbnails.MICRO_KIND, null);
            if (bitmap != null) {
                ThumbInfos thumbInfos = getThumbnailInfos(itemNode.getDBItemID());
                itemNode.setThumbnailFile(thumbInfos.mThumbnailPath);
                itemNode.setThumbnailResolution(thumbInfos.mWidth, thumbInfos.mHeight);
                Util.recycleBitmap(bitmap);
                // Add Thumbnail resource node.
                addThumbnailRes(itemNode, newNodeId);
            }
        }
    }

    /**
     * Clears the item's resource node list before adding, so after this call the thumbnail entry
     * is the only one in that list; its URL comes from the content directory for the given node
     * ID.
     */
    private void addThumbnailRes(ItemNode itemNode, String newNodeId) {
        ResourceNode resNode = new ResourceNode();
        resNode.setName("res");
        resNode.addValue(getContentDirectory().getThumbnailURL(newNodeId));
        String protocolValue = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00d00000000000000000000000000000";
        resNode.setAttribute("protocolInfo", protocolValue);
        ResourceNodeList resList = itemNode.getResourceNodeList();
        if (resList != null) {
            resList.clear();
        }
        itemNode.addResourceNode(resNode);
    }

    /**
     * Returns true when the prune pass removed anything; additions made during the scan advance
     * the system update ID but do not set the returned flag.
     */
    private boolean updateItemNodeList() {
        boolean updateFlag = false;
        boolean isUploadMedia = false;
        ArrayList<Integer> idListInDB = new ArrayList<Integer>();
        ArrayList<Integer> uploadIDInDB = new ArrayList<Integer>();
        Cursor c = getVideosCursor();
        if (c == null) {
            return updateFlag;
        }

        int idIndex = c.getColumnIndex(MediaStore.Video.Media._ID);
        int bucketIndex = c.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
        int dataIndex = c.getColumnIndex(MediaStore.Video.Media.DATA);

        // Add the videos, Albums && date information at first.
        try {
            while (c.moveToNext()) {
                isUploadMedia = false;
                // Only files in the share list are published.
                if (mSharedFileList != null && mSharedFileList.contains(c.getString(dataIndex))) {
                    int _ID = c.getInt(idIndex);
                    // All Videos[Main list]
                    MediaStoreItemNode itemNode = createNewItemNode(c, false);
                    // Skipping before the ID is recorded means an item with no accepted
                    // protocolInfo in CTT mode is also pruned from the tree.
                    if (GlobalVariables.isCTT_MODE() && itemNode.getProtocolInfo().length() == 0) continue;
                    idListInDB.add(_ID);
                    // A row is upload media when its path contains the received folder under
                    // external storage anywhere in the string; such items stay out of all videos
                    // but still go into the date, path and album trees.
                    String received = "DLNA/Received folder/";
                    String uploadFilePath = Environment.getExternalStorageDirectory().toString() + "/" + received;
                    if (c.getString(dataIndex).indexOf(uploadFilePath) != -1) {
                        isUploadMedia = true;
                    } else {
                        isUploadMedia = false;
                    }
                    if (!isUploadMedia) {

                        updateAllVideoSubTree(itemNode, updateFlag);
                    }
                    // By Date.
                    updateByDateSubTree(itemNode, updateFlag);
                    // By Path.
                    updateByPathSubTree(itemNode, updateFlag);

                    // Albums.
                    if (-1 != bucketIndex) {
                        String albumName = c.getString(bucketIndex);
                        if (albumName != null && albumName.length() > 0) {
                            updateAlbumSubTree(albumName, itemNode, updateFlag);
                        }
                    }

                }

                // File received by DLNA.
                if (isUploadMedia) {
                    File m_file = new File(c.getString(dataIndex));
                    if (m_file.exists()) {
                        int _ID = c.getInt(idIndex);
                        MediaStoreItemNode itemNode = createNewItemNode(c, false);
                        // This continue is inside the try, so the finally block still closes the
                        // cursor.
                        if (GlobalVariables.isCTT_MODE() && itemNode.getProtocolInfo().length() == 0) continue;
                        uploadIDInDB.add(_ID);
                        updateUploadSubTree(itemNode, updateFlag);
                    }
                }
            }
        } finally {
            c.close();
        }

        // Update checking to return the update state.
        int nCount = this.getNContentNodes();
        ArrayList<ContentNode> delList = new ArrayList<ContentNode>();
        for (int iFor = 0; iFor < nCount; iFor++) {
            ContentNode cNode = this.getContentNode(iFor);
            if (cNode.isContainerNode()) {
                // folder is the virtual directory for uploading
                if (cNode.getTitle().compareTo(UploadManager.UPLOADFOLDER) != 0) {
                    boolean tmpFlag = delInvalidNode((ContainerNode) cNode, idListInDB);
                    if (tmpFlag) {
                        updateFlag = true;
                        if (((ContainerNode) cNode).getNContentNodes() < 1) {
                            // If parent node has no subnodes, the parent node need to be deleted.
                            delList.add(cNode);
                        }
                    }
                } else {
                    boolean tmpFlag = delInvalidNode((ContainerNode) cNode, uploadIDInDB);
                    if (tmpFlag) {
                        updateFlag = true;
                    }
                }
            }

        }

        for (ContentNode cnode : delList) {
            removeContentNode(cnode);
        }

        return updateFlag;
    }

    /**
     * Compares titles with <>&'" characters removed from both sides, so "A&B" matches "AB";
     * returns the first matching direct child container or null, never creating one.
     */
    public ContainerNode getContainerNodeByTitle(ContainerNode parentNode,
            String title) {
        int nodeCount = parentNode.getNContentNodes();

        for (int iFor = 0; iFor < nodeCount; iFor++) {
            ContentNode cnode = parentNode.getContentNode(iFor);
            if (cnode.isContainerNode()) {
                if (cnode.getTitle().replaceAll("[<>&'\"]", "").equals(title.replaceAll("[<>&'\"]", ""))) {
                    return (ContainerNode) cnode;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized with the setters, so a title change or a new shared list cannot interleave with
     * a scan.
     */
    @Override
    public synchronized boolean update() {
        return updateItemNodeList();
    }

    /**
     * Result holder for a thumbnail lookup; the path defaults to null and the sizes to 0 when no
     * row is found.
     */
    private class ThumbInfos {
        private String mThumbnailPath;
        private short mWidth;
        private short mHeight;
    }

    /**
     * Builds the all-videos container if absent, then renames the upload container inside it from
     * the old title before storing the new one, keeping later lookups valid.
     */
    public synchronized void setVideoUploadTitle(String uploadName) {
        ContainerNode mAllfolderNode = getOrCreateSubNode(this, mAllVideosTitle);
        if (mAllfolderNode == null) {
            mByUploadTitle = uploadName;
            return;
        }

        ContainerNode cnode = getContainerNodeByTitle(mAllfolderNode, mByUploadTitle);
        if (cnode != null) {
            cnode.setTitle(uploadName);
        }
        mByUploadTitle = uploadName;
    }

    /**
     * Ensures the all-videos container and the upload container inside it exist, using the current
     * upload title field.
     */
    public synchronized void creatUploadTree(String uploadName) {
        ContainerNode allVideosNode = getOrCreateSubNode(this, mAllVideosTitle);
        if (allVideosNode != null) {
            getOrCreateSubNode(allVideosNode, mByUploadTitle);
        }
    }

    /**
     * Obtains the ID of the upload folder node.<br>
     */
    public String getUploadFolderID() {
        // Looks up without creating; the result is null when either the all-videos container or
        // the upload container is missing.
        String s = null;
        ContainerNode allFolderNode = this.getContainerNodeByTitle(this, mAllVideosTitle);
        if (allFolderNode != null) {
            ContainerNode uploadFolderNode = this.getContainerNodeByTitle(allFolderNode, mByUploadTitle);
            if (uploadFolderNode != null) {
                s = uploadFolderNode.getID();
            }
        }
        return s;
    }

    /**
     * For the first upload entry whose file path the leaf equals, gives the leaf that entry's
     * object ID and returns true; otherwise the leaf is unchanged and the result is false.
     */
    private boolean CTTisUploadNode(MediaStoreItemNode leafNode) {
        UploadManager mUploadManager = MediaServer.getInstance().getUploadManager();
        int uploadListSize = mUploadManager.getSize();

        if (uploadListSize != 0) {
            for (int i = 0; i < uploadListSize; i++) {
                UploadDate mUploadDate = mUploadManager.getUploadDate(i);
                if (leafNode.equals(mUploadDate.getFilePath())) {
                    leafNode.setID(mUploadDate.getObjectID());
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Like CTTisUploadNode, but on a match also sets the leaf's res property to the export URL for
     * the upload object ID.
     */
    private boolean isUploadNode(MediaStoreItemNode leafNode) {
        UploadManager mUploadManager = MediaServer.getInstance().getUploadManager();
        int uploadListSize = mUploadManager.getSize();

        if (uploadListSize != 0) {
            for (int i = 0; i < uploadListSize; i++) {
                UploadDate mUploadDate = mUploadManager.getUploadDate(i);
                if (leafNode.equals(mUploadDate.getFilePath())) {
                    leafNode.setID(mUploadDate.getObjectID());
                    String url = getContentDirectory().getContentExportURL(String.valueOf(mUploadDate.getObjectID()));
                    leafNode.setProperty("res", url);
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Order differs by mode: in CTT mode the upload ID is assigned before placing, so setResNode
     * keeps it when building URLs; otherwise the node is placed first, taking a fresh ID, and the
     * upload ID and res URL are applied afterwards.
     */
    private ContainerNode updateUploadSubTree(MediaStoreItemNode leafNode, boolean updateFlag) {
        if (GlobalVariables.isCTT_MODE()){
            CTTisUploadNode(leafNode);
            return updateSubTree(mAllVideosTitle, mByUploadTitle, leafNode, updateFlag);
        } else {
            ContainerNode result = updateSubTree(mAllVideosTitle, mByUploadTitle, leafNode, updateFlag);
            isUploadNode(leafNode);
            return result;
        }
    }

    /**
     * Finds the item node in the upload folder with the given file path.<br>
     * 
     * @return the item node, or null if none matches
     */
    public MediaStoreItemNode findUploadContentNodeByPath(String path) {
        if (path == null) {
            return null;
        }
        ContainerNode allVideosNode = getContainerNodeByTitle(this, mAllVideosTitle);
        if (allVideosNode == null) {
            return null;
        }
        ContainerNode parentNode = getContainerNodeByTitle(allVideosNode, mByUploadTitle);
        if (parentNode == null) {
            return null;
        }
        // Only direct item children of the upload container are checked, with an exact path
        // comparison.
        int nodeCount = parentNode.getNContentNodes();
        for (int iFor = 0; iFor < nodeCount; iFor++) {
            ContentNode cnode = parentNode.getContentNode(iFor);
            if (!cnode.isContainerNode()) {
                MediaStoreItemNode node = (MediaStoreItemNode) (cnode);
                String nodePath = node.getmFilePath();
                if (nodePath != null && nodePath.compareTo(path) == 0) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Null or empty input gives "". With a DLNA.ORG_PN profile, the value is kept if it appears in
     * the profile list; otherwise it is cut before DLNA.ORG_PN= and given a "*", kept if that form
     * is in the generic list and "" if not.
     */
    private String filterProtocolInfo(String ProtocolInfo){
        if (ProtocolInfo == null || ProtocolInfo.length() == 0) {
            return "";
        }
        if (ProtocolInfo.contains("DLNA.ORG_PN=")){
            final String strProtocolFilter = "http-get:*:application/ogg:*,http-get:*:image/gif:*,http-get:*:image/bmp:*," +
                    "http-get:*:image/x-ms-bmp:*,http-get:*:image/png:*,http-get:*:image/jpeg:*," +
                    "http-get:*:audio/midi:*,http-get:*:audio/x-wav:*,http-get:*:audio/mpeg:*,http-get:*:audio/3gpp:*," +
                    "http-get:*:audio/mp4:*,http-get:*:audio/ogg:*,http-get:*:audio/wav:*,http-get:*:audio/x-pn-wav:*," +
                    "http-get:*:audio/wave:*," +
                    "http-get:*:video/x-ms-wmv:*,http-get:*:video/x-pn-realvideo:*,http-get:*:video/mp4:*," +
                    "http-get:*:video/mpeg:*,http-get:*:video/3gpp:*,http-get:*:video/3gpp2:*";

            final String strFilters = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000," +
                    "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000," +
                    "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00d00000000000000000000000000000," +
                    "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00d00000000000000000000000000000," +

                    "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000," +
                    "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG_ICO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000," +
                    "http-get:*:image/png:DLNA.ORG_PN=PNG_TN;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000," +
                    "http-get:*:image/png:DLNA.ORG_PN=PNG_SM_ICO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000," +
                    "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +
                    "http-get:*:audio/3gpp:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +

                    "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3X;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +
                    "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +
                    "http-get:*:audio/amr:DLNA.ORG_PN=AMR_3GPP;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +
                    "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +
                    "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAPRO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +
                    "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAFULL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +

                    "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +
                    "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_FULL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +
                    "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_PRO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +
                    "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +
                    "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_FULL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000," +
                    "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_PRO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000";
            // Example: "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_X;..." is not in the profile
            // list, so it becomes "http-get:*:video/mp4:*", which is in the generic list and is
            // returned.
            if (!strFilters.contains(ProtocolInfo)){
                int pos = ProtocolInfo.indexOf("DLNA.ORG_PN=");
                String PI = ProtocolInfo.substring(0,pos);
                PI += "*";
                if (strProtocolFilter.contains(PI)){
                    ProtocolInfo = PI;
                }else{
                    ProtocolInfo = "";
                }
            }
        } else {
            final String strProtocolFilter = "http-get:*:application/ogg:*,http-get:*:image/gif:*,http-get:*:image/bmp:*," +
                    "http-get:*:image/x-ms-bmp:*,http-get:*:image/png:*,http-get:*:image/jpeg:*," +
                    "http-get:*:audio/midi:*,http-get:*:audio/x-wav:*,http-get:*:audio/mpeg:*,http-get:*:audio/3gpp:*," +
                    "http-get:*:audio/mp4:*,http-get:*:audio/ogg:*,http-get:*:audio/wav:*,http-get:*:audio/x-pn-wav:*," +
                    "http-get:*:audio/wave:*," +
                    "http-get:*:video/x-ms-wmv:*,http-get:*:video/x-pn-realvideo:*,http-get:*:video/mp4:*," +
                    "http-get:*:video/mpeg:*,http-get:*:video/3gpp:*,http-get:*:video/3gpp2:*";
            // Without a profile the value must appear as a substring of the generic list, so
            // "http-get:*:video/mp4:*" passes and anything absent becomes "".
            if(!strProtocolFilter.contains(ProtocolInfo)){
                ProtocolInfo = "";
            }
        }
        return ProtocolInfo;
    }

}
