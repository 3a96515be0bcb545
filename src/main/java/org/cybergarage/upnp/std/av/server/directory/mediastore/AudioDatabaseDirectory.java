/*
 * Mirrors the external audio media store into a UPnP content tree that update() rebuilds on each
 * call. Each audio row whose file path is in the shared file list becomes a MediaStoreItemNode and
 * is filed under top-level containers for all audios, artists, albums and a folder tree by path;
 * rows from the received-upload folder go to an upload container inside all audios instead.
 * Containers are found by title through getContainerNodeByTitle and created on demand by
 * getOrCreateSubNode, so the title fields must stay equal to the titles in the tree, and the title
 * setters rename node and field together. Each placed item gets its resource from setResNode,
 * which assigns a directory-wide ID on first placement and builds the export URL and protocolInfo.
 * After the scan, items whose media store ID was not seen and that the upload manager does not
 * know are pruned, and emptied containers are dropped.
 */
package org.cybergarage.upnp.std.av.server.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.util.ArrayList;

import org.cybergarage.upnp.std.av.server.Directory;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.cybergarage.upnp.std.av.server.action.UploadDate;
import org.cybergarage.upnp.std.av.server.action.UploadManager;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.ContentProperty;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.container.PlayListContainer;
import org.cybergarage.upnp.std.av.server.object.item.db.MediaStoreItemNode;
import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.AttributeList;

/**
 * The directory is itself the root container, and its direct children are the title-named
 * top-level containers; the title setters, setSharedFileList, the upload-title methods and
 * update() all synchronize on this instance, so a rebuild cannot interleave with a rename.
 */
public class AudioDatabaseDirectory extends Directory {
    private static final String TAG = "AudioDatabaseDirectory";

    /**
     * Placeholder ID given to freshly built item nodes; setResNode treats a node still carrying it
     * as never placed, replaces it with the next directory item ID and adds the album-art property
     * only in that case.
     */
    private static final String INIT_ID = "-1";

    /**
     * Upper bound in milliseconds that createNewItemNode uses to tell a date-modified value in
     * seconds from one already in milliseconds.
     */
    private static final Long DATE2100_12_31 = 4131273600000L;

    /**
     * UPnP class set on every audio item built by both item factories.
     */
    private static final String MEDIA_CLASS = "object.item.audioItem.musicTrack";

    private static final String OBJECT_CONTAINER_AUDIO = "object.container.audio";

    private static final String DLNA_NAMESPACE = "xmlns:dlna";

    /**
     * Attribute name put on the album-art property, with the value JPEG_TN.
     */
    private static final String DLNA_PROFILEID = "dlna:profileID";

    private static final String DLNA_TRACKTOTAL = "dlna:trackTotal"; // the number of tracks within a playlist

    /**
     * Title of the top-level container that updatePlayListSubTree creates; unlike the other
     * container titles it has no setter.
     */
    private static final String PLAYLISTS = "PlayLists";

    /**
     * Current titles of the top-level containers; every lookup goes by these values, so each
     * setter finds the node by the old value and renames it before storing the new one.
     */
    private String mAllAudiosTitle;

    private String mAlbumsTitle;

    private String mArtistsTitle;

    private String mByPathTitle;

    /**
     * Absolute file paths allowed into the tree; a media store row is used only when its DATA
     * value is an exact element of this list, so while it is null no row is added and the next
     * update prunes every item the upload manager does not know.
     */
    private ArrayList<String> mSharedFileList;

    /**
     * Title of the upload container, which lives inside the all-audios container rather than at
     * the top level.
     */
    private String mByUploadTitle;

    /**
     * Used for every ContentResolver query this directory makes.
     */
    private Context context;

    /**
     * Create a music content directory based on the media store.
     * 
     * @param name
     * @param context
     */
    public AudioDatabaseDirectory(String name, Context context) {
        super(name);
        // Marks the root itself as an audio container.
        setUPnPClass(OBJECT_CONTAINER_AUDIO);
        this.context = context;
        // Default titles; containers carrying them are only created later, by update() or the
        // upload-tree methods.
        mAllAudiosTitle = "All audios";
        mAlbumsTitle = "Albums";
        mArtistsTitle = "Artists";
        mByPathTitle = "By path";
        mByUploadTitle = "upload folder";
    }

    /**
     * Create a music content directory based on the media store with a file list.
     * 
     * @param name
     * @param context
     * @param shareFilesList listed files. It is only a filter.
     */
    public AudioDatabaseDirectory(String name, Context context, ArrayList<String> shareFilesList) {
        // Chains to the two-argument constructor so the titles and context are set before the
        // filter is stored.
        this(name, context);
        setSharedFileList(shareFilesList);
    }

