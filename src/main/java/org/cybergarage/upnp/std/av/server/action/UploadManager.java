/*
 * Keeps the list of pending uploads for a MediaServer and turns each one into an item node in the
 * content directory. addUploadDate raises the import counter, arms the entry's 30-second expiry
 * timer, builds a MediaStoreItemNode from its fields and attaches it under the parent container.
 * deleteUploadDate, which the expiry timer also reaches, cancels the timer and drops the entry.
 * Lookups find entries by index, object ID or file path, and containers by a sanitised title. The
 * list is shared with the timer threads, and adding, deleting and the lookups by object ID and
 * file path are synchronized on the manager.
 */
package org.cybergarage.upnp.std.av.server.action;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;

import org.cybergarage.upnp.std.av.server.MediaServer;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.item.db.MediaStoreItemNode;

public class UploadManager
{

    /**
     * Read from the application resources once, when the class loads. The application context must
     * therefore exist before UploadManager is first used.
     */
    public static final String UPLOADFOLDER = DlnaApplication
            .getDlnaApplicationContext()
            .getResources()
            .getString(R.string.DMS_UploadFolder_emotion);

    private MediaServer            mUploadServer      = null ;

    private UploadDateList         mUploadDateList    = null ;

    private MediaProfile           mMediaProfile      = null ;

    /**
     * Incremented on every addUploadDate call, including calls whose parent is not found. The
     * first add makes it 1.
     */
    private int                    mImportID          = 0 ;

    public UploadManager(MediaServer mserver)
    {
        mUploadServer = mserver;
        mUploadDateList = new UploadDateList();
        mMediaProfile = new MediaProfile();
    }

    public synchronized boolean addUploadDate(UploadDate date)
    {
        mImportID++;
        boolean ret = false ;

        // The timer starts before the parent lookup. An entry rejected for a missing parent still
        // expires after 30 s, and its deleteUploadDate then finds nothing to remove and returns
        // false.
        date.creatTimeToKillSelf();
        ContentNode parentNode = null ;
        MediaStoreItemNode mItemNode = createNewItemNode(date);

        parentNode = mUploadServer.getContentDirectory()
                .findContentNodeByID(date.getParentID());
        // The node is attached and the entry listed only when the parent exists. The method
        // returns Vector.add's true in that case and false otherwise.
        if (parentNode != null)
        {
            parentNode.addNode(mItemNode);
            ret = mUploadDateList.add(date);
        }

        return ret;
    }

    /**
     * Called by the caller's thread or by the entry's timer thread. Vector.remove matches with
     * equals, which UploadDate does not override, so only this same instance is removed. Returns
     * false if that instance was not listed.
     */
    public synchronized boolean deleteUploadDate(UploadDate date)
    {
        date.deleteTimer();
        return mUploadDateList.remove(date);
    }
    /**
     * Detaches the entry's node from its parent the same way the expiry task does, but leaves the
     * list and the timer untouched. Does nothing if either ID lookup fails.
     */
    public void removeNodeFormUploadNode(UploadDate mUploadDate){
        //Delete ContentNode
        ContentNode parent = null ;
        ContentNode node = null ;
        parent = MediaServer.getInstance()
                .getContentDirectory().findContentNodeByID(mUploadDate.getParentID());
        node = MediaServer.getInstance()
                .getContentDirectory().findContentNodeByID(mUploadDate.getObjectID());
        if ( node != null && parent != null)
        {
            parent.removeNode(node);
        }
    }
    public UploadDate getUploadDate(int n)
    {
        return mUploadDateList.getUploadDate(n);
    }

    public int getSize()
    {
        return mUploadDateList.size();
    }

    public int getImportID()
    {
        return mImportID;
    }

    public String getPostfix(String mine, String orgPn)
    {
        return mMediaProfile.getPostFix(mine, orgPn);
    }

