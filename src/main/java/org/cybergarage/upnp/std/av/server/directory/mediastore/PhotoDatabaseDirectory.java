/*
 * Builds and refreshes a UPnP content-directory tree of images from the Android MediaStore.
 * update() reads every image row and keeps only rows whose path is in the shared file list. For
 * each kept row it builds a MediaStoreItemNode with resource and thumbnail entries, then files it
 * under the top-level containers: all photos, year-month, path segments and album bucket. Rows in
 * the received folder also go into an upload container nested inside all photos. After the scan,
 * items whose database IDs were not seen are pruned and emptied containers removed. Container
 * titles live in fields that double as lookup keys, so the title setters rename the live node and
 * the field together.
 */
package org.cybergarage.upnp.std.av.server.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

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
 * This object is itself the root container, so its direct children are the named top-level
 * containers, each found again by title on every update.
 */
public class PhotoDatabaseDirectory extends Directory
{
    private static final String TAG = "PhotoDatabaseDirectory";

    /**
     * Threshold that createNewItemNode compares timestamps against to decide that a value is in
     * the wrong unit and must be divided by 1000.
     */
    private static final Long DATE2100_12_31 = 4131273600000L;
    private static final String MEDIA_CLASS = "object.item.imageItem.photo";
    private static final String OBJECT_CONTAINER_IMAGE = "object.container.image";
    // placeholder ID, replaced with a real one in setResNode
    private static final String INIT_ID = "-1";
    /**
     * Produces container titles such as "2011-04". SimpleDateFormat uses the default time zone, so
     * the month an item lands in follows the device's zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM";

    /**
     * Only MediaStore rows whose DATA path appears in this list are published. While it is null no
     * row passes the filter, so the next update prunes every item not held by an upload entry.
     */
    private ArrayList<String> mSharedFileList;
    private Context context;
    /**
     * These title fields are the keys used to find the top-level containers. Changing one without
     * renaming its node makes the next update create a second container under the new title.
     */
    private String mAllPhotosTitle;
    private String mByDateTitle;
    private String mByPathTitle;
    private String mAlbumsTitle;
    private String mByUploadTitle;

    // Max edge length of a JPEG_TN thumbnail
    private static final short JPEG_TN_MAX_RESOLUTION = 160;

    /**
     * Result holder filled by getThumbnailInfos. When no thumbnail row exists, the path stays null
     * and both sizes stay 0.
     */
    private class ThumbInfos
    {
        private String mThumbnailPath;
        private short mHeight;
        private short mWidth;
    }

    /**
     * Starts with fixed English titles; the setters below replace them and rename any container
     * already built.
     */
    public PhotoDatabaseDirectory(String name, Context context)
    {
        super(name);
        setUPnPClass(OBJECT_CONTAINER_IMAGE);
        this.context = context;
        mAllPhotosTitle = "All photos";
        mAlbumsTitle = "Albums";
        mByDateTitle = "By date";
        mByPathTitle = "By path";
        mByUploadTitle = "upload";
    }

    /**
     * Stores the caller's list reference, so later changes to that list take effect on the next
     * update().
     */
    public PhotoDatabaseDirectory(String name, Context context, ArrayList<String> shareFilesList)
    {
        this(name, context);
        setSharedFileList(shareFilesList);
    }

    /**
     * Query all images from the media store, sorted by bucket name
     * 
     * @return cursor over the image table, or null
     */
    public Cursor getPhotosCursor()
    {
        // The index comments show the projection order, but every reader looks columns up by name
        // with getColumnIndex, so reordering this array does not break them.
        final String[] mCols = new String[] {
                MediaStore.Images.Media._ID,// 0
                MediaStore.Images.Media.DATA,// 1
                MediaStore.Images.Media.SIZE,// 2
                MediaStore.Images.Media.DISPLAY_NAME,// 3
                MediaStore.Images.Media.TITLE,// 4
                MediaStore.Images.Media.MIME_TYPE,// 5
                MediaStore.Images.Media.DATE_TAKEN,// 6
                MediaStore.Images.Media.DATE_MODIFIED,// 7
                MediaStore.Images.Media.DATE_ADDED,// 8
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME// 9
        };

        // Queries every row with no selection, sorted by bucket name. The result can be null,
        // which updateItemNodeList checks before use.
        Cursor c = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                mCols, null, null,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC");

        return c;
    }

    /**
     * Returns the DATA path of the first thumbnail row whose IMAGE_ID equals id, or null when
     * there is no row or the query returns null.
     */
    public String getThumbnailFilePath(int id)
    {
        String[] thumbColumns =
        {
                MediaStore.Images.Thumbnails.DATA,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.WIDTH,
                MediaStore.Images.Thumbnails.HEIGHT
        };

        String thumbWhere = MediaStore.Images.Thumbnails.IMAGE_ID
                + "=?";

        String[] thumbWhereVal =
        {
                String.valueOf(id)
        };

        Cursor c = context.getContentResolver().query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbColumns, thumbWhere, thumbWhereVal, null);

        String filepath = null;
        if (c != null)
        {
            // When several thumbnail rows exist for one image, only the first one is read.
            if (c.moveToFirst())
            {
                int thumbnailIndex = c
                        .getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                filepath = c.getString(thumbnailIndex);
            }
            c.close();
        }

