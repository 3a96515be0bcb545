/*
 * Shows the folders and files this device's media server shares, and lets the user add, browse,
 * cancel, inspect and search shares. List rendering, navigation and the current path are handled
 * by a ShareFileHandler, and this activity sends it messages. Each onResume starts a thread that
 * waits for the share list to be read from XML, rescans the media database and refreshes either
 * the root list or the current folder. Back from a storage root path saves a modified share list
 * before exiting. A broadcast receiver brackets storage mount and unmount refreshes with a loading
 * dialog and then picks a path to show.
 */
package com.huawei.android.dlna.localfileshare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.ui.SearchResultActivity;
import com.huawei.android.dlna.util.MemoryManager;
import com.huawei.android.dlna.util.SDCardManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cybergarage.upnp.std.av.server.MediaServer;

/**
 * gShareFileList is a reference to the static FileManager.gShareFileList map and not a copy, so
 * shares changed by other screens are seen by the menu logic here.
 */
public class ShareLocalFileActivity extends BaseActivity {

    private static final String TAG = "com.huawei.android.dlna.ShareLocalFileActivity_ICS";

    /**
     * Search text longer than this is cut to its first 40 characters before it is trimmed and
     * forwarded.
     */
    private static final int SEARCH_CHAR_SIZE = 40;

    /**
     * Item IDs passed to menu.add in onCreateContextMenu and matched again in
     * onContextItemSelected, where PLAY and OPEN share a branch.
     */
    private static final int OPEN = 0; // NOPMD
    private static final int CANCEL_SHARING = 1; // NOPMD
    private static final int DOWNLOAD = 2; // NOPMD
    private static final int DETAILS = 3; // NOPMD
    private static final int PLAY = 4;
    private static final int PLAY_ON_OTHERS = 5;

    /**
     * Extra key that onSearch uses to pass this server's UDN to the search result screen.
     */
    public static final String SEARCH_UDN = "search_udn";

    /**
     * To store file name and file shared status
     **/
    private ConcurrentHashMap<String, Integer> gShareFileList;

    /**
     * Loading dialog shared by onCreate, the back-key save, the storage receiver and the scan
     * thread; each place that shows a new one replaces this reference.
     */
    private ProgressDialog mProgressDialog;

    /**
     * A new scan thread is created and started on every onResume.
     */
    private Thread mThreadScanDB;
    /**
     * Item at index 2 of localfileshare_menu, captured in onPrepareOptionsMenu; it stays null
     * until the menu has been prepared while shares exist.
     */
    private MenuItem mAllowRemove;
    /**
     * While true the options menu is not rebuilt, and scans and storage events leave the list as
     * it is or cancel the action mode.
     */
    private boolean mMenuMultipeChoiceFlag = false;

    /**
     * Read and cleared only while holding the activity's monitor, by the save thread and the
     * delayed timeout started in pressBackKey.
     */
    private boolean saveing_flag = false;
    // Create a message handling object as an attribute in the Activity
    private ShareFileHandler mHandler;

    /**
     * Values for mContextMenuType; each selects a different item set in onCreateContextMenu.
     */
    public static final int CONTEXT_TYPE_FILE = 555;

    public static final int CONTEXT_TYPE_FOLDER = 666;

    public static final int CONTEXT_TYPE_OTHER = 888;

    public static final int CONTEXT_TYPE_UPLOAD = 777;

    // for context menu
    private int mContextMenuType = CONTEXT_TYPE_OTHER;

    /**
     * Must be set before a context menu opens, because onCreateContextMenu reads it; any other
     * value adds no items of this activity's own.
     */
    public void setmContextMenuType(int mContextMenuType) {
        this.mContextMenuType = mContextMenuType;
    }

    public boolean ismMenuMultipeChoiceFlag() {
        return mMenuMultipeChoiceFlag;
    }

    public void setmMenuMultipeChoiceFlag(boolean mMenuMultipeChoiceFlag) {
        this.mMenuMultipeChoiceFlag = mMenuMultipeChoiceFlag;
    }

