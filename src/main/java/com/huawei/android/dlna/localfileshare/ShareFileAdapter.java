/*
 * Shows the files of one directory as list rows and loads thumbnails for audio, video and image
 * files on a background pool. getView fills each row; for a media file without a live cached
 * bitmap it queues a decode task and hands one queued task to the executor. A finished task stores
 * a scaled bitmap in the row's FileDetail and posts REFRESH_LIST. The handler then redraws the
 * list, and getView picks up the cached bitmap. In multi-choice mode, rows whose path is in the
 * selected list get a selection mark, and recycleBitmapInHashMap tears the adapter down.
 */
package com.huawei.android.dlna.localfileshare;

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
import com.huawei.android.dlna.ui.ViewHolder;
import com.huawei.android.dlna.util.BrowseManager;
import com.huawei.android.dlna.util.MemoryManager;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cybergarage.upnp.std.av.server.MediaServer;

//显示路径下的文件目录
public class ShareFileAdapter extends BaseAdapter {
	/**
	 * One FileDetail per file, in the order of the list given to the constructor; it caches each
	 * row's thumbnail and directory description.
	 */
	private List<FileDetail> mFileList;

	private String mNowPath;
	private String mMyServerName;

	private ShareLocalFileActivity mContext;

	private LayoutInflater mInflater;

	/**
	 * Read by each task when it runs, not when it is queued, so clearing it makes tasks still
	 * waiting in the queue do nothing.
	 */
	private boolean mDownloadThumbnailFlag = true; // 下载缩略图标志

	/**
	 * While true, getView queues no thumbnail tasks, so rows shown during a fling keep the default
	 * icon until they are drawn again.
	 */
	private boolean mFastFlingFlag = false; // 快速滑动标志，true表示正快速滑动，不应下载图片/视频/音频文件的缩略图

	private static final int REFRESH_LIST = 0x205;

	private static final int BITMAP_DESIRED = 100;

