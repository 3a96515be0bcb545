/*
 * Lets the user browse media folders under a root path in a grid and mark files and folders for
 * sharing. Choices live in a map from absolute path to a state number, shared with
 * FileManager.gTempShareFileList. init loads the root listing on a worker thread and hands off
 * through mHandler to refreshFileListView, which rebuilds the layout and adapter on every
 * navigation. Clicks and long clicks toggle entries, and setParentToPartSelect then recomputes the
 * containing folder's state. Back returns from any folder straight to the root and then exits,
 * while saveFileList copies the map into FileManager.gShareFileList, writes it through XMLManager
 * and exits.
 */
package com.huawei.android.dlna.localfileshare;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.util.MemoryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileListActivity extends BaseActivity {

    /**
     * Folder shown first; its listing is cached once in mRootPathFileList by init.
     */
    public String mRootPath = "";

    /**
     * Folder currently displayed; backKeyClick uses it as the map key when it records the folder's
     * state on leaving.
     */
    public String mNowPath = "";

    /**
     * Working selection map of absolute path to state. It is assigned the same object as
     * FileManager.gTempShareFileList, so every put and remove here edits that static map directly.
     */
    public ConcurrentHashMap<String, Integer> mTempShareFileList;

    public FileAdapter mFileAdapter;

    public GridView mGridView;

    /**
     * First visible grid position saved when a folder is opened, so returning to the root scrolls
     * back to it.
     */
    public int mLashPosition = 0;

    public TextView mPathTV;

    private static final int INIT_DO_STH = 1;

    public FileManager mFileManager;

    /**
     * Listing currently shown. At the root it is the very list held in mRootPathFileList, so
     * pruning deleted files also prunes the cached root list.
     */
    public List<File> mFileList;

    public List<File> mRootPathFileList;

    protected ProgressDialog mProgressDialog;

    private LocalFileTab mlocalFileTab;

    /**
     * Map values: 1 marks a fully chosen item; 0 stored on a folder key marks it as partly chosen.
     * 2 and 3 are only returned by isAllBrother and are not stored.
     */
    private static final int CHOSEN_STATE_NONE = 0;

    private static final int CHOSEN_STATE_ALL = 1;

    private static final int CHOSEN_STATE_PART = 2;

    private static final int CHOSEN_STATE_SOME = 3;

    /**
     * EXIT, INIT_DO_STH and REFRESH_LIST share one handler and must stay distinct (0, 1 and 3).
     */
    private static final int EXIT = 0;

    private static final int INIT_POSITION = 0;

    /**
     * Labels used only inside backKeyClick to classify the children of the folder being left.
     */
    private static final String HAS_BROTHDER = "part";

    private static final String ALL_BROTHDER = "all";

    /**
     * Guarded by synchronized on the activity. Whichever of the save thread or the 5 second
     * timeout sees it true first clears it and sends EXIT, so the exit is requested once.
     */
    private boolean saveing_flag = false;

    /**
     * Loading dialog for the initial listing, kept apart from mProgressDialog, which covers
     * saving.
     */
    private ProgressDialog mLoadingProgressDialog;

    /**
     * Created on the thread that builds the activity, so messages sent from worker threads run
     * their handling there, where views can be touched.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case EXIT:
                    finish();
                    break;
                case INIT_DO_STH:
                    initDoSth();
                    break;
                // Sent REFRESH_TIME ms after scrolling stops, so rows redraw once thumbnail
                // loading is enabled again.
                case REFRESH_LIST:
                    if (mFileAdapter != null) {
                        mFileAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public String getNowPath()
    {
        return mNowPath;
    }

    /**
     * Fetches the root listing off the UI thread, then posts INIT_DO_STH. mRootPathFileList must
     * be filled before refreshFileListView is asked to show the root.
     */
    public void init(String rootPath)
    {
        showProgressDialog();

        mRootPath = rootPath;
        mFileManager = new FileManager();
        // May be null when the intent carries no such extra; showSelectItemNo checks for that.
        mlocalFileTab = (LocalFileTab)getIntent()
                .getSerializableExtra("LocalFileTab_flag");

        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                mTempShareFileList = FileManager.gTempShareFileList;
                mRootPathFileList = mFileManager.getMediaFolderByRootPathWithDBMissUpload(mRootPath);
                mHandler.sendEmptyMessage(INIT_DO_STH);
            }
        }).start();
    }

    /**
     * Runs on the handler thread after the worker finishes: shows the root at the top and hides
     * the loading dialog.
     */
    public void initDoSth() {
        refreshFileListView(mRootPath, false, INIT_POSITION);
        closeProgressDialog();
    }

    public LocalFileTab getLocalFileTab() {
        return mlocalFileTab;
    }

    /**
     * Reports the selection count both to the hosting tab, when present, and to the
     * showNowSelectedNo hook.
     */
    public void showSelectItemNo(int mSelectedNo)
    {
        if (mlocalFileTab != null)
        {
            mlocalFileTab.showNowSelectedNo(mSelectedNo);
        }
        showNowSelectedNo(mSelectedNo);
    }

    /**
     * Does nothing in this class.
     */
    public void showNowSelectedNo(int count)
    {
    }

    /**
     * Sets up paths, manager and selection map synchronously without loading any listing, so
     * mFileList stays unset.
     */
    public void noSDCardInit()
    {
        mRootPath = MemoryManager.SDCard_PATH;
        mNowPath = mRootPath;
        mFileManager = new FileManager();
        mTempShareFileList = FileManager.gTempShareFileList;
        mlocalFileTab = (LocalFileTab)getIntent()
                .getSerializableExtra("LocalFileTab_flag");
    }

    /**
     * Rebuilds the current folder for the new configuration; the scroll position resets to the
     * top.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        refreshFileListView(mNowPath, false, INIT_POSITION);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows a folder. A null or empty path means the root, which uses the cached list; other
     * folders are read from FileManager. With style true every item is first marked as chosen. A
     * null listing leaves the view unchanged, and an empty one shows the empty layout. For
     * example, if two of five cached files were deleted on disk, three remain and the grid shows
     * three cells.
     */
    public void refreshFileListView(String path, boolean style, int lastPosition)
    {
        if (path == null || path.equals(""))
        {
            path = mRootPath;
        }
        mNowPath = path;

        if (path.equals(mRootPath))
        {
            mFileList = mRootPathFileList;
        }
        else
        {
            mFileList = mFileManager.getMediaFileByPathWithDB(path);
        }
        // Traverse file list and remove the delete file
        if (mFileList != null)
        {
            // Iterates a copy because removing from the list while looping over it directly would
            // throw ConcurrentModificationException.
            List<File> tempList = new ArrayList<File>(mFileList);
            // Traverse
            for (File curFile : tempList)
            {
                if (!curFile.exists())
                {
                    mFileList.remove(curFile);
                }
            }
            if (style)
            {
                // Runs before the new adapter exists, so it uses the adapter from the previous
                // view, which must be non-null.
                addAllFileInList();
            }
            if (mFileList.size() > 0)
            {
                setContentView(R.layout.filebrowse_mainview);
                mGridView = (GridView)findViewById(R.id.filelist_mainview);
                // Frees the old adapter's thumbnails and drops it before the replacement is
                // created.
                recycleBitmap();
                mFileAdapter = new FileAdapter(this, mFileList, style);
                mGridView.setAdapter(mFileAdapter);
                mGridView.setOnScrollListener(mScrollListener);
                // Restores the saved scroll position; callers pass 0 to start at the top.
                mGridView.setSelection(lastPosition);
                int mCount = mFileAdapter.getSelectCount();
                showSelectItemNo(mCount);
                mGridView.setOnItemClickListener(new FileListOnItemClickListener());
                mGridView.setOnItemLongClickListener(new FileListOnItemLongClickListener());

                // allBrother sets the adapter's select-all flag when every item is chosen.
                mFileAdapter.setSelectAll(allBrother());
            }
            else
            {
                setContentView(R.layout.filelist_null);
            }
        }
    }

    /**
     * Opens a folder that has no key in the map. Unlike refreshFileListView it reads the listing
     * fresh, does not drop files missing on disk and leaves the grid at the top. With style true
     * it first clears stale file choices directly inside the folder through removeAllFileInList.
     */
    private void refreshFileListViewRemove(String path, boolean style)
    {
        mNowPath = path;
        mFileList = mFileManager.getMediaFileByPathWithDB(path);
        if (style)
        {
            removeAllFileInList();
        }
        if (mFileList.size() > 0)
        {
            setContentView(R.layout.filebrowse_mainview);
            mGridView = (GridView)findViewById(R.id.filelist_mainview);
            recycleBitmap();
            mFileAdapter = new FileAdapter(this, mFileList, style);
            mFileAdapter.setSelectAll(false);
            mGridView.setAdapter(mFileAdapter);
            mGridView.setOnScrollListener(mScrollListener);
            int mCount = mFileAdapter.getSelectCount();
            showSelectItemNo(mCount);
            mGridView.setOnItemClickListener(new FileListOnItemClickListener());
            mGridView.setOnItemLongClickListener(new FileListOnItemLongClickListener());
            mFileAdapter.setSelectAll(allBrother());
        }
        else
        {
            setContentView(R.layout.filelist_null);
        }
    }

    @Override
    protected void showProgressDialog()
    {
        // Not cancelable, so the user waits until closeProgressDialog runs after the listing is
        // built.
        mLoadingProgressDialog = ProgressDialog.show(this, "", "");
        mLoadingProgressDialog.setContentView(R.layout.loading_dialog);
        mLoadingProgressDialog.setCancelable(false);
    }

    @Override
    protected void closeProgressDialog()
    {
        // Skips dismissing once the activity is finishing or the dialog was never shown.
        if (mLoadingProgressDialog != null && !isFinishing() && mLoadingProgressDialog.isShowing())
        {
            mLoadingProgressDialog.dismiss();
        }
    }

    /**
     * Saves only when the modified flag is set; otherwise it exits at once. The save copies the
     * working map into the global share list and writes it on a named worker thread. The activity
     * exits when the save ends or after 5000 ms, whichever comes first.
     */
    public void saveFileList() {
        if (GlobalVariables.isSHAREFILE_MODIFY_FLAG()) {
            mProgressDialog = ProgressDialog.show(FileListActivity.this, "", "");
            mProgressDialog.setContentView(R.layout.loading_dialog);
            mProgressDialog.setCancelable(false);

            saveing_flag = true;
            Thread mThread = new Thread() {
                @Override
                public void run() {
                    // Clear followed by putAll leaves the global list an exact copy of the working
                    // map, so entries unchosen in the UI are dropped.
                    FileManager.gShareFileList.clear();
                    FileManager.gShareFileList.putAll(FileManager.gTempShareFileList);
                    XMLManager mXMLManager = new XMLManager();
                    mXMLManager.saveShareFileList();
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                    synchronized (FileListActivity.this) {
                        if (saveing_flag) {
                            saveing_flag = false;
                            mHandler.sendEmptyMessage(EXIT);
                        }
                    }
                }
            };
            mThread.setName("saveShareXMLThread");
            mThread.start();

            // Timeout path: if saving takes longer than 5 seconds, the dialog is closed and the
            // exit is sent anyway.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                    synchronized (FileListActivity.this) {
                        if (saveing_flag) {
                            saveing_flag = false;
                            mHandler.sendEmptyMessage(EXIT);
                        }
                    }
                }
            }, 5000);
        } else {
            mHandler.sendEmptyMessage(EXIT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A save dialog still on screen is closed when the activity leaves the foreground.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Toggles select-all for the current folder. If everything is chosen it clears the choices and
     * redraws unmarked. Otherwise it marks every item, redraws and records the folder itself as 1.
     * In both cases it then recomputes the folder's own entry and marks the data as modified.
     */
    public void selectAllItem()
    {
        if (mFileAdapter != null)
        {
            if (mFileAdapter.isSelectAll())
            {
                removeAllFileInList();
                refreshFileListView(mNowPath, false, INIT_POSITION);
            }
            else
            {
                addAllFileInList();
                refreshFileListView(mNowPath, true, INIT_POSITION);
                mTempShareFileList.put(mNowPath, CHOSEN_STATE_ALL);
            }
            setParentToPartSelect(mNowPath);
        }
        GlobalVariables.setSHAREFILE_MODIFY_FLAG(true);
    }

    /**
     * Consumes every key release; only Back triggers an action.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                backKeyClick();
                break;
        }
        return true;
    }

    /**
     * Before leaving a folder, derives its own state from its children. All chosen gives 1, some
     * chosen gives 0 (partial), none removes the key. For example, with files a and b where only a
     * is in the map, allBrother is false and hasBrother is true, so the folder is stored as 0. At
     * the root an existing key is kept in the all-chosen case and the activity exits; below the
     * root, all-chosen always writes 1 and the view returns to the root at mLashPosition.
     */
    public void backKeyClick()
    {
        if (mNowPath.equals(mRootPath))
        {
            if (mFileList != null && mFileList.size() > 0)
            {
                String mFatherFlag = "";
                if (allBrother())
                {
                    mFatherFlag = ALL_BROTHDER;
                }
                else if (hasBrother())
                {
                    mFatherFlag = HAS_BROTHDER;
                }
                // An empty flag means no listed item has a key.
                if (mFatherFlag.equals("") && mTempShareFileList.containsKey(mNowPath))
                {
                    mTempShareFileList.remove(mNowPath);
                }
                else if (mFatherFlag.equals(HAS_BROTHDER))
                {
                    mTempShareFileList.put(mNowPath, CHOSEN_STATE_NONE);
                }
                else if (mFatherFlag.equals(ALL_BROTHDER))
                {
                    if (!mTempShareFileList.containsKey(mNowPath))
                    {
                        mTempShareFileList.put(mNowPath, CHOSEN_STATE_ALL);
                    }
                }
            }
            mHandler.sendEmptyMessage(EXIT);
        }
        else
        {
            if (mFileList.size() > 0)
            {
                String mFatherFlag = "";
                if (allBrother())
                {
                    mFatherFlag = ALL_BROTHDER;
                }
                else if (hasBrother())
                {
                    mFatherFlag = HAS_BROTHDER;
                }
                if (mFatherFlag.equals("") && mTempShareFileList.containsKey(mNowPath))
                {
                    mTempShareFileList.remove(mNowPath);
                }
                else if (mFatherFlag.equals(HAS_BROTHDER))
                {
                    mTempShareFileList.put(mNowPath, CHOSEN_STATE_NONE);
                }
                else if (mFatherFlag.equals(ALL_BROTHDER))
                {
                    if (!mTempShareFileList.containsKey(mNowPath))
                    {
                        mTempShareFileList.put(mNowPath, CHOSEN_STATE_ALL);
                    }
                    else if (mTempShareFileList.containsKey(mNowPath))
                    {
                        mTempShareFileList.put(mNowPath, CHOSEN_STATE_ALL);
                    }
                }
            }
            // Navigation is one level deep: Back from any folder goes straight to the root, not to
            // the parent.
            refreshFileListView(mRootPath, false, mLashPosition);
        }
    }

    /**
     * When the activity becomes visible again, the adapter recounts its selection and the count is
     * shown again.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (mFileAdapter != null)
        {
            mFileAdapter.notifyDataSetChanged();
            mFileAdapter.init();
            showSelectItemNo(mFileAdapter.getSelectCount());
        }

    }

    /**
     * Marks each listed path with state 1. It does not descend into listed folders, and it needs a
     * non-null adapter.
     */
    public void addAllFileInList()
    {
        mFileAdapter.setSelectAll(true);
        for (int n = 0; n < mFileList.size(); n++)
        {
            mTempShareFileList.put(mFileList.get(n).getAbsolutePath(), CHOSEN_STATE_ALL);
        }
    }

    /**
     * Redraws the grid before reading the adapter's selection count; returns 0 when no adapter
     * exists.
     */
    public int getSelectItem()
    {
        int mCount = 0;
        if (mFileAdapter != null)
        {
            mFileAdapter.notifyDataSetChanged();
            mCount = mFileAdapter.getSelectCount();
        }
        return mCount;
    }

    /**
     * Clears choices for the current listing and works out which keys to drop from the folder
     * being shown. At a storage root it drops every key containing that root plus '/', at any
     * depth, except keys containing XMLManager.UPLOAD_FOLDER. Elsewhere it drops only
     * non-directory keys whose parent is the first listed item's parent, leaving folder keys and
     * deeper entries. An empty listing changes nothing beyond clearing the adapter flag.
     */
    private void removeAllFileInList()
    {
        mFileAdapter.setSelectAll(false);
        if (mFileList.size() > 0)
        {
            String mFatherPath;
            boolean isRootPaht = false;
            if (mNowPath.equals(MemoryManager.SD))
            {
                mFatherPath = MemoryManager.SD;
                isRootPaht = true;
            }
            else if (mNowPath.equals(MemoryManager.HWUserData))
            {
                mFatherPath = MemoryManager.HWUserData;
                isRootPaht = true;
            }
            else
            {
                File listFile = mFileList.get(0);
                if (listFile == null)
                {
                    return;
                }
                File parFile = listFile.getParentFile();
                if (parFile == null)
                {
                    return;
                }
                mFatherPath = parFile.getAbsolutePath();
            }
            String pCurKey;
            File file;
            // Removing through a ConcurrentHashMap key-set iterator is allowed and deletes the
            // entry from the map.
            Iterator<String> mIterator = mTempShareFileList.keySet().iterator();
            if (isRootPaht)
            {
                if (mFatherPath.equals(MemoryManager.SD))
                {
                    while (mIterator.hasNext())
                    {
                        pCurKey = mIterator.next();
                        // indexOf matches the root anywhere in the key, not only as a prefix.
                        if (pCurKey.indexOf(MemoryManager.SD + "/") > -1
                                && pCurKey.indexOf(XMLManager.UPLOAD_FOLDER) <= -1)
                        {
                            mIterator.remove();
                        }
                    }
                }
                else
                {
                    while (mIterator.hasNext())
                    {
                        pCurKey = mIterator.next();
                        if (pCurKey.indexOf(MemoryManager.HWUserData + "/") > -1
                                && pCurKey.indexOf(XMLManager.UPLOAD_FOLDER) <= -1)
                        {
                            mIterator.remove();
                        }
                    }
                }
            }
            else
            {
                while (mIterator.hasNext())
                {
                    pCurKey = mIterator.next();
                    file = new File(pCurKey);
                    if (file.getParent().equals(mFatherPath) && !file.isDirectory())
                    {
                        mIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * True when at least one listed item has a key of any state, including 0. As a side effect it
     * clears the adapter's select-all flag when none do.
     */
    private boolean hasBrother()
    {
        boolean isHasChoiceItem = false;
        if (mFileList != null)
        {
            if (mFileAdapter != null)
            {
                for (int n = 0; n < mFileList.size(); n++)
                {
                    String mNowTempPath = mFileList.get(n).getAbsolutePath();
                    if (mTempShareFileList.containsKey(mNowTempPath))
                    {
                        isHasChoiceItem = true;
                        break;
                    }
                }
                if (!isHasChoiceItem)
                {
                    mFileAdapter.setSelectAll(false);
                }
            }
        }
        return isHasChoiceItem;
    }

    /**
     * True only when every listed item has a key and none is 0; for example, a stored as 1 and b
     * as 0 stops at b and returns false. An empty listing returns true. It sets the adapter's
     * select-all flag on true but never clears it, and needs mFileList and, when true, the adapter
     * to be non-null.
     */
    public boolean allBrother()
    {
        String mNowTempPath;
        boolean isAll = true;
        for (int n = 0; n < mFileList.size(); n++)
        {
            mNowTempPath = mFileList.get(n).getAbsolutePath();
            if ((mTempShareFileList != null) && (mNowTempPath != null) &&
                    !mTempShareFileList.containsKey(mNowTempPath))
            {
                isAll = false;
                break;
            }
            if ((mTempShareFileList != null) && (mNowTempPath != null)
                    && mTempShareFileList.get(mNowTempPath) != null && mTempShareFileList
                    .get(mNowTempPath).intValue() == CHOSEN_STATE_NONE)
            {
                isAll = false;
                break;
            }
        }
        if (isAll)
        {
            mFileAdapter.setSelectAll(true);
        }

        return isAll;
    }

    /**
     * Compares the adapter's count with the listing size; false when either is missing.
     */
    public boolean isSelectAll()
    {
        if (mFileAdapter != null && mFileList != null)
        {
            return mFileAdapter.getSelectCount() == mFileList.size();
        }
        return false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Frees thumbnails held by the adapter when the activity is destroyed.
        recycleBitmap();
    }

    /**
     * Also drops the adapter reference, so methods that check mFileAdapter treat the view as empty
     * until a refresh builds a new one.
     */
    public void recycleBitmap()
    {
        if (mFileAdapter != null)
        {
            mFileAdapter.recycleBitmapInHashMap();
            mFileAdapter = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar home button behaves like Back.
            case android.R.id.home:
                backKeyClick();
                break;
            default:
                super.onOptionsItemSelected(item);
                break;
        }
        return true;
    }

    /**
     * The tab argument is not used; this only re-reports the current count, or 0 without an
     * adapter.
     */
    public void refreshList(String witchTab)
    {
        if (mFileAdapter != null)
        {
            showSelectItemNo(mFileAdapter.getSelectCount());
        }
        else
        {
            showSelectItemNo(0);
        }
    }

    /**
     * Recomputes a folder's stored state after a change inside it. For the two storage roots it
     * only updates the adapter's select-all flag. Otherwise, if any key lies beneath the folder's
     * parent, the folder's children are classified by isAllBrother: all gives 1, none removes the
     * key, and partly or some gives 0. If no key lies beneath the parent, the parent's own key is
     * removed. The path must contain '/'.
     */
    public void setParentToPartSelect(String path)
    {
        if (path.equals(MemoryManager.SDCard_PATH) || path.equals(MemoryManager.getHWUserData()))
        {
            boolean isSelectAll = true;
            for (File file : mFileList)
            {
                if (!mTempShareFileList.containsKey(file.getAbsolutePath()))
                {
                    isSelectAll = false;
                    break;
                }
            }
            mFileAdapter.setSelectAll(isSelectAll);
        }
        else
        {
            if (hasBorthder(path))
            {
                int isSelect = isAllBrother(path);
                if (isSelect == CHOSEN_STATE_ALL && !path.equals(MemoryManager.SDCard_PATH)
                        && !path.equals(MemoryManager.getHWUserData()))
                {
                    mTempShareFileList.put(path, CHOSEN_STATE_ALL);
                }
                else
                {
                    if (isSelect == CHOSEN_STATE_NONE)
                    {
                        mTempShareFileList.remove(path);
                    }
                    else
                    {
                        mTempShareFileList.put(path, CHOSEN_STATE_NONE);
                    }
                }
            }
            else
            {
                String s = path.substring(0, path.lastIndexOf("/"));
                mTempShareFileList.remove(s);
            }
        }
    }

    /**
     * Checks for any key under the parent of path other than the parent itself. For example, path
     * "/a/b/c" matches "/a/b/x" but not "/a/bz", since a separator is required after the parent.
     */
    public boolean hasBorthder(String path)
    {
        boolean b = false;
        // A path without '/' makes lastIndexOf return -1 and substring throw.
        String parentPath = path.substring(0, path.lastIndexOf("/"));
        Set<String> shareFileSet = mTempShareFileList.keySet();
        for (String str : shareFileSet)
        {
            if (str.startsWith(parentPath + "/") && !str.equals(parentPath))
            {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Classifies a folder's children from the FileManager listing. It returns PART as soon as any
     * child key holds 0, even after missing children. Otherwise, with i children missing from the
     * map: i equal to the size gives NONE, and 1 of 3 missing gives SOME. When none are missing,
     * including an empty folder, it returns ALL and sets the adapter's select-all flag.
     */
    private int isAllBrother(String path)
    {
        List<File> fileList = mFileManager.getMediaFileByPathWithDB(path);
        int i = 0;
        int isSelect;
        String mNowTempPath;
        for (int n = 0; n < fileList.size(); n++)
        {
            mNowTempPath = fileList.get(n).getAbsolutePath();
            if (mTempShareFileList != null && !mTempShareFileList.containsKey(mNowTempPath))
            {
                i++;
                continue;
            }
            if (mTempShareFileList != null && mTempShareFileList.get(mNowTempPath) != null
                    && mTempShareFileList.get(mNowTempPath).intValue() == CHOSEN_STATE_NONE)
            {
                return CHOSEN_STATE_PART;
            }
        }
        if (i != 0)
        {
            if (i == fileList.size())
            {
                isSelect = CHOSEN_STATE_NONE;
            }
            else
            {
                isSelect = CHOSEN_STATE_SOME;
            }
        }
        else
        {
            mFileAdapter.setSelectAll(true);
            isSelect = CHOSEN_STATE_ALL;
        }
        return isSelect;
    }

    /**
     * Acts only when the working map differs from the saved list. With the same root: when mounted
     * and reloadFlag is set, unsaved edits are replaced by the saved list; when not mounted, every
     * key under the root is dropped. With a different root: the saved list is reloaded and keys
     * under the new root are kept only if their old-root counterpart was chosen. For example, old
     * root /a and new /b keep /b/m.mp3 only if /a/m.mp3 was in the previous working map.
     */
    protected void reloadShareFileWhenDefaultMemChange(String strOldRootPath,
            String strNewRootPath, boolean reloadFlag)
    {
        // Compare file list
        if (!FileManager.equalsTwoShareFileList(FileManager.gShareFileList, mTempShareFileList))
        {
            if (strOldRootPath.equals(strNewRootPath))
            {
                if (MemoryManager.isMountedOrUnMounted(strNewRootPath, Environment.MEDIA_MOUNTED))
                {
                    if (reloadFlag)
                    {
                        // Reload shareFileList
                        mTempShareFileList.clear();
                        mTempShareFileList.putAll(FileManager.gShareFileList);
                    }
                }
                else
                {
                    ConcurrentHashMap<String, Integer> gTempShareFileListOld = new ConcurrentHashMap<String, Integer>();
                    ConcurrentHashMap<String, String> gTempShareFileListNoExist = new ConcurrentHashMap<String, String>();
                    // Snapshot of the working map taken before any change.
                    gTempShareFileListOld.putAll(mTempShareFileList);

                    Iterator<String> iterator = mTempShareFileList.keySet().iterator();
                    while (iterator.hasNext())
                    {
                        String strShareFileKeyNew = iterator.next();
                        // Matches by plain string prefix, with no separator check.
                        if (strShareFileKeyNew.startsWith(strNewRootPath))
                        {
                            gTempShareFileListNoExist.put(strShareFileKeyNew, "");
                        }
                    }

                    iterator = gTempShareFileListNoExist.keySet().iterator();
                    while (iterator.hasNext())
                    {
                        String strShareFileListNoExist = iterator.next();
                        mTempShareFileList.remove(strShareFileListNoExist);
                    }
                }
            }
            else
            {
                ConcurrentHashMap<String, Integer> gTempShareFileListOld = new ConcurrentHashMap<String, Integer>();
                ConcurrentHashMap<String, String> gTempShareFileListNoChoice = new ConcurrentHashMap<String, String>();
                gTempShareFileListOld.putAll(mTempShareFileList);
                // Reload shareFileList
                mTempShareFileList.clear();
                mTempShareFileList.putAll(FileManager.gShareFileList);

                Iterator<String> iterator = mTempShareFileList.keySet().iterator();
                while (iterator.hasNext())
                {
                    String strShareFileKeyNew = iterator.next();
                    if (strShareFileKeyNew.startsWith(strNewRootPath))
                    {
                        // Swaps the new root prefix for the old one to find the same relative path
                        // under the old root.
                        String strShareFileKeyOld = strOldRootPath
                                + strShareFileKeyNew.substring(strNewRootPath.length());
                        if (!gTempShareFileListOld.containsKey(strShareFileKeyOld))
                        {
                            gTempShareFileListNoChoice.put(strShareFileKeyNew, "");
                        }
                    }
                }

                iterator = gTempShareFileListNoChoice.keySet().iterator();
                while (iterator.hasNext())
                {
                    String strShareFileListNoChoice = iterator.next();
                    mTempShareFileList.remove(strShareFileListNoChoice);
                }
            }
        }
    }

    /**
     * Pauses thumbnail loading while the grid is dragged or flung and cancels any pending redraw.
     * When scrolling stops it re-enables loading and schedules one redraw after REFRESH_TIME ms.
     */
    protected OnScrollListener mScrollListener = new OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if (mFileAdapter != null)
            {
                switch (scrollState)
                {
                    case OnScrollListener.SCROLL_STATE_FLING:
                    {
                        mFileAdapter.setFastFlingFlag(true);
                        mFileAdapter.setDownloadThumbnailFlag(false);
                        mHandler.removeMessages(REFRESH_LIST);
                        break;
                    }

                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    {
                        mFileAdapter.setFastFlingFlag(false);
                        mFileAdapter.setDownloadThumbnailFlag(false);
                        mHandler.removeMessages(REFRESH_LIST);
                        break;
                    }
                    case OnScrollListener.SCROLL_STATE_IDLE:
                    {
                        mFileAdapter.setFastFlingFlag(false);
                        mFileAdapter.setDownloadThumbnailFlag(true);
                        mHandler.sendEmptyMessageDelayed(REFRESH_LIST, REFRESH_TIME);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }
    };

    /**
     * Delay in milliseconds between scrolling stopping and the grid redrawing.
     */
    private static final int REFRESH_TIME = 700;

    private static final int REFRESH_LIST = 3;

    /**
     * Long press toggles an item in place without opening it. A folder stored as 1 is unchosen
     * together with its direct non-directory child keys. Any other folder, including a partial one
     * stored as 0, is marked 1 along with every child path FileManager returns. A file simply
     * toggles. The containing folder's state is then recomputed, the count refreshed and the data
     * marked modified.
     */
    class FileListOnItemLongClickListener implements AdapterView.OnItemLongClickListener
    {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            File file = mFileList.get(position);
            String filePath = file.getAbsolutePath();
            if (file.isDirectory())
            {
                if (mTempShareFileList.containsKey(filePath)
                        && mTempShareFileList.get(filePath).intValue() == 1)
                {
                    mTempShareFileList.remove(filePath);
                    mFileAdapter.setSelectAll(false);
                    mFileAdapter.subSelectCount();
                    String path;
                    File aFile;
                    Iterator<String> mIterator = mTempShareFileList.keySet().iterator();
                    while (mIterator.hasNext())
                    {
                        path = mIterator.next();
                        aFile = new File(path);
                        // Only direct file children are dropped; keys for subfolders and their
                        // contents stay in the map.
                        if (aFile.getParent().equals(filePath) && !aFile.isDirectory())
                        {
                            mIterator.remove();
                        }
                    }
                }
                else
                {
                    mTempShareFileList.put(filePath, 1);
                    List<String> mSonList = mFileManager.getMediaFilePathByPathWithDB(filePath);
                    for (String sonName : mSonList)
                    {
                        mTempShareFileList.put(sonName, 1);
                    }
                    mFileAdapter.addSelectCount();
                }
                // mNowPath is the folder shown, which contains the pressed folder, so its state is
                // updated.
                setParentToPartSelect(mNowPath);
            }
            else
            {
                if (mTempShareFileList.containsKey(filePath))
                {
                    mTempShareFileList.remove(filePath);
                    mFileAdapter.setSelectAll(false);
                    mFileAdapter.subSelectCount();
                }
                else
                {
                    mTempShareFileList.put(filePath, 1);
                    mFileAdapter.addSelectCount();
                }
                setParentToPartSelect(file.getParent());
            }
            mFileAdapter.notifyDataSetChanged();
            showSelectItemNo(mFileAdapter.getSelectCount());
            GlobalVariables.setSHAREFILE_MODIFY_FLAG(true);
            return true;
        }
    }

    /**
     * Tap opens a folder or toggles a file. Folder opening picks the view from its stored state: 1
     * opens with everything marked, 0 opens with existing marks, and no key opens after clearing
     * stale file choices inside it. The current scroll position is saved for the return to the
     * root.
     */
    class FileListOnItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            File file = mFileList.get(position);
            String filePath = file.getAbsolutePath();
            // Points at the folder containing the tapped item; opening a folder overwrites it
            // again through the refresh.
            mNowPath = filePath.substring(0, filePath.lastIndexOf("/"));
            if (file.isDirectory())
            {
                List<File> list = mFileManager.getMediaFileByPathWithDB(filePath);
                int size = list.size();
                // Shows the child count at once; the refresh below replaces it with the new
                // adapter's selection count.
                showSelectItemNo(size);
                mLashPosition = mGridView.getFirstVisiblePosition();
                if (mTempShareFileList.containsKey(filePath))
                {
                    if (mTempShareFileList.get(filePath) == 1)
                    {
                        refreshFileListView(filePath, true, 0);
                    }
                    else
                    {
                        refreshFileListView(filePath, false, 0);
                    }
                }
                else
                {
                    refreshFileListViewRemove(filePath, true);
                }

            }
            else
            {
                // Same toggle as a long press on a file, followed by recomputing the parent
                // folder's state.
                if (mTempShareFileList.containsKey(filePath))
                {
                    mTempShareFileList.remove(filePath);
                    mFileAdapter.setSelectAll(false);
                    mFileAdapter.subSelectCount();
                }
                else
                {
                    mTempShareFileList.put(filePath, 1);
                    mFileAdapter.addSelectCount();
                }
                setParentToPartSelect(file.getParent());
                mFileAdapter.notifyDataSetChanged();
                showSelectItemNo(mFileAdapter.getSelectCount());
                GlobalVariables.setSHAREFILE_MODIFY_FLAG(true);
            }
        }
    }
}