    /**
     * The loading dialog shown here cannot be cancelled and stays until the first scan thread, a
     * pause or a storage event dismisses it.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        getWindow().setBackgroundDrawableResource(R.drawable.bg_port);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
        
        // ProgressDialog.show is given empty texts, and its content is then replaced with the
        // custom loading layout.
        mProgressDialog = ProgressDialog.show(this, "", "");
        mProgressDialog.setContentView(R.layout.loading_dialog);
        mProgressDialog.setCancelable(false);
        // home icon enable
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run before onResume starts the scan thread, which uses mHandler.
        init();

        setTitle(R.string.mainactivity_local);
        // The two actions mark the start and the end of a storage refresh; sdcardListener matches
        // them by exact string, and onDestroy unregisters the receiver.
        final IntentFilter intentFilter = new IntentFilter(
                "com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_start");
        intentFilter
                .addAction("com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_complete");
        registerReceiver(sdcardListener, intentFilter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mThreadScanDB = new Thread("ReadShareXMLToReflashRootListThread") {
            public void run() {
                Activity nowActivity = GlobalVariables.getgNowActivity();
                // The XML share list is read here only when no activity is recorded as current or
                // that activity is finishing; otherwise the thread just waits for the load flag.
                if (null == nowActivity
                        || (null != nowActivity && nowActivity
                        .isFinishing())) {
                    XMLManager oXMLManager = new XMLManager();
                    oXMLManager.readXML();
                }
                // Polls every 100 ms and continues only after XMLManager.gReadXmlToListFlag is
                // set, so the media scan and refresh come after the XML read.
                while (!XMLManager.gReadXmlToListFlag) {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                FileManager fileManager = new FileManager();
                fileManager.scanMediaDB();
                // At a storage root path the whole root list is rebuilt; elsewhere the current
                // folder is reloaded. Both are skipped in multiple-choice mode so a selection in
                // progress is kept.
                if (mHandler.getNowPath().equals(MemoryManager.SDCard_PATH)
                        || mHandler.getNowPath().equals(
                                MemoryManager.getHWUserData())) {
                    if (!ismMenuMultipeChoiceFlag()) {
                        reflashRootList();
                    }
                } else {
                    if (!ismMenuMultipeChoiceFlag()) {
                        reflashList(mHandler.getNowPath());
                    }
                }

                // Checking isShowing first skips the dismiss when onPause has already closed the
                // dialog.
                if ((null != mProgressDialog) && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        };

        mThreadScanDB.start();
    }

    /**
     * such as: ppt,xls or other reasons lead to the file does not exist
     * 
     * @param gShareFileList
     */
    private void removeFileNotExit(
            ConcurrentHashMap<String, Integer> gShareFileList) {
        // Iterates the keys of the passed map but removes from the field; when both are the same
        // ConcurrentHashMap, removal during iteration is allowed because its iterators do not
        // throw ConcurrentModificationException. Each key is treated as a path and dropped if no
        // such file exists.
        Set<String> mSet = gShareFileList.keySet();
        Iterator<String> itr = mSet.iterator();
        while (itr.hasNext()) {
            String mFileName = itr.next();
            File mFile = new File(mFileName);
            if (!mFile.exists()) {
                this.gShareFileList.remove(mFileName);
            }
        }
    }