        return filepath;
    }

    /**
     * get the image thumbnail info from the DB
     * 
     * @param id - id the media file's ID in the DB
     * @return - thumbnail's file path and resolution
     */
    public ThumbInfos getThumbnailInfos(int id)
    {
        String[] thumbColumns =
        {
                MediaStore.Images.Thumbnails.DATA,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.WIDTH,
                MediaStore.Images.Thumbnails.HEIGHT
        };

        String thumbWhere = MediaStore.Images.Thumbnails.IMAGE_ID
                + "=?";

        String[] thumbWhereVal =
        {
                String.valueOf(id)
        };

        Cursor c = context.getContentResolver().query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbColumns, thumbWhere, thumbWhereVal, null);

        // A non-null holder is always returned, even when nothing matched, so callers must test
        // mThumbnailPath rather than the holder itself.
        ThumbInfos thumbInfos = new ThumbInfos();
        if (c != null)
        {
            if (c.moveToFirst())
            {
                int thumbnailIndex = c.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                int widthId = c.getColumnIndex(MediaStore.Images.Thumbnails.WIDTH);
                int heigthId = c.getColumnIndex(MediaStore.Images.Thumbnails.HEIGHT);
                thumbInfos.mThumbnailPath = c.getString(thumbnailIndex);
                // A null width or height value is read as 0.
                thumbInfos.mHeight = c.getShort(heigthId);
                thumbInfos.mWidth = c.getShort(widthId);
            }
            c.close();
        }

        return thumbInfos;
    }

    /**
     * Return the corresponding item node after the location of the media file
     * 
     * @param filePath - media file's path on the disk
     * @return - the media file's item node
     */
    public MediaStoreItemNode getItemNode(String filePath)
    {
        ContentNode cnode;

        // Walks each top-level child's direct child nodes and returns the first MediaStoreItemNode
        // whose file path equals filePath; it returns null when none matches.
        int nContents = getNContentNodes();

        for (int n = 0; n < nContents; n++)
        {
            cnode = getContentNode(n);
            for (int i = 0; i < cnode.getNNodes(); i++)
            {
                if (cnode.getNode(i) instanceof MediaStoreItemNode)
                {
                    MediaStoreItemNode node = (MediaStoreItemNode) cnode.getNode(i);
                    if (node.getmFilePath().equals(filePath))
                    {
                        return node;
                    }
                }
            }
        }

        return null;
    }

    /**
     * update the server's share file list
     * 
     * @param mSharedFileList
     */
    public synchronized void setSharedFileList(ArrayList<String> mSharedFileList)
    {
        // Synchronized so that swapping the list cannot interleave with a synchronized update()
        // scan that reads it.
        this.mSharedFileList = mSharedFileList;
    }

    /**
     * return the share file's list
     */
    public ArrayList<String> getSharedFileList()
    {
        return mSharedFileList;
    }

    /**
     * Update all photos folder name
     * 
     * @param allPhotosNodeName
     */
    public synchronized void setAllPhotosTitle(String allPhotosNodeName)
    {
        // The node is looked up under the old title before the field changes. Example: "All
        // photos" renamed to "Photos" finds the node titled "All photos", retitles it, and then
        // stores "Photos". Reversing these steps would miss the node and leave it orphaned.
        ContainerNode cnode = this.getContainerNodeByTitle(this, mAllPhotosTitle);
        if (null != cnode)
        {
            cnode.setTitle(allPhotosNodeName);
        }
        mAllPhotosTitle = allPhotosNodeName;

    }

    /**
     * Update All albums folder name
     * 
     * @param albumsNodeName
     */
    public synchronized void setAlbumsTitle(String albumsNodeName)
    {
        // Same look-up-then-rename order as setAllPhotosTitle, applied to the album root.
        ContainerNode cnode = this.getContainerNodeByTitle(this, mAlbumsTitle);
        if (null != cnode)
        {
            cnode.setTitle(albumsNodeName);
        }
        mAlbumsTitle = albumsNodeName;

    }

    /**
     * Update by date folder name
     * 
     * @param byDateNodeName
     */
    public synchronized void setByDateTitle(String byDateNodeName)
    {
        // Same look-up-then-rename order as setAllPhotosTitle, applied to the year-month root.
        ContainerNode cnode = this.getContainerNodeByTitle(this, mByDateTitle);
        if (null != cnode)
        {
            cnode.setTitle(byDateNodeName);
        }
        mByDateTitle = byDateNodeName;
    }

    /**
     * Update by path folder name
     * 
     * @param byPathNodeName
     */
    public synchronized void setByPathTitle(String byPathNodeName)
    {
        // Same look-up-then-rename order as setAllPhotosTitle, applied to the path root.
        ContainerNode cnode = this.getContainerNodeByTitle(this, mByPathTitle);
        if (null != cnode)
        {
            cnode.setTitle(byPathNodeName);
        }
        mByPathTitle = byPathNodeName;
    }

    /**
     * Find the corresponding node by date the files based on the media file system for the update and
     * add
     * 
     * @param leafNode - media file node
     * @return - already updated nodes
     */
    private ContainerNode updateByDateSubTree(MediaStoreItemNode leafNode, boolean updateFlag)
    {
        // createDateContainerNode returns null when the item has no positive last-modified time;
        // in that case the item is not filed by date at all.
        ContainerNode cnode = createDateContainerNode(leafNode);
        if (null != cnode)
        {
            // The boolean result is not used here. updateLeafItemNode has already bumped the
            // system update ID whenever it changed something.
            if (updateLeafItemNode(cnode, leafNode))
            {
            }
        }
        // Returns the by-date root found again by title, not the year-month container the item
        // went into.
        return getContainerNodeByTitle(this, mByDateTitle);
    }

    /**
     * Find the corresponding node by path the files based on the media file system for the update and
     * add
     * 
     * @param leafNode - media file node
     * @return - already updated nodes
     */
    private ContainerNode updateByPathSubTree(MediaStoreItemNode leafNode, boolean updateFlag)
    {
        // The container returned is the deepest directory of the item's path, created on demand.
        ContainerNode cnode = createPathContainerNode(leafNode);
        if (null != cnode)
        {
            if (updateLeafItemNode(cnode, leafNode))
            {
            }
        }
        return getContainerNodeByTitle(this, mByPathTitle);
    }

    /**
     * Create all levels of the path such as "C:\\Cyber\\store\\device\\" did not include file names
     * "image1.jpg"
     * 
     * @param itemNode - media file node
     * @return - add to the parent node name
     */
    private ContainerNode createPathContainerNode(MediaStoreItemNode itemNode)
    {
        ContainerNode parentNode = null;
        // Creating the by-path root here means it appears on the first item placed, even when
        // nothing existed before.
        ContainerNode byPathNodes = getOrCreateSubNode(this, mByPathTitle);
        if (null == byPathNodes)
        {
            return parentNode;
        }

        /** generate path container from the file location **/
        String absoluteFilePath = itemNode.getmFilePath();
        if (absoluteFilePath != null)
        {
            // The path is split on the platform separator. Index 0 is skipped because an absolute
            // path yields an empty first element, and the last element is skipped because it is
            // the file name. Example: "/sdcard/DCIM/a.jpg" splits to ["", "sdcard", "DCIM",
            // "a.jpg"], so containers By path/sdcard/DCIM are created. A path with no separator
            // places the item directly under the root.
            String[] dirs = absoluteFilePath.split(System.getProperty("file.separator"));
            parentNode = byPathNodes;
            for (int i = 1; i < dirs.length - 1; i++)
            {
                ContainerNode node = getOrCreateSubNode(parentNode, dirs[i]);
                parentNode = node;
            }
        }
        return parentNode;
    }

    /**
     * Create the year-month container for the item's last modified time, such as "2011-04", under
     * the by date folder
     * 
     * @param itemNode -media file node
     * @return - add to the parent node name
     */
    private ContainerNode createDateContainerNode(MediaStoreItemNode itemNode)
    {
        ContainerNode cnode = null;
        ContainerNode byDateNodes = getOrCreateSubNode(this, mByDateTitle);
        if (null == byDateNodes)
        {
            return cnode;
        }

        /** according to the time to generate path container , example: 2011-04 **/
        long lastModifiedTime = itemNode.getLastModified();
        // A zero or negative last-modified time leaves cnode null, so callers skip filing the item
        // by date.
        if (lastModifiedTime > 0)
        {
            Date date = new Date(lastModifiedTime);
            // Example: a last-modified time of 15 April 2011 formats to "2011-04", and that title
            // is found or created under the by-date root.
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            String dateStr = df.format(date);

            ContainerNode yearMonthNode = getOrCreateSubNode(byDateNodes, dateStr);
            cnode = yearMonthNode;
        }
        return cnode;
    }

    /**
     * Check whether there is this node, if you have given this node, if not you create a node
     * 
     * @param parentNode - the parent node
     * @param subNodeName - the subnode's name which need get or create
     */
    private ContainerNode getOrCreateSubNode(ContainerNode parentNode, String subNodeName)
    {
        // Lookup goes through getContainerNodeByTitle, so matching ignores XML special characters.
        // A new container takes the content directory's next item ID and is appended to
        // parentNode.
        ContainerNode cnode = null;
        if (parentNode == null)
        {
            return cnode;
        }

        cnode = getContainerNodeByTitle(parentNode, subNodeName);
        if (cnode == null)
        {
            ContainerNode node = new ContainerNode();
            int containerId = getContentDirectory().getNextItemID();
            node.setID(containerId);
            node.setTitle(subNodeName);
            parentNode.addContentNode(node);
            cnode = node;
            // The special "object.container.all" class is set only when the all-photos container
            // is first created directly under this root, and the title is compared without regard
            // to case.
            if ((parentNode == this) && mAllPhotosTitle.equalsIgnoreCase(subNodeName))
            {
                cnode.setUPnPClass("object.container.all");
            }
        }

        return cnode;

    }

    /**
     * update Album reference
     * 
     * @param albumName
     * @param leafNode
     * @param updateFlag
     */
    private ContainerNode updateAlbumSubTree(String albumName, MediaStoreItemNode leafNode, boolean updateFlag)
    {
        // Files the item in the album container named by the bucket, under the albums root.
        return updateSubTree(mAlbumsTitle, albumName, leafNode, updateFlag);
    }

    /**
     * update all photo reference
     * 
     * @param leafNode
     * @param updateFlag
     */
    private ContainerNode updateAllPhotoSubTree(MediaStoreItemNode leafNode, boolean updateFlag)
    {
        // A null sub-name makes updateSubTree put the item straight into the all-photos container.
        return updateSubTree(mAllPhotosTitle, null, leafNode, updateFlag);
    }

    /**
     * create by the number of note made: 1) check if you have a corresponding node. 2) if you have
     * directly to check and update the subtree. 3) if you do not create a subnode again check and
     * update the database.
     * 
     * @param parentNodeName - the parent node's name, such as Photo
     * @param subNodeName - the subnode's name, such as photo by data.
     * @param leafNode - the ImageItem Node
     */
    private ContainerNode updateSubTree(String parentNodeName, String subNodeName,
            MediaStoreItemNode leafNode, boolean updateFlag)
    {
        // Ensures the top-level container exists; null here is only possible if getOrCreateSubNode
        // got a null parent.
        ContainerNode parentNodes = getOrCreateSubNode(this, parentNodeName);
        if (null == parentNodes)
        {
            return parentNodes;
        }
        // With no sub-container name, the item is added to or refreshed in the parent itself, and
        // duplicates are avoided by database ID.
        if (null == subNodeName)
        {
            if (updateLeafItemNode(parentNodes, leafNode))
            {
            }
            return parentNodes;
        }
        // Only a direct child of the parent is searched, so the sub-container sits exactly one
        // level below the top-level container.
        ContainerNode containerNode = getContainerNodeByTitle(parentNodes, subNodeName);
        if (null == containerNode)
        {
            // create the missing sub container and put the item into it
            ContainerNode cnode = new ContainerNode();
            int containerId = getContentDirectory().getNextItemID();
            cnode.setID(containerId);
            cnode.setTitle(subNodeName);
            parentNodes.addContentNode(cnode);
            // In CTT mode each container receives leafNode.clone() with its parent ID set to that
            // container. Otherwise the same leafNode instance is added to every container, and
            // setResNode gives it an ID only while it still holds INIT_ID, so it keeps one object
            // ID everywhere.
            if (GlobalVariables.isCTT_MODE())
            {
                MediaStoreItemNode tmpNode = (MediaStoreItemNode) leafNode.clone();
                tmpNode.setParentID(cnode.getID());
                setResNode(tmpNode);
                cnode.addContentNode(tmpNode);
            }
            else
            {
                setResNode(leafNode);
                cnode.addContentNode(leafNode);
            }
            // Creating a container and item is a directory change, so the system update ID is
            // bumped once here.
            getContentDirectory().updateSystemUpdateID();
        }
        else
        {
            if (updateLeafItemNode(containerNode, leafNode))
            {
            }
        }

        return parentNodes;
    }

    /**
     * Update the item node if it already exists under the parent node, otherwise add it
     * 
     * @param parentNode - when the search for the node should be parent node traversed, it is a node
     *            in the name of date or path
     * @param leafNode - nodes in the queue
     */
    private boolean updateLeafItemNode(ContainerNode parentNode, MediaStoreItemNode leafNode)
    {
        // Existing items are matched by MediaStore database ID among the non-container children;
        // every non-container child is treated as a MediaStoreItemNode.
        int nodeCount = parentNode.getNContentNodes();
        boolean updateFlag = false;
        boolean isItemNodeExist = false;
        MediaStoreItemNode targetItemNode = null;
        for (int i = 0; i < nodeCount; i++)
        {
            ContentNode cnode = parentNode.getContentNode(i);
            if (cnode.isContainerNode() == false)
            {
                MediaStoreItemNode inode = (MediaStoreItemNode) cnode;
                if (inode.getDBItemID() == leafNode.getDBItemID())
                {
                    isItemNodeExist = true;
                    targetItemNode = inode;
                    break;
                }
            }
        }
        if (isItemNodeExist)
        {
            // Only the last-modified time and the HTTP port are compared, so other changes, such
            // as a new size or title, do not refresh an existing node. The method returns true for
            // a new time or a new item, but not for a port change alone.
            if (targetItemNode.getLastModified() != leafNode.getLastModified())
            {
                targetItemNode.setLastModified(leafNode.getLastModified());
                updateFlag = true;
                getContentDirectory().updateSystemUpdateID();
            }
            // When the server port differs, the resource entries are rebuilt with setResNode first
            // and the current port is recorded afterwards.
            if (leafNode.getHttpPort() != targetItemNode.getHttpPort())
            {
                setResNode(targetItemNode);
                targetItemNode.setHttpPort(getContentDirectory().getHTTPPort());
            }
        }
        else
        {
            // This handles a new item with the same CTT split as updateSubTree: a clone parented
            // to this container, or the shared leafNode instance.
            if (GlobalVariables.isCTT_MODE())
            {
                MediaStoreItemNode tmpNode = (MediaStoreItemNode) leafNode.clone();
                tmpNode.setParentID(parentNode.getID());
                setResNode(tmpNode);
                parentNode.addContentNode(tmpNode);
            }
            else
            {
                setResNode(leafNode);
                parentNode.addContentNode(leafNode);
            }
            updateFlag = true;
            getContentDirectory().updateSystemUpdateID();
        }

        return updateFlag;
    }

    /**
     * Remove the content's node which had been delete in the data base
     * 
     * @param pnode - the root need to delete the node
     * @param idListInDB - the dataBase file's id list
     * @return true when deleted the invalid node
     */
    private boolean delInvalidNode(ContainerNode pnode, ArrayList<Integer> idListInDB)
    {
        // This recursion prunes item nodes whose database ID is absent from idListInDB. Removals
        // are collected first and applied after the loop, so getContentNode(i) keeps valid indices
        // while iterating. A sub-container is removed only when something inside it was deleted
        // and it is now empty, so containers that were already empty stay.
        boolean updateFlag = false;
        boolean tmpFlag;
        ContentNode cnode;
        ArrayList<ContentNode> delList;
        int nodeCount;
        delList = new ArrayList<ContentNode>();
        nodeCount = pnode.getNContentNodes();
        for (int i = 0; i < nodeCount; i++)
        {
            cnode = pnode.getContentNode(i);
            if (cnode.isContainerNode())
            {
                tmpFlag = delInvalidNode((ContainerNode) cnode, idListInDB);
                if (tmpFlag)
                {
                    // This check runs after the recursive call has removed the child's stale
                    // items, so it sees the container's final size.
                    if (((ContainerNode) cnode).getNContentNodes() < 1)
                    {
                        delList.add(cnode);
                    }
                    updateFlag = true;
                }
            }
            else
            {
                // uploaded items are kept even when they are not in the database list
                if (MediaServer.getInstance().getUploadManager().findUploadDate(cnode.getID()) == null)
                {
                    if (!idListInDB.contains(((MediaStoreItemNode) cnode).getDBItemID()))
                    {
                        delList.add(cnode);
                        updateFlag = true;
                        Log.e(TAG, "delete one item node");
                    }
                }

            }
        }
        for (ContentNode node : delList)
        {
            pnode.removeContentNode(node);
        }
        return updateFlag;
    }

    /**
     * Appends a container directly under this root.
     */
    private void addContainerNode(ContainerNode cnode)
    {
        addContentNode(cnode);
    }

    /**
     * create one mediaStore item node
     * 
     * @param c - cursor of the mediastore
     * @param isIncludeResNode - is need to initialize resource node
     */
    private MediaStoreItemNode createNewItemNode(Cursor c, boolean isIncludeResNode)
    {
        // Columns are looked up by name from the cursor's current row, so the caller must have
        // moved the cursor onto a row.
        int idIndex = c.getColumnIndex(MediaStore.Images.Media._ID);
        int dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
        int sizeIndex = c.getColumnIndex(MediaStore.Images.Media.SIZE);
        int titleIndex = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
        int typeIndex = c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
        int dateModIndex = c.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
        int dateTakenIndex = c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

        int recordInd = c.getInt(idIndex);
        // This costs one extra thumbnail query per image row.
        ThumbInfos thumbInfos = getThumbnailInfos(recordInd);

        // if the thumb file is invalid, discard it
        if (thumbInfos.mThumbnailPath != null
                && (new File(thumbInfos.mThumbnailPath).length() <= 0
                        || thumbInfos.mHeight <= 0 || thumbInfos.mWidth <= 0))
        {
            thumbInfos.mThumbnailPath = null;
        }

        // get the thumb's resolution
        short thumbWidth = 0;
        short thumbHeight = 0;
        boolean isNeedConvert = false;
        // Thumbnails larger than JPEG_TN_MAX_RESOLUTION on either edge are marked for conversion.
        // The target size uses the smaller of the two scale factors, so the longer edge becomes
        // 160 and the aspect ratio is kept.
        if (thumbInfos.mHeight > JPEG_TN_MAX_RESOLUTION
                || thumbInfos.mWidth > JPEG_TN_MAX_RESOLUTION)
        {
            isNeedConvert = true;
            float xScale = (float) JPEG_TN_MAX_RESOLUTION / thumbInfos.mWidth;
            float yScale = (float) JPEG_TN_MAX_RESOLUTION / thumbInfos.mHeight;

            // scale down with the smaller factor to keep the aspect ratio
            if (xScale > yScale)
            {
                xScale = yScale;
            }

            // The casts truncate. Example: 200x150 gives xScale 0.8 and yScale 1.07, so 0.8 is
            // used and the target is 160x120. Example: 320x240 gives 0.5 and 0.67, so the target
            // is 160x120.
            thumbWidth = (short) (thumbInfos.mWidth * xScale);
            thumbHeight = (short) (thumbInfos.mHeight * xScale);

            // These guards catch a zero edge. Example: width 0 and height 320 give xScale Infinity
            // and yScale 0.5, so 0.5 is used, giving width 0 and height 160; the zero width is
            // then replaced by 160.
            if (thumbWidth <= 0)
            {
                thumbWidth = JPEG_TN_MAX_RESOLUTION;
            }

            if (thumbHeight <= 0)
            {
                thumbHeight = JPEG_TN_MAX_RESOLUTION;
            }

        }

        // The thumbnail path may be null here; setResNode then tries to produce a thumbnail from
        // the platform.
        MediaStoreItemNode itemNode = new MediaStoreItemNode(c.getString(dataIndex),
                c.getLong(sizeIndex), c.getString(typeIndex),
                thumbInfos.mThumbnailPath, thumbWidth, thumbHeight, isNeedConvert);
        String title = c.getString(titleIndex);
        if ((title != null) && (title.length() > 0))
        {
            itemNode.setTitle(title);
        }

        // INIT_ID defers ID assignment, so setResNode takes a real ID only when the node is first
        // placed.
        itemNode.setID(INIT_ID);
        itemNode.setUPnPClass(MEDIA_CLASS);

        // a taken time beyond 2100-12-31 is taken to be in the wrong unit and divided by 1000
        Long takenTime = c.getLong(dateTakenIndex);
        if (takenTime > DATE2100_12_31)
        {
            takenTime = takenTime / 1000;
        }

        // The database ID is what updateLeafItemNode and delInvalidNode use to recognise the same
        // image across scans.
        itemNode.setDate(takenTime);
        itemNode.setDBItemID(recordInd);
        itemNode.setHttpPort(getContentDirectory().getHTTPPort());

        // DATE_MODIFIED is read as seconds and converted to milliseconds. Example: 1302825600
        // becomes 1302825600000. A result above the threshold is divided back, on the view that it
        // was already in milliseconds. Zero or negative falls back to the taken time.
        long timeMod = c.getLong(dateModIndex) * 1000;
        if (timeMod > DATE2100_12_31)
        {
            timeMod = timeMod / 1000;
        }
        else if (timeMod <= 0)
        {
            timeMod = takenTime;
        }
        itemNode.setLastModified(timeMod);
        // In CTT mode protocol info comes from parsing the file and then filterProtocolInfo. An
        // empty result makes updateItemNodeList skip the row.
        if (GlobalVariables.isCTT_MODE())
        {
            String protocolInfo = MediaFileParser.parseMediaFile(itemNode.getmFilePath(),
                    itemNode.getMimeType());
            protocolInfo = filterProtocolInfo(protocolInfo);
            itemNode.setPropertyAttribure("res", "protocolInfo", protocolInfo);
        }
        // update() passes false, so resource entries are built later, when the node is placed into
        // a container and gets its ID.
        if (isIncludeResNode)
        {
            setResNode(itemNode);
        }

        return itemNode;
    }

    /**
     * set resource node into the media store item node
     * 
     * @param itemNode
     */
    private void setResNode(MediaStoreItemNode itemNode)
    {
        // Rebuilds every resource entry from scratch: the main resource, then a thumbnail
        // resource, then an optional JPEG_SM resource. The ID must be settled first because each
        // URL is built from it.
        itemNode.getResourceNodeList().clear();

        String newNodeId = itemNode.getID();
        if (itemNode.getID().equals(INIT_ID))
        {
            // set the new resource ID and thumb id
            newNodeId = String.valueOf(getContentDirectory().getNextItemID());
            itemNode.setID(newNodeId);
        }

        String url = getContentDirectory().getContentExportURL(newNodeId);
        AttributeList objAttrList = new AttributeList();
        String dataSize = Long.toString(itemNode.getContentLength());
        Attribute sizeAttr = new Attribute("size", dataSize);
        objAttrList.add(sizeAttr);

        String protocolInfo;
        boolean isJpeg_sm_required = false;
        // In CTT mode the stored protocol info is used as is. A large or medium JPEG profile also
        // gets a small JPEG variant added below.
        if (GlobalVariables.isCTT_MODE())
        {
            protocolInfo = itemNode.getProtocolInfo();
            if (protocolInfo.contains("ORG_PN=JPEG_LRG")
                    || protocolInfo.contains("ORG_PN=JPEG_MED"))
            {
                isJpeg_sm_required = true;
            }
        }
        else
        {
            String mimeType = itemNode.getMimeType();
            // Outside CTT mode the protocol info is generic, e.g. "http-get:*:image/jpeg:*" for a
            // JPEG.
            protocolInfo = "http-get:*:" + mimeType + ":*";
        }
        itemNode.setResource(url, protocolInfo, objAttrList);

        // set thumb node
        if (itemNode.getThumbnailFile() != null)
        {
            addThumbnailRes(itemNode, newNodeId);
        }
        else
        {
            // if can't find the thumb from the thumb database,convert it with the original file
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                    DlnaApplication.getsContext().getContentResolver(), itemNode.getDBItemID(),
                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
            if (bitmap != null)
            {
                ThumbInfos thumbInfos = getThumbnailInfos(itemNode.getDBItemID());
                itemNode.setThumbnailFile(thumbInfos.mThumbnailPath);
                itemNode.setThumbnailResolution(thumbInfos.mWidth, thumbInfos.mHeight);
                Util.recycleBitmap(bitmap);
                addThumbnailRes(itemNode, newNodeId);
            }
        }

        // The small variant reuses the item's export URL with "&type=JPEG_SM" appended, so the
        // same object ID serves both sizes.
        if (isJpeg_sm_required)
        {
            ResourceNode resNode = new ResourceNode();
            resNode.setName("res");
            String contentExportUrl = getContentDirectory().getContentExportURL(newNodeId);
            String jpeg_smUrl = contentExportUrl + "&type=JPEG_SM";
            resNode.addValue(jpeg_smUrl);
            String protocolValue = "http-get:*:" + "image/jpeg" + ":" + "DLNA.ORG_PN=JPEG_SM;"
                    + "DLNA.ORG_OP=01;" + "DLNA.ORG_CI=1;" + "DLNA.ORG_FLAGS=00d00000000000000000000000000000";
            resNode.setAttribute("protocolInfo", protocolValue);
            itemNode.addResourceNode(resNode);
        }
    }

    /**
     * add the thumb resource into the itemNode
     * 
     * @param itemNode
     * @param newNodeId
     */
    private void addThumbnailRes(ItemNode itemNode, String newNodeId)
    {
        // The thumbnail resource points at the content directory's thumbnail URL for this ID and
        // is tagged with the JPEG_TN profile.
        ResourceNode resNode = new ResourceNode();
        resNode.setName("res");
        resNode.addValue(getContentDirectory().getThumbnailURL(newNodeId));
        String protocolValue = "http-get:*:" + "image/jpeg" + ":"
                + "DLNA.ORG_PN=JPEG_TN;" + "DLNA.ORG_OP=01;" + "DLNA.ORG_CI=1;"
                + "DLNA.ORG_FLAGS=00d00000000000000000000000000000";
        resNode.setAttribute("protocolInfo", protocolValue);
        ResourceNodeList resList = itemNode.getResourceNodeList();
        if (null != resList)
        {
            resList.clear();

        }
        itemNode.addResourceNode(resNode);
    }

    /**
     * update the database node from the data base
     */
    private boolean updateItemNodeList()
    {
        // A full resync with MediaStore. It adds or refreshes every shared row, records which
        // database IDs are present, and then prunes nodes whose IDs were not seen. The result is
        // true only when pruning removed something.
        boolean isUploadMedia = false;
        boolean updateFlag = false;
        ArrayList<Integer> idListInDB = new ArrayList<Integer>();
        ArrayList<Integer> uploadIDInDB = new ArrayList<Integer>();

        // A null cursor ends the update with no changes and no pruning.
        Cursor c = getPhotosCursor();
        if (null == c)
        {
            return updateFlag;
        }

        int idIndex = c.getColumnIndex(MediaStore.Images.Media._ID);
        int albumIndex = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        int dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
        try
        {
            while (c.moveToNext())
            {
                isUploadMedia = false;
                // Rows outside the shared file list are ignored, so their IDs are missing from
                // idListInDB and any existing nodes for them are pruned below.
                if ((null != mSharedFileList)
                        && mSharedFileList.contains(c.getString(dataIndex)))
                {
                    int _ID = c.getInt(idIndex);
                    MediaStoreItemNode itemNode = createNewItemNode(c, false);
                    // The ID is not recorded for a row skipped here, so its node is pruned in CTT
                    // mode.
                    if (GlobalVariables.isCTT_MODE() && (itemNode.getProtocolInfo().length() == 0))
                    {
                        continue;
                    }

                    idListInDB.add(_ID);
                    // Upload media is recognised by the received-folder path appearing anywhere in
                    // the file path.
                    if ((c.getString(dataIndex).indexOf(
                            Environment.getExternalStorageDirectory().toString()
                                    + "/DLNA/Received folder/") != -1))
                    {
                        isUploadMedia = true;
                    }
                    else
                    {
                        isUploadMedia = false;
                    }
                    // uploaded media is not added to the all photos folder here
                    if (!isUploadMedia)
                    {
                        updateAllPhotoSubTree(itemNode, updateFlag);
                    }

                    // Upload media skips all photos but is still filed by date, by path and by
                    // album.
                    updateByDateSubTree(itemNode, updateFlag);
                    updateByPathSubTree(itemNode, updateFlag);

                    // getColumnIndex gives -1 when the bucket column is absent; in that case album
                    // filing is skipped.
                    if (-1 != albumIndex)
                    {
                        String albumName = c.getString(albumIndex);
                        if ((null != albumName) && (albumName.length() > 0))
                        {
                            updateAlbumSubTree(albumName, itemNode, updateFlag);
                        }
                    }
                }
                // isUploadMedia is reset for every row, so this branch runs only for a shared row
                // in the received upload folder.
                if (isUploadMedia)
                {
                    // Upload items are added only when the file still exists on disk. Their IDs go
                    // to a separate list so the upload folder is pruned against it.
                    File m_file = new File(c.getString(dataIndex));
                    if (m_file.exists())
                    {
                        int _ID = c.getInt(idIndex);
                        MediaStoreItemNode itemNode = createNewItemNode(c, false);
                        if (GlobalVariables.isCTT_MODE() && (itemNode.getProtocolInfo().length() == 0))
                        {
                            continue;
                        }
                        uploadIDInDB.add(_ID);
                        updateUploadSubTree(itemNode, updateFlag);
                    }
                }
            }
        }
        finally
        {
            // The cursor is closed even when node building throws.
            c.close();
        }

        // Single pass deletion of invalid nodes
        int nCount = getNContentNodes();
        ContentNode cnode;
        ArrayList<ContentNode> delList = new ArrayList<ContentNode>();
        for (int i = 0; i < nCount; i++)
        {
            cnode = getContentNode(i);
            if (cnode.isContainerNode())
            {
                // Only a top-level child titled UploadManager.UPLOADFOLDER is checked against
                // uploadIDInDB, and it is never removed when empty. Every other top-level
                // container, including the upload container nested under all photos, is checked
                // against idListInDB and is removed once emptied.
                if (cnode.getTitle().compareTo(UploadManager.UPLOADFOLDER) != 0)
                {
                    if (delInvalidNode((ContainerNode) cnode, idListInDB))
                    {
                        updateFlag = true;
                        if (((ContainerNode) cnode).getNContentNodes() < 1)
                        {
                            delList.add(cnode);
                        }
                    }
                }
                else
                {
                    if (delInvalidNode((ContainerNode) cnode, uploadIDInDB))
                    {
                        updateFlag = true;
                    }
                }
            }
        }

        // Removal happens after the loop so the index-based walk above stays valid.
        for (ContentNode node : delList)
        {
            removeContentNode(node);
        }
        return updateFlag;
    }

    /**
     * Find a direct container child by title, ignoring XML special characters
     * 
     * @param parentNode
     * @param title
     */
    public ContainerNode getContainerNodeByTitle(ContainerNode parentNode, String title)
    {
        // Searches only direct children and returns the first container that matches. Both titles
        // have the characters <, >, &, ' and " stripped before comparing, so "Tom's" matches
        // "Toms".
        ContainerNode node = null;
        int nodeCount = parentNode.getNContentNodes();
        for (int i = 0; i < nodeCount; i++)
        {
            ContentNode cnode = parentNode.getContentNode(i);
            if (cnode.isContainerNode() && cnode.getTitle().replaceAll("[<>&'\"]", "")
                    .equals(title.replaceAll("[<>&'\"]", "")))
            {
                node = (ContainerNode) cnode;
                return node;
            }
        }
        return null;
    }

    /**
     * Update AllPhotos by date By path
     */
    @Override
    public synchronized boolean update()
    {
        // update() and the title setters are synchronized on this object, so a rename cannot run
        // in the middle of a scan.
        return updateItemNodeList();
    }

    /**
     * Renames the upload container inside all photos. getOrCreateSubNode creates the all-photos
     * container when it is missing, so only the title field changes when no upload container
     * exists yet.
     */
    public synchronized void setPhotoUploadTitle(String uploadName)
    {
        ContainerNode allPhotosNode = getOrCreateSubNode(this, mAllPhotosTitle);
        if (null == allPhotosNode)
        {
            mByUploadTitle = uploadName;
        }
        else
        {
            ContainerNode cnode = this.getContainerNodeByTitle(allPhotosNode, mByUploadTitle);
            if (null != cnode)
            {
                cnode.setTitle(uploadName);
            }
            mByUploadTitle = uploadName;
        }
    }

    /**
     * Ensures that both the all-photos container and its upload container exist, creating them
     * with fresh IDs if needed.
     */
    public synchronized void creatUploadTree(String uploadName)
    {
        ContainerNode allPhotosNode = getOrCreateSubNode(this, mAllPhotosTitle);

        if (allPhotosNode != null)
        {
            getOrCreateSubNode(allPhotosNode, mByUploadTitle);
        }
    }

    /**
     * get the upload folder id
     */
    public String getUploadFolderID()
    {
        // Lookup only, without creating anything. The result is null when either the all-photos
        // container or the upload container is missing.
        String folderId = null;

        ContainerNode allFolderNode = this.getContainerNodeByTitle(this, mAllPhotosTitle);
        if (null == allFolderNode)
        {
            return folderId;
        }

        ContainerNode uploadFolderNode = this.getContainerNodeByTitle(allFolderNode,
                mByUploadTitle);
        if (null != uploadFolderNode)
        {
            folderId = uploadFolderNode.getID();
        }

        return folderId;
    }

    /**
     * In CTT mode, take over the object ID of the matching upload entry
     * 
     * @param leafNode
     */
    private boolean CTTisUploadNode(MediaStoreItemNode leafNode)
    {
        // Walks the upload manager's entries in order and compares each entry's file path with
        // leafNode. On the first match it takes over that entry's object ID and returns true.
        boolean found = false;
        UploadDate mUploadDate;
        UploadManager mUploadManager = MediaServer.getInstance().getUploadManager();
        int uploadListSize = mUploadManager.getSize();
        if (uploadListSize == 0)
        {
            return found;
        }
        for (int i = 0; i < uploadListSize; i++)
        {
            mUploadDate = mUploadManager.getUploadDate(i);
            if (leafNode.equals(mUploadDate.getFilePath()))
            {
                leafNode.setID(mUploadDate.getObjectID());
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Take over the object ID and resource URL of the matching upload entry
     * 
     * @param leafNode
     */
    private boolean isUploadNode(MediaStoreItemNode leafNode)
    {
        boolean found = false;
        UploadDate mUploadDate;
        UploadManager mUploadManager = MediaServer.getInstance().getUploadManager();
        int uploadListSize = mUploadManager.getSize();
        if (uploadListSize == 0)
        {
            return found;
        }
        for (int i = 0; i < uploadListSize; i++)
        {
            mUploadDate = mUploadManager.getUploadDate(i);
            if (leafNode.equals(mUploadDate.getFilePath()))
            {
                // Besides the object ID, the node's "res" property is set to the export URL built
                // from that ID.
                leafNode.setID(mUploadDate.getObjectID());
                String url = getContentDirectory().getContentExportURL(
                        String.valueOf(mUploadDate.getObjectID()));
                leafNode.setProperty("res", url);
                found = true;
                break;
            }
        }
        return found;
    }

    public ContainerNode updateUploadSubTree(MediaStoreItemNode leafNode, boolean updateFlag)
    {
        ContainerNode cnode;
        // In CTT mode the upload entry's ID is applied before placement, so the node is placed
        // carrying it. Otherwise it is applied after placement and overwrites the ID and res that
        // setResNode set there.
        if (GlobalVariables.isCTT_MODE())
        {
            CTTisUploadNode(leafNode);
            cnode = updateSubTree(mAllPhotosTitle, mByUploadTitle, leafNode, updateFlag);
        }
        else
        {
            cnode = updateSubTree(mAllPhotosTitle, mByUploadTitle, leafNode, updateFlag);
            isUploadNode(leafNode);
        }
        return cnode;
    }

    /**
     * Find the item node in the upload folder by its file path
     * 
     * @param path
     */
    public MediaStoreItemNode findUploadContentNodeByPath(String path)
    {
        // A null path returns null at once. Otherwise only items directly inside the upload
        // container are compared, by exact string equality.
        if (null == path)
        {
            return null;
        }

        MediaStoreItemNode node = null;

        // Find the node according to the folder path
        ContainerNode allPhotosNode = this.getContainerNodeByTitle(this, mAllPhotosTitle);
        if (null == allPhotosNode)
        {
            return node;
        }
        ContainerNode parentNode = this.getContainerNodeByTitle(allPhotosNode, mByUploadTitle);
        if (null == parentNode)
        {
            return null;
        }
        ContentNode cnode;
        int nodeCount = parentNode.getNContentNodes();
        for (int i = 0; i < nodeCount; i++)
        {
            cnode = parentNode.getContentNode(i);
            if (cnode.isContainerNode() == false)
            {
                node = (MediaStoreItemNode) cnode;
                String nodePath = node.getmFilePath();

                if ((nodePath != null) && (nodePath.compareTo(path) == 0))
                {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Null or empty input returns "". Input that carries a DLNA profile and is not a substring of
     * either CTT list is cut at "DLNA.ORG_PN=" and ends with "*". It is kept if dlnaArray contains
     * it and becomes "" otherwise. Input without a profile must be a substring of dlnaArray.
     * Example: "http-get:*:image/gif:DLNA.ORG_PN=X;..." becomes "http-get:*:image/gif:*".
     */
    private String filterProtocolInfo(String protocolInfo)
    {
        if ((protocolInfo == null) || (protocolInfo.length() == 0))
        {
            return "";
        }
        // Comma-separated profile entries. Matching uses String.contains, so any input that is a
        // fragment of this text also passes unchanged.
        String cttArray = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=00d00000000000000000000000000000,"
                + "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=00d00000000000000000000000000000,"
                + "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_CI=1;"
                + "DLNA.ORG_FLAGS=00d00000000000000000000000000000,"
                + "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_CI=1;"
                + "DLNA.ORG_FLAGS=00d00000000000000000000000000000,"
                + "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=00d00000000000000000000000000000,"
                + "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG_ICO;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=00d00000000000000000000000000000,"
                + "http-get:*:image/png:DLNA.ORG_PN=PNG_TN;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=00d00000000000000000000000000000,"
                + "http-get:*:image/png:DLNA.ORG_PN=PNG_SM_ICO;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=00d00000000000000000000000000000,"
                + "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:audio/3gpp:DLNA.ORG_PN=AAC_ISO_320;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3X;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:audio/amr:DLNA.ORG_PN=AMR_3GPP;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAPRO;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAFULL;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_FULL;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_PRO;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_FULL;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000,"
                + "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_PRO;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=01500000000000000000000000000000";

        // JPEG_SM and JPEG_TN entries without the DLNA.ORG_CI field, also tested with contains.
        String cttArray2 = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=00d00000000000000000000000000000,"
                + "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;"
                + "DLNA.ORG_OP=01;"
                + "DLNA.ORG_FLAGS=00d00000000000000000000000000000,";

        // Generic per-MIME entries. A profiled value that is not listed in the CTT lists above is
        // cut back to one of these forms, and a value without a profile must match one of them.
        String dlnaArray = "http-get:*:application/ogg:*,"
                + "http-get:*:image/gif:*,"
                + "http-get:*:image/bmp:*,"
                + "http-get:*:image/x-ms-bmp:*,"
                + "http-get:*:image/png:*,"
                + "http-get:*:image/jpeg:*,"
                + "http-get:*:audio/midi:*,"
                + "http-get:*:audio/x-wav:*,"
                + "http-get:*:audio/mpeg:*,"
                + "http-get:*:audio/3gpp:*,"
                + "http-get:*:audio/mp4:*,"
                + "http-get:*:audio/ogg:*,"
                + "http-get:*:audio/wav:*,"
                + "http-get:*:audio/x-pn-wav:*,"
                + "http-get:*:audio/wave:*,"
                + "http-get:*:video/x-ms-wmv:*,"
                + "http-get:*:video/x-pn-realvideo:*,"
                + "http-get:*:video/mp4:*,"
                + "http-get:*:video/mpeg:*,"
                + "http-get:*:video/3gpp:*,"
                + "http-get:*:video/3gpp2:*";

        if (protocolInfo.contains("DLNA.ORG_PN="))
        {
            if (!cttArray.contains(protocolInfo) && !cttArray2.contains(protocolInfo))
            {
                int pos = protocolInfo.indexOf("DLNA.ORG_PN=");
                String pi = protocolInfo.substring(0, pos);
                pi = pi + "*";
                if (dlnaArray.contains(pi))
                {
                    protocolInfo = pi;
                }
                else
                {
                    protocolInfo = "";
                }
            }
        }
        else
        {
            if (!dlnaArray.contains(protocolInfo))
            {
                protocolInfo = "";
            }
        }

        return protocolInfo;
    }

}
