/*
 * List adapter that shows a folder's entries with a name, a detail line, a selection frame and,
 * for audio, video and image files, a thumbnail. Selection state lives in the shared
 * FileManager.gTempShareFileList map, keyed by path, where value 1 means selected. The constructor
 * reconciles that map for folders and counts selected rows. getView loads missing thumbnails and
 * folder counts in the background; each finished load stores its result in the row's FileDetail
 * and schedules a coalesced notifyDataSetChanged on the adapter's Handler. recycleBitmapInHashMap
 * releases bitmaps and the pool when the list is finished.
 */
package com.huawei.android.dlna.localfileshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.ui.ViewHolder;
import com.huawei.android.dlna.util.BrowseManager;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileAdapter extends BaseAdapter{
    private static final String UNKNOW = "???";
    /**
     * Resolved once at class load from the application context. It fills the plural children
     * string with the placeholder text, shown until a folder's real count arrives.
     */
    private static final String FILE_DETAIL_DEFAULT = String
            .format(DlnaApplication.getDlnaApplicationContext().getResources()
                    .getString(R.string.directory_children), UNKNOW);
    /**
     * getView's background work removes any pending REFRESH_LIST and sends a new one delayed by
     * REFRESH_TIME ms, so loads that finish within 200 ms of each other cause a single redraw.
     */
    private static final int REFRESH_LIST = 0x204;
    private static final int REFRESH_TIME = 200;
    private List<FileDetail> mFileList;
    private FileListActivity mContext;
    /**
     * Refers to the same map as FileManager.gTempShareFileList, so changes made here are visible
     * to every other user of that map.
     */
    private ConcurrentHashMap<String, Integer> mShareFileList;
    private int mSelectFilesNO = 0;
    private FileManager mFileManager;
    private boolean mSelectAll;
    private BrowseManager mBrowseManager = BrowseManager.getInstance();
    /**
     * When false, queued thumbnail tasks still run but return without loading anything.
     */
    private boolean mDownloadThumbnailFlag = true;
    /**
     * While true, getView queues no thumbnail work, so a fast fling does not fill the queue with
     * loads for rows that scroll away.
     */
    private boolean mFastFlingFlag = false;

    private static final int BITMAP_DESIRED = 100;

    private LayoutInflater mInflater = null;

    //LinkedBlockingQueue: allow capacity of infinite
    private BlockingQueue<Runnable> mBlockingQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * This executor also uses mBlockingQueue as its work queue, so a running worker takes tasks
     * that getView put there, not only those passed through executeDownloadBitmapThread. Because
     * the queue is unbounded, ThreadPoolExecutor does not grow past its single core thread.
     */
    private ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 10,
            30, TimeUnit.SECONDS, mBlockingQueue);

    private int[] mPhoto_overlay;
    private int[] mAudio_overlay;
    
    /**
     * Order matters: mFileList and mShareFileList must be set before checkShareFileListStatus and
     * init read them.
     */
    public FileAdapter(FileListActivity context, List<File> list, boolean selectAll) {
        mContext = context;
        mFileList = initFileList(list);
        mFileManager = new FileManager();
        mShareFileList = FileManager.gTempShareFileList;
        checkShareFileListStatus();
        mSelectAll = selectAll;

        mPhoto_overlay = context.getResources().getIntArray(
                R.array.filelist_photo_overlay);
        mAudio_overlay = context.getResources().getIntArray(
                R.array.filelist_audio_overlay);

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        init();
    }

    public void setFastFlingFlag(boolean fastFlingFlag) {
        this.mFastFlingFlag = fastFlingFlag;
    }

    public void setDownloadThumbnailFlag(boolean downloadThumbnailFlag) {
        this.mDownloadThumbnailFlag = downloadThumbnailFlag;
    }

    /**
     * Check the relation between the status of share file list and current file list.
     * Because partital subfile is seleted, All can not be selected.
     * the All of the folder current file list will be selected, which had been
     * partial selected before switching the folders.
     */
    private void checkShareFileListStatus() {
        // For each listed folder, this counts its direct regular files and the shared keys that
        // are files whose parent is that folder, and notes whether the folder itself is a key.
        // Example: folder /a holding x and y, with map {/a:0, /a/x:1, /a/y:1}, gives count 2,
        // matches 2 and a folder key, so /a is set to 1. An empty or null map skips all of this.
        int count = 0;
        int fileNumberInSameDirectiry = 0;
        boolean whetherSelectAll = false;
        if (mShareFileList != null && mShareFileList.size() > 0) {
            for (int i = 0; i < mFileList.size(); i++) {
                FileDetail fileDetail = mFileList.get(i);
                File file = fileDetail.getFile();
                String filePath = file.getAbsolutePath();
                File shareFile = new File(filePath);
                Set<String> shareFileKeySet = mShareFileList.keySet();
                if (shareFile.isDirectory()) {
                    File[] tempFiles = shareFile.listFiles();
                    if (tempFiles == null) {
                        continue;
                    }
                    // count ends up as the number of regular files directly in this folder.
                    count = 0;
                    for (int j = 0; j < tempFiles.length; j++) {
                        if (tempFiles[j].isFile()) {
                            count++;
                        }
                    }

                    Iterator<String> shareFileKeyIterator = shareFileKeySet
                            .iterator();
                    while (shareFileKeyIterator.hasNext()) {
                        String shareFileKey = shareFileKeyIterator.next();
                        // Only shared files whose parent is this folder are counted.
                        if ((new File(shareFileKey)).isFile()
                                && shareFile.getAbsolutePath().equals(
                                        new File(shareFileKey).getAbsoluteFile().getParent())) {
                            fileNumberInSameDirectiry++;
                        }
                        // Set when the folder's own path is a key, whatever its value.
                        if (shareFile.getAbsolutePath().equals(shareFileKey)) {
                            whetherSelectAll = true;
                        }
                    }

                    // A folder with no direct regular files is never changed, since count must be
                    // nonzero.
                    if (count != 0 && fileNumberInSameDirectiry == count) {
                        if (whetherSelectAll) {
                            // ConcurrentHashMap.replace only updates a key that is already
                            // present, so this marks an existing folder entry as selected and
                            // never adds one.
                            mShareFileList.replace(shareFile.getAbsolutePath(),
                                    1);
                            fileNumberInSameDirectiry = 0;
                            whetherSelectAll = false;
                        }
                    } else {
                        fileNumberInSameDirectiry = 0;
                    }
                }
            }
        }
    }

    /**
     * Wraps each File in a fresh FileDetail in list order, so adapter positions match the given
     * list.
     */
    private List<FileDetail> initFileList(List<File> list) {
        List<FileDetail> fList = new ArrayList<FileDetail>();
        for (File f : list) {
            FileDetail fd = new FileDetail();
            fd.setFile(f);
            fList.add(fd);
        }
        return fList;
    }

    /**
     * Recounts mSelectFilesNO as the number of listed rows whose map value is 1; the loop stops
     * once the count exceeds the map size. Lookups use getPath, and getView uses getAbsolutePath,
     * so the two agree only when the listed Files hold absolute paths.
     */
    public void init() {
        mSelectFilesNO = 0;
        for (int k = 0; k < mFileList.size(); k++) {
            String nowFilePath = mFileList.get(k).getFile().getPath();
            Integer value = mShareFileList.get(nowFilePath);
            if (value != null && value == 1) {
                mSelectFilesNO++;
                if (mSelectFilesNO > mShareFileList.size())
                    break;
            }
        }
    }

    /**
    * check the status of current viewing folder whether All has been selected

    * @return boolean : true if All has been selected
    */
    public boolean isSelectAll() {
        return mSelectAll;
    }

    public void setSelectAll(boolean selectAll) {
        mSelectAll = selectAll;
    }
    
    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFileList.get(position).getFile();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Selection is read from the share map by absolute path: value 1 draws the selected frame,
        // and any other value or no entry draws none.
        final FileDetail fileDetail = mFileList.get(position);
        final File file = fileDetail.getFile();
        final String filePath = file.getAbsolutePath();
        boolean select_flag = false;
        String mediaType = "";
        Bitmap thumbnail = null;
        ViewHolder viewHolder;
        Integer selectState = mShareFileList.get(filePath);
        if (selectState != null
                && selectState == 1) {
            select_flag = true;
        }
        
        // New rows are inflated once and their child views cached in a ViewHolder tag. Recycled
        // rows reuse that holder, so every field set below must be set on each call, or the row
        // keeps what a previous position showed.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.filebrowse_itemview,
                    parent,
                    false);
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
            viewHolder.mFileParam2.setVisibility(View.GONE);
            viewHolder.mFooterImage = (ImageView) convertView
                    .findViewById(R.id.outer_fileparam_footerimage);
            viewHolder.mFooterImage.setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Default detail text, set first so a recycled row never keeps an earlier folder's count;
        // folders overwrite it below.
        viewHolder.mFileParam1.setText(R.string.one_file);
        if (file.isDirectory()) {
            mediaType = "file";
            String description = fileDetail.getDescription();
            // A cached description is shown directly. Otherwise the placeholder is shown and a
            // counting thread is started; until one such thread stores the description, each call
            // for this row starts another.
            if (description != null) {
                viewHolder.mFileParam1.setText(description);
            } else {
                viewHolder.mFileParam1.setText(FILE_DETAIL_DEFAULT);
                //get the number of media files in the directory
                getFileDetail(mHandler, fileDetail);
            }
        } else {
            // getFileStyle codes used here: 1 audio, 2 video, 3 image. Any other value leaves
            // mediaType empty and queues no thumbnail.
            if (FileUtil.getFileStyle(file) == 1) {// get audio
                                                   // alblum
                                                   // artwork
                mediaType = "audio";
                // A load is queued only when no bitmap is held (none yet, or the soft reference
                // was cleared), the list is not flinging fast, and no earlier load for this file
                // has come back null.
                if ((fileDetail.getBitmap() == null || fileDetail.getBitmap().get() == null) && !mFastFlingFlag) {
                    if (fileDetail.isHasThumbnailFlag()) {
                        try {
                            // put on the unbounded queue does not block.
                            // executeDownloadBitmapThread then hands the head task to the pool,
                            // which is not necessarily this one.
                            mBlockingQueue.put(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mDownloadThumbnailFlag) {
                                                final Bitmap bm = FileUtil.getAudioThumbnailBitmap(mContext,filePath);
                                                if (null != bm) {
                                                    // Drops any pending refresh and schedules a new one,
                                                    // so a run of finished thumbnails causes one redraw
                                                    // after the last.
                                                    mHandler.removeMessages(REFRESH_LIST);
                                                    fileDetail.setBitmap(new SoftReference<Bitmap>(Util.scaleBitmap(bm, BITMAP_DESIRED)));
                                                    mHandler.sendEmptyMessageDelayed(REFRESH_LIST,REFRESH_TIME);
                                                } else {
                                                    // Records that this file yields no thumbnail, so
                                                    // later getView calls stop queuing loads for it.
                                                    fileDetail.setHasThumbnailFlag(false);
                                                }
                                            }
                                        }
                                    });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        executeDownloadBitmapThread();
                    }
                }

            } else if (FileUtil.getFileStyle(file) == 2) {// get
                                                          // video
                                                          // classification
                                                          // thumbnail
                mediaType = "video";
                if ((fileDetail.getBitmap() == null || fileDetail.getBitmap().get() == null) && !mFastFlingFlag) {
                    if (fileDetail.isHasThumbnailFlag()) {
                        try {
                            mBlockingQueue.put(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mDownloadThumbnailFlag) {
                                                // Same flow as the audio task, but it builds the
                                                // thumbnail from the video at MICRO_KIND size before
                                                // scaling it to BITMAP_DESIRED.
                                                final Bitmap bm = ThumbnailUtils.createVideoThumbnail(
                                                                                file.getAbsolutePath(),
                                                                                MediaStore.Images.Thumbnails.MICRO_KIND);
                                                if (null != bm) {
                                                    mHandler.removeMessages(REFRESH_LIST);
                                                    fileDetail.setBitmap(new SoftReference<Bitmap>(Util.scaleBitmap(bm, BITMAP_DESIRED)));
                                                    mHandler.sendEmptyMessageDelayed(REFRESH_LIST,REFRESH_TIME);
                                                } else {
                                                    fileDetail.setHasThumbnailFlag(false);
                                                }
                                            }
                                        }
                                    });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        executeDownloadBitmapThread();
                    }
                }
            } else if (FileUtil.getFileStyle(file) == 3) {// get
                                                          // image
                                                          // classification
                                                          // thumbnail
                mediaType = "image";
                if ((fileDetail.getBitmap() == null || fileDetail.getBitmap().get() == null) && !mFastFlingFlag) {
                    if (fileDetail.isHasThumbnailFlag()) {
                        try {
                            mBlockingQueue.put(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mDownloadThumbnailFlag) {
                                                // Same flow again, with the platform image thumbnail
                                                // at MICRO_KIND size.
                                                final Bitmap bm = ThumbnailUtils.createImageThumbnail(
                                                        file.getAbsolutePath(),
                                                        MediaStore.Images.Thumbnails.MICRO_KIND);
                                                if (null != bm) {
                                                    mHandler.removeMessages(REFRESH_LIST);
                                                    fileDetail.setBitmap(new SoftReference<Bitmap>(Util.scaleBitmap(bm, BITMAP_DESIRED)));
                                                    mHandler.sendEmptyMessageDelayed(REFRESH_LIST,REFRESH_TIME);
                                                } else {
                                                    fileDetail.setHasThumbnailFlag(false);
                                                }
                                            }
                                        }
                                    });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        executeDownloadBitmapThread();
                    }
                }
            }
        }

        // The soft reference may already be cleared, in which case thumbnail stays null and the
        // default image is drawn.
        if (fileDetail.getBitmap() != null) {
            thumbnail = fileDetail.getBitmap().get();
        }

        viewHolder.mFileName.setText(file.getName());
        if (select_flag) {
            viewHolder.mFrameImage.setImageResource(R.drawable.file_selected);
        } else {
            viewHolder.mFrameImage.setImageDrawable(null);
        }

        // mediaType picks the frame or default image; it is "file" for folders and empty for
        // unclassified files.
        if (thumbnail != null) {
            viewHolder.mFileImage.setImageBitmap(thumbnail);
            mBrowseManager.setFrameImage(viewHolder, mediaType);
        } else {
            mBrowseManager.setDefaultImage(viewHolder, mediaType);
        }
        return convertView;
    }

    /**
     * Recycles each cached bitmap, shuts down the pool and drops the list. It must be the last
     * call on this adapter, since getCount and getView read mFileList.
     */
    public void recycleBitmapInHashMap() {
        for (FileDetail mFD : mFileList) {
            if (mFD.getBitmap() != null) {
                Util.recycleBitmap(mFD.getBitmap().get());
            }
        }
        mExecutor.shutdown();
        mFileList = null;
    }

    /**
     * get the number of files that have already selected
     * @return int: mSelectFilesNO
     */
    public int getSelectCount() {
        // Clamps to zero, because subSelectCount decrements without a lower bound.
        if (mSelectFilesNO < 0) {
            mSelectFilesNO = 0;
        }
        return mSelectFilesNO;
    }

    public void addSelectCount() {
        mSelectFilesNO++;
    }

    public void subSelectCount() {
        mSelectFilesNO--;
    }

    //get the number of media files in the directory
    private void getFileDetail(final Handler handler,final FileDetail fileDetail) {
        // Runs the database count on a new thread per call, keeping it off the thread that called
        // getView.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.removeMessages(REFRESH_LIST);
                String optionStr;
                int sonFileNumbers = mFileManager.getMediaFileNumbersByPathWithDB(fileDetail.getFile().getAbsolutePath());
                // Exactly 1 picks the singular string and any other count picks the plural, e.g. 3
                // gives the directory_children text formatted with 3.
                if (sonFileNumbers==1) {
                    optionStr = mContext.getResources().getString(
                            R.string.directory_child);
                } else {
                    optionStr = mContext.getResources().getString(
                            R.string.directory_children);
                }
                fileDetail.setDescription(String.format(optionStr,
                        sonFileNumbers));
                // Goes through mHandler so that notifyDataSetChanged runs on the adapter's Handler
                // thread, where getView then shows the stored description.
                mHandler.sendEmptyMessageDelayed(REFRESH_LIST,REFRESH_TIME);
            }
        }).start();
    }
    
    /**
     * Moves at most one task from the shared queue into the executor; with an empty queue it does
     * nothing.
     */
    public void executeDownloadBitmapThread() {
        Runnable r = mBlockingQueue.poll();
        if (null != r) {
            mExecutor.execute(r);
        }
    }

    /**
     * Bound to the Looper of the thread that builds the adapter, so REFRESH_LIST redraws there
     * even when sent from worker threads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case REFRESH_LIST:
                notifyDataSetChanged();
                break;
            default:
                break;
            }
        };
    };
}
