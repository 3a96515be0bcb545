/*
 * Lets the user browse local media folders as a grid and tick files to upload to a media server
 * device chosen by UUID from the launching intent. Selection lives in mTempUploadFileList, which
 * is shared with UploadFileAdapter: a path maps to 1 when it is fully selected, and a folder maps
 * to 0 when only some of its contents are. init loads the root folder list on a worker thread and
 * hands back to the main thread through mHandler; taps open a folder or toggle a file, long
 * presses toggle a whole folder, and back records the folder's state before returning to the root
 * or finishing. showUploadDialog asks for confirmation, and upload then queues every selected
 * regular file with UploadTaskManager.
 */
package com.huawei.android.dlna.uploader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.localfileshare.FileManager;
import com.huawei.android.dlna.ui.DevicesTabActivity;
import com.huawei.android.dlna.util.MemoryManager;

import java.io.File;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.controller.MediaController;

public class UploadFileListActivity extends BaseActivity
{
    public GridView mGridView;
    public FileManager mFileManager;
    public List<File> mRootPathFileList;
    public List<File> mFileList;
    public TextView mPathTV;
    
    private AlertDialog mDialog;
    private ProgressDialog mProgressDialog;
    public UploadFileAdapter mFileAdapter;

    /**
     * Keys are absolute paths. The value 1 means selected (a file, or a folder with everything in
     * it) and 0 means a folder with only some entries selected. Because the map is concurrent, the
     * loops below can add or remove entries while walking its key set without a
     * ConcurrentModificationException.
     */
    public ConcurrentHashMap<String, Integer> mTempUploadFileList = new ConcurrentHashMap<String, Integer>();
    /**
     * mRootPath is the top folder shown and mNowPath is the folder on screen. Whether mNowPath
     * equals mRootPath decides whether back goes up to the root or finishes the activity.
     */
    public String mRootPath = "";
    public String mNowPath = "";

    /**
     * First visible grid position of the root view, saved when a folder is opened so that back can
     * restore the scroll position.
     */
    public int mLashPosition = 0;
    /**
     * Delay in milliseconds after scrolling stops before REFRESH_LIST redraws the grid.
     */
    private static final int REFRESH_TIME = 700;
    /**
     * Message codes handled by mHandler.
     */
    private static final int EXIT = 0;
    private static final int INIT_DO_STH = 1;
    private static final int REFRESH_LIST = 3;

    /**
     * Values of the local flag in backKeyClick: every entry of the folder is selected, or only
     * some are.
     */
    private static final String ALL_BROTHDER = "all";

    private static final String HAS_BROTHDER = "part";

    private static final int INIT_POSITION = 0;
    public String getNowPath()
    {
        return mNowPath;
    }

