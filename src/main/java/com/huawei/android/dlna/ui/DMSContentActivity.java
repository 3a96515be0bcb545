/*
 * Browses one UPnP media server as a grid of folders and media items, and lets the user open,
 * play, beam, download or inspect them while thumbnails load lazily. Browsing runs on worker
 * threads. They page through the server 18 entries at a time under mLock and post each parsed
 * entry to mHandler. mHandler alone changes mItemInfos on the main thread and refreshes the
 * adapter. Navigation keeps two paired stacks: mParentIdTrace holds the previous folder ids, and
 * mPathTrace holds a snapshot of each folder-only listing so Back can rebuild it without browsing
 * again. Fetch threads stop cooperatively through the flags in mFetchDataThreads, and thumbnails
 * arrive through onBitmapReady and are kept only for entries near the visible cells.
 */
package com.huawei.android.dlna.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.downloader.DownloadManager;
import com.huawei.android.dlna.player.localplayermanager.LocalPlayerManager;
import com.huawei.android.dlna.player.remoteplayermanager.RemotePlayerManager;
import com.huawei.android.dlna.util.BrowseManager;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.ListItemInfo;
import com.huawei.android.dlna.util.ThumbnailFactory;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.controller.server.BrowseResult;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.cybergarage.xml.Node;

/**
 * Implements the thumbnail listener so that ThumbnailFactory can hand finished bitmaps back
 * through onBitmapReady, which forwards them to the main thread.
 */
public class DMSContentActivity extends BaseActivity implements ThumbnailFactory.BitmapCreateListener {

    /**
     * Queries longer than this many characters are cut to this length in onQueryTextSubmit; the
     * keys below name the extras put on the search intent.
     */
    public static final int SEARCH_CHAR_SIZE = 40;
    public static final String SEARCH_INDEX = "search_index";
    public static final String SEARCH_TYPE = "search_type";
    public static final String SEARCH_UDN = "search_udn";
    public static final String ENTIRELY_DEVICE_SINGLE_FILE = "entirely_device_single_file";
    /**
     * Used as the intent type when the Beam context entry starts DMRActivity.
     */
    public static final String BEAM_TO_PLAYER = "beamtoplayer";
    /**
     * 3,600,000 ms, one hour: cache files with the TN_MEDIA_ prefix that were last modified longer
     * ago than this are deleted by clearCahceFiles.
     */
    private static final int CACHEFILE_EXPIRED_PERIOD = 60 * 60 * 1000; //cache file expired Period by millionSecond unit
    /**
     * Map keys for each row of the detail lists built by getData and getFileData: TITLE holds the
     * row label and INFO holds the value.
     */
    private static final String TITLE = "title";
    private static final String INFO = "info";
    /**
     * A paging loop ends after this many consecutive null browse results beyond the first. A good
     * page resets the count, so up to six null attempts in a row are made at one offset.
     */
    private static final int RETRY_TIMES = 5;
    /**
     * Chosen when the server's sort capabilities mention upnp:class, so entries are ordered by
     * class first and then by title; otherwise only the title is used.
     */
    private static final String CLASS_TITLE_CRITERIA = "+upnp:class,+dc:title";
    private static final String SORT_CRITERIA_TITLE = "+dc:title";
    /**
     * Entries whose item name equals one of these paging markers get no context menu and are left
     * out of the playlist.
     */
    private static final String NEXT_PAGE = "com.huawei.android.dlna.ui.NEXT_PAGE";

    private static final String PRE_PAGE = "com.huawei.android.dlna.ui.PRE_PAGE";

    /**
     * Sort criteria used when browsing the audio, image or video root found in
     * fetchRootNodeIdAndTypeId, in place of mSortCriteria.
     */
    private static String SORT_CRITERIA_ID = "";
    private static String TAG = "DMSContentActivity";

    /**
     * Every browse in this class asks for the direct children of a folder, never for the metadata
     * of the object itself.
     */
    private static String mBrowseFlag = "BrowseDirectChildren";

    /**
     * Properties requested for each entry. They feed the thumbnail choice, the media class test
     * and the detail rows (genre, album, artist, size, duration, date, resolution and child
     * count).
     */
    private static String mFilter = "res,desc,dc:date,upnp:genre,upnp:album,"
            + "upnp:albumArtURI,upnp:actor,dc:creator,upnp:author,"
            + "upnp:artist,upnp:originalTrackNumber,upnp:searchClass,"
            + "upnp:writeStatus,@childCount,res@size,res@resolution,res@duration";

    /**
     * Set false at the start of each fetch and true once the first entry or a refresh message has
     * attached the adapter, dismissed the loading dialog and set the title, so that setup happens
     * once per listing.
     */
    private static boolean mDisplayed = false;

    public static boolean sIsDirectMediaBrowsing = false;
    // the Max count of request MediaServer in one time
    private static final int REQUESTED_COUNT = 18;

    /**
     * Modes for recycleTrashBitMap. WHOLE frees every cached thumbnail and forgets all requests;
     * PART frees only the thumbnails outside the window around the visible cells.
     */
    private static final int RECYCLE_WHOLE = 1;

    private static final int RECYCLE_PART = 2;

    //count of bitmaps kept on each side of the visible items
    private static final int EACH_SIDE_CACHE_COUNT = 8;

    /**
     * Item ids for the long-press menu. OPEN_FOLDER is handled by its own click listener; all the
     * others go through onContextItemSelected.
     */
    private static final int CONTEXT_MENU_OPEN = 0;
    private static final int CONTEXT_MENU_DOWNLOAD = 1;
    private static final int CONTEXT_MENU_BEAM = 2;
    private static final int CONTEXT_MENU_DETIALS = 3;
    private static final int CONTEXT_MENU_OPEN_LOCAL = 4;
    private static final int CONTEXT_MENU_OPEN_FOLDER = 5;
    private static final int CONTEXT_MENU_FOLDER_DOWNLOAD = 6;
    private static final int CONTEXT_MENU_FOLDER_DETAILS = 7;
    private GridView mGridView;
    private GridViewAdapter mGridViewAdapter;
    private TextView mEmptyView;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Non-null while the multi-select download mode is active. Item taps then toggle selection
     * instead of opening, and long presses build no menu.
     */
    private ActionMode mSelectionMode = null;
    /**
     * Button in the action mode's custom view; it shows the selected count and opens the
     * select-all popup.
     */
    private Button mMenuButton;
    /**
     * Entries of the folder being shown, read by the adapter by position. Only mHandler appends to
     * it and clears it, on the main thread under lock; the browse helpers never add to it
     * directly.
     */
    private List<ListItemInfo> mItemInfos;
    private MediaController mMediaController;
    /**
     * Server being browsed. It stays an empty Device until initDevice looks it up by UDN on the
     * init thread.
     */
    private Device mMediaServerDev;
    private MenuItem mDownloadButton;
    /**
     * objectId that ListView display
     */
    private String mParentNodeID;
    /**
     * objectId of the root node
     */
    private String mRootID;

    private MultiChoiceModeListener mSelectionModeCallback = new MultiChoiceModeListener();

    /**
     * Entries picked in selection mode. A tap toggles membership, select all copies mItemInfos,
     * and the list is cleared when the mode ends.
     */
    private List<ListItemInfo> mSelectedList = null;

    /**the sort of mImageId/mAudioId/mVideoId use SORT_CRITERIA_ID, others use mSortCriteria
     */
    private String mSortCriteria = SORT_CRITERIA_TITLE;

    /**
     * Held by every browse thread and by popPathList, so only one of them talks to the server and
     * posts list messages at a time. A newly started fetch waits until a stopped one has finished
     * its current page.
     */
    private byte[] mLock = new byte[0];

    /**preserve previous objectId so can go back
     */
    private Stack<String> mParentIdTrace;

    /**the Set must make pair to mParentIdTrace
     * Preserve current display parent node if it's a contain, and push to mPathTrace in mParentIdTrace push.
     * else push null
     * removed when go back and pop .
     */
    private Stack<ArrayList<ContainerInfo>> mPathTrace = new Stack<ArrayList<ContainerInfo>>();

    /**
     * root path id of audio, empty if not found
     */
    private String mAudioId = "";
    /**root path id of image, empty if not found
     */
    private String mImageId = "";
    /**root path id of video, empty if not found
     */
    private String mVideoId = "";

    /**
     * Loading dialog shown through message 2 and dismissed when the first entry arrives. It also
     * limits how long one load may run.
     */
    private MyProgressDialog mProgressDialog = null;

    private DisplayMetrics mDisplayMetrics = null;

    /**
     * Gates the extra Open Local entry in the item context menu.
     */
    private boolean mOpenLocalSwitch = false;

    //mark activity destroied ,prohibit loadBitmap
    private boolean mIsStop = false;

    /**
     * Entries inside the keep window computed by recyclePartOfList; the set is rebuilt on every
     * call.
     */
    private HashSet<ListItemInfo> mCahcheBitmapItems = new HashSet<ListItemInfo>();

    /**
     * Entries whose thumbnail has already been queued, so scrolling does not queue them twice. An
     * entry leaves this set when its bitmap is freed or comes back null, which allows a new
     * request.
     */
    private HashSet<ListItemInfo> mAlreadyRequestItems = new HashSet<ListItemInfo>();

    /**
     * Entries that currently hold a live bitmap; both recycle modes walk this list to free them.
     */
    private ArrayList<ListItemInfo> mTempBitmaps = new ArrayList<ListItemInfo>();

    /**
     * True between finger down and finger up on the grid. onScroll queues thumbnails only while it
     * is set, and the idle state handles the end of a fling.
     */
    private boolean mOnTouchDown = false;

    /**
     * Last title built by newTitle, passed to the search screen as its title extra.
     */
    private String mCurTitle;
    private String mDmsUDN;
    /**
     * Type passed to search when the launch type is neighbor. It changes when a type root is
     * entered and is set to neighbor when Back returns to the root.
     */
    private String mType;