	/**
	 * getView puts decode tasks here, and executeDownloadBitmapThread polls from it; the executor
	 * below also uses it as its own work queue.
	 */
	private BlockingQueue<Runnable> mBlockingQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Because the queue is unbounded, the pool never grows past its single core thread, so
	 * thumbnails are decoded one at a time.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 10, 30, TimeUnit.SECONDS,
			mBlockingQueue);

	private BrowseManager mBrowseManager = BrowseManager.getInstance();
	
	private FileManager mFileManager;
	
	/**
	 * Absolute paths of the files chosen in multi-choice mode; getView checks membership with
	 * contains, so each path is matched by string equality.
	 */
	private ArrayList<String> mDeleteFileList = new ArrayList<String>();

	/**
	 * 获得当前已经选中的文件列表
	 * 
	 * @return 已选中文件的路径列表
	 */
	public ArrayList<String> getmDeleteFileList() {
		// Returns the live list, not a copy, so callers that add or remove paths change which rows
		// getView marks as selected.
		return mDeleteFileList;
	}

	/**
	 * 设置是否快速滑动
	 * 
	 * @param fastFlingFlag
	 */
	public void setFastFlingFlag(boolean fastFlingFlag) {
		this.mFastFlingFlag = fastFlingFlag;
	}

	/**
	 * 设置是否下载缩略图
	 * 
	 * @param downloadThumbnailFlag
	 */
	public void setDownloadThumbnailFlag(boolean downloadThumbnailFlag) {
		this.mDownloadThumbnailFlag = downloadThumbnailFlag;
	}

	public ShareFileAdapter(ShareLocalFileActivity context, List<File> list, String nowPath) {
		mContext = context;
		// A null list gives an empty adapter rather than an exception.
		mFileList = initFileList(list);
		mFileManager = new FileManager();
		mNowPath = nowPath;
		// Read once here, so every row shows the server name as it was when the adapter was built.
		mMyServerName = MediaServer.getInstance().getFriendlyName();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Wraps each File in a new FileDetail with no cached bitmap or description.
	 */
	private List<FileDetail> initFileList(List<File> list) {
		List<FileDetail>fList = new ArrayList<FileDetail>();
		if (null != list) {
			for (File f : list) {
				FileDetail fd = new FileDetail();
				fd.setFile(f);
				fList.add(fd);
			}
		}
		return fList;
	}

	@Override
	public int getCount() {
		/*
		 * 目录列表的视图最后一项插入一个的伪列表项，用于“增加目录”功能。 SD卡目录下和手机存储目录下才允许创建目录。
		 */
		if (!mContext.ismMenuMultipeChoiceFlag()
				&& (mNowPath.equals(MemoryManager.SD) || mNowPath
						.equals(MemoryManager.HWUserData))) {
			// For example, 5 files under the SD root give 6 rows, and the sixth is the
			// add-directory row.
			return mFileList.size() + 1;
		} else {
			return mFileList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		/*
		 * 目录列表的视图最后一项插入一个的伪列表项，用于“增加目录”功能。 SD卡目录下和手机存储目录下才允许创建目录。
		 */
		if (position == getCount() - 1
				&& !mContext.ismMenuMultipeChoiceFlag()
				&& (mNowPath.equals(MemoryManager.SD) || mNowPath
						.equals(MemoryManager.HWUserData))) {
			// Uses the same condition as getCount, so the extra add-directory row maps to null
			// instead of an index past the end of mFileList.
			return null;
		} else {
			return (mFileList.get(position).getFile());
		}

	}
	
	/**
	 * Same as getItem but returns the FileDetail, with its cached bitmap and description, instead
	 * of the bare File.
	 */
	public Object getItemFileDetail(int position) {
		/*
		 * 目录列表的视图最后一项插入一个的伪列表项，用于“增加目录”功能。 SD卡目录下和手机存储目录下才允许创建目录。
		 */
		if (position == getCount() - 1
				&& !mContext.ismMenuMultipeChoiceFlag()
				&& (mNowPath.equals(MemoryManager.SD) || mNowPath
						.equals(MemoryManager.HWUserData))) {
			return null;
		} else {
			return (mFileList.get(position));
		}

	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		/* 文件是否选中的标识 */
		boolean select_flag = false;
		File file;
		FileDetail fileDetail;
		Bitmap bitmap = null;
		String mediaType = "";
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.filebrowse_itemview, parent, false);
			viewHolder = new ViewHolder();

			viewHolder.mFileImage = (ImageView) convertView.findViewById(R.id.fileimage);
			viewHolder.mFrameImage = (ImageView) convertView.findViewById(R.id.frameimage);
			viewHolder.mFileName = (TextView) convertView.findViewById(R.id.filename);
			viewHolder.mOuterParamLayout = (LinearLayout) convertView
					.findViewById(R.id.outer_fileparamlayout);
			viewHolder.mFileParam1 = (TextView) convertView.findViewById(R.id.inner_fileparam_text1);
			viewHolder.mFileParam2 = (TextView) convertView.findViewById(R.id.inner_fileparam_text2);
			viewHolder.mFooterImage = (ImageView) convertView
					.findViewById(R.id.outer_fileparam_footerimage);

			convertView.setTag(viewHolder);
		} else {
			// A recycled row reuses its holder, so every field set below must be set again or it
			// keeps the previous file's content.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		/*
		 * 目录列表的视图最后一项插入一个的伪列表项，用于“增加目录”功能。 SD卡目录下和手机存储目录下才允许创建目录。
		 */
		if (position == getCount() - 1
				&& !mContext.ismMenuMultipeChoiceFlag()
				&& (mNowPath.equals(MemoryManager.SD) || mNowPath
						.equals(MemoryManager.HWUserData))) {
			// 设置默认图标
			viewHolder.mFrameImage.setImageResource(R.drawable.icon_folder_add);
			// Clears the name left behind when a recycled file row becomes the add-directory row.
			viewHolder.mFileName.setText("");
			// 隐藏文件描述区域
			viewHolder.mOuterParamLayout.setVisibility(View.INVISIBLE);
		} else {
			fileDetail = mFileList.get(position);
			file = fileDetail.getFile();
			final String filePath = file.getAbsolutePath();

			// 显示文件描述区域
			viewHolder.mOuterParamLayout.setVisibility(View.VISIBLE);

			// 判断该文件是否已经被选择
			if (mContext.ismMenuMultipeChoiceFlag() && mDeleteFileList.contains(filePath))
				select_flag = true;

			if (file.isDirectory()) {
				mediaType = "file";
				String detail =  fileDetail.getDescription();
				if(null ==  detail){
					// Counted only once per directory, and the formatted text is cached on the
					// FileDetail; for example, a count of 1 picks directory_child and a count of 3
					// picks directory_children.
					int sonFileNumbers = mFileManager.getSharedMediaFileNumbersByPath(file.getAbsolutePath());
					detail = String.format(
							sonFileNumbers == 1 ? mContext.getResources().getString(R.string.directory_child)
									: mContext.getResources().getString( R.string.directory_children),
							sonFileNumbers);
					fileDetail.setDescription(detail);
				}
				viewHolder.mFileParam2.setText(detail);

			} else if (FileUtil.getFileStyle(file) == 1) {// 音频
				mediaType = "audio";
				// 加载音频文件的缩略图
				if (fileDetail.getBitmap() == null || fileDetail.getBitmap().get() == null) {
					// A FileDetail marked as having no thumbnail is never queued again, and one
					// whose bitmap is still reachable needs no task.
					if (!mFastFlingFlag && fileDetail.isHasThumbnailFlag()) {
						try {
							// put on an unbounded LinkedBlockingQueue does not block, so the
							// InterruptedException branch only logs.
							mBlockingQueue.put(new Runnable() {
								public void run() {
									if (mDownloadThumbnailFlag) {
										Bitmap bitmap = FileUtil.getAudioThumbnailBitmap(
												mContext, filePath);
										if (bitmap != null) {
											// 缩略图放入缓存
											fileDetail.setBitmap(new SoftReference<Bitmap>(Util.scaleBitmap(bitmap, BITMAP_DESIRED)));
											// Sent from the pool thread; the handler moves the
											// refresh onto its own looper thread.
											mHandler.sendEmptyMessage(REFRESH_LIST);
										} else {
											// 没缩略图，标记此文件没缩略图，下次就不会再去下载了
											fileDetail.setHasThumbnailFlag(false);
										}
									}
								}
							});
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Polls the head of the queue, which may be an older task than the one
						// just put.
						executeDownloadBitmapThread();
					}
				}
				viewHolder.mFileParam2.setText(R.string.one_file);
			} else if (FileUtil.getFileStyle(file) == 2) {// 视频
				mediaType = "video";
				// 加载视频文件的缩略图
				if (fileDetail.getBitmap() == null || fileDetail.getBitmap().get() == null) {
					if (!mFastFlingFlag && fileDetail.isHasThumbnailFlag()) {
						try {
							mBlockingQueue.put(new Runnable() {
								public void run() {
									if (mDownloadThumbnailFlag) {
										Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
												file.getAbsolutePath(),
												MediaStore.Images.Thumbnails.MICRO_KIND);
										if (bitmap != null) {
											// 缩略图放入缓存
											fileDetail.setBitmap(new SoftReference<Bitmap>(Util.scaleBitmap(bitmap, BITMAP_DESIRED)));
											mHandler.sendEmptyMessage(REFRESH_LIST);
										} else {
											// 没缩略图，标记此文件没缩略图，下次就不会再去下载了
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
				viewHolder.mFileParam2.setText(R.string.one_file);
			} else if (FileUtil.getFileStyle(file) == 3) {// 图片
				mediaType = "image";
				// 加载图片文件的缩略图
				if (fileDetail.getBitmap() == null || fileDetail.getBitmap().get() == null) {
					if (!mFastFlingFlag && fileDetail.isHasThumbnailFlag()) {
						try {
							mBlockingQueue.put(new Runnable() {
								public void run() {
									if (mDownloadThumbnailFlag) {
										Bitmap bitmap = Util.creatBitmapFromFile(filePath);
										if (bitmap != null) {
											fileDetail.setBitmap(new SoftReference<Bitmap>(Util.scaleBitmap(bitmap, BITMAP_DESIRED)));
										
											mHandler.sendEmptyMessage(REFRESH_LIST);
										} else {
											// 没缩略图，标记此文件没缩略图，下次就不会再去下载了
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
				viewHolder.mFileParam2.setText(R.string.one_file);
			}

			// 更新缩略图
			if (fileDetail.getBitmap() != null) {
				// The SoftReference may have been cleared, so bitmap can still be null here and
				// the default icon is used.
				bitmap = fileDetail.getBitmap().get();
			}

			viewHolder.mFileName.setText(file.getName());
			// The first detail line of every file row shows this device's server name.
			viewHolder.mFileParam1.setText(mMyServerName);

			if (select_flag) { // 如果此文件已被选中，则钩选图钉一下
				viewHolder.mFrameImage.setImageResource(R.drawable.file_selected);
			} else {// 要重置钩选图，否则listview回收利用item时，会产生错误。
				// Clears the selection mark so a recycled row does not show the previous file as
				// selected.
				viewHolder.mFrameImage.setImageDrawable(null);
			}

			/* 设置图标 */
			if (bitmap != null) {
				viewHolder.mFileImage.setImageBitmap(bitmap);
				// 设置边框图片
				mBrowseManager.setFrameImage(viewHolder, mediaType);
			} else { // 默认图标
				// Shown both for types with no thumbnail and while a thumbnail task is still
				// pending.
				mBrowseManager.setDefaultImage(viewHolder, mediaType);
			}

			/*
			 * 点击文件描述区域时打开上下文菜单
			 */
			viewHolder.mOuterParamLayout.setOnClickListener(new View.OnClickListener() {
				// Opens the activity's context menu for the tapped detail area.
				@Override
				public void onClick(View v) {
					// 打开该视图下的上下文菜单
					mContext.openContextMenu(v);
				}
			});
		}
		return convertView;
	}

	/**
	 * 回收mFileList中存储的bitmap
	 */
	public synchronized void recycleBitmapInHashMap() {
		// Recycles every cached bitmap still reachable; entries whose soft reference was cleared
		// pass null to Util.recycleBitmap.
		for (FileDetail mFD : mFileList) {
			if (mFD.getBitmap() != null) {
				Util.recycleBitmap(mFD.getBitmap().get());
			}
		}
		// Stops new tasks from being accepted; tasks already queued still run under shutdown.
		executor.shutdown();
		// After this, getCount and getView cannot be used, so this must be the adapter's last
		// call.
		mFileList = null;
	}


	/**
	 * 执行下载bitmap线程的方法
	 */
	public synchronized void executeDownloadBitmapThread() {
		// Takes at most one task per call, so each getView that queues a task also releases one
		// for the pool.
		Runnable runnable = mBlockingQueue.poll();
		if (runnable != null) {
			executor.execute(runnable);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case REFRESH_LIST:
				// Redraws the visible rows, and getView then reads the newly cached bitmaps.
				notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
}
