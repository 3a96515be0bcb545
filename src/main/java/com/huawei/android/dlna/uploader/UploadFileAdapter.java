/*
 * Backs a list of local files shown for upload selection: each row gets the file name, a selection
 * frame, a child count for folders and a thumbnail for audio, video and image files. getView does
 * no slow work itself: folder counts run on a new thread and thumbnails are queued as tasks for a
 * thread pool, each storing its result in the row's FileDetail. Finished work posts a delayed
 * refresh message to mHandler, which calls notifyDataSetChanged so getView runs again and picks up
 * the stored text or bitmap. Selection state is read from a path-to-flag map shared with the
 * caller, while the selected count is kept separately through the add and sub calls.
 */
package com.huawei.android.dlna.uploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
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
import com.huawei.android.dlna.localfileshare.FileDetail;
import com.huawei.android.dlna.localfileshare.FileManager;
import com.huawei.android.dlna.localfileshare.FileUtil;
import com.huawei.android.dlna.ui.ViewHolder;
import com.huawei.android.dlna.util.BrowseManager;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploadFileAdapter extends BaseAdapter {
    /**
     * Target size handed to Util.scaleBitmap for every thumbnail.
     */
    private static final int BITMAP_DESIRED = 100;

    /**
     * Delay in milliseconds before a posted refresh runs; a new result inside this window replaces
     * the pending refresh.
     */
    private static final int REFRESH_TIME = 200;

    private static final int REFRESH_LIST = 0x204;

    private static final String UNKNOW = "???";

    /**
     * Built once at class load from the application context: the plural child-count string filled
     * with the placeholder, shown while a folder's real count is still being computed.
     */
    private static final String FILE_DETAIL_DEFAULT = String.format(DlnaApplication.getDlnaApplicationContext()
            .getResources().getString(R.string.directory_children), UNKNOW);

    private UploadFileListActivity mContext;

    /**
     * Kept by init, addSelectCount and subSelectCount; it is not recomputed from the map when a
     * single selection changes.
     */
    private int mSelectFilesNO = 0;

    /**
     * Only stored and returned here; no row state in this class depends on it.
     */
    private boolean mSelectAll;

    private List<FileDetail> mFileList;

    /**
     * Absolute path to selection flag, where exactly 1 means selected.
     */
    private ConcurrentHashMap<String, Integer> mShareFileList;

    private boolean mDownloadThumbnailFlag = true;

    /**
     * While true, getView queues no thumbnail work and rows show the default image.
     */
    private boolean mFastFlingFlag = false;

    /**
     * The same queue object is the executor's work queue; getView puts tasks here directly and
     * executeDownloadBitmapThread hands the head task to the executor.
     */
    private BlockingQueue<Runnable> mBlockingQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * Core size 1 with an unbounded queue, so the pool never grows past one thread and thumbnails
     * decode one at a time.
     */
    private ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 10, 30, TimeUnit.SECONDS, mBlockingQueue);

    private LayoutInflater mInflater = null;

    private FileManager mFileManager;

    private int[] mPhoto_overlay;

    private int[] mAudio_overlay;

    private BrowseManager mBrowseManager = BrowseManager.getInstance();

    /**
     * Created without a looper, so it is bound to the thread that builds the adapter; worker
     * threads post REFRESH_LIST here so notifyDataSetChanged runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_LIST:
                    notifyDataSetChanged();
                    break;
            }
        }
    };

    public UploadFileAdapter(UploadFileListActivity context, List<File> list, boolean selectAll,
            ConcurrentHashMap<String, Integer> tempDeleteHashMap) {
        this.mContext = context;
        this.mFileList = initFileList(list);
        this.mFileManager = new FileManager();
        // Stored by reference, so selection changes the caller makes through this map are seen by
        // getView and init.
        this.mShareFileList = tempDeleteHashMap;
        this.mSelectAll = selectAll;
        mPhoto_overlay = context.getResources().getIntArray(R.array.filelist_photo_overlay);
        mAudio_overlay = context.getResources().getIntArray(R.array.filelist_audio_overlay);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        init();
    }

    public void setFastFlingFlag(boolean fastFlingFlag) {
        this.mFastFlingFlag = fastFlingFlag;
    }

    public void setDownloadThumbnailFlag(boolean downloadThumbnailFlag) {
        this.mDownloadThumbnailFlag = downloadThumbnailFlag;
    }

    /**
     * Wraps each File in a fresh FileDetail with no description or bitmap, keeping the order so
     * positions match the caller's list.
     */
    private List<FileDetail> initFileList(List<File> list) {
        List<FileDetail> fList = new ArrayList<FileDetail>();
        FileDetail fd;
        for (File f : list) {
            fd = new FileDetail();
            fd.setFile(f);
            fList.add(fd);
        }
        return fList;
    }

    /**
     * Recounts selected rows: each listed file whose path maps to 1 adds one. For three files
     * mapped to 1, 1 and 0, the count becomes 2.
     */
    public void init() {
        mSelectFilesNO = 0;
        for (int k = 0; k < mFileList.size(); k++) {
            String nowFilePath = mFileList.get(k).getFile().getPath();
            Integer value = mShareFileList.get(nowFilePath);
            if (value != null && value == 1) {
                mSelectFilesNO++;
                if (mSelectFilesNO > mShareFileList.size()) {
                    return;
                }
            }
        }
    }

    public boolean isSelectAll() {
        return mSelectAll;
    }

    public void setSelectAll(boolean selectAll) {
        this.mSelectAll = selectAll;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final FileDetail fileDetail = mFileList.get(position);
        final File file = fileDetail.getFile();
        final String filePath = file.getAbsolutePath();
        boolean select_flag = false;
        Bitmap thumbnail = null;
        String mediaType = "";
        // A missing key or any value other than 1 leaves the row unselected.
        Integer selectState = mShareFileList.get(filePath);
        if (selectState != null && selectState == 1) {
            select_flag = true;
        }
        // Child views are looked up once per inflated row and cached in the ViewHolder tag;
        // recycled rows reuse that holder, so values that vary per row are reset below on every
        // call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.filebrowse_itemview, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mFileImage = (ImageView) convertView.findViewById(R.id.fileimage);
            viewHolder.mFrameImage = (ImageView) convertView.findViewById(R.id.frameimage);
            viewHolder.mFileName = (TextView) convertView.findViewById(R.id.filename);
            viewHolder.mOuterParamLayout = (LinearLayout) convertView.findViewById(R.id.outer_fileparamlayout);
            viewHolder.mFileParam1 = (TextView) convertView.findViewById(R.id.inner_fileparam_text1);
            viewHolder.mFileParam2 = (TextView) convertView.findViewById(R.id.inner_fileparam_text2);
            viewHolder.mFileParam2.setVisibility(View.GONE);
            viewHolder.mFooterImage = (ImageView) convertView.findViewById(R.id.outer_fileparam_footerimage);
            viewHolder.mFooterImage.setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reset first because a recycled view may still show a previous folder's count.
        viewHolder.mFileParam1.setText(R.string.one_file);
        if (file.isDirectory()) {
            mediaType = "file";
            // The count text is cached in the FileDetail; until it is set the placeholder is shown
            // and a background count is started, and its result appears after the delayed refresh.
            String description = fileDetail.getDescription();
            if (description != null) {
                viewHolder.mFileParam1.setText(description);
            } else {
                viewHolder.mFileParam1.setText(FILE_DETAIL_DEFAULT);
                getFileDetail(mHandler, fileDetail);
            }
        } else if (FileUtil.getFileStyle(file) == 1) {
            mediaType = "audio";
            // Work is queued only when no bitmap is held (never loaded, or the SoftReference was
            // cleared under memory pressure) and the list is not flinging; otherwise a later
            // getView call queues it.
            if ((fileDetail.getBitmap() == null || fileDetail.getBitmap().get() == null) && !mFastFlingFlag) {
                // Cleared after a decode returns null, so files without a thumbnail are not
                // retried.
                if (fileDetail.isHasThumbnailFlag()) {
                    try {
                        mBlockingQueue.put(new Runnable() {
                            @Override
                            public void run() {
                                // Checked when the task runs, not when queued; with the flag off
                                // the task ends without a bitmap and without clearing the
                                // thumbnail flag, so the file is queued again on a later getView.
                                if (mDownloadThumbnailFlag) {
                                    // Dropping the pending refresh before posting a new one
                                    // coalesces bursts: if task A posts at 0 ms for 200 ms and
                                    // task B removes it at 50 ms and posts at 100 ms, one refresh
                                    // fires at 300 ms.
                                    mHandler.removeMessages(REFRESH_LIST);
                                    Bitmap bm = FileUtil.getAudioThumbnailBitmap(mContext, filePath);
                                    if (bm != null) {
                                        fileDetail.setBitmap(new SoftReference<Bitmap>(Util.scaleBitmap(bm, BITMAP_DESIRED)));
                                        // The scaled 100 x 100 copy is kept, so the full decoded
                                        // bitmap is released straight away unless it is that copy.
                                        mHandler.sendEmptyMessageDelayed(REFRESH_LIST, REFRESH_TIME);
                                    } else {
                                        fileDetail.setHasThumbnailFlag(false);
                                    }
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Each queued task is paired with one dispatch call, so the queue does not
                    // build up undispatched work.
                    executeDownloadBitmapThread();
                }
            }
        } else if (FileUtil.getFileStyle(file) == 2) {
            mediaType = "video";
            if ((fileDetail.getBitmap() == null || fileDetail.getBitmap().get() == null) && !mFastFlingFlag) {
                if (fileDetail.isHasThumbnailFlag()) {
                    try {
                        mBlockingQueue.put(new Runnable() {
                            @Override
                            public void run() {
                                if (mDownloadThumbnailFlag) {
                                    mHandler.removeMessages(REFRESH_LIST);
                                    Bitmap bm = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                                            MediaStore.Video.Thumbnails.MICRO_KIND);
                                    if (bm != null) {
                                        fileDetail.setBitmap(new SoftReference<Bitmap>(Util.scaleBitmap(bm, BITMAP_DESIRED)));
                                        mHandler.sendEmptyMessageDelayed(REFRESH_LIST, REFRESH_TIME);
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
        } else if (FileUtil.getFileStyle(file) == 3) {
            mediaType = "image";
            // Images over 3,145,728 bytes (3 MiB) are never decoded here and keep the default
            // image.
            if (file.length() <= 3145728L
                    && (fileDetail.getBitmap() == null || fileDetail.getBitmap().get() == null) && !mFastFlingFlag) {
                if (fileDetail.isHasThumbnailFlag()) {
                    try {
                        mBlockingQueue.put(new Runnable() {
                            @Override
                            public void run() {
                                if (mDownloadThumbnailFlag) {
                                    mHandler.removeMessages(REFRESH_LIST);
                                    Bitmap bm = ThumbnailUtils.createImageThumbnail(file.getAbsolutePath(),
                                            MediaStore.Images.Thumbnails.MICRO_KIND);
                                    if (bm != null) {
                                        // To get thumbnail
                                        fileDetail.setBitmap(new SoftReference<Bitmap>(Util.scaleBitmap(bm, BITMAP_DESIRED)));
                                        mHandler.sendEmptyMessageDelayed(REFRESH_LIST, REFRESH_TIME);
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

        // The referent is read once into a local so it cannot be cleared between the check and
        // setImageBitmap.
        if (fileDetail.getBitmap() != null) {
            thumbnail = fileDetail.getBitmap().get();
        }

        viewHolder.mFileName.setText(file.getName());

        // Selection is redrawn on every bind because recycled views keep the previous row's frame.
        if (select_flag) {
            viewHolder.mFrameImage.setImageResource(R.drawable.file_selected);
        } else {
            viewHolder.mFrameImage.setImageDrawable(null);
        }

        // Folders always take the default image, since no bitmap is ever stored for them.
        if (thumbnail != null) {
            viewHolder.mFileImage.setImageBitmap(thumbnail);
            mBrowseManager.setFrameImage(viewHolder, mediaType);
        } else {
            mBrowseManager.setDefaultImage(viewHolder, mediaType);
        }
        return convertView;
    }

    /**
     * Recycles every thumbnail still held, stops the executor from accepting new tasks and drops
     * the list; getCount and getView would then fail on the null list, so this must be the last
     * call on the adapter.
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
     * Clamps to 0 because subSelectCount can drive the counter below zero when more removals than
     * additions are reported.
     */
    public int getSelectCount() {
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

    /**
     * Runs on a new thread per call, outside the pool, so folder counts do not wait behind
     * thumbnail decoding.
     */
    private void getFileDetail(final Handler handler, final FileDetail fileDetail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same debounce as the thumbnail tasks: a pending refresh is replaced by one
                // posted after this count finishes.
                mHandler.removeMessages(REFRESH_LIST);
                int sonFileNumbers = mFileManager.getMediaFileNumbersByPathWithDBForUpload(fileDetail.getFile()
                        .getAbsolutePath());
                // Exactly 1 picks the singular string; 0 or 5 pick the plural one, each formatted
                // with the number.
                fileDetail.setDescription(String.format(sonFileNumbers == 1 ? mContext.getResources().getString(
                        R.string.directory_child) : mContext.getResources().getString(R.string.directory_children),
                        sonFileNumbers));
                mHandler.sendEmptyMessageDelayed(REFRESH_LIST, REFRESH_TIME);
            }
        }).start();
    }

    /**
     * Takes at most one task from the head of the queue and returns quietly when it is empty.
     */
    public void executeDownloadBitmapThread() {
        Runnable runnable = mBlockingQueue.poll();
        if (runnable != null) {
            mExecutor.execute(runnable);
        }
    }
}