    /**
     * Shows the loading dialog, then lists the media folders under rootPath on a new thread. The
     * result is only used after INIT_DO_STH arrives on the main thread, so initDoSth must not run
     * before that message.
     */
    public void init(String rootPath)
    {

        showProgressDialog();
        mRootPath = rootPath;
        mFileManager = new FileManager();
        mlocalFileTab = (UploadLocalFileTab) this.getIntent().getSerializableExtra(
                "LocalFileTab_flag");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Cached for the root; refreshFileListView reuses it instead of querying again
                // whenever the root is shown.
                mRootPathFileList = mFileManager.getMediaFolderByRootPathWithDBForUpload(mRootPath);

                mHandler.sendEmptyMessage(INIT_DO_STH);
            }
        }).start();

    }

    /**
     * Runs on the main thread once the root list is ready. It builds the grid at position 0,
     * resolves the target device from the device_UUID extra through MediaController, and dismisses
     * the loading dialog.
     */
    public void initDoSth()
    {
        refreshFileListView(mRootPath, false, INIT_POSITION);

        Intent mIntent = this.getIntent();
        if (mIntent != null)
        {
            mDevice_UUID = mIntent.getStringExtra("device_UUID");
        }

        mUpload_DMS = MediaController.getInstance().getDevice(mDevice_UUID);
        closeProgressDialog();
    }

    /**
     * Tab passed in through the LocalFileTab_flag extra. When present, it owns the selected-count
     * display and the final upload list; otherwise this activity's map is used.
     */
    private UploadLocalFileTab mlocalFileTab;

    public UploadLocalFileTab getLocalFileTab()
    {

        return mlocalFileTab;
    }

    public void showSelectItemNo()
    {
        if (mlocalFileTab != null)
        {
            mlocalFileTab.showNowSelectedNo();
        }
    }

    /**
     * Alternative setup that fixes the root to MemoryManager.SDCard_PATH and resolves the device.
     * It loads no list, builds no view and shows no loading dialog.
     */
    public void noSDCardInit()
    {
        mRootPath = MemoryManager.SDCard_PATH;
        mNowPath = mRootPath;
        mFileManager = new FileManager();
        mlocalFileTab = (UploadLocalFileTab) this.getIntent().getSerializableExtra(
                "LocalFileTab_flag");

        Intent intent = this.getIntent();
        if (intent != null)
        {
            mDevice_UUID = intent.getStringExtra("device_UUID");
        }

        mUpload_DMS = MediaController.getInstance().getDevice(mDevice_UUID);
    }

    /**
     * Rebuilds the whole view for path. When isAllBrother is true, every entry is marked 1 in the
     * map before the new adapter is created, so the adapter starts with all of them ticked.
     * lastPosition is the grid position to scroll to. An empty listing shows the filelist_null
     * layout and leaves mFileAdapter as it was.
     */
    public void refreshFileListView(String path, boolean isAllBrother, int lastPosition)
    {

        mNowPath = path;
        // The root listing comes from the cache filled in init, so the root is never queried
        // twice.
        if (path.equals(mRootPath))
        {
            mFileList = mRootPathFileList;
        }
        else
        {
            mFileList = mFileManager.getMediaFileByPathWithDBForUpload(path);
        }

        if (isAllBrother)
        {
            addAllFileInList();
        }

        if (mFileList.size() > 0)
        {
            setContentView(R.layout.filebrowse_mainview);

            mGridView = (GridView) this.findViewById(R.id.filelist_mainview);

            // Releases the old adapter's bitmaps and nulls the field before the new adapter
            // replaces it.
            recycleBitmap();

            mFileAdapter = new UploadFileAdapter(this, mFileList, isAllBrother, mTempUploadFileList);

            mGridView.setAdapter(mFileAdapter);

            mGridView.setOnScrollListener(mScrollListener);

            mGridView.setSelection(lastPosition);

            showSelectItemNo();

            mGridView.setOnItemClickListener(new FileListOnItemClickListener());

            mGridView.setOnItemLongClickListener(new FileListOnItemLongClickListener());
            // Recomputes select-all from the map, because isAllBrother only says whether entries
            // were just added, not whether every entry is now selected.
            boolean isAll = allBrother();
            
            mFileAdapter.setSelectAll(isAll);
            
        }
        else
        {
            setContentView(R.layout.filelist_null);
        }
    }

    /**
     * Works like refreshFileListView, except that with isAllBrother true it clears the selections
     * of the folder being opened instead of adding them. It is used when the folder has no entry
     * in the map, always queries FileManager, and keeps the grid at the top.
     */
    private void refreshFileListViewRemove(String path, boolean isAllBrother)
    {

        mNowPath = path;
        mFileList = mFileManager.getMediaFileByPathWithDBForUpload(path);

        if (isAllBrother)
        {
            removeAllFileInList();
        }

        if (mFileList.size() > 0)
        {
            setContentView(R.layout.filebrowse_mainview);

            mGridView = (GridView) this.findViewById(R.id.filelist_mainview);

            recycleBitmap();

            mFileAdapter = new UploadFileAdapter(this, mFileList, isAllBrother, mTempUploadFileList);
            mFileAdapter.setSelectAll(false);

            mGridView.setAdapter(mFileAdapter);

            mGridView.setOnScrollListener(mScrollListener);

            showSelectItemNo();

            mGridView.setOnItemClickListener(new FileListOnItemClickListener());

            mGridView.setOnItemLongClickListener(new FileListOnItemLongClickListener());
            
            boolean isAll = allBrother();
            
            mFileAdapter.setSelectAll(isAll);

          
        }
        else
        {
            setContentView(R.layout.filelist_null);
        }
    }

    private ProgressDialog mLoadingProgressDialog;

    @Override
    protected void showProgressDialog()
    {
        mLoadingProgressDialog = ProgressDialog.show(this, this.getResources().getString(
                R.string.common_dialog_title_text_tip), this.getResources().getString(
                R.string.loading_wait), true);
        mLoadingProgressDialog.show();
    }

    @Override
    protected void closeProgressDialog()
    {
        if (mLoadingProgressDialog != null)
        {
            // The dismiss is skipped when the activity is finishing or the dialog is no longer
            // showing, since INIT_DO_STH can arrive after the user has left.
            if (!this.isFinishing() && mLoadingProgressDialog.isShowing())
            {
                mLoadingProgressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
    /**
     * Toggles every entry of the current folder. Deselecting removes the folder's entries and
     * redraws; selecting adds them, redraws with all entries ticked and marks the folder itself 1.
     * In both cases the folder's mark is then recomputed and the contents of folder keys are
     * expanded into the map.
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
                mTempUploadFileList.put(mNowPath, 1);
            }
            setParentToPartSelect(mNowPath);

            refreshTempUploadFileList();
            showSelectItemNo();
        }
    }
    
    /**
     * For every folder key in the map with value 1, adds each media file path that
     * FileManager reports under it with value 1, so a fully selected folder also selects its files. Puts
     * made during the walk are allowed by the concurrent map, but new keys may or may not be
     * visited in the same pass.
     */
    private void refreshTempUploadFileList()
    {

        Set<String> tempShareFileList = ((AbstractMap<String, Integer>) mTempUploadFileList).keySet();
        
        for (String filePath : tempShareFileList)
        {
            File file = new File(filePath);

            if (file.isDirectory() && Integer.valueOf(1).equals(mTempUploadFileList.get(filePath)))
            {
                
                List<String> tempList = mFileManager.getMediaFilePathByPathWithDBForUpload(filePath);
                for (String sonFilePath : tempList)
                {
                    
                    mTempUploadFileList.put(sonFilePath, 1);
                }
            }
        }
    }

    /**
     * Pauses thumbnail loading while the grid moves and schedules one redraw REFRESH_TIME ms after
     * it settles. Any pending redraw is cancelled when scrolling starts again, so a quick
     * stop-and-go produces only one redraw.
     */
    protected AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if (mFileAdapter != null)
            {
                switch (scrollState)
                {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mFileAdapter.setFastFlingFlag(true);
                        mFileAdapter.setDownloadThumbnailFlag(false);
                        mHandler.removeMessages(REFRESH_LIST);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        mFileAdapter.setFastFlingFlag(false);
                        mFileAdapter.setDownloadThumbnailFlag(true);
                        mHandler.sendEmptyMessageDelayed(REFRESH_LIST, REFRESH_TIME);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mFileAdapter.setFastFlingFlag(false);
                        mFileAdapter.setDownloadThumbnailFlag(false);
                        mHandler.removeMessages(REFRESH_LIST);
                        break;
                    default:
                        break;
                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount)
        {

        }
    };
    
    /**
     * Consumes every key release, returning true even for keys other than back.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                
                backKeyClick();
                
                break;
            
            default:
                break;
        }
        return true;
    }
    
    /**
     * Before leaving a folder, records its state under mNowPath: the entry is removed when nothing
     * inside is selected, set to 0 when some entries are, and set to 1 when all are. At the root
     * this then finishes the activity, and an empty root finishes at once. In any other folder it
     * returns straight to the root at mLashPosition, whatever the depth.
     */
    public void backKeyClick()
    {
        if (mNowPath.equals(mRootPath))
        {
            if ((mFileList == null) || (mFileList.size() <= 0))
            {
                mHandler.sendEmptyMessage(EXIT);
                return;
            } 

            String mFatherFlag = "";
            // Example: for a folder of 3 files with 2 of them in the map, allBrother is false and
            // hasBrother is true, so the folder is stored as 0.
            if (allBrother())
            {
                mFatherFlag = ALL_BROTHDER;
            }
            else if (hasBrother())
            {
                mFatherFlag = HAS_BROTHDER;
            }

            if (mFatherFlag.equals(""))
            {
                if (mTempUploadFileList.containsKey(mNowPath))
                {
                    mTempUploadFileList.remove(mNowPath);
                }

            }
            else if (mFatherFlag.equals(HAS_BROTHDER))
            {
                mTempUploadFileList.put(mNowPath, 0);
            }
            else if (mFatherFlag.equals(ALL_BROTHDER))
            {
                if (!mTempUploadFileList.containsKey(mNowPath))
                {
                    mTempUploadFileList.put(mNowPath, 1);
                }
            }

            mHandler.sendEmptyMessage(EXIT);
            
        }
        else
        {
            // An empty subfolder leaves its mark untouched and only returns to the root.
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

                if (mFatherFlag.equals(""))
                {
                    if (mTempUploadFileList.containsKey(mNowPath))
                    {
                        mTempUploadFileList.remove(mNowPath);
                    }

                }
                else if (mFatherFlag.equals(HAS_BROTHDER))
                {
                    mTempUploadFileList.put(mNowPath, 0);
                }
                else if (mFatherFlag.equals(ALL_BROTHDER))
                {
                    // Both branches store 1, which overwrites a previous 0.
                    if (!mTempUploadFileList.containsKey(mNowPath))
                    {
                        mTempUploadFileList.put(mNowPath, 1);
                    }
                    else
                    {
                        mTempUploadFileList.put(mNowPath, 1);
                    }
                }

            }
            
            
            refreshFileListView(mRootPath, false, mLashPosition);
            
        }
    }
    
    /**
     * Runs on the main thread, which is why the worker in init posts INIT_DO_STH here instead of
     * touching views itself.
     */
    public Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
                case EXIT:
                    finish();
                    break;
                case INIT_DO_STH:
                    initDoSth();

                    break;
                case REFRESH_LIST:
                    if (mFileAdapter != null)
                    {
                        mFileAdapter.notifyDataSetChanged();
                    }
                    
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * On return to this activity, redraws and re-initialises the adapter and refreshes the tab's
     * count so that they reflect the map again.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (mFileAdapter != null)
        {
            mFileAdapter.notifyDataSetChanged();

            mFileAdapter.init();
            
            showSelectItemNo();
        }
    }

   /**
    * Marks every entry of the current list 1, overwriting any 0 a subfolder had, and flags the
    * adapter as all-selected. It dereferences mFileAdapter, so an adapter must exist.
    */
   public  void addAllFileInList()
    {
        mFileAdapter.setSelectAll(true);
        for (int n = 0; n < mFileList.size(); n++)
        {
            
            mTempUploadFileList.put(mFileList.get(n).getAbsolutePath(), 1);

        }
    }

    /**
     * Redraws first, then reads the adapter's running count; returns 0 when no adapter exists.
     */
    public int getSelectItem()
    {
        int selectCount = 0;
        if (mFileAdapter != null)
        {
            mFileAdapter.notifyDataSetChanged();
            selectCount = mFileAdapter.getSelectCount();
        }
        return selectCount;
    }

    /**
     * Deselects the current folder. At the two storage roots, every key that contains that root
     * path anywhere is removed. Elsewhere, the parent of the first entry stands for the folder,
     * and the keys removed are the folder's own entry plus the files directly in it, while
     * subfolder keys stay. An empty list only clears the select-all flag.
     */
    private void removeAllFileInList()
    {
        mFileAdapter.setSelectAll(false);
        
        if (mFileList.size() > 0)
        {
            boolean isRootPaht = false;
            String mFatherPath;
            if (this.getNowPath().equals(MemoryManager.SD))
            {
                mFatherPath = MemoryManager.SD;
                isRootPaht = true;
            }
            else if (this.getNowPath().equals(MemoryManager.HWUserData))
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

            Iterator<String> mIterator = ((AbstractMap<String, Integer>) mTempUploadFileList).keySet().iterator();

            if (isRootPaht)
            {
                if (mFatherPath.equals(MemoryManager.SD))
                {
                    while (mIterator.hasNext())
                    {
                        String pCurKey = mIterator.next();
                        // This is a substring match, so a key only needs to contain
                        // MemoryManager.SD, not start with it.
                        if (pCurKey.indexOf(MemoryManager.SD) > -1)
                        {
                            mIterator.remove();
                        }
                    }
                }
                else
                {
                    while (mIterator.hasNext())
                    {
                        String pCurKey = mIterator.next();
                        if (pCurKey.indexOf(MemoryManager.HWUserData) > -1)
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
                    String pCurKey = mIterator.next();
                    File file = new File(pCurKey);
                    // && binds tighter than ||, so a key is removed when it is a non-folder
                    // directly inside mFatherPath or is mFatherPath itself. Example: with
                    // mFatherPath /a, the keys /a/x.mp3 and /a are removed, but /a/sub and
                    // /a/sub/y.mp3 stay.
                    if (file.getParent().equals(mFatherPath) && !file.isDirectory()
                            || file.getAbsolutePath().equals(mFatherPath))
                    {
                        mIterator.remove();
                    }
                }
            }
        }
        
        
    }

    /**
     * Returns true as soon as any entry of the current list is in the map, whatever its value.
     * When none is, it also clears the adapter's select-all flag. With no list or no adapter, it
     * returns false without touching anything.
     */
    private boolean hasBrother()
    {
        if (mFileList != null && mFileAdapter != null)
        {
            for (int n = 0; n < mFileList.size(); n++)
            {
                
                if (mTempUploadFileList.containsKey(mFileList.get(n).getAbsolutePath()))
                {
                    return true;
                }
            }
            mFileAdapter.setSelectAll(false);
        }
        
        return false;
    }

    /**
     * Returns true only when every entry of the current list is in the map with a value other than
     * 0, so a partly selected subfolder blocks it. On true it sets the adapter's select-all flag.
     * An empty list returns true.
     */
    public boolean allBrother()
    {
        for (int n = 0; n < mFileList.size(); n++)
        {
            String mNowTempPath = mFileList.get(n).getAbsolutePath();
            
            if (mTempUploadFileList != null && mNowTempPath != null
                    && !mTempUploadFileList.containsKey(mNowTempPath))
            {
                return false;
            }

            if (mTempUploadFileList != null && mNowTempPath != null
                    && mTempUploadFileList.get(mNowTempPath) != null
                    && mTempUploadFileList.get(mNowTempPath) == 0)
            {
                return false;
            }
        }
        mFileAdapter.setSelectAll(true);
        return true;

    }
    
    /**
     * Target server resolved from mDevice_UUID; the dialog reads its friendly name and upload
     * queues tasks against it.
     */
    private Device mUpload_DMS;
    private String mDevice_UUID;
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        this.recycleBitmap();
    }

    /**
     * Frees the adapter's cached thumbnails and drops the adapter. A new adapter must be set
     * before any code that dereferences mFileAdapter runs.
     */
    public void recycleBitmap()
    {
        if (mFileAdapter != null)
        {
            mFileAdapter.recycleBitmapInHashMap();
            mFileAdapter = null;
        }
    }
    
    /**
     * The action bar home button behaves like back; other items go to the superclass, but the
     * method always returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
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
     * Only refreshes the tab's selected count.
     */
    public void refreshList(String witchTab)
    {
        showSelectItemNo();
    }

    public void showNowSelectedNo(int number)
    {
        
    }
    
    /**
     * Compares the adapter's running count with the list size. The count is adjusted by the click
     * handlers, not recomputed from the map.
     */
    public boolean isSelectAll()
    {
        if (mFileAdapter != null && mFileList != null)
        {
            int selecedNo = mFileAdapter.getSelectCount();
            int listNo = mFileList.size();
            if (selecedNo == listNo)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Recomputes a folder's mark after a change inside it. At the two storage roots no mark is
     * stored; only the select-all flag is set, from whether every listed entry is in the map.
     * Elsewhere, a folder with keys beneath it gets 1 if all its files are fully selected and 0
     * otherwise.
     */
    public void setParentToPartSelect(String keyPath)
    {
        if (keyPath.equals(MemoryManager.SDCard_PATH)
                || keyPath.equals(MemoryManager.getHWUserData()))
        {
            Iterator<File> iterator = mFileList.iterator();
            boolean isSelectAll = true;
            while (iterator.hasNext())
            {
                File curFile = iterator.next();
                if (!mTempUploadFileList.containsKey(curFile.getAbsolutePath()))
                {
                    isSelectAll = false;
                    break;
                }
            }

            mFileAdapter.setSelectAll(isSelectAll);

            return;
        }
        else
        {
            if (hasBorthder(keyPath))
            {
                if (isAllBrother(keyPath)
                        && !keyPath.equals(MemoryManager.SDCard_PATH)
                        && !keyPath.equals(MemoryManager.getHWUserData()))
                {
                    mTempUploadFileList.put(keyPath, 1);
                }
                else
                {
                    mTempUploadFileList.put(keyPath, 0);
                }
            }
            else
            {
                // With nothing selected beneath keyPath, the key for keyPath itself is removed.
                mTempUploadFileList.remove(keyPath);
            }
            
        }
    }
    
    /**
     * Prefix test over the map's keys, excluding path itself. A separator is required after path,
     * so /a/b matches a key /a/b/c but not /a/bc.
     */
    public boolean hasBorthder(String path)
    {
        Set<String> shareFileSet = ((AbstractMap<String, Integer>) mTempUploadFileList).keySet();
        for (String str : shareFileSet)
        {
            if (str.startsWith(path + "/") && !str.equals(path))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same test as allBrother, but over a fresh FileManager listing of path rather than the list
     * on screen. An empty listing counts as all selected, and a true result also sets the
     * adapter's select-all flag even when path is not the folder displayed.
     */
    private boolean isAllBrother(String path)
    {

        List<File> fileList = mFileManager.getMediaFileByPathWithDBForUpload(path);

        for (int n = 0; n < fileList.size(); n++)
        {
            String mNowTempPath = fileList.get(n).getAbsolutePath();

            if (mTempUploadFileList != null && !mTempUploadFileList.containsKey(mNowTempPath))
            {
                return false;
            }

            if (mTempUploadFileList != null && mTempUploadFileList.get(mNowTempPath) != null
                    && mTempUploadFileList.get(mNowTempPath) == 0)
            {
                return false;
            }
        }
        
        mFileAdapter.setSelectAll(true);
        return true;

    }

    /**
     * Builds the confirmation message from the selected count, the server's friendly name and a
     * wording picked by count. The count comes from the tab, or without a tab from the selection.
     */
    public void showUploadDialog()
    {
        String DMS_Name = "";
        String DMS_SlFile = "";
        if (mUpload_DMS != null)
        {
            DMS_Name = mUpload_DMS.getFriendlyName();
        }
       
        int uploadFileNum = getSelectedFileNum();

        try
        {
            // Counts 3 and 4 share one string, while 0 and anything above 4 take file_4. If a
            // lookup throws, the wording stays empty and the dialog still opens.
            switch (uploadFileNum)
            {
                case 1:
                    DMS_SlFile = this.getResources().getString(R.string.MultiUpload_dialog_file_1);
                    break;
                case 2:
                    DMS_SlFile = this.getResources().getString(R.string.MultiUpload_dialog_file_2);
                    break;
                case 3:
                    DMS_SlFile = this.getResources().getString(R.string.MultiUpload_dialog_file_3);
                    break;
                case 4:
                    DMS_SlFile = this.getResources().getString(R.string.MultiUpload_dialog_file_3);
                    break;

                default:
                    DMS_SlFile = this.getResources().getString(R.string.MultiUpload_dialog_file_4);
                    break;
            }
        }
        catch (Exception exception)
        {
           
        }

        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.common_dialog_title_text_tip)
                .setMessage(
                        String.format(
                                this.getResources().getString(
                                        R.string.MultiUpload_dialog_content_emotion),
                                uploadFileNum, DMS_Name, DMS_SlFile))
                .setPositiveButton(R.string.common_dialog_btn_text_ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // On OK, the files are queued, the device tab is brought to the front with
                        // everything above it cleared, and the selection map is emptied so a later
                        // selection starts fresh.
                        upload();
                        Intent intent = new Intent(UploadFileListActivity.this, DevicesTabActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        UploadFileListActivity.this.startActivity(intent);
                        mTempUploadFileList.clear();

                    }
                })
                .setNegativeButton(R.string.common_dialog_btn_text_cancel, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                }).create();

        mDialog.show();
    }
    
    /**
     * The tab's count, or without a tab the regular files of the selection (its folder keys are
     * not uploaded).
     */
    private int getSelectedFileNum()
    {
        if (mlocalFileTab != null)
        {
            return mlocalFileTab.getUploadFileNum();
        }
        int num = 0;
        for (String path : mTempUploadFileList.keySet())
        {
            if (new File(path).isFile())
            {
                num++;
            }
        }
        return num;
    }

    /**
     * Queues one task per selected path that is a regular file when a target device was resolved;
     * folder keys are skipped because
     * their files are keys of their own. With a tab, its list and count are used and the tab
     * leaves action mode. Without one, the map's keys are used and this activity finishes.
     */
    private void upload()
    {
        UploadTaskManager uploadMgr = UploadTaskManager.getInstance();
        
        Set<String> uploadList = null;
        int uploadNo = getSelectedFileNum();
        if (mlocalFileTab != null)
        {
            uploadList = mlocalFileTab.getUploadFileList();
        }
        else
        {
            uploadList = ((AbstractMap<String, Integer>) mTempUploadFileList).keySet();
        }
            
        for (String uploadFilePath : uploadList)
        {
            File file = new File(uploadFilePath);
            if (file.isFile() && mUpload_DMS != null)
            {
                uploadMgr.addUploadTask(mUpload_DMS, uploadFilePath);
            }
        }
        if (mlocalFileTab != null)
        {
            mlocalFileTab.cancelActionMode();
        }
        else
        {
            finish();
        }
        if (mUpload_DMS != null)
        {
            Toast.makeText(
                    this,
                    String.format(
                            this.getResources().getString(R.string.MultiUploading_content_emotion),uploadNo,
                            mUpload_DMS.getFriendlyName()), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * A long press toggles a whole folder, or a single file, without opening it.
     */
    class FileListOnItemLongClickListener implements AdapterView.OnItemLongClickListener
    {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            
            File file = mFileList.get(position);
            final String filePath = file.getAbsolutePath();
            if (file.isDirectory())
            {
                Set<String> tempShareFileList;
                
                // Only a folder marked 1 is cleared; a partly selected folder (0) or an absent one
                // becomes fully selected.
                if (mTempUploadFileList.containsKey(filePath)
                        && mTempUploadFileList.get(filePath) == 1)
                {
                    // Clearing drops the folder key and its direct file children, while keys in
                    // deeper subfolders remain.
                    mTempUploadFileList.remove(filePath);
                    mFileAdapter.setSelectAll(false);
                    mFileAdapter.subSelectCount();
                    tempShareFileList = ((AbstractMap<String, Integer>) mTempUploadFileList).keySet();
                    Iterator<String> mIterator = tempShareFileList.iterator();
                    while (mIterator.hasNext())
                    {
                        String path = mIterator.next();
                        
                        File aFile = new File(path);

                        if (aFile.getParent().equals(filePath) && !aFile.isDirectory())
                        {
                            mIterator.remove();
                        }
                    }
                }
                else
                {
                    mTempUploadFileList.put(filePath, 1);

                    // FileManager lists the media file paths under the folder, and each one is
                    // marked 1.
                    List<String> mSonList = mFileManager
                            .getMediaFilePathByPathWithDBForUpload(filePath);

                    for (String sonName : mSonList)
                    {
                        mTempUploadFileList.put(sonName, 1);
                    }

                    mFileAdapter.addSelectCount();
                }

                // The folder just toggled lies in mNowPath, so that folder's mark is recomputed.
                setParentToPartSelect(mNowPath);
            }
            else
            {
                if (mTempUploadFileList.containsKey(filePath))
                {
                    mTempUploadFileList.remove(filePath);
                    mFileAdapter.setSelectAll(false);
                    mFileAdapter.subSelectCount();
                }
                else
                {
                    mTempUploadFileList.put(filePath, 1);
                    mFileAdapter.addSelectCount();
                }

                setParentToPartSelect(file.getParent());
            }

            mFileAdapter.notifyDataSetChanged();
            showSelectItemNo();
            return true;
        }
        
    }
    
    /**
     * A tap opens a folder or toggles a file. mNowPath is set to the tapped item's parent first,
     * so the calls that follow see the folder being shown.
     */
    class FileListOnItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            File file = mFileList.get(position);
           
            String filePath = file.getAbsolutePath();
            mNowPath = file.getParent();
            if (file.isDirectory())
            {

                showSelectItemNo();
                mLashPosition = mGridView.getFirstVisiblePosition();
                // The folder's stored mark decides how it opens: 1 ticks every entry, 0 keeps
                // existing selections, and no entry clears any leftover selections of its files.
                if (mTempUploadFileList.containsKey(filePath))
                {
                    if (mTempUploadFileList.get(filePath) == 1)
                    {
                        refreshFileListView(filePath, true, INIT_POSITION);
                    }
                    else
                    {
                        refreshFileListView(filePath, false, INIT_POSITION);
                    }
                }
                else
                {
                    refreshFileListViewRemove(filePath, true);
                }
            }
            else
            {
                if (mTempUploadFileList.containsKey(filePath))
                {
                    mTempUploadFileList.remove(filePath);
                    mFileAdapter.setSelectAll(false);
                    mFileAdapter.subSelectCount();
                }
                else
                {
                    mTempUploadFileList.put(filePath, 1);
                   
                    mFileAdapter.addSelectCount();
                }
                // After a file is toggled, the current folder's mark is recomputed, with the
                // adapter count moved by one in step with the map.
                setParentToPartSelect(mNowPath);
                mFileAdapter.notifyDataSetChanged();
                showSelectItemNo();
            }
        }
    }
}
