/*
 * Runs a shared-files browser screen as an Android Handler. Messages posted to it rebuild the
 * displayed list (storage roots, the current folder, or the multi-select set), recreate the grid
 * and its adapter, and react to scrolling and configuration changes. The list shown keeps only
 * files that still exist and whose absolute path is a key in FileManager.gShareFileList; this
 * class also edits that map when sharing is cancelled. Multi-select runs through an ActionMode
 * whose callback shares mDeleteFileList with the adapter. Confirming the dialog edits the map,
 * recomputes ancestor marks, saves through XMLManager and ends the mode, which posts a reload.
 */
package com.huawei.android.dlna.localfileshare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.util.MemoryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ShareFileHandler extends Handler {

    /**
     * Scroll position used when a folder is opened through NOWPATH, so every newly entered folder
     * starts at the top.
     */
    private static final int INIT_POSITION = 0;
    /**
     * Values of Message.what dispatched in handleMessage; MULTIPE_NOWPATH only re-posts ROOTPATH
     * or NOWPATH.
     */
    public static final int EXIT = 0;
    public static final int ROOTPATH = 1;
    public static final int NOWPATH = 2;
    public static final int MULTIPE_CHOICE = 3;
    public static final int MULTIPE_CHOICE_DELETE = 4;
    public static final int MULTIPE_NOWPATH = 5;
    public static final int RECYCLE_BITMAP = 10;
    public static final int CONFIGURATION_CHANGED = 11;
    public static final int REFRESH_LIST = 77;
    /**
     * Delay in milliseconds between the grid going idle and the REFRESH_LIST redraw.
     */
    public static final int REFRESH_TIME = 500;
    /**
     * First visible grid position saved by NOWPATH before the view is rebuilt; ROOTPATH and the
     * root branch of MULTIPE_CHOICE scroll back to it.
     */
    public int mLashPosition = 0;

    private FileManager mFileManager = new FileManager();
    private ShareLocalFileActivity mContext;
    private List<File> mList; // list that file listed
    private List<File> mSDFileList; // Root files
    private List<File> mHWFileList;
    /**
     * Same map object as FileManager.gShareFileList, so every put and remove here changes the
     * shared state. Keys are paths; sonFile gives children of a folder marked 1 the value 1, and
     * setParentToPartSelect writes 0 on ancestors.
     */
    private ConcurrentHashMap<String, Integer> gShareFileList; // files' name
                                                               // been shared
    private ShareFileAdapter mFileAdapter;
    /**
     * While the action mode is active, this is the same list object as the adapter's
     * getmDeleteFileList, holding selected absolute paths.
     */
    private ArrayList<String> mDeleteFileList;
    /**
     * Compared against SD, HWUserData, SDCard_PATH and getHWUserData to decide whether the root
     * view is showing.
     */
    private String mNowPath; // current directory path
    private GridView mSharedListView;
    private Button mMenuButton;
    /**
     * Non-null only while multi-select is active; openItem toggles selection instead of opening
     * items while it is set.
     */
    private ActionMode mSelectionMode;

    private SelectionModeCallback mSelectionModeCallback;

    public ShareFileAdapter getmFileAdapter() {
        return mFileAdapter;
    }

    public String getNowPath() {
        return mNowPath;
    }

    public List<File> getNowFileList() {
        return mList;
    }

    public void setNowPath(String path) {
        mNowPath = path;
    }

    /**
     * No view is built here; mSharedListView stays null until a message leads to initView.
     */
    public ShareFileHandler(ShareLocalFileActivity context) {
        mContext = context;
        mList = new ArrayList<File>();
        mNowPath = MemoryManager.SDCard_PATH;
        gShareFileList = FileManager.gShareFileList;
        mSelectionModeCallback = new SelectionModeCallback();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case EXIT:// finish()
            mContext.finish();
            break;
        case ROOTPATH: // root file list
            // Merges the top-level media folders of the SD card and, if present, internal storage,
            // puts the upload folder first, then filters and redraws at the saved position.
            mList.clear();
            mSDFileList = mFileManager.getMediaFolderByRootPathWithDB(MemoryManager.SDCard_PATH);
            mList.addAll(mSDFileList);
            if (MemoryManager.isHasInternalStorage()) {
                mHWFileList = mFileManager.getMediaFolderByRootPathWithDB(MemoryManager.getHWUserData());
                mList.addAll(mHWFileList);
            }
            mNowPath = MemoryManager.SDCard_PATH;
            mList = sortByUpload(mList);
            refreshShareFileListActivity(mList, mLashPosition, false);
            break;
        case NOWPATH: // according to current DIR to refresh file list
            // Order matters here: grandfatherState and sonFile must update the map before the
            // refresh, because the refresh drops any file whose path is not a key.
            mList.clear();
            mList = mFileManager.getMediaFileByPathWithDB(mNowPath);
            grandfatherState();
            sonFile(mNowPath);
            int oPosition;
            // Reads the first visible row of the grid still on screen, before initView replaces
            // it; this needs a grid from an earlier initView.
            synchronized (this) {
                oPosition = mSharedListView.getFirstVisiblePosition();
                mLashPosition = oPosition;
            }
            refreshShareFileListActivity(mList, INIT_POSITION, false);
            break;
        case MULTIPE_CHOICE:
            // At the root, the folder list is reloaded through the MissUpload variant and redrawn
            // with multipeFlag set, which also drops the upload folder from the field list.
            // Elsewhere the current list is reused as is.
            List<File> tempList = new ArrayList<File>();
            if (mNowPath.equals(MemoryManager.SD) || mNowPath.equals(MemoryManager.HWUserData)) {
                mSDFileList = mFileManager.getMediaFolderByRootPathWithDBMissUpload(MemoryManager.SDCard_PATH);
                if (MemoryManager.isHasInternalStorage()) {
                    mHWFileList = mFileManager.getMediaFolderByRootPathWithDBMissUpload(MemoryManager.getHWUserData());
                }
                tempList.addAll(mSDFileList);
                // mHWFileList stays null until internal storage has been loaded once, hence the
                // check.
                if (mHWFileList != null) {
                    tempList.addAll(mHWFileList);
                }
                mNowPath = MemoryManager.SDCard_PATH;
                refreshShareFileListActivity(tempList, mLashPosition, true);
            } else {
                tempList.addAll(mList);
            }
            if (tempList.size() > 0) {
                if (null == mSelectionMode) {
                    mContext.startActionMode(mSelectionModeCallback);
                }
                // tempList is a separate list here, so clearing mList first loses nothing; at the
                // root, tempList was already filtered in place by refreshShareFileListActivity.
                mList.clear();
                mList.addAll(tempList);
            } else {
                // Nothing to select, so no action mode is started.
                Toast.makeText(mContext, R.string.localfileshare_noFile, Toast.LENGTH_SHORT).show();
            }
            break;
        case MULTIPE_NOWPATH:
            // Posts rather than calls, so the reload runs as its own message after this one
            // returns.
            if (mNowPath.equals(MemoryManager.getHWUserData()) || mNowPath.equals(MemoryManager.SDCard_PATH)) {
                sendEmptyMessage(ROOTPATH);
            } else {
                sendEmptyMessage(NOWPATH);
            }
            break;
        case RECYCLE_BITMAP:
            recycleBitmap();
            break;
        case CONFIGURATION_CHANGED:
            // Rebuilds layout and adapter from the current mList and mNowPath; initView carries
            // over any active selection.
            initView();
            break;

        case REFRESH_LIST:
            // Posted with a delay once scrolling stops; the adapter can be null after
            // recycleBitmap or the empty layout.
            if (mFileAdapter != null) {
                mFileAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * Two passes keep the relative order of the rest. For example [A, U, B] with U as the upload
     * folder gives [U, A, B]. The parameter shadows the field, and a new list is returned.
     */
    private List<File> sortByUpload(List<File> mList) {
        List<File> list = new ArrayList<File>();
        Iterator<File> iterator = mList.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            if (file.getAbsolutePath().equals(XMLManager.UPLOAD_FOLDER)) {
                list.add(file);
            }
        }
        iterator = mList.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            if (!file.getAbsolutePath().equals(XMLManager.UPLOAD_FOLDER)) {
                list.add(file);
            }
        }
        return list;
    }

    /**
     * For each listed item whose map value is 0, writes 0 under mNowPath, so a folder that held 1
     * becomes 0 once any listed child is 0.
     */
    private void grandfatherState() {
        String filePath;
        for (int n = 0; n < mList.size(); n++) {
            filePath = mList.get(n).getAbsolutePath();
            if (null != gShareFileList && null != filePath) {
                if (null != gShareFileList.get(filePath)
                        && gShareFileList.get(filePath) == 0) {
                    if (gShareFileList.containsKey(filePath)) {
                        gShareFileList.put(mNowPath, 0);
                    }
                }
            }
        }
    }

    /**
     * If the current folder's value is 1, each path the database lists under it that is not yet a
     * key is added with 1. Existing entries, including 0 marks, are not overwritten.
     */
    private void sonFile(String nowPath) {
        List<String> mSonList;
        ArrayList<String> mTemp = new ArrayList<String>();
        String mSonName;
        if (null != gShareFileList && null != nowPath) {
            if (null != gShareFileList.get(nowPath)
                    && gShareFileList.get(nowPath) == 1) {
                if (gShareFileList.containsKey(nowPath)) {
                    mSonList = mFileManager.getMediaFilePathByPathWithDB(nowPath);
                    for (int n = 0; n < mSonList.size(); n++) {
                        mSonName = mSonList.get(n);
                        if (!gShareFileList.containsKey(mSonName)) {
                            mTemp.add(mSonName);
                        }

                    }
                }
            }
        }

        if (null != gShareFileList) {
            for (int n = 0; n < mTemp.size(); n++) {
                gShareFileList.put(mTemp.get(n), 1);
            }
        }

        // The storage roots are never kept as keys; both save paths repeat this cleanup before
        // writing the map.
        if (null != gShareFileList
                && gShareFileList.containsKey(MemoryManager.getHWUserData())) {
            gShareFileList.remove(MemoryManager.getHWUserData());
        }
        if (null != gShareFileList
                && gShareFileList.containsKey(MemoryManager.SDCard_PATH)) {
            gShareFileList.remove(MemoryManager.SDCard_PATH);
        }
    }

    /**
     * Synchronized on the handler, as is the position read in NOWPATH. The parameter shadows the
     * field: the first block filters whichever list is passed, in place. The file field from
     * ROOTPATH/NOWPATH and tempList from MULTIPE_CHOICE are both possible.
     */
    private synchronized void refreshShareFileListActivity(List<File> mList, int lastPosition, boolean multipeFlag) {
        if (null != mList) {
            // Iterates over a copy because removing from the list inside its own for-each loop
            // would throw ConcurrentModificationException; the second pass uses Iterator.remove
            // instead.
            List<File> temp = new ArrayList<File>(mList);
            for (File file : temp) {
                if (!file.exists()) {
                    mList.remove(file);
                }
            }
            Iterator<File> mIterator = mList.iterator();
            while (mIterator.hasNext()) {
                if (!gShareFileList.containsKey(mIterator.next().getAbsolutePath())) {
                    mIterator.remove();
                }

            }
        }
        // The && binds first, so this is a non-empty list OR either root path. At a root with
        // nothing shared the grid is still built, except in multi-select, which returns without
        // redrawing.
        if (mList != null && mList.size() >= 1 || mNowPath.equals(MemoryManager.SD) || mNowPath.equals(MemoryManager.HWUserData)) {
            if (mList == null || mList.size() <= 0) {
                if (multipeFlag) {
                    return;
                }
            }
            if (multipeFlag) {
                // Acts on the field this.mList, the list initView hands to the adapter, not on the
                // parameter; the copy again avoids modifying during iteration.
                List<File> temp = new ArrayList<File>(this.mList);
                for (File file : temp) {
                    if (XMLManager.UPLOAD_FOLDER.equals(file.getAbsolutePath())) {
                        this.mList.remove(file);
                    }
                }
            }
            initView();
            // Restores the scroll offset on the grid just created by initView.
            mSharedListView.setSelection(lastPosition);
        } else {
            // Nothing to show outside the root, so the empty layout replaces the grid and the
            // adapter's bitmaps are released.
            mContext.setContentView(R.layout.filelist_null);
            recycleBitmap();
        }

    }

    /**
     * Each call inflates the layout anew, so listeners must be attached again, and the old
     * adapter's bitmaps are recycled before the replacement is built. During multi-select the
     * prior selection is copied into the new adapter's list, and mDeleteFileList is repointed to
     * it so both stay one object.
     */
    protected void initView() {
        mContext.setContentView(R.layout.filebrowse_mainview);
        mSharedListView = (GridView) mContext.findViewById(R.id.filelist_mainview);
        mSharedListView.setOnItemClickListener(new FileListOnItemClickListener());
        recycleBitmap();
        mFileAdapter = new ShareFileAdapter(mContext, mList, mNowPath);
        if (null != mSelectionMode && null != mDeleteFileList) {
            mFileAdapter.getmDeleteFileList().addAll(mDeleteFileList);
            mDeleteFileList = mFileAdapter.getmDeleteFileList();
        }
        mSharedListView.setAdapter(mFileAdapter);
        mSharedListView.setOnScrollListener(mScrollListener);
        mContext.registerForContextMenu(mSharedListView);
        // Returning false outside multi-select lets the long press go on to the context menu
        // registered above, whose type is set here first; in multi-select a handled toggle returns
        // true and consumes it.
        mSharedListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                File file = null;
                boolean result = false;
                file = (File) mFileAdapter.getItem(position);
                // Same toggle as openItem: a path already selected is removed, otherwise added,
                // then the count and grid are redrawn.
                if (mContext.ismMenuMultipeChoiceFlag()) {
                    String path = file.getAbsolutePath();

                    if (null != mDeleteFileList) {
                        if (mDeleteFileList.contains(path)) {
                            mDeleteFileList.remove(path);
                        } else {
                            mDeleteFileList.add(path);
                        }
                        showNowSelectedNo();
                        mFileAdapter.notifyDataSetChanged();
                        result = true;
                    }
                } else {
                    // context menu type: 888 empty, 777 upload folder, 666 folder, 555 file
                    if (file == null) {
                        mContext.setmContextMenuType(888);
                    } else if (file.isDirectory()) {
                        if (file.getAbsolutePath().equals(XMLManager.UPLOAD_FOLDER)) {
                            mContext.setmContextMenuType(777);
                        } else {
                            mContext.setmContextMenuType(666);
                        }
                    } else {
                        mContext.setmContextMenuType(555);
                    }

                }
                return result;
            }
        });
    }

    public void openItem(int position) {
        // At the root and outside multi-select, the last adapter position is handled without
        // reading an item: the shared map is copied into gTempShareFileList and another activity
        // is started, which depends on whether internal storage exists.
        if (position == mFileAdapter.getCount() - 1
                && !mContext.ismMenuMultipeChoiceFlag()
                && (mNowPath.equals(MemoryManager.SD) || mNowPath.equals(MemoryManager.HWUserData))) {
            Intent mIntent = new Intent();
            if (MemoryManager.isHasInternalStorage()) {
                mIntent.setClass(mContext, LocalFileTab.class);
            } else {
                mIntent.setClass(mContext, SDFileListActivity.class);
            }
            FileManager.gTempShareFileList.clear();
            FileManager.gTempShareFileList.putAll(FileManager.gShareFileList);
            mContext.startActivity(mIntent);
        } else {
            // Guards the adapter lookup for any other position.
            if (position < 0 || position >= mFileAdapter.getCount()) {
                return;
            }
            File mFile = (File) mFileAdapter.getItem(position);
            if (null == mSelectionMode) {
                // A folder becomes the new mNowPath and is loaded by posting NOWPATH; a file is
                // opened with ACTION_VIEW.
                if (mFile.isDirectory()) {
                    mNowPath = mFile.getAbsolutePath();
                    sendEmptyMessage(NOWPATH);

                } else {

                    Intent mIntent = new Intent(Intent.ACTION_VIEW);

                    Uri mUri = Uri.fromFile(mFile);

                    // file style: 3 image, 2 video, 1 audio
                    if (FileUtil.getFileStyle(mFile) == 3) {
                        // The suffix keeps the dot, so "/sd/a/p.JPG" gives ".JPG" to getImageType.
                        String suffix = mFile.getAbsolutePath().substring(mFile.getAbsolutePath().lastIndexOf("."));
                        String type = FileUtil.getImageType(suffix);
                        mIntent.setDataAndType(mUri, type);
                    } else if (FileUtil.getFileStyle(mFile) == 2) {
                        mIntent.setDataAndType(mUri, "video/*");
                    } else if (FileUtil.getFileStyle(mFile) == 1) {
                        // For any other style the intent carries no data or type.
                        mIntent.setDataAndType(mUri, "audio/*");
                    }
                    mContext.startActivity(mIntent);
                }
            } else {
                // In selection mode a tap toggles the item's path in the shared selection list.
                String path = mFile.getAbsolutePath();

                if (null != mDeleteFileList) {
                    if (mDeleteFileList.contains(path)) {
                        mDeleteFileList.remove(path);
                    } else {
                        mDeleteFileList.add(path);
                    }
                    showNowSelectedNo();
                    mFileAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Nulls the adapter after recycling, so REFRESH_LIST, the scroll listener and
     * showNowSelectedNo skip it until initView creates a new one.
     */
    public void recycleBitmap() {
        if (mFileAdapter != null) {
            mFileAdapter.recycleBitmapInHashMap();
            mFileAdapter = null;
        }
    }

    class FileListOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openItem(position);
        }
    }

    /**
     * Thumbnails are loaded only when the grid is idle. Flinging or dragging turns loading off and
     * drops any pending REFRESH_LIST, and going idle schedules one redraw REFRESH_TIME ms later.
     */
    protected AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                if (null != mFileAdapter) {
                    mFileAdapter.setFastFlingFlag(true);
                    mFileAdapter.setDownloadThumbnailFlag(false);
                }
                removeMessages(REFRESH_LIST);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if (null != mFileAdapter) {
                    mFileAdapter.setFastFlingFlag(false);
                    mFileAdapter.setDownloadThumbnailFlag(false);
                }
                removeMessages(REFRESH_LIST);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (null != mFileAdapter) {
                    mFileAdapter.setFastFlingFlag(false);
                    mFileAdapter.setDownloadThumbnailFlag(true);
                }
                sendEmptyMessageDelayed(REFRESH_LIST, REFRESH_TIME);
                break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    public void cancelFileSharingInList(int filePosition) {

        // if path is HWUserData or SD, delete the key
        if (mList == null || mList.size() < 1 || filePosition < 0 || filePosition >= mList.size()) {
            return;
        }

        File mClickFile = mList.get(filePosition);
        String mClickFilePath = mClickFile.getPath();
        String mFatherPath = mClickFile.getParent();

        // The clicked item's own key goes first; then a folder loses its direct non-folder
        // children, while a file has its ancestor marks recomputed.
        gShareFileList.remove(mClickFilePath);

        if (mClickFile.isDirectory()) {

            // Removing through the key set iterator of a ConcurrentHashMap is allowed while
            // iterating. Only keys whose direct parent is the folder go, so "/sd/a/b/x.jpg" stays
            // when "/sd/a" is cancelled.
            Set<String> mpathSet = gShareFileList.keySet();
            Iterator<String> mIterator = mpathSet.iterator();
            while (mIterator.hasNext()) {
                String paht = mIterator.next();
                File file = new File(paht);
                if (file.getParent().equals(mClickFilePath)) {
                    if (!file.isDirectory()) {
                        mIterator.remove();
                    }
                }
            }

        } else {
            setParentToPartSelect(mClickFilePath);
        }

        if (gShareFileList.containsKey(MemoryManager.getHWUserData())) {
            gShareFileList.remove(MemoryManager.getHWUserData());
        }
        if (gShareFileList.containsKey(MemoryManager.SDCard_PATH)) {
            gShareFileList.remove(MemoryManager.SDCard_PATH);
        }

        // Inside a folder, the view moves to the removed item's parent, e.g. cancelling "/sd/a/b"
        // sets mNowPath to "/sd/a". At a root, the root list is reloaded and the multi-select flag
        // is cleared.
        if (!mNowPath.equals(MemoryManager.SD)
                && !mNowPath.equals(MemoryManager.HWUserData)) {
            setNowPath(mFatherPath);
            sendEmptyMessage(NOWPATH);
        } else {
            setNowPath(MemoryManager.SD);
            sendEmptyMessage(ROOTPATH);
            mContext.setmMenuMultipeChoiceFlag(false);
        }

        // Flags the share list as modified and writes it through XMLManager.
        GlobalVariables.setSHAREFILE_MODIFY_FLAG(true);
        XMLManager oXMLManager = new XMLManager();
        oXMLManager.saveShareFileList();
    }

    /**
     * Walks up from path one folder at a time until it reaches a storage root, marking each
     * ancestor in gShareFileList. An ancestor is kept with value 0 while a shared file still sits
     * beside the current level or a shared entry remains beneath it, and is removed otherwise.
     * For example, with "/sd/a/b/x.jpg",
     * "/sd/a/b" is checked first, then "/sd/a", and so on. path must lie under SDCard_PATH or the
     * internal storage root. If it does not, lastIndexOf("/") eventually returns -1 and substring
     * throws.
     */
    private void setParentToPartSelect(String path) {

        // When a shared sibling file remains, the parent is set to 0 without the child check.
        // Otherwise it needs any key beneath it: with "/sd/a/c/z.mp3" still a key, "/sd/a" keeps 0
        // after "/sd/a/b/x.jpg" is removed.
        while (!path.equals(MemoryManager.SDCard_PATH)
                && !path.equals(MemoryManager.getHWUserData())) {
            if (hasBorthder(path)) {
                path = path.substring(0, path.lastIndexOf("/"));
                gShareFileList.put(path, 0);
            } else {
                path = path.substring(0, path.lastIndexOf("/"));
                if (hasSharedChild(path)) {
                    gShareFileList.put(path, 0);
                } else {
                    gShareFileList.remove(path);
                }
            }
        }
    }

    /**
     * Matches keys at any depth; the trailing "/" keeps "/sd/ab/x" from counting as a child of
     * "/sd/a".
     */
    private boolean hasSharedChild(String path) {
        String prefix = path + "/";
        for (String key : gShareFileList.keySet()) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts only keys in the same folder as path that are existing regular files on disk. Both
     * callers remove path from the map first, so path itself does not count. Ancestors passed on
     * later loops are folders and fail isFile.
     */
    private boolean hasBorthder(String path) {
        boolean result = false;
        String parentPath = path.substring(0, path.lastIndexOf("/"));
        Set<String> shareFileSet = gShareFileList.keySet();
        File file;
        for (String shareFilePath : shareFileSet) {
            file = new File(shareFilePath);
            if (file.getParent().equals(parentPath)) {
                // a shared sibling file still exists in the same folder
                if (file.isFile()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * onCreateActionMode needs a non-null mFileAdapter, so the mode can only start while the grid
     * is shown. The custom view holds a button that shows the count and opens a one-item select or
     * deselect-all popup.
     */
    private class SelectionModeCallback implements ActionMode.Callback {
        private PopupMenu mPopupMenu;
        private Menu mMenu_select;

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.cancelLocalFile:
                showDeleteDialog();
                break;
            }
            return true;
        }

        public boolean onCreateActionMode(ActionMode mActionMode, Menu menu) {
            mSelectionMode = mActionMode;
            mDeleteFileList = mFileAdapter.getmDeleteFileList();
            mFileAdapter.notifyDataSetChanged();
            MenuInflater inflater = mContext.getMenuInflater();
            inflater.inflate(R.menu.localfileshare_selected_menu, menu);
            MenuItem removeAction = menu.findItem(R.id.cancelLocalFile);
            View mCurView = mActionMode.getCustomView();
            LayoutInflater Inflater = mContext.getLayoutInflater();
            View csView = Inflater.inflate(R.layout.menu_button, null);
            mMenuButton = (Button) csView.findViewById(R.id.pup_btn);
            mPopupMenu = new PopupMenu(mContext, mMenuButton);
            mMenu_select = mPopupMenu.getMenu();
            mPopupMenu.getMenuInflater().inflate(R.menu.select_menu, mMenu_select);
            mActionMode.setCustomView(csView);

            showNowSelectedNo();
            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The popup's only item has its title switched in the button's onClick before
                    // show, so the title decides which action runs.
                    if (item.getTitle().equals(mContext.getResources().getString(R.string.deselect_all))) {
                        mDeleteFileList.clear();
                    } else if (item.getTitle().equals(mContext.getResources().getString(R.string.select_all))) {
                        // Adds only paths not yet present, so after select all the sizes of mList
                        // and mDeleteFileList match; the button relies on that to choose its
                        // title.
                        for (File mDeleteFile : mList) {
                            if (!mDeleteFileList.contains(mDeleteFile.getAbsolutePath())) {
                                mDeleteFileList.add(mDeleteFile.getAbsolutePath());
                            }
                        }
                    }
                    showNowSelectedNo();
                    mFileAdapter.notifyDataSetChanged();
                    return false;
                }
            });
            mMenuButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    String select_menu_str = "";
                    if (mList.size() == mDeleteFileList.size()) {
                        select_menu_str = mContext.getResources()
                                .getString(R.string.deselect_all);
                    } else {
                        select_menu_str = mContext.getResources().getString(R.string.select_all);
                    }
                    mMenu_select.findItem(R.id.select_menu_option)
                            .setTitle(select_menu_str);
                    mPopupMenu.show();

                }
            });
            // The activity flag is what openItem and the long-click listener check for
            // multi-select.
            mContext.setmMenuMultipeChoiceFlag(true);
            return true;
        }

        /**
         * Clears the selection and reloads the view for the current location; mSelectionMode is
         * nulled last, so openItem opens items again.
         */
        public void onDestroyActionMode(ActionMode arg0) {
            mContext.setmMenuMultipeChoiceFlag(false);
            mFileAdapter.getmDeleteFileList().clear();
            if (!mNowPath.equals(MemoryManager.SD) && !mNowPath.equals(MemoryManager.HWUserData)) {
                sendEmptyMessage(NOWPATH);
            } else {
                sendEmptyMessage(ROOTPATH);
            }
            mSelectionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

    }

    /**
     * finish() leads to onDestroyActionMode, which also nulls mSelectionMode; the null here covers
     * the field at once.
     */
    public void cancelActionMode() {
        if (mSelectionMode != null) {
            mSelectionMode.finish();
            mSelectionMode = null;
        }
    }

    /**
     * The adapter's selection size is both the plural quantity and the format argument, e.g. 3
     * selected gives the "3" form. Without an adapter the count shows 0.
     */
    public void showNowSelectedNo() {
        if (mMenuButton != null && mFileAdapter != null) {
            mMenuButton.setText(String.format(mContext.getResources()
                    .getQuantityString(R.plurals.common_selected_file_number_plural,
                            mFileAdapter.getmDeleteFileList().size(), mFileAdapter.getmDeleteFileList().size())));
        } else if (mMenuButton != null) {
            mMenuButton.setText(String.format(mContext.getResources().getQuantityString(R.plurals.common_selected_file_number_plural, 0, 0)));
        }
    }

    public void showDeleteDialog() {
        // With nothing selected, only a failure toast is shown.
        if (mDeleteFileList.size() > 0) {
            AlertDialog mDialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.common_dialog_title_text_alert)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(mContext.getResources().getString(R.string.localfileshare_deleteNumber))
                    .setPositiveButton(R.string.common_dialog_btn_text_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The multi-select flag is cleared before the map edits that
                                    // follow.
                                    mContext.setmMenuMultipeChoiceFlag(false);
                                    Toast.makeText(
                                            mContext,
                                            mContext.getResources().getString(R.string.localfileshare_deleteSuccess),
                                            Toast.LENGTH_SHORT)
                                            .show();

                                    // Removes each selected path. For folders, every key
                                    // under that folder is also removed. Ancestor marks are
                                    // recomputed only from the
                                    // last selected path.
                                    for (int n = 0; n < mDeleteFileList.size(); n++) {
                                        File mClickFile = new File(mDeleteFileList.get(n));
                                        gShareFileList.remove(mDeleteFileList.get(n));
                                        if (mClickFile.isDirectory()) {
                                            Set<String> mpathSet = gShareFileList.keySet();
                                            Iterator<String> mIterator = mpathSet.iterator();
                                            while (mIterator.hasNext()) {
                                                String mPaht = mIterator.next();
                                                // The "/" suffix limits removal to descendants:
                                                // deleting "/sd/a" removes "/sd/a/x.jpg" and
                                                // "/sd/a/b/y.mp4" but not "/sd/ab/z.jpg".
                                                if (mPaht.startsWith(mDeleteFileList.get(n) + "/")) {
                                                    mIterator.remove();
                                                }
                                            }
                                        }
                                        if (n == mDeleteFileList.size() - 1) {
                                            setParentToPartSelect(mDeleteFileList.get(n));
                                        }
                                    }
                                    // When every listed item was selected, the current folder's
                                    // own key is dropped as well.
                                    if (mList.size() == mDeleteFileList.size()) {
                                        gShareFileList.remove(mNowPath);
                                    }

                                    if (gShareFileList.containsKey(MemoryManager.getHWUserData())) {
                                        gShareFileList.remove(MemoryManager.getHWUserData());
                                    }
                                    if (gShareFileList.containsKey(MemoryManager.SDCard_PATH)) {
                                        gShareFileList.remove(MemoryManager.SDCard_PATH);
                                    }
                                    // After the activity reloads the root list, the map is flagged
                                    // and saved, then the action mode ends and posts its own
                                    // reload.
                                    mContext.reflashRootList();

                                    GlobalVariables.setSHAREFILE_MODIFY_FLAG(true);
                                    XMLManager oXMLManager = new XMLManager();
                                    oXMLManager.saveShareFileList();
                                    cancelActionMode();
                                }
                            })
                    .setNegativeButton(R.string.common_dialog_btn_text_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancelling keeps the activity in multi-select with the
                                    // selection unchanged.
                                    mContext.setmMenuMultipeChoiceFlag(true);
                                }
                            })
                    .create();
            mDialog.show();
        }

        else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.localfileshare_deleteFail), Toast.LENGTH_SHORT)
                    .show();
        }

    }

}