    private AlertDialog mDMSExitDialog = null;

    private ThumbnailFactory mThumbnailFactory;
    private BrowseManager mBrowseManager = BrowseManager.getInstance();
    private DMSChangeListener mDeviceChangeListener = null;
    /**
     * Type taken from the launching intent. It picks the start folder and the first window title
     * and is not reassigned after initMembers.
     */
    private String mMediaType;
    /**
     * Counts the media (non-folder) entries parsed; it is reset to zero when leaving a folder.
     */
    private int mItemNodeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_port);
        // Posted rather than run now: the handler runs on the main thread only after onCreate
        // returns. By then initView has created mProgressDialog, which progress() needs.
        mHandler.sendEmptyMessage(2);
        mIsStop = false;
        if (!DLNAServiceManager.isDMS_Stoping()) {
            DLNAServiceManager.startDLNAService(false); //start DLNA service unless it is stopping
        }
        // Order matters: members and intent extras first, then the views and the dialog, then the
        // background browse that relies on both.
        initMembers();
        initView();
        initDeviceAndData();
        setTitle();
        //add up button
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Typing on the keyboard starts a local search.
        this.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

    }

    /**
     * Reads the server UDN, the media type and an optional start folder from the launching intent.
     * Without a folder extra, browsing starts at object id 0, the server root.
     */
    private void initMembers() {
        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        mParentIdTrace = new Stack<String>();
        mParentNodeID = "0";
        mRootID = "0";
        mItemInfos = new ArrayList<ListItemInfo>();
        mMediaController = MediaController.getInstance();
        mMediaServerDev = new Device();
        mSelectedList = new ArrayList<ListItemInfo>();

        // Registering here pairs with removeBitmapListener in onDestroy.
        mThumbnailFactory = ThumbnailFactory.getInstance();
        mThumbnailFactory.addBitmapListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            mDmsUDN = intent.getStringExtra("choiced_server_udn");
            mMediaType = mType = intent.getType();
            String folderId = intent.getStringExtra("choiced_folder_id");
            if (folderId != null && !folderId.equals("")) {
                mParentNodeID = folderId;
            }
            intent.getStringExtra("activity_key");
        }
        mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = getApplicationContext();

    }

    /**
     * Starts the first browse on a worker thread. It resolves the server, picks sort criteria from
     * the server's sort capabilities, locates the type roots when starting at the root, and then
     * fetches the start folder. The thread is added to mFetchDataThreads after start();
     * fetchAllFiles reads a missing entry as not stopped.
     */
    private void initDeviceAndData() {

        mSelectedList.clear();
        Thread initThread = new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (mLock) {
                    initDevice(mDmsUDN);
                    String sortCapablity = mMediaController
                            .getSortCapabilities(mMediaServerDev);
                    if ((sortCapablity != null)
                            && sortCapablity.contains("upnp:class")) {
                        mSortCriteria = CLASS_TITLE_CRITERIA;
                    }
                    else {
                        mSortCriteria = SORT_CRITERIA_TITLE;
                    }
                    // The audio, image and video roots are looked up only when starting at the
                    // server root; fetchRootNodeIdAndTypeId may then move mParentNodeID to one of
                    // them.
                    if (mParentNodeID == "0")
                        fetchRootNodeIdAndTypeId();

                    fetchData();

                }
            }
        });
        initThread.setName("MyDmsContent initDeviceAndData");
        initThread.start();
        mFetchDataThreads.put(initThread, false);
    }

    /**
     * Titles the window by the launching media type. Unknown types fall back to the app name, and
     * a null type leaves the title as it is; newTitle replaces it once a listing appears.
     */
    private void setTitle() {
        if (mMediaType != null) {
            if (mMediaType.equals("audio")) {
                this.setTitle(R.string.mainactivity_audio);
            } else if (mMediaType.equals("video")) {
                this.setTitle(R.string.mainactivity_video);
            } else if (mMediaType.equals("image")) {
                this.setTitle(R.string.mainactivity_photo);
            } else {
                this.setTitle(R.string.app_name);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new listener is registered on every resume and removed in onPause, so removal messages
        // arrive only while this screen is in front.
        mDeviceChangeListener = new DMSChangeListener();
        mMediaController.addDeviceChangeListener(mDeviceChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMediaController.removeDeviceChangeListener(mDeviceChangeListener);
    }

    /**
     * Shows an error dialog that cannot be cancelled, with the given message resource. OK only
     * dismisses it; the screen stays open.
     */
    private void showDMSExitDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getResources().getText(
                R.string.common_dialog_title_text_error));
        builder.setMessage(id);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        mDMSExitDialog = builder.create();
        mDMSExitDialog.show();
    }

    /**
     * Builds the grid and its touch and scroll listeners for lazy thumbnails, then the item click
     * and context menu hooks, the empty-state text and the loading dialog.
     */
    private void initView() {
        this.setContentView(R.layout.filebrowse_mainview);
        mGridView = (GridView) this.findViewById(R.id.filelist_mainview);

        prepareAdapter();
        mGridView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int event = motionEvent.getAction();
                switch (event) {
                case MotionEvent.ACTION_DOWN:
                    mOnTouchDown = true;
                    break;
                case MotionEvent.ACTION_UP:
                    mOnTouchDown = false;
                    break;
                default:
                    break;
                }
                // Returning false lets the grid still handle the touch for scrolling and clicks.
                return false;
            }
        });
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Last values seen by onScroll, read when scrolling settles. mLastFirstPosition
            // remembers where thumbnails were last requested, so settling again at the same spot
            // does nothing.
            int mFirstVisibleItem;

            int mVisibleItemCount;

            int mLastFirstPosition = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mItemInfos == null || mItemInfos.isEmpty())
                    return;
                switch (scrollState) {
                // On settling at a new position, bitmaps outside the keep window are freed first.
                // Then missing visible thumbnails are queued at the front of the factory queue, so
                // they load before anything queued during the scroll.
                case SCROLL_STATE_IDLE:

                    if (mLastFirstPosition != mFirstVisibleItem) {
                        recycleTrashBitMap(RECYCLE_PART);
                        for (int iFor = 0; iFor < mVisibleItemCount; iFor++) {
                            int index = mFirstVisibleItem + iFor;
                            ListItemInfo item = mItemInfos.get(index);
                            if (!mAlreadyRequestItems.contains(item)
                                    && item.getIconBitmap() == null) {
                                addThumbnailTaskToFirstPos(item);

                            }
                        }
                        mLastFirstPosition = mFirstVisibleItem;
                    }
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Runs only during a finger-driven scroll that reaches a new first row. It trims
                // bitmaps and appends visible entries without a bitmap to the end of the queue.
                if (mOnTouchDown && firstVisibleItem != mFirstVisibleItem) {

                    recycleTrashBitMap(RECYCLE_PART);

                    for (int iFor = 0; iFor < visibleItemCount; iFor++) {
                        int index = firstVisibleItem + iFor;
                        ListItemInfo item = mItemInfos.get(index);

                        if (!mAlreadyRequestItems.contains(item)
                                && item.getIconBitmap() == null) {
                            addThumbnailTask(item);

                        }

                    }
                }

                // Stored on every callback, flings included, so the idle handler sees the final
                // position.
                mFirstVisibleItem = firstVisibleItem;
                mVisibleItemCount = visibleItemCount;
            }
        });

        mGridView.setOnItemClickListener(new FileItemClickListener());
        mEmptyView = (TextView) this.findViewById(R.id.tip_devicefornull);
        mEmptyView.setText(R.string.no_content);
        mEmptyView.setVisibility(View.GONE);
        // A long press opens the per-entry menu built in onCreateContextMenu.
        registerForContextMenu(mGridView);
        mProgressDialog = new MyProgressDialog(this);
        mProgressDialog.setTitle(R.string.common_dialog_title_text_tip);
        // Touching outside the dialog does not close it; Back is handled by
        // MyProgressDialog.onBackPressed.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.DMSContentActivity_wait_dialog_message));
    }

    /**
     * Creates the adapter once and attaches it again after navigation has detached it with
     * setAdapter(null). Because the instance is reused, dropInvalidItems runs only on the first
     * creation.
     */
    private void prepareAdapter() {

        mGridViewAdapter = (mGridViewAdapter == null ? new GridViewAdapter()
                : mGridViewAdapter);
        mGridView.setAdapter(mGridViewAdapter);

    }

    /**
     * Saves the current listing before a folder is entered, in step with mParentIdTrace.push. If
     * every entry is a folder, their names, ids and child counts are saved so Back can rebuild the
     * grid offline; if any entry is a media item, null is pushed and Back browses again. Example:
     * three folders save three ContainerInfo, while two folders and one song save null. An empty
     * listing saves an empty list.
     */
    private void pushPathList() {
        ArrayList<ContainerInfo> temp = new ArrayList<ContainerInfo>();
        for (ListItemInfo info : mItemInfos) {
            if (!info.isContainer()) {
                mPathTrace.push(null);
                temp.clear();
                return;
            }
            ContainerInfo containerInfo = new ContainerInfo();
            containerInfo.name = info.getItemName();
            containerInfo.id = info.getContainerId();
            containerInfo.childCount = info.getChildCountOfContainer();
            temp.add(containerInfo);
        }
        mPathTrace.push(temp);
    }

    /**
     * Just enough of a folder entry to recreate its ListItemInfo in popPathList.
     */
    private static class ContainerInfo {
        String name;

        String id;

        int childCount;
    }

    /**
     * True when the top of mPathTrace is a saved folder-only listing that Back can restore without
     * browsing.
     */
    private boolean hasPathInStack() {
        return (!mPathTrace.isEmpty() && mPathTrace.peek() != null);
    }

    /**
     * Rebuilds a saved folder listing on a worker thread under mLock. Message 10 clears the grid,
     * each saved folder is sent again as message 9 with the folder icon uri, and message 4
     * refreshes the grid and the title. The handler runs messages in order, so the clear always
     * comes before the adds.
     */
    private void popPathList() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (mLock) {
                    mHandler.sendEmptyMessage(10);
                    if (!mPathTrace.isEmpty()) {
                        ArrayList<ContainerInfo> temp = mPathTrace.pop();
                        if (temp != null) {
                            for (ContainerInfo info : temp) {
                                ListItemInfo itemInfo = new ListItemInfo();
                                itemInfo.setItemName(info.name);
                                itemInfo.setContainer(true);
                                itemInfo.setChildCountOfContainer(info.childCount);
                                itemInfo.setContainerId(info.id);
                                itemInfo.setIconUri("file");
                                Message msg = Message.obtain();
                                msg.what = 9;
                                msg.obj = itemInfo;
                                mHandler.sendMessage(msg);
                            }
                            mHandler.sendEmptyMessage(4);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Clears the active mark on every entry, so that exactly one entry is marked just before play,
     * beam or local open; playMediaItemLocal picks the marked entry.
     */
    private void clearActivateFlag() {
        for (ListItemInfo info : mItemInfos) {
            info.setActiveFlag(false);
        }
    }

    /**
     * Browses mParentNodeID again on a new worker thread. Callers stop older fetches first, so the
     * new thread, waiting on mLock, starts once the old one has finished its current page.
     */
    private void updatePaginationAndDataAndIcon() {

        mThread = new Thread(new Runnable() {

            @Override
            public void run() {

                synchronized (mLock) {
                    fetchData();

                }
            }
        });
        mThread.setName("MyDmsContent updatePaginationAndDataAndIcon");
        mThread.start();
        mFetchDataThreads.put(mThread, false);
    }

    /**
     * Clears the list, browses the current folder, and then sends message 1 so the empty view
     * matches the result. Resetting mDisplayed makes the first arriving entry attach the adapter,
     * stop the dialog and set the title.
     */
    private void fetchData() {
        mDisplayed = false;
        mHandler.sendEmptyMessage(10);

        // The type root containers are browsed with SORT_CRITERIA_ID; any other folder uses the
        // capability-based criteria.
        String sortCriteria = ((mParentNodeID.equals(mAudioId)
                || mParentNodeID.equals(mVideoId) || mParentNodeID
                    .equals(mImageId)) ? SORT_CRITERIA_ID : mSortCriteria);
        fetchAllFiles(mMediaServerDev, mParentNodeID, mBrowseFlag, mFilter, 0,
                sortCriteria, mItemInfos);

        mHandler.sendEmptyMessage(1);

    }

    /**
     * Pages through a browse until all reported matches are read, the retry limit is hit, or this
     * thread's stop flag is set. Each request asks for 18 entries, and the offset advances by the
     * number returned. Example: 40 matches take requests at offsets 0, 18 and 36. A null page
     * retries the same offset, but iTotalMatched becomes non-zero only after a good page, so a
     * null first page ends the loop. The thread removes its own flag entry when done.
     */
    private void fetchAllFiles(Device dev, String objectID, String browseFlag,
            String filter, int startIndex, String sortCriteria,
            List<ListItemInfo> itemList) {
        boolean isNeedSetHead = true;

        int iTotalMatched = 0;
        int iRetryTime = 0;
        int iStartIndex = startIndex;
        int requestedCount = REQUESTED_COUNT;
        boolean isNeedStop;
        do {
            BrowseResult result = mMediaController
                    .browseForReturnBrowseResult(dev, objectID, browseFlag,
                            filter, iStartIndex, requestedCount, sortCriteria);

            if (result != null) {
                iRetryTime = 0;
                iTotalMatched = result.getTotalMatches();
                iStartIndex += result.getNumberReturned();
                parseBrowseResult(result, itemList);
                // The first page whose result carries a DIDL-Lite namespace sets the header stored
                // for the device and ends further attempts. Until then a bare header is stored,
                // and the next page tries again.
                if (isNeedSetHead) {
                    String didlHead = mMediaController
                            .getDIDILiteNameSpace(result.getResultStr());
                    if (null != didlHead) {
                        mMediaController.setDeviceDIDLLiteHeader(dev, didlHead);
                        isNeedSetHead = false;
                    } else {
                        mMediaController.setDeviceDIDLLiteHeader(dev,
                                "<DIDL-Lite>");
                    }
                }
            } else {
                iRetryTime++;
            }

            // a thread is asked to stop when its flag was set to true
            Boolean bool = mFetchDataThreads.get(Thread.currentThread());

            // A missing entry counts as not stopped.
            if (null == bool || bool.equals(false)) {
                isNeedStop = false;
            } else {
                isNeedStop = true;
            }

        } while (iStartIndex < iTotalMatched && iRetryTime <= RETRY_TIMES
                && (!isNeedStop));

        mFetchDataThreads.remove(Thread.currentThread());
    }

    /**
     * Parses the DIDL result and passes each child node to addItemToList. Nothing is added to
     * itemList here; entries reach the list through message 9 on the main thread.
     */
    private void parseBrowseResult(BrowseResult result, List<ListItemInfo> itemList) {
        if (result == null || itemList == null) {
            return;
        }
        Node node = mMediaController.getNodeBrowseResult(result.getResultStr());

        if (node != null) {
            int iNodeNumber = node.getNNodes();
            for (int iFor = 0; iFor < iNodeNumber; iFor++) {
                Node singleItem = node.getNode(iFor);
                addItemToList(singleItem, itemList);
            }
        }
    }

    /**
     * Walks a folder depth first with the same paging and retry rules as fetchAllFiles. It
     * recurses into each sub-folder as it is met and posts every media item as message 8, so the
     * main thread queues it with DownloadManager. It never reads the stop flags, so once started
     * it runs to the end.
     */
    private void recurseDownloadFolder(Device dev, String objectID,
            String browseFlag, String filter, int startIndex,
            String sortCriteria) {

        int iTotalMatched = 0;
        int iRetryTime = 0;
        int iStartIndex = startIndex;
        int requestedCount = REQUESTED_COUNT;
        do {
            BrowseResult result = mMediaController
                    .browseForReturnBrowseResult(dev, objectID, browseFlag,
                            filter, iStartIndex, requestedCount, sortCriteria);

            if (result != null) {
                iRetryTime = 0;
                iTotalMatched = result.getTotalMatches();

                iStartIndex += result.getNumberReturned();

                Node node = mMediaController
                        .getNodeBrowseResult(result.getResultStr());

                int iNodeNumber = 0;
                if (node != null) {
                    iNodeNumber = node.getNNodes();
                }
                for (int iFor = 0; iFor < iNodeNumber; iFor++) {
                    Node xmlNode = node.getNode(iFor);
                    if (ContainerNode.isContainerNode(xmlNode)) {
                        ContainerNode c = new ContainerNode();
                        c.set(xmlNode);
                        // A sub-folder without an id is skipped.
                        if ((dev != null) && (c.getID() != null)) {
                            recurseDownloadFolder(dev, c.getID(), browseFlag,
                                    filter, 0, sortCriteria);
                        }
                    } else if (ItemNode.isItemNode(xmlNode)) {
                        ItemNode item = new ItemNode();
                        item.set(xmlNode);
                        Message msg = Message.obtain();
                        msg.what = 8;
                        msg.obj = item;
                        mHandler.sendMessage(msg);
                    }
                }
            } else {
                iRetryTime++;
            }
        } while (iStartIndex < iTotalMatched && iRetryTime <= RETRY_TIMES);

    }

    /**
     * Can be called from any thread, because it only posts refresh message 3.
     */
    protected void notifyDataChange() {
        if (mHandler != null)
            mHandler.sendEmptyMessage(3);
    }

    /**
     * Turns one DIDL node into a ListItemInfo. Media items get the server UDN, the item node, an
     * icon uri and a media type; folders get their id, their child count and the folder icon uri.
     * Nodes that are neither are dropped. The entry is posted as message 9 instead of being added
     * to fileList, so the main thread owns the list.
     */
    protected void addItemToList(Node xmlNode, List<ListItemInfo> fileList) {
        ContentNode contentNode = null;
        if (ContainerNode.isContainerNode(xmlNode)) {
            contentNode = new ContainerNode();
        } else if (ItemNode.isItemNode(xmlNode)) {
            contentNode = new ItemNode();
        }
        if (null != contentNode) {
            contentNode.set(xmlNode);
            ListItemInfo listItemInfo = new ListItemInfo();
            listItemInfo.setDevice(mMediaServerDev);
            listItemInfo.setItemName(contentNode.getTitle());

            if (ItemNode.isItemNode(contentNode)) {
                listItemInfo.setDMSUDNSource(mMediaServerDev.getUDN());
                listItemInfo.setItemNode((ItemNode) contentNode);
                listItemInfo.setDevice(mMediaServerDev);
                setIconUriAndMediaType(listItemInfo, (ItemNode) contentNode);
                mItemNodeCount++;
            } else if (ContainerNode.isContainerNode(contentNode)) {
                listItemInfo.setContainer(true);
                listItemInfo
                        .setContainerId(((ContainerNode) contentNode).getID());
                listItemInfo.setChildCountOfContainer(((ContainerNode) contentNode)
                        .getChildCount());
                listItemInfo.setIconUri("file");

            } else {
                listItemInfo.setIconUri(null);
            }
            Message msg = Message.obtain();
            msg.what = 9;
            msg.obj = listItemInfo;
            mHandler.sendMessage(msg);

        }

    }

    /**
     * Chooses the thumbnail source by media class. Audio uses album art, image uses the thumbnail
     * resource, and video tries the thumbnail resource and then album art. When none is found, the
     * type word itself is stored in place of a URL. Items without a resource, or of any other
     * class, get null for both type and uri.
     */
    private void setIconUriAndMediaType(ListItemInfo info, ItemNode itemNode) {

        String urlstr = null;
        String mediatype = null;

        //only items with a resource get a media type and icon uri
        ResourceNode resNode = itemNode.getTopQualityResourceNode();

        if (resNode != null) {
            if (itemNode.isAudioClass()) {
                mediatype = "audio";

                urlstr = itemNode.getAlbumArtURI();

                if ((urlstr == null) || ("".equals(urlstr.trim()))) {
                    urlstr = "audio";
                }
            } else if (itemNode.isImageClass()) {
                mediatype = "image";

                // If any resource is flagged as a thumbnail, the item's thumbnail resource URL
                // becomes the source.
                for (int k = 0; k < itemNode.getNResourceNodeLists(); k++) {
                    if (itemNode.getResourceNode(k).isThumbnail()) {
                        urlstr = itemNode.getThumbnailResource().getURL();
                    }
                }

                if ((urlstr == null) || ("".equals(urlstr.trim()))) {
                    urlstr = "image";
                }
            } else if (itemNode.isVideoClass()) {
                mediatype = "video";

                for (int k = 0; k < itemNode.getNResourceNodeLists(); k++) {
                    if (itemNode.getResourceNode(k).isThumbnail()) {
                        urlstr = itemNode.getThumbnailResource().getURL();
                    }
                }

                if ((urlstr == null) || ("".equals(urlstr.trim()))) {
                    urlstr = itemNode.getAlbumArtURI();
                }

                if ((urlstr == null) || ("".equals(urlstr.trim()))) {
                    urlstr = "video";
                }
            }
        }
        info.setItemMediaType(mediatype);
        info.setIconUri(urlstr);
    }

    /**
     * Returns the URL of the first resource, or null when the item has no resources.
     */
    private String getDataFromItemNode(ItemNode itemNode) {
        String s;
        if (itemNode.getResourceNodeList().size() < 1) {
            s = null;
        } else {
            ResourceNode currentresnode = itemNode.getResourceNodeList()
                    .get(0);
            s = currentresnode.getURL();
        }
        return s;
    }

    /**
     * Replaces the empty Device only when both the controller and the UDN exist; otherwise
     * browsing goes ahead against the empty Device from initMembers.
     */
    private void initDevice(String dmsUDN) {
        // get device MediaServerDev by dmsUDN
        if (mMediaController != null && dmsUDN != null) {
            mMediaServerDev = mMediaController.getDevice(dmsUDN);
        }
    }
    
    /**
     * Goes up one folder. It stops running fetches, detaches the grid, frees all thumbnails and
     * pops the previous folder id. A saved folder-only listing is restored offline; otherwise the
     * loading dialog is shown and the folder is browsed again. With no history, the activity
     * closes as usual.
     */
    @Override
    public void onBackPressed() {
        stopAllFetchDataThreads();

        if (!mParentIdTrace.isEmpty()) {
            mItemNodeCount = 0;
            mGridView.setAdapter(null);
            mGridView.invalidate();
            recycleTrashBitMap(RECYCLE_WHOLE);
            mParentNodeID = mParentIdTrace.pop();
            // Back at the root, search uses the neighbor type.
            if (mParentNodeID.equals(mRootID)) {
                mType = "neighbor";
            }
            if (hasPathInStack()) {
                popPathList();
            } else {
                if (!mPathTrace.isEmpty()) {
                    mPathTrace.pop();
                }
                mHandler.sendEmptyMessage(2);
                updatePaginationAndDataAndIcon();
            }
        } else
            super.onBackPressed();

    }

    /**
     * Browses the first 18 children of the start folder and records which container is the audio,
     * image or video root. A container matches by the ending of its UPnP class or by its
     * lower-cased title containing one of several fixed substrings. Audio is tested first, then
     * image, then video, and a later match of the same kind overwrites an earlier one. The start
     * folder becomes mRootID; for an audio, image or video launch, browsing then moves to the
     * matching root, or stays at 0 when none was found.
     */
    private void fetchRootNodeIdAndTypeId() {
        BrowseResult browseResult = mMediaController
                .browseForReturnBrowseResult(mMediaServerDev, mParentNodeID,
                        mBrowseFlag, mFilter, 0, REQUESTED_COUNT,
                        mSortCriteria);

        if (browseResult != null) {
            int count = browseResult.getNContentNodes();
            for (int i = 0; i < count; i++) {
                Node xmlNode = browseResult.getContentNode(i);
                ContentNode contentNode = null;

                if (ContainerNode.isContainerNode(xmlNode)) {
                    contentNode = new ContainerNode();
                }
                if (null != contentNode) {
                    ((ContainerNode) contentNode).set(xmlNode);
                    String containernodetitle = ((ContainerNode) contentNode)
                            .getTitle().toLowerCase();
                    if (((ContainerNode) contentNode).getUPnPClass().endsWith(
                            "audio")
                            || (containernodetitle.contains("music"))
                            || (containernodetitle.contains("audio"))
                            || (containernodetitle.contains("\u97f3\u9891")) || (containernodetitle
                            .contains("\u97f3\u983b"))) {
                        mAudioId = ((ContainerNode) contentNode).getID();
                    } else if (((ContainerNode) contentNode).getUPnPClass()
                            .endsWith("image")
                            || (containernodetitle.contains("photo"))
                            || (containernodetitle.contains("pictures"))
                            || (containernodetitle.contains("image"))
                            || (containernodetitle.contains("\u56fe\u7247")) || (containernodetitle
                            .contains("\u5716\u7247"))) {
                        mImageId = ((ContainerNode) contentNode).getID();
                    } else if (((ContainerNode) contentNode).getUPnPClass()
                            .endsWith("video")
                            || (containernodetitle.contains("video"))
                            || (containernodetitle.contains("movie")) ||

                            (containernodetitle.contains("\u5f55\u50cf")) ||

                            (containernodetitle.contains("\u9304\u50cf"))
                    ) {
                        mVideoId = ((ContainerNode) contentNode).getID();
                    }

                }
            }
            mRootID = mParentNodeID;

            // start browsing from the root id that matches mMediaType
            if ("audio".equals(mMediaType)) {
                mParentNodeID = (mAudioId == "") ? "0" : mAudioId;
            } else if ("image".equals(mMediaType)) {
                mParentNodeID = (mImageId == "") ? "0" : mImageId;
            } else if ("video".equals(mMediaType)) {
                mParentNodeID = (mVideoId == "") ? "0" : mVideoId;
            }

        }
    }

    /**
     * Sets the title to the server's friendly name plus a label, but only for the type roots and
     * the server root; inside any other folder the current title is kept.
     */
    private void newTitle(String nodeId) {
        String title;
        if (mAudioId.equals(nodeId))
            title = getString(R.string.audio_on_dms);
        else if (mImageId.equals(nodeId))
            title = getString(R.string.image_on_dms);
        else if (mVideoId.equals(nodeId))
            title = getString(R.string.video_on_dms);
        else if ("0".equals(nodeId))
            title = getString(R.string.media_on_dms);
        else
            return;
        if (mMediaServerDev != null
                && mMediaServerDev.getFriendlyName() != null) {
            mCurTitle = String.format(
                    getString(R.string.browser_title),
                    mMediaServerDev.getFriendlyName(), title);
            setTitle(mCurTitle);
        }
    }

    /**
     * WHOLE frees every bitmap in mTempBitmaps and empties all three tracking collections; it is
     * used whenever the listing changes. PART keeps a window around the visible cells.
     */
    private void recycleTrashBitMap(int recycle_type) {
        switch (recycle_type) {
        case RECYCLE_WHOLE:
            for (ListItemInfo item : mTempBitmaps) {

                Util.recycleBitmap(item.getIconBitmap());

                item.setIconBitmap(null);
            }
            mTempBitmaps.clear();
            mAlreadyRequestItems.clear();
            mCahcheBitmapItems.clear();
            break;

        case RECYCLE_PART:
            recyclePartOfList();
            break;
        default:
            break;
        }
    }

    /**
     * Keeps the bitmaps of the visible cells plus 8 on each side and frees the rest. Example:
     * cells 30 to 41 visible out of 100 keep 22 to 49, and cells 3 to 14 visible out of 20 clamp
     * to 0 to 19. Freed entries also leave mAlreadyRequestItems, so they are requested again when
     * scrolled back into view.
     */
    private void recyclePartOfList() {

        int firstPos = mGridView.getFirstVisiblePosition()
                - EACH_SIDE_CACHE_COUNT;

        int lastPos = mGridView.getLastVisiblePosition() + EACH_SIDE_CACHE_COUNT;

        int totalCount = mItemInfos.size() - 1;

        if (firstPos < 0)
            firstPos = 0;
        if (lastPos > totalCount)
            lastPos = totalCount;

        mCahcheBitmapItems.clear();
        for (int iFor = firstPos; iFor <= lastPos; iFor++) {
            mCahcheBitmapItems.add(mItemInfos.get(iFor));
        }

        Iterator<ListItemInfo> it = mTempBitmaps.iterator();

        while (it.hasNext()) {
            ListItemInfo item = it.next();
            if (!mCahcheBitmapItems.contains(item)) {

                Util.recycleBitmap(item.getIconBitmap());
                item.setIconBitmap(null);
                // Removed through the iterator because mTempBitmaps is being walked.
                it.remove();
                mAlreadyRequestItems.remove(item);
            }
        }
    }

    /**
     * Queues at the back of the factory queue and marks the entry as requested.
     */
    private void addThumbnailTask(ListItemInfo item) {
        ThumbnailFactory.getInstance().addBitmapTask(this, item);
        mAlreadyRequestItems.add(item);
    }

    /**
     * Queues at the front, so this entry is served before the ones queued while scrolling.
     */
    private void addThumbnailTaskToFirstPos(ListItemInfo item) {
        ThumbnailFactory.getInstance().addBitmapTaskToFirstPos(this, item);
        mAlreadyRequestItems.add(item);

    }

    /**
     * Deletes thumbnail cache files older than one hour and adds up the sizes of all the other
     * files. If they total 50 MB (52,428,800 bytes) or more, every file in the cache directory is
     * deleted. Example: 40 MB of fresh files are kept, while 60 MB empties the directory. Failed
     * deletes are ignored.
     */
    private void clearCahceFiles() {
        File cachePath = mContext.getCacheDir();
        if (cachePath != null) {
            long totLen = 0;
            File[] files = cachePath.listFiles();
            for (File file : files) {
                long currentTime = System.currentTimeMillis();
                if (file.getName().startsWith("TN_MEDIA_")
                        && (file.lastModified() + CACHEFILE_EXPIRED_PERIOD < currentTime)) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                    }
                } else {

                    totLen += file.length();
                }
            }
            if (totLen >= (50 * 1024 * 1024)) {// 50M
                File[] delFiles = cachePath.listFiles();
                for (File file : delFiles) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Tears down in order. It detaches and destroys the thumbnail factory, dismisses the dialog
     * and prunes the cache. It then sets mIsStop so that late bitmaps are recycled in
     * onBitmapReady, frees all thumbnails and asks the fetch threads to stop.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "Activity destroied.");
        super.onDestroy();
        if (mThumbnailFactory != null) {
            mThumbnailFactory.removeBitmapListener(this);
            ThumbnailFactory.destroyInstance();
            mThumbnailFactory = null;
        }

        stopProgress();
        clearCahceFiles();
        mIsStop = true;
        recycleTrashBitMap(RECYCLE_WHOLE);
        stopAllFetchDataThreads();
    }

    /**
     * Loading dialog that lets Back go up one folder while a load runs, and gives up after 12
     * seconds by going up a level or closing the screen.
     */
    private class MyProgressDialog extends ProgressDialog {

        /**
         * 12,000 ms, counted from show().
         */
        private long SHOWING_MAX_TIME = 12 * 1000;
        private Timer mTimer;
        private TimerTask mTimerTask;

        public MyProgressDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.loading_dialog);
        }

        /**
         * Back while loading stops the fetches and clears the grid and the thumbnails. It then
         * restores or browses the previous folder again, or finishes the activity when there is
         * none. Unlike the activity's Back, it leaves mType unchanged.
         */
        @Override
        public void onBackPressed() {

            mItemNodeCount = 0;
            stopAllFetchDataThreads();

            if (this.isShowing()) {
                this.dismiss();
            }

            mGridView.setAdapter(null);
            mGridView.invalidate();

            recycleTrashBitMap(DMSContentActivity.RECYCLE_WHOLE);
            if (!mParentIdTrace.isEmpty()) {
                mParentNodeID = mParentIdTrace.pop();

                if (hasPathInStack()) {
                    popPathList();
                } else {
                    mHandler.sendEmptyMessage(2);
                    updatePaginationAndDataAndIcon();
                }
            } else
                DMSContentActivity.this.finish();
        }

        /**
         * Each show arms a one-shot timer task that dismiss cancels, so only a load still running
         * after 12 seconds times out.
         */
        @Override
        public void show() {
            super.show();
            // go back one level if loading takes too long
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the timer thread, so the toast goes to the main thread as
                    // message 5.
                    mHandler.sendEmptyMessage(5);

                    stopAllFetchDataThreads();

                    if (!mParentIdTrace.isEmpty()) {
                        mParentNodeID = mParentIdTrace.pop();

                        if (hasPathInStack()) {
                            popPathList();
                        } else {
                            mHandler.sendEmptyMessage(2);
                            updatePaginationAndDataAndIcon();
                        }
                    } else
                        DMSContentActivity.this.finish();

                    if (MyProgressDialog.this.isShowing()) { 
                        MyProgressDialog.this.dismiss();
                    } 
                }
            };
             // The Timer is created when needed and dropped in dismiss, so each show uses a fresh
             // one.
             if (mTimer == null)
                 mTimer = new Timer();
             mTimer.schedule(mTimerTask, SHOWING_MAX_TIME);
        }

        /**
         * Cancels the pending timeout. mTimerTask is set whenever mTimer is, because show sets
         * both.
         */
        @Override
        public void dismiss() {
            super.dismiss();
            if (mTimer != null) {
                mTimerTask.cancel();
                mTimer.purge();
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /**
     * Shows the dialog unless it is already up or the activity is finishing.
     */
    private void progress() {
        if (mProgressDialog != null && !mProgressDialog.isShowing()
                && !isFinishing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Dismisses the dialog only when it is showing, which also cancels its timeout.
     */
    private void stopProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {

                mProgressDialog.dismiss();

            }
        }

    }
    
    /**
     * Builds the long-press menu unless selection mode is active, and paging markers get no menu.
     * Folders get open, download and details. Media items get play, beam, download and details,
     * plus Open Local when mOpenLocalSwitch is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        if (mSelectionMode == null) {
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            ListItemInfo listItemInfo = mItemInfos.get(position);
            if (!NEXT_PAGE.equals(listItemInfo.getItemName())
                    && !PRE_PAGE.equals(listItemInfo.getItemName())) {
                if (listItemInfo.isContainer()) {
                    menu.add(0, CONTEXT_MENU_OPEN_FOLDER, 0, R.string.DMS_open_file).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int position = ((AdapterView.AdapterContextMenuInfo) item
                                    .getMenuInfo()).position;
                            ListItemInfo info = mItemInfos.get(position);
                            // A reported child count below one, including an unknown negative
                            // count, only shows a toast. Any other count navigates as a grid tap
                            // does.
                            if (info.getChildCountOfContainer() < 1) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.no_child_title,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                mGridView.setAdapter(null);
                                mGridView.invalidate();
                                mHandler.sendEmptyMessage(2);
                                // The old id and the listing snapshot are pushed before
                                // mParentNodeID changes, so Back can restore this listing.
                                mParentIdTrace.push(mParentNodeID);
                                pushPathList();
                                mParentNodeID = info.getContainerId();
                                stopAllFetchDataThreads();
                                updatePaginationAndDataAndIcon();
                            }
                            return false;
                        }
                        
                    });
                    menu.add(0, CONTEXT_MENU_FOLDER_DOWNLOAD, 0,
                            R.string.DMS_download_file);
                    menu.add(0, CONTEXT_MENU_FOLDER_DETAILS, 0,
                            R.string.DMS_detials_file);
                } else {
                    menu.add(0, CONTEXT_MENU_OPEN, 0,
                            R.string.localfile_play);
                    menu.add(0, CONTEXT_MENU_BEAM, 0, R.string.DMS_send_file);
                    menu.add(0, CONTEXT_MENU_DOWNLOAD, 0,
                            R.string.DMS_download_file);
                    menu.add(0, CONTEXT_MENU_DETIALS, 0,
                            R.string.DMS_detials_file);
                    if (mOpenLocalSwitch) {
                        menu.add(0, CONTEXT_MENU_OPEN_LOCAL, 0, "Open Local");
                    }
                }
            }
        }

    }
    
    /**
     * Handles every context entry except open folder, taking the position from the menu info of
     * the long-pressed cell. Cache files are pruned first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        clearCahceFiles();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int position = info.position;
        switch (item.getItemId()) {

        case CONTEXT_MENU_DOWNLOAD: {
            DownloadManager dm = DownloadManager.getInstance();
            dm.addDownloadItem(mItemInfos.get(position).getDevice(), mItemInfos
                    .get(position).getItemNode());
            Toast.makeText(getApplicationContext(),
                    R.string.downloading_ticker_emotion, Toast.LENGTH_SHORT)
                    .show();
        }

            break;

        case CONTEXT_MENU_DETIALS:
            showDetailDialog(mItemInfos.size(), position, 
                    getData(mItemInfos.get(position).getItemNode()));
            break;

        case CONTEXT_MENU_OPEN:
            // The chosen entry is marked active, and the whole playable listing goes to the local
            // player.
            clearActivateFlag();
            mItemInfos.get(position).setActiveFlag(true);
            playMediaItem();
            break;

        case CONTEXT_MENU_OPEN_LOCAL:
            clearActivateFlag();
            mItemInfos.get(position).setActiveFlag(true);
            playMediaItemLocal();
            break;

        case CONTEXT_MENU_BEAM: {
            clearActivateFlag();
            mItemInfos.get(position).setActiveFlag(true);
            
            // The remote player gets the playable entries of this folder, with the chosen one
            // marked active, and DMRActivity opens with the beam type.
            RemotePlayerManager mRemotePMR = RemotePlayerManager.getInstance();
            mRemotePMR.setToPlayItemsList(playlist());
            
            Intent intent = new Intent(this, DMRActivity.class);
            intent.setType(BEAM_TO_PLAYER);
            startActivity(intent);
        }

            break;
        case CONTEXT_MENU_FOLDER_DOWNLOAD: {
            downloadFolder(mItemInfos.get(position));
        }
            break;

        case CONTEXT_MENU_FOLDER_DETAILS:
            // getFileData reads the name and child count from mItemInfos at this position.
            showDetailDialog(mItemInfos.size(), position, 
                    getFileData(mItemInfos.get(position).getItemNode(), position));
            break;
        }
        return false;
    }

    /**
     * Handles folders only. The folder is walked on its own thread, queuing each media item for
     * download, and message 7 shows a toast once the walk has finished.
     */
    private void downloadFolder(ListItemInfo listItemInfo) {
        if (listItemInfo.isContainer()) {
            final String folderId = listItemInfo.getContainerId();
            new Thread("download folder") {
                @Override
                public void run() {
                    recurseDownloadFolder(mMediaServerDev, folderId,
                            mBrowseFlag, mFilter, 0, SORT_CRITERIA_TITLE);
                    mHandler.sendEmptyMessage(7);
                }
            }.start();
        }
    }

    /**
     * Builds detail rows for a media item that has at least one resource; otherwise the list is
     * empty. Missing or blank values become the unknown string. Audio shows title, genre, album,
     * artist, size, duration and date. Image shows title, size, date and resolution. Video shows
     * title, genre, album, size, duration, date and resolution.
     */
    private List<Map<String, Object>> getData(ItemNode clickedNode) {
        String tittleValue, genreValue, albumValue, artistValue, sizeValue, durationValue, dateValue, resolutionValue;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (ItemNode.isItemNode(clickedNode)) {
            ResourceNode resNode = clickedNode.getTopQualityResourceNode();
            if (null != resNode) {

                tittleValue = clickedNode.getTitle();
                if (null == tittleValue || "".equals(tittleValue.trim())) {
                    tittleValue = getString(R.string.DMS_file_unknown_vale);
                }

                genreValue = clickedNode.getGenre();
                if (null == genreValue || "".equals(genreValue.trim())) {
                    genreValue = getString(R.string.DMS_file_unknown_vale);
                }

                albumValue = clickedNode.getAlbum();
                if (null == albumValue || "".equals(albumValue.trim())) {
                    albumValue = getString(R.string.DMS_file_unknown_vale);
                }

                artistValue = clickedNode.getArtist();
                if (null == artistValue || "".equals(artistValue.trim())) {
                    artistValue = getString(R.string.DMS_file_unknown_vale);
                }

                // The size is shown in whole kB; for example 2,048,000 becomes 2000 kB. A blank or
                // non-numeric size becomes unknown.
                sizeValue = BrowseManager.sizeInKB(resNode.getSize());
                if (null == sizeValue || "".equals(sizeValue.trim())) {
                    sizeValue = getString(R.string.DMS_file_unknown_vale);
                }

                durationValue = resNode.getDuration();
                if (null == durationValue || "".equals(durationValue.trim())) {
                    durationValue = getString(R.string.DMS_file_unknown_vale);
                }

                dateValue = clickedNode.getDate();
                if (null == dateValue || "".equals(dateValue.trim())) {
                    dateValue = getString(R.string.DMS_file_unknown_vale);
                }

                resolutionValue = resNode.getResolution();
                if (null == resolutionValue
                        || "".equals(resolutionValue.trim())) {
                    resolutionValue = getString(R.string.DMS_file_unknown_vale);
                }

                if (clickedNode.isAudioClass()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put(TITLE,
                            getString(R.string.DMS_file_title_name_emotion));
                    map.put(INFO, tittleValue);
                    list.add(map);

                    Map<String, Object> map1 = new HashMap<String, Object>();
                    map1.put(TITLE, getString(R.string.DMS_file_genre));
                    map1.put(INFO, genreValue);
                    list.add(map1);

                    Map<String, Object> map2 = new HashMap<String, Object>();
                    map2.put(TITLE, getString(R.string.DMS_file_album));
                    map2.put(INFO, albumValue);
                    list.add(map2);

                    Map<String, Object> map3 = new HashMap<String, Object>();
                    map3.put(TITLE, getString(R.string.DMS_artist));
                    map3.put(INFO, artistValue);
                    list.add(map3);

                    Map<String, Object> map4 = new HashMap<String, Object>();
                    map4.put(TITLE, getString(R.string.DMS_file_size_emotion));
                    map4.put(INFO, sizeValue);
                    list.add(map4);

                    Map<String, Object> map5 = new HashMap<String, Object>();
                    map5.put(TITLE, getString(R.string.DMS_file_duration));
                    map5.put(INFO, durationValue);
                    list.add(map5);

                    Map<String, Object> map6 = new HashMap<String, Object>();
                    map6.put(TITLE, getString(R.string.DMS_file_date));
                    map6.put(INFO, dateValue);
                    list.add(map6);
                } else if (clickedNode.isImageClass()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put(TITLE,
                            getString(R.string.DMS_file_title_name_emotion));
                    map.put(INFO, tittleValue);
                    list.add(map);

                    Map<String, Object> map1 = new HashMap<String, Object>();
                    map1.put(TITLE, getString(R.string.DMS_file_size_emotion));
                    map1.put(INFO, sizeValue);
                    list.add(map1);

                    Map<String, Object> map2 = new HashMap<String, Object>();
                    map2.put(TITLE, getString(R.string.DMS_file_date));
                    map2.put(INFO, dateValue);
                    list.add(map2);

                    Map<String, Object> map3 = new HashMap<String, Object>();
                    map3.put(TITLE, getString(R.string.DMS_file_resolution));
                    map3.put(INFO, resolutionValue);
                    list.add(map3);
                } else if (clickedNode.isVideoClass()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put(TITLE,
                            getString(R.string.DMS_file_title_name_emotion));
                    map.put(INFO, tittleValue);
                    list.add(map);

                    Map<String, Object> map1 = new HashMap<String, Object>();
                    map1.put(TITLE, getString(R.string.DMS_file_genre));
                    map1.put(INFO, genreValue);
                    list.add(map1);

                    Map<String, Object> map2 = new HashMap<String, Object>();
                    map2.put(TITLE, getString(R.string.DMS_file_album));
                    map2.put(INFO, albumValue);
                    list.add(map2);

                    Map<String, Object> map3 = new HashMap<String, Object>();
                    map3.put(TITLE, getString(R.string.DMS_file_size_emotion));
                    map3.put(INFO, sizeValue);
                    list.add(map3);

                    Map<String, Object> map4 = new HashMap<String, Object>();
                    map4.put(TITLE, getString(R.string.DMS_file_duration));
                    map4.put(INFO, durationValue);
                    list.add(map4);

                    Map<String, Object> map5 = new HashMap<String, Object>();
                    map5.put(TITLE, getString(R.string.DMS_file_date));
                    map5.put(INFO, dateValue);
                    list.add(map5);

                    Map<String, Object> map6 = new HashMap<String, Object>();
                    map6.put(TITLE, getString(R.string.DMS_file_resolution));
                    map6.put(INFO, resolutionValue);
                    list.add(map6);
                }
            }
        }
        return list;
    }

    /**
     * Details for a folder: its name, the server name and its child count. The server row gets no
     * value when mMediaServerDev is null.
     */
    private List<Map<String, Object>> getFileData(ItemNode clickedNode, int position) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(TITLE, getString(R.string.DMS_file_title_name_emotion));
        map.put(INFO, mItemInfos.get(position).getItemName());
        list.add(map);

        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put(TITLE, getString(R.string.DMS_file_device_name));
        if (mMediaServerDev != null)
            map1.put(INFO, mMediaServerDev.getFriendlyName());
        list.add(map1);

        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put(TITLE, getString(R.string.DMS_file_contain));
        int numOfChildren = mItemInfos.get(position).getChildCountOfContainer();
        // A negative count shows a question mark. Counts 0 and 1 use the singular string, and
        // larger counts use the plural string.
        if (numOfChildren < 0) {
            map2.put(INFO, String.format(getResources().getString(R.string.directory_children), "?"));    
        } else {
        	map2.put(INFO, String.format(numOfChildren <= 1 ? getResources().getString(R.string.directory_child) : getResources().getString(R.string.directory_children), numOfChildren));
        }
        list.add(map2);

        return list;
    }

    /**
     * Hands every playable entry of the folder to the local player in work mode 1, with this
     * device's interface address, and starts playback; the active flag marks the chosen entry.
     */
    private void playMediaItem() {
        LocalPlayerManager mPMR = LocalPlayerManager.getInstance();
        mPMR.setListItemInfoList(playlist());
        mPMR.setWorkMode(1);
        mPMR.setDmcIpAddr(HostInterface.getInterface());
        mPMR.play();
    }

    /**
     * Collects, in grid order, the entries that are neither folders nor paging markers; returns
     * null when there is no list.
     */
    private ArrayList<ListItemInfo> playlist() {
        int i = 0;
        int size = 0;
        ArrayList<ListItemInfo> re = new ArrayList<ListItemInfo>();

        if (mItemInfos == null) {
            re = null;
        } else {
            size = mItemInfos.size();
            for (;i < size; i++) {
                ListItemInfo info = mItemInfos.get(i);
                if (!NEXT_PAGE.equals(info.getItemName())
                        && !PRE_PAGE.equals(info.getItemName())
                        && !info.isContainer()) {
                    re.add(info);
                }
            }
        }
        return re;
    }
    
    /**
     * Opens the active entry in an external viewer. It takes the first audio, image or video
     * resource with a non-null URL and uses that resource's content format as the MIME type. On
     * meeting a resource of any other kind, it returns without opening anything.
     */
    private void playMediaItemLocal() {

        String url = "";
        String fileformat = "";
        
        int size = mItemInfos.size();
        int i = 0;
        // Finds the entry marked by clearActivateFlag and setActiveFlag just before this call.
        while (i < size && !mItemInfos.get(i).getActiveFlag()) {
            i++;
        }
        ItemNode itemNode = mItemInfos.get(i).getItemNode();
        
        int ResNodeSize = itemNode.getResourceNodeList().size();

        if (ResNodeSize >= 1) {
            for (i = 0; i < ResNodeSize; i++) {
                ResourceNode currentresnode = itemNode.getResourceNodeList().get(i);
                if (true == currentresnode.isAudio()) {
                    url = currentresnode.getURL();
                    fileformat = currentresnode.getContentFormat();
                    if (url != null) {
                        break;
                    }

                } else if (true == currentresnode.isImage()) {
                    if (true == currentresnode.isLargeImage()) {
                        url = currentresnode.getURL();
                        fileformat = currentresnode.getContentFormat();
                        if (url != null) {
                            break;
                        }

                    } else if (true == currentresnode.isMediumImage()) {
                        url = currentresnode.getURL();
                        fileformat = currentresnode.getContentFormat();
                        if (url != null) {
                            break;
                        }

                    } else if (true == currentresnode.isSmallImage()) {
                        url = currentresnode.getURL();
                        fileformat = currentresnode.getContentFormat();
                        if (url != null) {
                            break;
                        }

                    } else {
                        url = currentresnode.getURL();
                        fileformat = currentresnode.getContentFormat();
                        if (url != null) {
                            break;
                        }
                    }
                } else if (true == currentresnode.isVideo()) {
                    url = currentresnode.getURL();
                    fileformat = currentresnode.getContentFormat();
                    if (url != null) {
                        break;
                    }
                } else {
                    return;
                }
            }

            String path = url;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri mUri = Uri.parse(path);

            intent.setDataAndType(mUri, fileformat);
            startActivity(intent);
        }
    }

    /**
     * Starts SearchResultActivity for this server. The query is cut to 40 characters and then
     * trimmed, so a 50-character query keeps its first 40. The type is mType when the screen was
     * launched as neighbor, and the launch media type otherwise.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        String queryString = query;
        if (queryString.length() > SEARCH_CHAR_SIZE) {
            queryString = queryString.substring(0, SEARCH_CHAR_SIZE);
        }

        Bundle bundle = new Bundle();
        bundle.putString(SEARCH_INDEX, queryString.trim());
        bundle.putString(SEARCH_TYPE, "single_device_single_file");
        bundle.putString("search_title", mCurTitle);
        bundle.putString(SEARCH_UDN, mDmsUDN);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        if ("neighbor".equals(mMediaType)) {
            intent.setType(mType);
        } else {
            intent.setType(mMediaType);
        }
        intent.setClass(this, SearchResultActivity.class);
        startActivity(intent);

        return false;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraws the cells for the new configuration.
        mGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the search view and the download, refresh and exit items; the download item is always
     * made visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.searchview_in_menu, menu);
        inflater.inflate(R.menu.dmscontentactivity_menu, menu);
        mDownloadButton = menu.findItem(R.id.dmscontentactivity_download);
        mDownloadButton.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up acts like Back. Refresh detaches the grid, shows the dialog, stops the fetches and
     * browses again. Download starts multi-select unless it is already on. Exit finishes the
     * activity. Every item reports as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.devicestabctivity_menu_refresh: {
            mGridView.setAdapter(null);
            mGridView.invalidate();
            mHandler.sendEmptyMessage(2);
            stopAllFetchDataThreads();
            updatePaginationAndDataAndIcon();
            break;
        }
        case R.id.dmscontentactivity_download:
            if (mSelectionMode == null) {
                mSelectedList.clear();
                startActionMode(mSelectionModeCallback);
            }
            break;
        case R.id.mainactivity_menu_exit_browse:
            finish();
            break;
        default:
            super.onOptionsItemSelected(item);
            break;
        }
        return true;
    }

    /**
     * Ends selection mode; onDestroyActionMode also clears the selection.
     */
    public void cancelActionMode() {
        if (mSelectionMode != null) {
            mSelectionMode.finish();
            mSelectionMode = null;
        }
    }

    /**
     * Writes the selected count on the action mode button using a plural string, and does nothing
     * before that button exists.
     */
    public void showNowSelectedNo() {
        if (mMenuButton != null) {
            mMenuButton.setText(String.format(mContext.getResources()
                    .getQuantityString(
                            R.plurals.common_selected_file_number_plural,
                            mSelectedList.size(), mSelectedList.size())));
        }
    }

    /**
     * Moves the bitmap to the main thread as message 11. After onDestroy the bitmap is recycled
     * first and null is passed on, so the entry is just marked as not requested. Always returns
     * true.
     */
    @Override
    public boolean onBitmapReady(ListItemInfo mItemInfo, Bitmap bitmap) {
        if (mIsStop) {
            Util.recycleBitmap(bitmap);
            bitmap = null;
        }
        BitmapBundle bb = new BitmapBundle();
        bb.mItemInfo = mItemInfo;
        bb.mBitmap = bitmap;
        Message msg = Message.obtain();
        msg.what = 11;
        msg.obj = bb;
        mHandler.sendMessage(msg);

        return true;
    }

    /**
     * Carries one entry and its bitmap through a single handler message.
     */
    private static class BitmapBundle {
        Bitmap mBitmap;

        ListItemInfo mItemInfo;
    }

    /**
     * Keeps a bitmap only if its entry belongs to the folder still shown, comparing the entry's
     * parent id with mParentNodeID. Bitmaps for a folder that was left before they arrived are
     * recycled. A null bitmap clears the request mark so the entry can be asked for again.
     */
    private void setItemBitmap(BitmapBundle bundle) {
        ListItemInfo item = bundle.mItemInfo;
        Bitmap bitmap = bundle.mBitmap;
        if (null == item) {
            Util.recycleBitmap(bitmap);
        } else {
            ItemNode itemNode = item.getItemNode();
            // only keep bitmaps of items in the folder currently shown
            if (itemNode != null && mParentNodeID.equals(itemNode.getParentID())) {
                item.setIconBitmap(bitmap);
                if (bitmap != null) {
                    // Tracked so that the recycle routines can free it later.
                    mTempBitmaps.add(item);
                } else {
                    mAlreadyRequestItems.remove(item);
                }

            } else {
                Util.recycleBitmap(bitmap);
                item.setIconBitmap(null);
                mAlreadyRequestItems.remove(item);
            }
        }
    }

    /**
     * In selection mode a tap toggles the entry and refreshes the count and the frames. Otherwise
     * a folder is entered and a media item is played.
     */
    class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            if (mSelectionMode != null) {
                ListItemInfo itemClicked = mItemInfos.get(position);
                put2List(itemClicked);
                showNowSelectedNo();
                mGridViewAdapter.notifyDataSetChanged();
            } else {
                ListItemInfo info = mItemInfos.get(position);
                DMSContentActivity.this.clearCahceFiles();
                if (info.isContainer()) {
                    mGridView.setAdapter(null);
                    mGridView.invalidate();
                    mHandler.sendEmptyMessage(2);
                    mParentIdTrace.push(mParentNodeID);
                    pushPathList();
                    mParentNodeID = info.getContainerId();

                    // Entering a type root switches the search type to that media type.
                    if (mParentNodeID.equals(mAudioId))
                        mType = "audio";
                    else if (mParentNodeID.equals(mImageId))
                        mType = "image";
                    else if (mParentNodeID.equals(mVideoId))
                        mType = "video";

                    stopAllFetchDataThreads();
                    updatePaginationAndDataAndIcon();
                } else {
                    clearActivateFlag();
                    mItemInfos.get(position).setActiveFlag(true);
                    playMediaItem();
                }
            }
        }

        /**
         * Toggles membership; contains and remove use ListItemInfo.equals to match entries.
         */
        private void put2List(ListItemInfo item) {
            if (mSelectedList.contains(item)) {
                mSelectedList.remove(item);
            } else {
                mSelectedList.add(item);
            }
        }

    }

    /**
     * Drives the download selection mode started from the options menu. Its custom button shows
     * the count and opens a popup to select or deselect all.
     */
    private class MultiChoiceModeListener implements
            AbsListView.MultiChoiceModeListener {

        private Menu mMenu_select;

        private PopupMenu mPopupMenu;

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            // With nothing selected, only a toast appears and the mode stays open. Otherwise
            // folders are walked on their own threads, items are queued through message 8, the
            // mode ends and a toast confirms.
            case R.id.downloadSelected:
                if (mSelectedList.size() == 0) {
                    Toast.makeText(mContext, R.string.localfileshare_noFile,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                for (ListItemInfo itemInfo : mSelectedList) {
                    if (itemInfo.isContainer()) {
                        downloadFolder(itemInfo);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = 8;
                        msg.obj = itemInfo.getItemNode();
                        mHandler.sendMessage(msg);
                    }
                }

                cancelActionMode();
                Toast.makeText(getApplicationContext(),
                        R.string.downloading_ticker_emotion, Toast.LENGTH_SHORT)
                        .show();
                break;
            default:
                break;
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mActionMode, Menu menu) {
            // Stored so that item taps, long presses and the adapter know selection mode is on.
            mSelectionMode = mActionMode;
            getMenuInflater().inflate(R.menu.download_menu, menu);
            MenuItem cancelItem = menu.findItem(R.id.cancelLocalFile);
            View csView = mActionMode.getCustomView();

            csView = getLayoutInflater().inflate(R.layout.menu_button, null);
            mMenuButton = (Button) csView.findViewById(R.id.pup_btn);
            mPopupMenu = new PopupMenu(mContext, mMenuButton);
            mMenu_select = mPopupMenu.getMenu();
            mPopupMenu.getMenuInflater()
                    .inflate(R.menu.select_menu, mMenu_select);
            mActionMode.setCustomView(csView);
            mHandler.sendEmptyMessage(3);
            showNowSelectedNo();
            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The popup entry is matched by its title, because the button's click handler
                    // renames the single entry to select all or deselect all.
                    if (item.getTitle().equals(
                            mContext.getResources().getString(
                                    R.string.deselect_all))) {

                        mSelectedList.clear();

                    } else if (item.getTitle().equals(
                            mContext.getResources().getString(
                                    R.string.select_all))) {
                        mSelectedList.clear();
                        mSelectedList.addAll(mItemInfos);
                    }
                    showNowSelectedNo();
                    mHandler.sendEmptyMessage(3);
                    return false;
                }
            });
            mMenuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String select_menu_str;
                    int select_count = mSelectedList.size();
                    // Offers deselect all only when every entry is selected. Example: 5 of 5
                    // selected offers deselect all, while 4 of 5 offers select all.
                    if (select_count == mItemInfos.size()) {
                        select_menu_str = mContext.getResources().getString(
                                R.string.deselect_all);
                    } else {
                        select_menu_str = mContext.getResources().getString(
                                R.string.select_all);
                    }
                    mMenu_select.findItem(R.id.select_menu_option).setTitle(
                            select_menu_str);
                    mPopupMenu.show();
                }
            });

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the list and refreshing removes the selection frames from the grid.
            mSelectedList.clear();
            mHandler.sendEmptyMessage(3);
            mSelectionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing needs updating after the mode is created.
            return false;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
        }

    }

    /**
     * Binds mItemInfos to grid cells by position, reusing cell views through a ViewHolder.
     */
    class GridViewAdapter extends BaseAdapter {

        public GridViewAdapter() {
            dropInvalidItems();
        }

        // remove items whose first resource has an empty url
        private void dropInvalidItems() {
            // Runs only from the constructor, so it filters only the entries present when the
            // adapter is first created; entries added later are left as they are.
            Iterator<ListItemInfo> iterator = mItemInfos.iterator();
            while (iterator.hasNext()) {
                ItemNode itemNode = iterator.next().getItemNode();
                if (itemNode != null && itemNode.getResourceNode(0).getURL().equals("")) {
                    iterator.remove();
                }
            }
        }

        @Override
        public int getCount() {
            return mItemInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The device line shows the entry's own server name, falling back to the browsed server.
         * Folders show a child count: the plural string above one, a question mark when negative,
         * and the singular string for 0 and 1. Media items show the one-file text. A selection
         * frame is drawn only in selection mode, and a loaded thumbnail replaces the default
         * image.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemInfo currentItemInfo = mItemInfos.get(position);
            Device currentDevice = currentItemInfo.getDevice();
            String deviceName = "";
            if (currentDevice != null) {
                deviceName = currentDevice.getFriendlyName();
            } else if (mMediaServerDev != null) {
                deviceName = mMediaServerDev.getFriendlyName();
            }
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.filebrowse_itemview,
                        parent, false);
                viewHolder = new ViewHolder();
                viewHolder.mFileImage = (ImageView) convertView
                        .findViewById(R.id.fileimage);
                viewHolder.mFrameImage = (ImageView) convertView
                        .findViewById(R.id.frameimage);
                viewHolder.mFileName = (TextView) convertView
                        .findViewById(R.id.filename);
                viewHolder.mOuterParamLayout = (LinearLayout) convertView
                        .findViewById(R.id.outer_fileparamlayout);
                viewHolder.mFileParam1 = (TextView) convertView
                        .findViewById(R.id.inner_fileparam_text1);
                viewHolder.mFileParam2 = (TextView) convertView
                        .findViewById(R.id.inner_fileparam_text2);
                viewHolder.mFooterImage = (ImageView) convertView
                        .findViewById(R.id.outer_fileparam_footerimage);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Bitmap thumbnail = currentItemInfo.getIconBitmap();
            viewHolder.mFileName.setText(currentItemInfo.getItemName());
            // Tapping the parameter area opens the same menu as a long press, except in selection
            // mode.
            viewHolder.mOuterParamLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mSelectionMode == null) {
                        openContextMenu(v);
                    }
                }
            });
            viewHolder.mFileParam1.setText(deviceName);
            if (currentItemInfo.isContainer()) {
                int childrenNum = currentItemInfo.getChildCountOfContainer();
                if (childrenNum > 1) {
                    viewHolder.mFileParam2.setText(String.format(getResources()
                            .getString(R.string.directory_children), childrenNum));
                } else if (childrenNum < 0) {
                    viewHolder.mFileParam2.setText(String.format(getResources()
                            .getString(R.string.directory_children), "?"));
                } else {
                    viewHolder.mFileParam2.setText(String.format(getResources()
                            .getString(R.string.directory_child), childrenNum));
                }
            } else {
                viewHolder.mFileParam2.setText(String.format(getResources()
                        .getString(R.string.one_file)));
            }
            if (mSelectionMode != null
                    && mSelectedList.contains(currentItemInfo)) {
                viewHolder.mFrameImage.setImageResource(R.drawable.file_selected);
            } else {
                viewHolder.mFrameImage.setImageDrawable(null);
            }
            String mediaType = currentItemInfo.judgeMediaType();
            if (thumbnail != null) {
                viewHolder.mFileImage.setImageBitmap(thumbnail);
                mBrowseManager.setFrameImage(viewHolder, mediaType);
            } else {
                mBrowseManager.setDefaultImage(viewHolder, mediaType);
            }
            return convertView;
        }
    }

    /**
     * Reports removed media servers to the main thread as message 12; added devices are ignored.
     */
    private class DMSChangeListener implements DeviceChangeListener {
        @Override
        public void deviceAdded(Device dev) {
        }

        @Override
        public void deviceRemoved(Device dev) {
            // Only devices of the standard UPnP media server type are reported.
            if (dev.isDeviceType("urn:schemas-upnp-org:device:MediaServer:1")) {
                Log.e("DMSChangeListener", "one device is REMOVED!!!!!!,devname="
                        + dev.getFriendlyName() + dev.getUDN());

                Message msg = Message.obtain();
                msg.what = 12;
                msg.obj = dev;
                mHandler.sendMessage(msg);
            }
        }
    }


    /**
     * Main-thread hub for everything the worker threads produce; each case is labelled with its
     * message code. Only this handler changes mItemInfos, and it does so under lock, so the
     * adapter reads a list that changes only on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // browse finished
                if (mGridViewAdapter != null && !mGridViewAdapter.isEmpty()) {
                    mEmptyView.setVisibility(View.GONE);
                }else{
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                // Also runs the refresh case, which attaches the adapter when no entry ever
                // arrived.
                mHandler.sendEmptyMessage(3);
                break;
            case 7: // folder download queued
                Toast.makeText(getApplicationContext(),
                        R.string.downloading_ticker_emotion, Toast.LENGTH_SHORT)
                        .show();
                break;
            case 8: // download one item
                ItemNode item = (ItemNode) msg.obj;
                DownloadManager dm = DownloadManager.getInstance();
                dm.addDownloadItem(mMediaServerDev, item);
                break;
            case 9: // add one browsed item

                ListItemInfo listItem = (ListItemInfo) msg.obj;
                
                // Appended under lock, the same object taken by the server-removal case while it
                // walks the list.
                synchronized (lock) {
                    mItemInfos.add(listItem);
                }
                // The first entry of a listing attaches the adapter, dismisses the loading dialog
                // and sets the title.
                if (!mDisplayed) {
                    
                        prepareAdapter();

                        stopProgress();
                        newTitle(mParentNodeID);
                        mDisplayed = true;
                }

                // Only entries at the first 8 positions request thumbnails on arrival; the rest
                // are requested by the scroll listener.
                int currPos = mItemInfos.indexOf(listItem);
                if (currPos < EACH_SIDE_CACHE_COUNT)
                    addThumbnailTask(listItem);

                if (mGridViewAdapter != null) {
                    mGridViewAdapter.notifyDataSetChanged();
                }
                break;
            case 10: // clear the list
                synchronized (lock) {
                    mItemInfos.clear();
                }
                // Pending thumbnail work for the old listing is dropped before its bitmaps are
                // freed.
                ThumbnailFactory.getInstance().clearBitmapTask();
                recycleTrashBitMap(DMSContentActivity.RECYCLE_WHOLE);
                break;
            case 11: // thumbnail ready
                BitmapBundle bundle = (BitmapBundle) msg.obj;
                setItemBitmap(bundle);
                if (mGridViewAdapter != null) {
                    mGridViewAdapter.notifyDataSetChanged();
                }
                break;
            case 3: // refresh
                if (!mDisplayed) {
                    prepareAdapter();
                    stopProgress();
                    newTitle(mParentNodeID);
                    mDisplayed = true;
                }
                if (mGridViewAdapter != null) {
                    mGridViewAdapter.notifyDataSetChanged();
                }
                break;
            case 4: { // refresh after restoring a path

                // Needed because popPathList does not reset mDisplayed, so its add messages do not
                // attach the adapter themselves.
                prepareAdapter();
                mGridViewAdapter.notifyDataSetChanged();
                newTitle(mParentNodeID);
                if (mGridViewAdapter == null
                        || mGridViewAdapter.getCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
            }
                break;
            case 2: { // show progress
                progress();
                break;
            }
            case 5: { // loading timed out

                Toast.makeText(
                        DMSContentActivity.this,
                        DMSContentActivity.this
                                .getString(R.string.loading_timeout),
                        Toast.LENGTH_LONG).show();

                break;
            }
            // Shows the exit dialog when any shown entry came from the removed server, matched by
            // UDN; the loop stops at the first match, so only one dialog appears.
            case 12: { // media server removed

                Object lock = DMSContentActivity.this.lock;
                synchronized (lock) {
                    if (null != msg && null != msg.obj) {
                        if (null != mItemInfos && !mItemInfos.isEmpty()) {
                             String deviceUDN = ((Device) (msg.obj)).getUDN();
                              for (ListItemInfo itemInfo : mItemInfos) {
                                  Device device = null;
                                  if (itemInfo != null) {
                                      device = itemInfo.getDevice();
                                  }

                                  if (null != deviceUDN && null != device
                                          && deviceUDN.equals(device.getUDN())) {
                                      showDMSExitDialog(R.string.DMS_exit_message);
                                      break;
                                  }
                              }
                        }
                    }
                }
            }

            default:
                break;
            }
        }
    };

    /**
     * Most recent thread started by updatePaginationAndDataAndIcon.
     */
    private Thread mThread;

    /**
     * Guards mItemInfos in the handler. It is separate from mLock, which keeps the browse threads
     * one at a time.
     */
    final Object lock = new Object();

    // fetch threads mapped to their stop flag
    private ConcurrentHashMap<Thread, Boolean> mFetchDataThreads = new ConcurrentHashMap<Thread, Boolean>();

    /**
     * Sets the stop flag of every registered fetch thread; each thread sees it after its current
     * page and then removes its own entry. Threads not yet registered, and folder download walks,
     * are not affected.
     */
    private void stopAllFetchDataThreads() {
        Set<?> set = mFetchDataThreads.entrySet();
        Iterator<?> it = set.iterator();
        while (it.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<Thread, Boolean> pairs = (Map.Entry<Thread, Boolean>) it
                    .next();

            pairs.setValue(true);
        }

    }

}