    /**
     * Scans only the direct children of parentNode and returns the first container whose title
     * matches exactly, case-sensitively. Returns null when none matches.
     */
    public ContainerNode getContainerNodeByTitle(ContainerNode parentNode,
            String title)
    {
        ContainerNode result = null ;

        int nodeCount = parentNode.getNContentNodes();
        for (int iFor = 0; iFor < nodeCount; iFor++)
        {
            ContentNode cnode = parentNode.getContentNode(iFor);
            if (cnode.isContainerNode())
            {
                String dmsTitle = cnode.getTitle();
                // The characters < > & ' " are removed from the sought title only. For example,
                // "Tom's <Pics>" is compared as "Toms Pics".
                if (dmsTitle.equals(title.replaceAll("[<>&'\"]", "")))
                {
                    result = (ContainerNode) cnode;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Builds the directory item that stands for an upload. The node takes its ID, parent ID, title
     * and class from the entry, and restricted is always 0.
     */
    public MediaStoreItemNode createNewItemNode(UploadDate mUploadDate)
    {
        MediaStoreItemNode mItemNode = new MediaStoreItemNode(
                null, 0, mUploadDate.getAcMine(), null);
        String thisTitle = mUploadDate.getTitle();
        mItemNode.setID(mUploadDate.getObjectID());
        mItemNode.setParentID(mUploadDate.getParentID());
        mItemNode.setRestricted(0);
        mItemNode.setTitle(thisTitle);
        mItemNode.setUPnPClass(mUploadDate.getUpnpClass());
        // The res property gets an empty value; the upload's details are set as its attributes
        // below.
        mItemNode.setProperty("res", "");
        if (mUploadDate.getData() != null)
        {
            mItemNode.setDate(mUploadDate.getData());
        }
        if (mUploadDate.getIfoFileURI() != null)
        {
            mItemNode.setPropertyAttribure("res", "dlna:ifoFileURI", mUploadDate.getIfoFileURI());
        }
        // A size of -1 means unknown, so the size attribute is added only when the size is known.
        if(mUploadDate.getSize() != -1){
            mItemNode.setPropertyAttribure("res", "size",
                String.valueOf(mUploadDate.getSize()));
        }
        // importUri and protocolInfo are written unconditionally, whatever the entry holds.
        mItemNode.setPropertyAttribure("res", "importUri",
                mUploadDate.getImportURL());
        mItemNode.setPropertyAttribure(
                "res", "protocolInfo", mUploadDate.getProtocolInfo());
        return mItemNode;
    }

    /**
     * Linear search for the first entry whose object ID compares equal to id. Returns null when
     * nothing matches.
     */
    public synchronized UploadDate findUploadDate(String id)
    {
        UploadDate tUploadDate = null ;
        for (int i = 0; i < mUploadDateList.size(); i++)
        {
            tUploadDate = mUploadDateList.getUploadDate(i);
            if (tUploadDate.getObjectID().compareTo(id) == 0)
            {
                return tUploadDate;
            }
        }
        tUploadDate = null;
        return tUploadDate;
    }

    /**
     * Checks the manager held by the MediaServer singleton, not necessarily this instance. Returns
     * true on the first entry whose file path equals Path, and false when the list is empty or
     * nothing matches.
     */
    public boolean isUploadNode(String Path)
    {
        MediaServer mInstance = MediaServer.getInstance();
        UploadManager mUploadManager = mInstance.getUploadManager();
        boolean isUpload = false ;
        synchronized (mUploadManager)
        {
        int uploadListSize = mUploadManager.getSize();
        if (uploadListSize != 0)
        {
            for (int i = 0; i < uploadListSize; i++)
            {
                UploadDate mUploadDate = mUploadManager.getUploadDate(i);
                if (Path.equals(mUploadDate.getFilePath()))
                {
                    return true;
                }
            }
            return isUpload;
        }
        else
        {
            return isUpload;
        }
        }
    }
}
