/*
 * Holds the details of one pending upload and runs a one-shot timer that tears the entry down
 * after 30 seconds. The details are the parent and object IDs, title, class, protocol info, import
 * URL, MIME type, size and file path. UploadManager fills an instance through the setters, calls
 * creatTimeToKillSelf when registering it, and builds a MediaStoreItemNode from the getters. When
 * the timer fires, its task removes the matching node from its parent in the MediaServer content
 * directory. It then asks the upload manager to drop this entry, which cancels the timer. Each
 * instance owns its own Timer and therefore its own timer thread.
 */
package org.cybergarage.upnp.std.av.server.action;

import java.util.Timer;
import java.util.TimerTask;

import org.cybergarage.upnp.std.av.server.MediaServer;
import org.cybergarage.upnp.std.av.server.object.ContentNode;

public class UploadDate
{
    /**
     * Starts empty rather than null. The expiry task and UploadManager both use it to find the
     * parent container in the content directory.
     */
    private String          mParentID        = "";

    private String          mTitle           = null;

    private String          mUpnpClass       = null ;

    private String          mProtocolInfo    = null ;

    private String          mIfoFileURI      = null ;

    private String          mData            = null ;

    private String          mImportURL       = null ;

    private String          acMime           = null ;

    private String          acOrgPN          = null ;

    private String          mPostFix        = null ;

    /**
     * Key for findUploadDate and the expiry task. findUploadDate calls compareTo on it for every
     * listed entry, so it should be set before the entry is added.
     */
    private String          ObjectID         = null ;

    private String          mResURL         = null ;

    /**
     * Compared by isUploadNode to decide whether a path belongs to a pending upload.
     */
    private String          mFilePath       = null ;

    private int             mImportID        = -1 ;

    /**
     * createNewItemNode always writes restricted 0, whatever this holds.
     */
    private int             mRestricted      = -1 ;

    private int             mDlnaManaged     = -1 ;

    /**
     * A value of -1 means unknown, and createNewItemNode then leaves out the size attribute.
     */
    private int             mSize            = -1 ;
    //Timer
    Timer mTimer = new Timer();
    //Removes the uploaded node when the timer expires
    TimerTask mTask = new TimerTask() {

        // Runs on this instance's Timer thread, not on the caller's. deleteUploadDate is called
        // even when either lookup fails, so the entry always leaves the list on expiry.
        public void run()
        {
            //Delete ContentNode
            ContentNode parent = null ;
            ContentNode node = null ;
            parent = MediaServer.getInstance()
                    .getContentDirectory().findContentNodeByID(getParentID());
            node = MediaServer.getInstance()
                    .getContentDirectory().findContentNodeByID(getObjectID());
            if ( node != null && parent != null)
            {
                parent.removeNode(node);
            }
            // This cancels the same Timer that is running the task. Timer allows cancel from its
            // own task, and the current run still completes.
            MediaServer.getInstance()
                    .getUploadManager().deleteUploadDate(UploadDate.this);
        }
    };

    public void setParentID(String ParentID)
    {
        mParentID = ParentID;
    }

    public String getParentID()
    {
        return mParentID;
    }

    public void setTitle(String Title)
    {
        mTitle = Title;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setUpnpClass(String UpnpClass)
    {
        mUpnpClass = UpnpClass;
    }

    public String getUpnpClass()
    {
        return mUpnpClass;
    }

    public void setProtocolInfo(String ProtocolInfo)
    {
        mProtocolInfo = ProtocolInfo;
    }

    public String getProtocolInfo()
    {
        return mProtocolInfo;
    }

    public void setIfoFileURI(String IfoFileURI)
    {
        mIfoFileURI = IfoFileURI;
    }

    public String getIfoFileURI()
    {
        return mIfoFileURI;
    }

    /**
     * Passed to the item node's setDate, but only when it is not null.
     */
    public void setData(String Data)
    {
        mData = Data;
    }

    public String getData()
    {
        return mData;
    }

    public void setRestricted(int Restricted)
    {
        mRestricted = Restricted;
    }

    public int getRestricted()
    {
        return mRestricted;
    }

    public void setDlnaManaged(int DlnaManaged)
    {
        mDlnaManaged = DlnaManaged;
    }

    public int getDlnaManaged()
    {
        return mDlnaManaged;
    }

    public void setSize(int Size)
    {
        mSize = Size;
    }

    public int getSize()
    {
        return mSize;
    }

    public void setImportURL(String ImportURL)
    {
        mImportURL = ImportURL;
    }

    public String getImportURL()
    {
        return mImportURL;
    }

    /**
     * Stores the MIME type that createNewItemNode hands to the MediaStoreItemNode constructor.
     */
    public void setAcMine(String mime)
    {
        acMime = mime;
    }

    public String getAcMine()
    {
        return acMime;
    }

    public void setOrgPN(String OrgPN)
    {
        acOrgPN = OrgPN;
    }

    public String getOrgPN()
    {
        return acOrgPN;
    }

    public void setPostFix(String PostFix)
    {
        mPostFix = PostFix;
    }

    public String getPostFix()
    {
        return mPostFix;
    }

    public void setObjectID(String objectid)
    {
        ObjectID = objectid;
    }

    public String getObjectID()
    {
        return ObjectID;
    }

    public void setImportID(int importID)
    {
        mImportID = importID;
    }

    public int getImportID()
    {
        return mImportID;
    }

    public void setResURL(String URL)
    {
        mResURL = URL;
    }

    public String getResURL()
    {
        return mResURL;
    }

    public void setFilePath(String FilePath)
    {
        mFilePath = FilePath;
    }

    public String getFilePath()
    {
        return mFilePath;
    }

    /**
     * Schedules the task once, 30000 ms (30 s) from now. A TimerTask can be scheduled only once,
     * and a cancelled Timer rejects new work. Calling this twice, or after deleteTimer, therefore
     * throws IllegalStateException. Always returns true.
     */
    public boolean creatTimeToKillSelf()
    {
        //Creat Timer
        mTimer.schedule(mTask, 30000L);
        return true;
    }

    /**
     * Discards the pending task and lets the timer thread finish; repeated calls have no further
     * effect. Always returns true.
     */
    public boolean deleteTimer()
    {
        //Delete Timer
        mTimer.cancel();
        return true;
    }
}