    /**
     * Return the audio cursor of query method.
     * 
     * @return
     */
    public Cursor getAudiosCursor() {
        // selects specify columns
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.COMPOSER
        };
        // select specify media
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                           projection, null, null, "album ASC");
        // With no selection this returns every audio row on external storage, sorted by album
        // name; the caller owns the cursor and must close it, and ContentResolver.query may return
        // null.
        return cursor;
    }

    /**
     * get thumbnail path by album ID.
     * 
     * @param albumID
     * @return thumbnailPath
     */
    public String getThumbnailFilePath(int albumID) {
        // Looks up one album row by its ID only to read the album-art path.
        String[] projection = new String[] {
                MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART
        };
        // select specify media
        String selection = MediaStore.Audio.Albums._ID + "=?";
        String[] selectionArgs = new String[] {
            String.valueOf(albumID)
        };

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                                           projection, selection, selectionArgs,
                                                           null);

        // Stays null when the query returns no cursor, no album matches, or the art column itself
        // is null.
        String filepath = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int thumbnailIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                filepath = cursor.getString(thumbnailIndex);
            }
            // Closed here, so callers receive only the string and never the cursor.
            cursor.close();
        }
        return filepath;
    }

    /**
     * Return the playlist cursor of query method.
     * 
     * @return playlist cursor
     */
    public Cursor getPlayListCursor() {
        // Only ID and name are fetched; members are read per playlist through
        // getPlayListMembersCursor, and the caller must close this cursor.
        String[] projection = new String[] {
                MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME
        };

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                                           projection, null, null, null);
        return cursor;
    }

    /**
     * Return the cursor of the members of the given playlist.
     * 
     * @param playListId
     * @return members cursor, or null if the id is not positive
     */
    public Cursor getPlayListMembersCursor(int playListId) {
        Cursor cursor = null;
        // Only positive IDs are queried; zero or a negative ID returns null without touching the
        // resolver, so callers must check for null.
        if (playListId > 0) {
            String[] projection = new String[] {
                    MediaStore.Audio.Playlists.Members.AUDIO_ID,
                    MediaStore.Audio.Playlists.Members.PLAYLIST_ID,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                    MediaStore.Audio.Playlists.Members.DATA,
                    MediaStore.Audio.Playlists.Members.SIZE,
                    MediaStore.Audio.Playlists.Members.DISPLAY_NAME,
                    MediaStore.Audio.Playlists.Members.TITLE,
                    MediaStore.Audio.Playlists.Members.MIME_TYPE,
                    MediaStore.Audio.Playlists.Members.DURATION,
                    MediaStore.Audio.Playlists.Members.DATE_MODIFIED,
                    MediaStore.Audio.Playlists.Members.DATE_ADDED,
                    MediaStore.Audio.Playlists.Members.ALBUM,
                    MediaStore.Audio.Playlists.Members.ARTIST,
                    MediaStore.Audio.Playlists.Members.ALBUM_ID,
                    MediaStore.Audio.Playlists.Members.COMPOSER,
            };

            String selection = MediaStore.Audio.Playlists.Members.PLAYLIST_ID + "=?";
            String[] selectionArgs = new String[] {
                String.valueOf(playListId)
            };

            // Builds the members URI under the playlists URI, e.g. ID 7 gives a path ending in
            // 7/members; the selection repeats the playlist ID as an extra filter.
            String pathSegment = String.valueOf(playListId) + "/members";
            Uri playListMember = Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                                      pathSegment);

            cursor = context.getContentResolver().query(playListMember, projection, selection,
                                                        selectionArgs, null);
        }

        return cursor;

    }

    /**
     * Finds an item by absolute file path by walking each top-level content node and the nodes its
     * getNode returns, comparing MediaStoreItemNode file paths with equals; items more than two
     * levels below the root are not visited, and null means no match.
     */
    public MediaStoreItemNode getItemNode(String filePath) {
        int nContents = this.getNContentNodes();
        for (int n = 0; n < nContents; n++) {
            ContentNode cnode = getContentNode(n);
            for (int i = 0; i < cnode.getNNodes(); i++) {
                if (cnode.getNode(i) instanceof MediaStoreItemNode) {
                    MediaStoreItemNode node = (MediaStoreItemNode)cnode.getNode(i);
                    if (node.getmFilePath().equals(filePath)) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    /**
     * set shared file list.
     * 
     * @param mSharedFileList
     */
    public synchronized void setSharedFileList(ArrayList<String> mSharedFileList) {
        // Stores the caller's list reference; the filter takes effect on the next update().
        this.mSharedFileList = mSharedFileList;
    }

    /**
     * get shared file list.
     * 
     * @return
     */
    public ArrayList<String> getSharedFileList() {
        return this.mSharedFileList;
    }

    /**
     * Sets the name of "All audios" node.
     * 
     * @param allAudiosNodeName
     */
    public synchronized void setAllAudiosTitle(String allAudiosNodeName) {
        // Renames the existing top-level container found by the old title before the field
        // changes; if none exists yet only the field changes and the next creation uses the new
        // title.
        ContainerNode cnode = getContainerNodeByTitle(this, mAllAudiosTitle);
        if (cnode != null) {
            cnode.setTitle(allAudiosNodeName);
        }
        mAllAudiosTitle = allAudiosNodeName;
    }

    /**
     * Sets the name of "Albums" node.
     * 
     * @param albumsNodeName
     */
    public synchronized void setAlbumsTitle(String albumsNodeName) {
        // Same rename-then-store order as setAllAudiosTitle, for the albums container.
        ContainerNode cnode = getContainerNodeByTitle(this, mAlbumsTitle);
        if (cnode != null) {
            cnode.setTitle(albumsNodeName);
        }
        mAlbumsTitle = albumsNodeName;
    }

    /**
     * Sets the name of "Artists" node.
     * 
     * @param artistsNodeName
     */
    public synchronized void setArtistsTitle(String artistsNodeName) {
        // Same rename-then-store order as setAllAudiosTitle, for the artists container.
        ContainerNode cnode = getContainerNodeByTitle(this, mArtistsTitle);
        if (cnode != null) {
            cnode.setTitle(artistsNodeName);
        }
        mArtistsTitle = artistsNodeName;
    }

    /**
     * Sets the name of "By path" node.
     * 
     * @param byPathNodeName
     */
    public synchronized void setByPathTitle(String byPathNodeName) {
        // Same rename-then-store order as setAllAudiosTitle, for the by-path container.
        ContainerNode cnode = getContainerNodeByTitle(this, mByPathTitle);
        if (cnode != null) {
            cnode.setTitle(byPathNodeName);
        }
        mByPathTitle = byPathNodeName;
    }

    /**
     * Updates album container node.
     * 
     * @param subNodeName sub node name string to find node
     * @param leafNode audio item node
     * @param updateFlag update flag
     * @return ContainerNode the albums node
     */
    private ContainerNode updateAlbumSubTree(String subNodeName, MediaStoreItemNode leafNode,
            boolean updateFlag) {

        // The album name becomes a second-level container under the albums container; see
        // updateSubTree for how the item is placed.
        return updateSubTree(mAlbumsTitle, subNodeName, leafNode, updateFlag);
    }

    /**
     * Updates artist container node.
     * 
     * @param subNodeName sub node name string to find node
     * @param leafNode audio item node
     * @param updateFlag update flag
     * @return ContainerNode the artists node
     */
    private ContainerNode updateArtistSubTree(String subNodeName, MediaStoreItemNode leafNode,
            boolean updateFlag) {
        // The artist name becomes a second-level container under the artists container, placed the
        // same way as albums.
        return updateSubTree(mArtistsTitle, subNodeName, leafNode, updateFlag);
    }

    /**
     * Updates by pathname container node.
     * 
     * @param leafNode audio item node
     * @param updateFlag update flag
     * @return ContainerNode the by path node
     */
    private ContainerNode updateByPathSubTree(MediaStoreItemNode leafNode, boolean updateFlag) {
        ContainerNode updatedNode = null;
        // Makes sure the folder chain for the item's directory exists under the by-path container
        // and returns the deepest folder, or null when the item has no path.
        ContainerNode cnode = createPathContainerNode(leafNode);

        if (cnode != null) {
            // The item is filed in its own folder, so the by-path container itself holds only
            // folders.
            if (updateLeafItemNode(cnode, leafNode)) {
            }
        }

        // The real audio item nodes are created in the children audio folders.
        // The by path audio container node should also be created.
        updatedNode = getContainerNodeByTitle(this, mByPathTitle);
        return updatedNode;
    }

    /**
     * Creates path tree container nodes from the specific item node.
     * 
     * @param itemNode the specific audio item node
     * @return ContainerNode
     */
    private ContainerNode createPathContainerNode(MediaStoreItemNode itemNode) {
        // Also creates the by-path top-level container on first use.
        ContainerNode byPathNodes = getOrCreateSubNode(this, mByPathTitle);
        ContainerNode parentNode = null;
        if (byPathNodes == null) {
            return parentNode;
        }
        String absoluteFilePath = itemNode.getmFilePath();
        // Jump the first element since it is
        // empty before the first "/".
        if (absoluteFilePath != null) {

            String[] dirs = absoluteFilePath.split(System.getProperty("file.separator"));

            parentNode = byPathNodes;
            // Example: /sdcard/Music/a.mp3 splits into an empty string, sdcard, Music and a.mp3;
            // the loop skips the first and last entries, builds by path, then sdcard, then Music,
            // and returns the Music node.
            for (int i = 1; i < dirs.length - 1; ++i) {
                ContainerNode node = null;
                node = getOrCreateSubNode(parentNode, dirs[i]);
                parentNode = node;
            }
        }
        // A null path gives null, and a path with no separator gives the by-path container itself.
        return parentNode;
    }

    /**
     * Creates a new container node with the specific title or gets an old one installed.
     * 
     * @param parentNode parent node
     * @param subNodeName the sub node title
     * @return ContainerNode the named node
     */
    private ContainerNode getOrCreateSubNode(ContainerNode parentNode, String subNodeName) {
        ContainerNode cnode = null;

        if (parentNode == null) {
            return cnode;
        }
        // Reuses a child with a matching title, compared without the characters < > & ' ", so a
        // repeated folder, album or artist name maps to the first matching container.
        cnode = getContainerNodeByTitle(parentNode, subNodeName);
        if (cnode == null) {
            ContainerNode node = new ContainerNode();
            // Container IDs draw from the same getNextItemID counter that setResNode uses for
            // items.
            int containerId = getContentDirectory().getNextItemID();
            node.setID(containerId);
            node.setTitle(subNodeName);
            parentNode.addContentNode(node);
            cnode = node;
            // Only the all-audios container directly under the root gets class
            // object.container.all, and that title test ignores case.
            if (parentNode == this && mAllAudiosTitle.equalsIgnoreCase(subNodeName)) {
                cnode.setUPnPClass("object.container.all");
            }
        }
        return cnode;
    }

    /**
     * Updates play lists container node.
     * 
     * @param subNodeName sub node name string to find node
     * @param leafNode audio item node
     * @param updateFlag update flag
     * @return ContainerNode the play lists node
     */
    private ContainerNode updatePlayListSubTree(String subNodeName, MediaStoreItemNode leafNode,
            boolean updateFlag) {
        // Creates the top-level playlists container even when subNodeName is null.
        ContainerNode parentNodes = getOrCreateSubNode(this, PLAYLISTS);
        // Content tree information for playlist:
        // PlayLists--list1--mp3
        // --list2--mp3,
        // wma,
        // mp3
        ContainerNode cnode = null;
        if (subNodeName != null) {
            cnode = getContainerNodeByTitle(parentNodes, subNodeName);
            // create PlayList first
            if (cnode == null) {
                // A new playlist is a PlayListContainer that also carries a resource: the playlist
                // URL for its new ID with a text/xml DIDL_S protocolInfo.
                PlayListContainer containerNode = new PlayListContainer();
                // initial and set specify playList container
                int containerId = getContentDirectory().getNextItemID();
                containerNode.setID(containerId);
                containerNode.setTitle(subNodeName);
                String url = getContentDirectory().getPlayListURL(String.valueOf(containerId));
                String protocol = "http-get:*:text/xml:DLNA.ORG_PN=DIDL_S";
                containerNode.setResource(url, protocol);
                // The first member is added directly when the container is created; later members
                // go through updateLeafItemNode, which skips those already present by DB ID.
                if (GlobalVariables.isCTT_MODE()) {
                    MediaStoreItemNode tmpNode = (MediaStoreItemNode)leafNode.clone();
                    tmpNode.setParentID(containerNode.getID());
                    setResNode(tmpNode);
                    containerNode.addContentNode(tmpNode);
                } else {
                    setResNode(leafNode);
                    // add content node to container node
                    containerNode.addContentNode(leafNode);
                }

                // add container node to "PlayList"
                parentNodes.addContentNode(containerNode);
                // Bumps the system update ID once for the new container and its first member.
                getContentDirectory().updateSystemUpdateID();
            } else {
                if (updateLeafItemNode(cnode, leafNode)) {
                }
            }
        }
        return parentNodes;
    }

    /**
     * Updates all music container node.
     * 
     * @param leafNode audio item node
     * @param updateFlag update flag
     * @return ContainerNode the all audios node
     */
    private ContainerNode updateAllAudioSubTree(MediaStoreItemNode leafNode, boolean updateFlag) {
        // A null sub name files the item directly in the all-audios container.
        return updateSubTree(mAllAudiosTitle, null, leafNode, updateFlag);
    }

    /**
     * Updates all sub node container node.
     * 
     * @param parentNodeName parent node name to find node
     * @param subNodeName sub node name to find node
     * @param leafNode audio item node
     * @param updateFlag update flag
     * @return ContainerNode the parent node
     */
    private ContainerNode updateSubTree(String parentNodeName, String subNodeName,
            MediaStoreItemNode leafNode, boolean updateFlag) {

        ContainerNode parentNodes = getOrCreateSubNode(this, parentNodeName);
        if (parentNodes == null) {
            return parentNodes;
        }
        if (subNodeName == null) {
            if (updateLeafItemNode(parentNodes, leafNode)) {
            }
        } else {
            // Looks for the second-level container, e.g. one artist name under the artists
            // container.
            ContainerNode cnode = getContainerNodeByTitle(parentNodes, subNodeName);
            if (cnode == null) {
                ContainerNode node = new ContainerNode();
                int containerId = getContentDirectory().getNextItemID();
                node.setID(containerId);
                node.setTitle(subNodeName);
                parentNodes.addContentNode(node);
                // A new container is empty, so the item is added without a duplicate check; in CTT
                // mode a clone with its parent ID set to the new container is added, otherwise the
                // shared node itself, which then sits in several containers at once.
                if (GlobalVariables.isCTT_MODE()) {
                    MediaStoreItemNode tmpNode = (MediaStoreItemNode)leafNode.clone();
                    tmpNode.setParentID(node.getID());
                    setResNode(tmpNode);
                    node.addContentNode(tmpNode);
                } else {
                    setResNode(leafNode);
                    node.addContentNode(leafNode);
                }
                getContentDirectory().updateSystemUpdateID();
            } else {
                if (updateLeafItemNode(cnode, leafNode)) {
                }
            }
            

        }
        // Returns the top-level container, not the one that received the item.
        return parentNodes;
    }

    /**
     * Updates audio item node.
     * 
     * @param parentNode container node holding the item
     * @param leafNode audio item node
     * @return boolean whether the tree was changed
     */
    private boolean updateLeafItemNode(ContainerNode parentNode, MediaStoreItemNode leafNode) {
        boolean updateFlag = false;
        MediaStoreItemNode targetItemNode = null;
        int nodeCount = parentNode.getNContentNodes();
        boolean isItemNodeExist = false;
        // Items are matched by media store ID, not by path or object ID; the cast expects each
        // non-container child to be a MediaStoreItemNode.
        for (int i = 0; i < nodeCount; i++) {
            ContentNode cnode = parentNode.getContentNode(i);
            if (!cnode.isContainerNode()) {
                MediaStoreItemNode inode = (MediaStoreItemNode)cnode;
                if (inode.getDBItemID() == leafNode.getDBItemID()) {
                    isItemNodeExist = true;
                    targetItemNode = inode;
                    break;
                }
            }
        }
        if (isItemNodeExist) {
            // Update the existing MediaStoreItemNode
            if (targetItemNode.getLastModified() != leafNode.getLastModified()) {
                targetItemNode.setLastModified(leafNode.getLastModified());

                updateFlag = true;
                getContentDirectory().updateSystemUpdateID();
            }
            // The fresh node carries the current HTTP port; if the stored node's port differs, its
            // resource is rebuilt and its port updated, without counting as an update.
            if (targetItemNode.getHttpPort() != leafNode.getHttpPort()) {
                setResNode(targetItemNode);
                targetItemNode.setHttpPort(getContentDirectory().getHTTPPort());
            }
        } else {
            // Add a new MediaStoreItemNode
            if (GlobalVariables.isCTT_MODE()) {
                MediaStoreItemNode tmpNode = (MediaStoreItemNode)leafNode.clone();
                tmpNode.setParentID(parentNode.getID());
                setResNode(tmpNode);
                parentNode.addContentNode(tmpNode);
            } else {
                setResNode(leafNode);
                parentNode.addContentNode(leafNode);
            }
            updateFlag = true;
            getContentDirectory().updateSystemUpdateID();
        }

        return updateFlag;
    }

    /**
     * Delete the item nodes that are neither uploaded nor in the database list.
     * 
     * @param pnode
     * @param idListInDB database item ids
     * @return
     */
    private boolean delInvalidNode(ContainerNode pnode, ArrayList<Integer> idListInDB) {
        boolean updateFlag = false;

        // Nodes to drop are collected first and removed after the loop, because removing during
        // the indexed walk would shift later children and skip them.
        int nodeCount = pnode.getNContentNodes();
        ArrayList<ContentNode> delList = new ArrayList<ContentNode>();
        for (int i = 0; i < nodeCount; i++) {
            ContentNode cnode = pnode.getContentNode(i);
            if (cnode.isContainerNode()) {
                // Recurses first; a child container is dropped only when its subtree changed and
                // is now empty, so a container that was already empty stays.
                boolean tmpFlag = delInvalidNode((ContainerNode)cnode, idListInDB);
                if (tmpFlag) {
                    if (((ContainerNode)cnode).getNContentNodes() < 1) {
                        delList.add(cnode);
                    }
                    updateFlag = true;
                }

            } else {
                // Check if the content node is an upload or in the DB list
                if (MediaServer.getInstance().getUploadManager().findUploadDate(cnode.getID()) != null) {
                    continue;
                }
                // Otherwise it survives only if its DB ID was seen in this scan; e.g. a track
                // deleted from the media store is missing from the list and is removed here.
                if (idListInDB.contains(((MediaStoreItemNode)cnode).getDBItemID())) {
                    continue;
                }
                delList.add(cnode);
                updateFlag = true;

            }

        }
        for (ContentNode node : delList) {
            pnode.removeContentNode(node);
        }
        return updateFlag;
    }

    /**
     * Add a container node to the directory(audio).
     * 
     * @param cnode
     */
    @SuppressWarnings("unused")
    private void addContainerNode(ContainerNode cnode) {
        addContentNode(cnode);
    }

    /**
     * Create a new item node from the cursor.
     * 
     * @param c
     * @return
     */
    private MediaStoreItemNode createNewItemNode(Cursor c, boolean isIncludeResNode) {

        // Column indexes are looked up by name; the album-ID column is read without a -1 check, so
        // the cursor needs getAudiosCursor's projection.
        int idIndex = c.getColumnIndex(MediaStore.Audio.Media._ID);
        int dataIndex = c.getColumnIndex(MediaStore.Audio.Media.DATA);
        int sizeIndex = c.getColumnIndex(MediaStore.Audio.Media.SIZE);
        int titleIndex = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
        int typeIndex = c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
        int durationIndex = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int dateModIndex = c.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
        int albumIndex = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int artistIndex = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int albumIdInd = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        int creatorInd = c.getColumnIndex(MediaStore.Audio.Media.COMPOSER);

        int albumId = c.getInt(albumIdInd);

        // One extra album query per row, to find the art file.
        String thumbnailPath = getThumbnailFilePath(albumId);
         if (thumbnailPath != null) {
         File thumbnailFile = new File(thumbnailPath);
         // A missing or empty art file counts as no thumbnail, since File.length returns 0 for a
         // file that does not exist.
         if (thumbnailFile.length() <= 0) {
         thumbnailPath = null;
         }
         }
        MediaStoreItemNode itemNode = new MediaStoreItemNode(c.getString(dataIndex),
                                                             c.getLong(sizeIndex),
                                                             c.getString(typeIndex),
                                                             thumbnailPath);
        // The title comes from the display-name column and is set only when non-empty.
        String title = c.getString(titleIndex);
        if (title != null && title.length() > 0) {
            itemNode.setTitle(title);
        }
        itemNode.setUPnPClass(MEDIA_CLASS);

        // The creator comes from the composer column and is likewise set only when non-empty.
        String creator = c.getString(creatorInd);

        if (creator != null && creator.length() > 0) {
            itemNode.setCreator(creator);
        }

        // The stored date is in seconds; a result beyond 2100-12-31 means
        // the value was already in milliseconds.
        // 0 means 1970-1-1 00:00:00 (GMT + 0:00)
        long timeMod = c.getLong(dateModIndex) * 1000;
        // Example: a stored 1300000000 seconds becomes 1300000000000 ms and is kept; a stored
        // 1300000000000 would become 1.3e15, exceed the bound and be divided back to
        // 1300000000000.
        if (timeMod > DATE2100_12_31) {
            timeMod = timeMod / 1000;
        }

        itemNode.setDate(timeMod);

        // INIT_ID marks the node as unplaced until setResNode assigns a real ID.
        itemNode.setID(INIT_ID);

        // Set the DB item ID
        itemNode.setDBItemID(c.getInt(idIndex));

        // Current port, compared later in updateLeafItemNode to spot a port change.
        itemNode.setHttpPort(getContentDirectory().getHTTPPort());

        // Set the last modified time
        itemNode.setLastModified(timeMod);
        itemNode.setDuration(c.getInt(durationIndex));

        // Setting and checking protocolInfo in CTT mode.
        if (GlobalVariables.isCTT_MODE()) {
            // In CTT mode the protocolInfo is parsed from the file and filtered; an empty result
            // makes updateItemNodeList skip the row.
            String protocolInfo = MediaFileParser.parseMediaFile(itemNode.getmFilePath(),
                                                                 itemNode.getMimeType());
            protocolInfo = filterProtocolInfo(protocolInfo);
            itemNode.setPropertyAttribure("res", "protocolInfo", protocolInfo);
        }

        if (-1 != albumIndex) {
            itemNode.setAlbum(c.getString(albumIndex));
        }
        if (-1 != artistIndex) {
            itemNode.setArtist(c.getString(artistIndex));
        }

        // Callers here pass false and let the tree-update methods build the resource when the node
        // is placed.
        if (isIncludeResNode) {
            setResNode(itemNode);
        }
        return itemNode;
    }

    /**
     * Rebuilds the item's resource from scratch; the list is cleared first so repeated calls, one
     * per container a shared node lands in, do not pile up resources.
     */
    private void setResNode(MediaStoreItemNode itemNode) {
        boolean isFirstEntry = false;

        itemNode.getResourceNodeList().clear();
        String newNodeId = itemNode.getID();

        if (itemNode.getID().equals(INIT_ID)) {
            isFirstEntry = true;
            newNodeId = String.valueOf(getContentDirectory().getNextItemID());
            itemNode.setID(newNodeId);
        }

        // The art property points at the thumbnail URL for the new ID and is added only on first
        // entry; unlike the resource list, properties are not cleared here.
        if (itemNode.getThumbnailFile() != null && isFirstEntry) {
            ContentProperty albumArtUri = new ContentProperty("upnp:albumArtURI",
                                                              getContentDirectory().getThumbnailURL(newNodeId));
            albumArtUri.addAttribute(DLNA_PROFILEID, "JPEG_TN");
            itemNode.addProperty(albumArtUri);
        }

        // Create the http URL to pass
        String url = getContentDirectory().getContentExportURL(newNodeId);

        // add any additional attributes(duration and size) to the resource node
        AttributeList objAttrList = new AttributeList();
        // Size comes from the content length, and the duration in milliseconds goes through
        // Util.millisToShortHMS.
        String dataSize = Long.toString(itemNode.getContentLength());
        Attribute a = new Attribute("size", dataSize);
        objAttrList.add(a);
        Attribute attr = new Attribute("duration", Util.millisToShortHMS(itemNode.getDuration()));
        objAttrList.add(attr);

        // protocolInfo from the mime type

        String protocolInfo = "";
        // CTT mode reuses the protocolInfo stored on the node; otherwise a wildcard one is built
        // from the MIME type, e.g. audio/mpeg gives http-get:*:audio/mpeg:*.
        if (GlobalVariables.isCTT_MODE()) {
            protocolInfo = itemNode.getProtocolInfo();
        } else {
            String mimeType = itemNode.getMimeType();
            protocolInfo = "http-get:*:" + mimeType + ":*";

        }

        // Create the resource node
        itemNode.setResource(url, protocolInfo, objAttrList);

    }

    /**
     * Create a new item node from the music playlist cursor.
     * 
     * @param c playlist members cursor
     * @return
     */
    private MediaStoreItemNode createPlayListItemNode(Cursor c, boolean isIncludeResNode) {

        // Members rows use AUDIO_ID as the DB item ID, so a playlist entry carries the same media
        // store ID as the track row.
        int idIndex = c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);

        int dataIndex = c.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);
        int sizeIndex = c.getColumnIndex(MediaStore.Audio.Playlists.Members.SIZE);
        int titleIndex = c.getColumnIndex(MediaStore.Audio.Playlists.Members.DISPLAY_NAME);
        int typeIndex = c.getColumnIndex(MediaStore.Audio.Playlists.Members.MIME_TYPE);
        int durationIndex = c.getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION);
        int dateModIndex = c.getColumnIndex(MediaStore.Audio.Playlists.Members.DATE_MODIFIED);
        int albumIndex = c.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM);
        int creatorInd = c.getColumnIndex(MediaStore.Audio.Media.COMPOSER);

        // No thumbnail is looked up for playlist items.
        MediaStoreItemNode itemNode = new MediaStoreItemNode(c.getString(dataIndex),
                                                             c.getLong(sizeIndex),
                                                             c.getString(typeIndex),
                                                             null);

        String title = c.getString(titleIndex);
        if (title != null && title.length() > 0) {
            itemNode.setTitle(title);
        }

        String creator = c.getString(creatorInd);
        if (creator != null && creator.length() > 0) {
            itemNode.setCreator(creator);
        }

        itemNode.setID(INIT_ID);
        itemNode.setUPnPClass(MEDIA_CLASS);
        // The date is the seconds value times 1000, without the bound check that createNewItemNode
        // applies.
        itemNode.setDate(c.getLong(dateModIndex) * 1000);

        // Set the DB item ID
        itemNode.setDBItemID(c.getInt(idIndex));

        itemNode.setHttpPort(getContentDirectory().getHTTPPort());

        // Set the last modified time
        itemNode.setLastModified(c.getLong(dateModIndex));
        itemNode.setDuration(c.getInt(durationIndex));

        if (-1 != albumIndex) {
            itemNode.setAlbum(c.getString(albumIndex));
        }

        if (isIncludeResNode) {
            setResNode(itemNode);
        }

        return itemNode;
    }

    /**
     * Update the audio item node list.
     * 
     * @return boolean
     */
    private boolean updateItemNodeList() {
        boolean updateFlag = false;
        boolean isUploadMedia = false;

        // idListInDB collects the media store ID of every shared row kept, uploads included;
        // uploadIDInDB collects only rows filed as uploads; the prune pass below uses both.
        ArrayList<Integer> idListInDB = new ArrayList<Integer>();
        ArrayList<Integer> uploadIDInDB = new ArrayList<Integer>();

        // Update the audio nodes from the music database
        Cursor c = getAudiosCursor();
        if (c == null) {
            return false;
        }
        int idIndex = c.getColumnIndex(MediaStore.Audio.Media._ID);
        int albumIndex = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int artistIndex = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int dataIndex = c.getColumnIndex(MediaStore.Audio.Media.DATA);

        try {

            MediaStoreItemNode itemNode;
            while (c.moveToNext()) {
                isUploadMedia = false;
                // Exact path match against the shared list; rows outside it are neither added nor
                // counted as seen.
                if (mSharedFileList != null
                        && mSharedFileList.contains(c.getString(dataIndex))) {
                    int itemId = c.getInt(idIndex);
                    itemNode = createNewItemNode(c, false);

                    // In CTT mode a row whose filtered protocolInfo is empty is skipped entirely,
                    // so it is not counted as seen and gets pruned.
                    if (GlobalVariables.isCTT_MODE() && itemNode.getProtocolInfo().length() == 0) {
                        continue;
                    }

                    idListInDB.add(itemId);
                    // A row is an upload when its path contains the external storage root followed
                    // by /DLNA/Received folder/; such rows stay out of all audios but still go
                    // into the artist, path and album trees.
                    if (c.getString(dataIndex).indexOf(Environment.getExternalStorageDirectory().toString()
                            + "/DLNA/Received folder/") != -1) {
                        isUploadMedia = true;
                    } else {
                        isUploadMedia = false;
                    }
                    if (!isUploadMedia) {
                        updateAllAudioSubTree(itemNode, updateFlag);
                    }
                    if (-1 != artistIndex) {
                        String artistName = c.getString(artistIndex);
                        // A null or empty artist or album value skips that subtree.
                        if (artistName != null && artistName.length() > 0) {
                            updateArtistSubTree(artistName, itemNode, updateFlag);
                        }
                    }

                    // Every shared row is filed by folder, uploads included.
                    updateByPathSubTree(itemNode, updateFlag);

                    // Add by album to the directory tree
                    if (-1 != albumIndex) {
                        String albumName = c.getString(albumIndex);
                        if (albumName != null && albumName.length() > 0) {
                            updateAlbumSubTree(albumName, itemNode, updateFlag);
                        }
                    }
                }
                // isUploadMedia is reset for each row, so only a shared row in the upload folder
                // reaches the upload branch.
                // The file must also exist on disk.
                if (isUploadMedia && new File(c.getString(dataIndex)).exists()) {
                    // A second node is built for the upload entry, so the upload container holds a
                    // different object from the one in the other trees.
                    int itemId = c.getInt(idIndex);
                    itemNode = createNewItemNode(c, false);

                    if (GlobalVariables.isCTT_MODE() && itemNode.getProtocolInfo().length() == 0) {
                        continue;
                    }
                    uploadIDInDB.add(itemId);
                    // Filed under the upload container inside all audios.
                    updateUploadSubTree(itemNode, updateFlag);
                }

            }
        } finally {
            // Closed even when building a node throws.
            c.close();
        }

        // Prune pass over the top-level containers; the one titled UploadManager.UPLOADFOLDER is
        // checked against upload IDs, each other one against all seen IDs.
        int nCount = getNContentNodes();
        ArrayList<ContentNode> delList = new ArrayList<ContentNode>();
        for (int i = 0; i < nCount; i++) {
            ContentNode cnode = getContentNode(i);
            if (cnode.isContainerNode()) {

                // Remove the deleted files from the tree.
                ContainerNode ccnode = (ContainerNode)cnode;
                if (!(ccnode.getTitle().compareTo(UploadManager.UPLOADFOLDER) == 0)) {
                    if (delInvalidNode(ccnode, idListInDB)) {
                        updateFlag = true;
                        // A top-level container emptied by pruning is collected and removed after
                        // the loop, for the same index-shift reason as in delInvalidNode.
                        if (((ContainerNode)cnode).getNContentNodes() < 1) {
                            delList.add(cnode);
                        }
                    }
                } else {
                    if (delInvalidNode(ccnode, uploadIDInDB)) {
                        updateFlag = true;
                    }
                }
            }
        }
        for (ContentNode cnode : delList) {
            removeContentNode(cnode);
        }

        // Only the prune pass sets this flag; additions during the scan raise the system update ID
        // instead.
        return updateFlag;
    }

    /**
     * update the playlist.
     * 
     * @param updateFlag
     * @param isListInDB
     * 
     * @return
     */
    @SuppressWarnings({
            "unused"
    })
    private ContainerNode updatePlayList(boolean updateFlag, ArrayList<Integer> isListInDB) {

        ContainerNode container = null;

        Cursor playlistCursor = getPlayListCursor();

        if (playlistCursor != null) {
            int playlistIdIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int playlistNameIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            // For each playlist, every member row adds its audio ID to isListInDB once and is
            // filed under a container named after the playlist.
            while (playlistCursor.moveToNext()) {
                String subnodename = playlistCursor.getString(playlistNameIndex);
                // A non-positive playlist ID yields a null cursor, and that playlist is skipped.
                Cursor c = getPlayListMembersCursor(playlistCursor.getInt(playlistIdIndex));
                if (c != null) {
                    while (c.moveToNext()) {
                        int idIndex = c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                        int audio_id = c.getInt(idIndex);
                        if (!isListInDB.contains(audio_id)) {
                            isListInDB.add(audio_id);
                        }

                        MediaStoreItemNode leafNode = createPlayListItemNode(c, false);
                        container = updatePlayListSubTree(subnodename, leafNode, updateFlag);
                    }

                    c.close();
                }
            }
            playlistCursor.close();
        }
        // Returns the playlists container from the last member processed, or null if no playlist
        // had members.
        return container;
    }

    /**
     * Get a named child ContainerNode of the specified ContainerNode
     * 
     * @param parentNode Parent container node to search
     * @param title The container name to search for
     * @return the named containerNode or null if none found
     */
    public ContainerNode getContainerNodeByTitle(ContainerNode parentNode, String title) {
        // Titles are compared without the characters < > & ' "

        ContainerNode node = null;
        int nodeCount = parentNode.getNContentNodes();
        ContentNode cnode;
        for (int i = 0; i < nodeCount; i++) {
            cnode = parentNode.getContentNode(i);
            // Example: a child titled Tom's matches a search for Toms; item children are skipped
            // and the first matching container in child order wins.
            if (cnode.isContainerNode()
                    && cnode.getTitle().replaceAll("[<>&'\"]", "").equals(title.replaceAll("[<>&'\"]", ""))) {
                node = (ContainerNode)cnode;
                return node;
            }
        }
        return node;

    }

    /**
     * Update the directory(music).
     * 
     * @return boolean
     */
    @Override
    public synchronized boolean update() {
        // A full rebuild against the media store; synchronized with the title setters so renames
        // and scans do not interleave.
        boolean updateFlag = updateItemNodeList();

        return updateFlag;
    }

    /**
     * Sets the name of upload node.
     * 
     * @param uploadName upload node name
     */
    public synchronized void setAudioUploadTitle(String uploadName) {

        // Renames the upload container inside all audios, creating all audios first if needed,
        // then stores the new title for later lookups.
        ContainerNode allAudiosNode = getOrCreateSubNode(this, mAllAudiosTitle);
        if (allAudiosNode == null) {
            mByUploadTitle = uploadName;
        } else {
            ContainerNode cnode = getContainerNodeByTitle(allAudiosNode, mByUploadTitle);
            if (cnode != null) {
                cnode.setTitle(uploadName);
            }
            mByUploadTitle = uploadName;
        }
    }

    /**
     * create empty upload tree.
     * 
     * @param uploadName upload node name
     */
    public synchronized void creatUploadTree(String uploadName) {

        // Creates all audios and, beneath it, an empty container titled with the current upload
        // title, so getUploadFolderID can return an ID before any upload row is scanned.
        ContainerNode allAudiosNode = getOrCreateSubNode(this, mAllAudiosTitle);
        if (allAudiosNode != null) {
            getOrCreateSubNode(allAudiosNode, mByUploadTitle);
        }
    }

    /**
     * Return the upload folder id.
     * 
     * @return id
     */
    public String getUploadFolderID() {
        ContainerNode allFolderNode = null;
        ContainerNode uploadFolderNode = null;

        String id = null;

        // Lookup only: returns null when either container has not been created yet, unlike
        // creatUploadTree.
        allFolderNode = getContainerNodeByTitle(this, mAllAudiosTitle);
        if (allFolderNode != null) {
            uploadFolderNode = getContainerNodeByTitle(allFolderNode, mByUploadTitle);
            if (uploadFolderNode != null) {
                id = uploadFolderNode.getID();
            }
        }

        return id;
    }

    /**
     * Checks the item node whether exist in the upload list in CTT MODE.
     * 
     * @param leafNode item node
     * @return boolean
     */
    private boolean CTTisUploadNode(MediaStoreItemNode leafNode) {
        UploadDate mUploadDate;
        boolean found = false;

        UploadManager mUploadManager = MediaServer.getInstance().getUploadManager();
        int uploadListSize = mUploadManager.getSize();

        // Walks the upload manager's entries in order; at the first whose file path the node's
        // equals accepts, the node takes that entry's object ID and the search stops.
        if (uploadListSize != 0) {
            for (int i = 0; i < uploadListSize; i++) {
                mUploadDate = mUploadManager.getUploadDate(i);
                if (leafNode.equals(mUploadDate.getFilePath())) {
                    leafNode.setID(mUploadDate.getObjectID());
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Checks the item node whether exist in the upload list.
     * 
     * @param leafNode item node
     * @return boolean
     */
    private boolean isUploadNode(MediaStoreItemNode leafNode) {
        UploadDate mUploadDate;
        boolean found = false;

        UploadManager mUploadManager = MediaServer.getInstance().getUploadManager();
        int uploadListSize = mUploadManager.getSize();

        if (uploadListSize != 0) {
            for (int i = 0; i < uploadListSize; i++) {
                mUploadDate = mUploadManager.getUploadDate(i);
                // Same search as CTTisUploadNode, but a match also sets the res property to the
                // export URL for that object ID.
                if (leafNode.equals(mUploadDate.getFilePath())) {
                    leafNode.setID(mUploadDate.getObjectID());
                    String url = getContentDirectory().getContentExportURL(String.valueOf(mUploadDate.getObjectID()));
                    leafNode.setProperty("res", url);
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Updates upload folder container node.
     * 
     * @param leafNode upload item node
     * @param updateFlag update flag
     * @return ContainerNode the all audios node
     */
    private ContainerNode updateUploadSubTree(MediaStoreItemNode leafNode, boolean updateFlag) {
        ContainerNode cnode;

        // In CTT mode the upload lookup runs before placement, so the node already holds any ID it
        // set when it is filed; otherwise the lookup runs after the shared node is placed.
        if (GlobalVariables.isCTT_MODE()) {
            CTTisUploadNode(leafNode);
            cnode = updateSubTree(mAllAudiosTitle, mByUploadTitle, leafNode, updateFlag);
        } else {
            cnode = updateSubTree(mAllAudiosTitle, mByUploadTitle, leafNode, updateFlag);
            isUploadNode(leafNode);
        }
        return cnode;

    }

    /**
     * Find upload node by upload file path.
     * 
     * @param path
     * @return null,upload file is not in upload tree otherwise, return the MediaStoreItemNode
     */
    public MediaStoreItemNode findUploadContentNodeByPath(String path) {
        // Searches only the direct item children of the upload container inside all audios; a null
        // path or a missing container gives null.
        if (path == null) {
            return null;
        }

        ContainerNode allAudiosNode = getContainerNodeByTitle(this, mAllAudiosTitle);
        if (allAudiosNode == null) {
            return null;
        }
        ContainerNode parentNode = getContainerNodeByTitle(allAudiosNode, mByUploadTitle);
        if (parentNode == null) {
            return null;
        }
        int nodeCount = parentNode.getNContentNodes();
        MediaStoreItemNode node;
        for (int i = 0; i < nodeCount; i++) {
            ContentNode cnode = parentNode.getContentNode(i);
            if (!cnode.isContainerNode()) {
                node = (MediaStoreItemNode)cnode;
                String nodePath = node.getmFilePath();
                if ((nodePath != null) && (nodePath.compareTo(path) == 0)) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Filter the protocolInfo.
     * 
     * @return protocolInfo
     */
    private String filterProtocolInfo(String ProtocolInfo) {
        // Null or empty input gives an empty string, which the CTT scan treats as unsupported.
        if ((ProtocolInfo == null) || (ProtocolInfo.length() == 0)) {
            return "";
        } else if (!(ProtocolInfo.contains("DLNA.ORG_PN="))) {
            String PI = ProtocolInfo;
            // Without a DLNA.ORG_PN part the value is kept only if it appears in the fixed list of
            // wildcard http-get entries; the test is a substring check on the joined list, e.g.
            // http-get:*:audio/mpeg:* passes and an unknown MIME type gives an empty string.
            if ("http-get:*:application/ogg:*,http-get:*:image/gif:*,http-get:*:image/bmp:*,http-get:*:image/x-ms-bmp:*,http-get:*:image/png:*,http-get:*:image/jpeg:*,http-get:*:audio/midi:*,http-get:*:audio/x-wav:*,http-get:*:audio/mpeg:*,http-get:*:audio/3gpp:*,http-get:*:audio/mp4:*,http-get:*:audio/ogg:*,http-get:*:audio/wav:*,http-get:*:audio/x-pn-wav:*,http-get:*:audio/wave:*,http-get:*:video/x-ms-wmv:*,http-get:*:video/x-pn-realvideo:*,http-get:*:video/mp4:*,http-get:*:video/mpeg:*,http-get:*:video/3gpp:*,http-get:*:video/3gpp2:*".contains(PI)) {
                return PI;
            } else {
                return "";
            }
        } else {
            String realPI = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00d00000000000000000000000000000,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00d00000000000000000000000000000,http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000,http-get:*:image/png:DLNA.ORG_PN=PNG_LRG_ICO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000,http-get:*:image/png:DLNA.ORG_PN=PNG_TN;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000,http-get:*:image/png:DLNA.ORG_PN=PNG_SM_ICO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000,http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:audio/3gpp:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:audio/mpeg:DLNA.ORG_PN=MP3X;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:audio/amr:DLNA.ORG_PN=AMR_3GPP;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAPRO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAFULL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_FULL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_PRO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_FULL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000,http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_PRO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000";
            // With a DLNA.ORG_PN part, a value found in the fixed list of full profile strings is
            // returned unchanged.
            if (!realPI.contains(ProtocolInfo)) {
                // Otherwise everything from DLNA.ORG_PN= on is cut and replaced by *, e.g.
                // http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=11 becomes
                // http-get:*:audio/mpeg:*, which is then checked against the wildcard list as in
                // the first branch.
                int pos = ProtocolInfo.indexOf("DLNA.ORG_PN=");
                String PI = ProtocolInfo.substring(0, pos);
                PI = PI + "*";
                if ("http-get:*:application/ogg:*,http-get:*:image/gif:*,http-get:*:image/bmp:*,http-get:*:image/x-ms-bmp:*,http-get:*:image/png:*,http-get:*:image/jpeg:*,http-get:*:audio/midi:*,http-get:*:audio/x-wav:*,http-get:*:audio/mpeg:*,http-get:*:audio/3gpp:*,http-get:*:audio/mp4:*,http-get:*:audio/ogg:*,http-get:*:audio/wav:*,http-get:*:audio/x-pn-wav:*,http-get:*:audio/wave:*,http-get:*:video/x-ms-wmv:*,http-get:*:video/x-pn-realvideo:*,http-get:*:video/mp4:*,http-get:*:video/mpeg:*,http-get:*:video/3gpp:*,http-get:*:video/3gpp2:*".contains(PI)) {
                    return PI;
                } else {
                    return "";
                }
            }
            return ProtocolInfo;
        }
    }
}