    private void init() {
        gShareFileList = FileManager.gShareFileList;
        // Create a message handling object as an attribute in the Activity
        mHandler = new ShareFileHandler(this);
        // Clearing the flag means back at a root exits at once unless something later marks the
        // share list as modified.
        GlobalVariables.setSHAREFILE_MODIFY_FLAG(false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // With no shares the reduced menu is used; with shares but in multiple-choice mode nothing
        // is inflated.
        if (gShareFileList.size() > 0) {
            if (!mMenuMultipeChoiceFlag) {
                inflater.inflate(R.menu.localfileshare_menu, menu);
            }
        } else {
            // Don't respond to the CANCEL_SHARE menu
            inflater.inflate(R.menu.localfileshare_menu_null, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gShareFileList.size() > 0) {
            if (!mMenuMultipeChoiceFlag) {
                // Cleared and inflated again on every preparation so visibility reflects the
                // current path and share count.
                menu.clear();
                getMenuInflater().inflate(R.menu.localfileshare_menu, menu);
                mAllowRemove = menu.getItem(2);
                if (null != mAllowRemove) {
                    // The item is hidden inside the upload folder. Elsewhere it is hidden when
                    // there is one entry, or two entries of which one is UPLOAD_FOLDER. Example:
                    // root plus one shared folder gives size 2 without the upload key, so it is
                    // visible; size 3 is always visible.
                    if (mHandler.getNowPath().equals(XMLManager.UPLOAD_FOLDER)) {
                        mAllowRemove.setVisible(false);
                    } else {
                        if (gShareFileList.size() == 2) {
                            // num=2 :root path and upload path
                            if (gShareFileList
                                    .containsKey(XMLManager.UPLOAD_FOLDER)) {
                                mAllowRemove.setVisible(false);
                            } else {
                                mAllowRemove.setVisible(true);
                            }
                        } else if (gShareFileList.size() == 1) {
                            // root path
                            mAllowRemove.setVisible(false);
                        } else {
                            mAllowRemove.setVisible(true);
                        }
                    }
                }
            }

        } else {
            menu.clear();
            /* Don't respond to the CANCEL_SHARE menu */
            getMenuInflater().inflate(R.menu.localfileshare_menu_null, menu);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Layout changes are left to the handler through a message instead of being done here.
        mHandler.sendEmptyMessage(ShareFileHandler.CONFIGURATION_CHANGED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mItem_id = item.getItemId();

        switch (mItem_id) {
        case R.id.localfileshare_menu_add:
            Intent mIntent = new Intent();
            if (MemoryManager.isHasInternalStorage()) {
                mIntent.setClass(ShareLocalFileActivity.this,
                        LocalFileTab.class);
            } else {
                mIntent.setClass(ShareLocalFileActivity.this,
                        SDFileListActivity.class);
            }
            // The current shares are copied into the temporary map before the picker opens, so
            // selections can start from the present state; LocalFileTab is used when internal
            // storage exists, SDFileListActivity otherwise.
            FileManager.gTempShareFileList.clear();
            FileManager.gTempShareFileList.putAll(FileManager.gShareFileList);
            this.startActivity(mIntent);
            break;

        case R.id.localfileshare_menu_exitBrowse:
            this.reflashRootList();
            break;

        case R.id.localfileshare_menu_multipleChoice:
            Log.d("H3c","xxxxx");
            this.mHandler.sendEmptyMessage(ShareFileHandler.MULTIPE_CHOICE);
            break;

        case R.id.localfileshare_menu_download:
            break;

        case R.id.action_search: {
            onSearchRequested();
			} break;
        case android.R.id.home:
            pressBackKey();
            break;
        default:
            // The super result is ignored; every item reports itself handled.
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Four outcomes. In multiple-choice mode it leaves that mode. At a root path with changed
     * shares it saves, then exits. At a root path with no changes it exits at once. Anywhere else
     * it returns to the root list.
     */
    private void pressBackKey() {
        if (!mMenuMultipeChoiceFlag) {
            String nowPath = mHandler.getNowPath();
            // Since && binds tighter than ||, this reads as (non-null and SDCard_PATH) or
            // (non-null and the user-data path).
            if (nowPath != null && nowPath.equals(MemoryManager.SDCard_PATH)
                    || nowPath != null && nowPath.equals(MemoryManager.getHWUserData())) {
                if (GlobalVariables.isSHAREFILE_MODIFY_FLAG()) {
                    mProgressDialog = ProgressDialog.show(this, "", "");
                    mProgressDialog.setContentView(R.layout.loading_dialog);
                    mProgressDialog.setCancelable(false);
                    // Both the save thread and the 5 second timeout below can finish the exit.
                    // Whichever sees the flag set first clears it and sends EXIT, so the
                    // other one skips sending it again.
                    saveing_flag = true;
                    Thread mThread = new Thread() {
                        public void run() {
                            XMLManager oXMLManager = new XMLManager();
                            oXMLManager.saveShareFileList();
                            if ((null != mProgressDialog)
                                    && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            synchronized (ShareLocalFileActivity.this) {
                                if (saveing_flag) {
                                    saveing_flag = false;
                                    mHandler.sendEmptyMessage(ShareFileHandler.EXIT);
                                }
                            }
                        }
                    };
                    mThread.setName("saveShareXMLThread");
                    mThread.start();
                    // Example: if the save takes 2 s, the thread dismisses the dialog, clears the
                    // flag and sends EXIT, and at 5 s the dialog is no longer showing, so this
                    // does nothing. If the save takes 8 s, this dismisses the dialog and sends
                    // EXIT at 5 s, and at 8 s the thread finds the flag cleared.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (!isFinishing()
                                    && (null != mProgressDialog)
                                    && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                                synchronized (ShareLocalFileActivity.this) {
                                    if (saveing_flag) {
                                        saveing_flag = false;
                                        mHandler.sendEmptyMessage(ShareFileHandler.EXIT);
                                    }
                                }
                            }
                        }
                    }, 5 * 1000);
                } else {
                    mHandler.sendEmptyMessage(ShareFileHandler.EXIT);
                }
            } else {
                this.reflashRootList();
            }
        } else {
            // MULTIPE_NOWPATH is sent before the flag is cleared.
            this.mHandler.sendEmptyMessage(ShareFileHandler.MULTIPE_NOWPATH);
            mMenuMultipeChoiceFlag = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back is always consumed here; the activity leaves only through the handler's EXIT
        // message.
        case KeyEvent.KEYCODE_BACK:
            pressBackKey();
            return true;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void reflashList(String path) {
        // The path is set before the message is sent so the handler reads the new path.
        mHandler.setNowPath(path);
        mHandler.sendEmptyMessage(ShareFileHandler.NOWPATH);
    }

    public void reflashRootList() {
        // Root uses MemoryManager.SD, and any multiple-choice state is cleared.
        mHandler.setNowPath(MemoryManager.SD);
        mHandler.sendEmptyMessage(ShareFileHandler.ROOTPATH);
        setmMenuMultipeChoiceFlag(false);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Bitmap recycling is queued as a message to the handler.
        mHandler.sendEmptyMessage(ShareFileHandler.RECYCLE_BITMAP);
        unregisterReceiver(sdcardListener);
    }

    protected void onPause() {
        super.onPause();
        // Closes the dialog so it does not outlast the visible window; a later dismiss by the scan
        // thread is then skipped by its isShowing check.
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // FILE adds play, details and, outside the upload folder, cancel sharing. FOLDER adds
        // open, cancel sharing and details. UPLOAD adds open and details only.
        if (mContextMenuType == CONTEXT_TYPE_FILE) {
            menu.add(0, PLAY, 0, R.string.localfile_play);
            if (!mHandler.getNowPath().equals(XMLManager.UPLOAD_FOLDER)) {
                menu.add(0, CANCEL_SHARING, 0,
                        R.string.localfilelist_contextmenu_delete_OK);
            }
            menu.add(0, DETAILS, 0, R.string.DMS_detials_file);
        } else if (mContextMenuType == CONTEXT_TYPE_FOLDER) {
            menu.add(0, OPEN, 0, R.string.DMS_open_file);
            menu.add(0, CANCEL_SHARING, 0,
                    R.string.localfilelist_menu_delete_OK_emotion);
            menu.add(0, DETAILS, 0, R.string.DMS_detials_file);
        } else if (mContextMenuType == CONTEXT_TYPE_UPLOAD) {
            menu.add(0, OPEN, 0, R.string.DMS_open_file);
            menu.add(0, DETAILS, 0, R.string.DMS_detials_file);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from AdapterContextMenuInfo, so the menu is expected to open from an
        // AdapterView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int pos = info.position;
        switch (item.getItemId()) {
        case CANCEL_SHARING:
            mHandler.cancelFileSharingInList(pos);
            break;
        case OPEN:
        case PLAY:
            mHandler.openItem(pos);
            break;
        case DETAILS:
            // The position is checked against the adapter count before the detail row is read.
            if ((pos >= 0) && pos < mHandler.getmFileAdapter().getCount()) {
                FileDetail fileDetail = null;
                fileDetail = (FileDetail) mHandler.getmFileAdapter()
                        .getItemFileDetail(pos);
                if (null != fileDetail) {
                    File file = fileDetail.getFile();
                    // The number of items in the current folder is passed to the dialog with the
                    // position.
                    int itemNumbers = mHandler.getNowFileList().size();
                    // show dialog
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("title",
                            getResources().getString(
                                    R.string.DMS_file_title_name_emotion));
                    map.put("info", file.getName());
                    list.add(map);
                    map = new HashMap<String, Object>();
                    map.put("title",
                            getResources().getString(R.string.DMS_file_device_name));
                    map.put("info", MediaServer.getInstance().getFriendlyName());
                    list.add(map);
                    map = new HashMap<String, Object>();
                    map.put("title",
                            getResources().getString(R.string.DMS_file_time));
                    map.put("info", FileUtil.getTimeFromLong(file.lastModified()));
                    list.add(map);
                    map = new HashMap<String, Object>();
                    if (file.isFile()) {
                        map.put("title",
                                getResources().getString(
                                        R.string.DMS_file_size_emotion));
                        map.put("info", FileUtil.getFileSize(file.length()));
                    } else {
                        // contain
                        map.put("title",
                                getResources()
                                        .getString(R.string.DMS_file_contain));
                        map.put("info", fileDetail.getDescription());
                    }
                    list.add(map);
                    showDetailDialog(itemNumbers, pos, list);
                }// end if (null != fileDetail)
            }// end if ((pos >= 0) && pos <
             // mHandler.getmFileAdapter().getCount())
            break;
        default:
            break;
        }

        // The super result is returned even when a case above handled the item.
        return super.onContextItemSelected(item);
    }

    /**
     * Disabled at the HWUserData or SD root and enabled elsewhere; does nothing before the menu
     * has been prepared.
     */
    public void showExitMenuButton() {
        if (null != mAllowRemove) {
            // not enable
            if (mHandler.getNowPath().equals(MemoryManager.HWUserData)
                    || mHandler.getNowPath().equals(MemoryManager.SD)) {
                mAllowRemove.setEnabled(false);
            } else {
                // enable
                mAllowRemove.setEnabled(true);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new search intent instead of the launch intent.
        setIntent(intent);
        this.handleSearchQuery(this.getIntent(), this);
    }

    private void handleSearchQuery(final Intent intent, final Context mContext) {
        String actionSearch;
        actionSearch = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(actionSearch)) {
            this.onSearch(intent, mContext);
        }
    }

    private void onSearch(Intent intentS, final Context mContext) {
        // Example: a 50-character query keeps its first 40 characters and is then trimmed. It is
        // sent with a fixed search type, this server's UDN and the type "neighbor".
        String query = intentS.getStringExtra(SearchManager.QUERY);

        if (query.length() > SEARCH_CHAR_SIZE) {
            query = query.substring(0, SEARCH_CHAR_SIZE);
        }

        Bundle bndle = new Bundle();
        bndle.putString("search_index", query.trim());
        bndle.putString("search_type", "single_device_single_file");
        bndle.putString(SEARCH_UDN, MediaServer.getInstance().getUDN());

        Intent intent = new Intent();
        intent.putExtras(bndle);
        intent.setType("neighbor");
        intent.setClass(this, SearchResultActivity.class);
        this.startActivity(intent);
    }

    private final BroadcastReceiver sdcardListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "sdcardListener action:" + action);
            if (action
                    .equals("com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_start")) {
                // Any dialog still showing is dismissed before its reference is replaced by the
                // new one.
                if ((null != mProgressDialog) && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = ProgressDialog.show(
                        ShareLocalFileActivity.this, "", "");
                mProgressDialog.setContentView(R.layout.loading_dialog);
                mProgressDialog.setCancelable(false);
            } else if (action
                    .equals("com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_complete")) {
                Log.d(TAG, "mHandler.getNowPath():" + mHandler.getNowPath());
                // Rescans first so the refreshed list matches the storage that is now mounted.
                FileManager iFileManager = new FileManager();
                iFileManager.scanMediaDB();
                // At a root path the root list is rebuilt, or an open multiple-choice action mode
                // is cancelled.
                if (mHandler.getNowPath().equals(MemoryManager.SDCard_PATH)
                        || mHandler.getNowPath().equals(
                                MemoryManager.getHWUserData())) {
                    if (!ismMenuMultipeChoiceFlag()) {
                        Log.d(TAG, "in RootPath and not MultipeChoice");
                        // automatically return to the root path
                        reflashRootList();
                    } else {
                        Log.d(TAG, "in RootPath and MultipeChoice");
                        mHandler.cancelActionMode();
                    }
                } else {
                    // A folder that still exists and is not under the old SD card root is reloaded
                    // in place. Example: a folder on a card just removed no longer exists, so the
                    // root list is shown, or, in multiple-choice mode, the path is reset to
                    // SDCard_PATH and the action mode cancelled.
                    File oFileExist = new File(mHandler.getNowPath());
                    if (oFileExist.exists()
                            && (!mHandler.getNowPath().startsWith(
                                    SDCardManager.getRootPathSDCardOld()))) {
                        if (!ismMenuMultipeChoiceFlag()) {
                            Log.d(TAG, "oFileExist exist and not MultipeChoice");
                            reflashList(mHandler.getNowPath());
                        } else {
                            Log.d(TAG, "oFileExist exist and MultipeChoice");
                            mHandler.cancelActionMode();
                        }
                    } else {
                        if (!ismMenuMultipeChoiceFlag()) {
                            Log.d(TAG,
                                    "oFileExist not exist and not MultipeChoice");
                            reflashRootList();
                        } else {
                            Log.d(TAG, "oFileExist not exist and MultipeChoice");
                            mHandler.setNowPath(MemoryManager.SDCard_PATH);
                            mHandler.cancelActionMode();
                        }
                    }
                }

                // Closes the dialog opened by the start action once the refresh is done.
                if ((null != mProgressDialog) && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

            }
        }

    };

    @Override
    protected void onStart() {
        super.onStart();
    }
}
