/*
 * Queues downloads of media items from remote devices and of local cache files as DownloadTask
 * objects, and runs them one at a time. An added task is started only while the running counter is
 * below 1; otherwise it stays in the list. When a task reports COMPLETE or FAILED, onStatusChanged
 * decrements the counter and starts the first WAITING task in list order. A single status-bar
 * notification id is reused for the progress and done states, and each completed file is announced
 * to the media scanner. Most public methods synchronize on the instance, a lazily built singleton
 * whose target folder defaults to DLNA/download under external storage.
 */
package com.huawei.android.dlna.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.ui.DownLoadResultActivity;
import com.huawei.android.dlna.ui.setting.tablet.SettingActivity;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;

public class DownloadManager implements DownloadTask.StatusChangedListener{
    private static final int MAX_DOWNLOAD_THREAD = 1;   
    private ArrayList<DownloadTask> mTaskList;	
    private NotificationManager mNotification;
    /**
     * The application context is taken at construction, so notifications and broadcasts do not
     * hold on to an activity.
     */
    private Context mContext = DlnaApplication.getDlnaApplicationContext();
    private String mTargetFilePath;
    private static final String DEFAULT_TARGET_FILE_PATH = "DLNA/download";
    
    private static final int DOWNLOAD_NOTIFICATION = 19230302;
    /**
     * Counts tasks this manager started and has not yet seen finish. The add methods and
     * onStatusChanged start a task only while the count is 0.
     */
    private int mRunningTaskCount;
    private static DownloadManager mDownloadManager;
    
    public DownloadManager() {
    	mTaskList = new ArrayList<DownloadTask>();
	}

    /**
     * add a download item in the download manager.
     * @param fromDev
     * @param item
     */
    synchronized public void addDownloadItem(Device fromDev, ItemNode item){
    	// Items without a top-quality resource are skipped, because both the source URL and the
    	// fallback file extension come from that resource.
    	if(item == null || item.getTopQualityResourceNode() == null)
    		return;

    	//make the target file name
    	String fileName = makeTargetFileName(item);
    	
    	Uri uri = makeSourceUri(item);
    	if (uri == null) {
    		return ;
    	}
    	
    	ResourceNode resNode = item.getTopQualityResourceNode();
    	// The size stays 0 when the resource's size cannot be parsed as a long.
    	long fileLen = 0;
    	if (resNode != null) {
    		try {
    			fileLen = Long.valueOf(resNode.getSize());
    		} catch ( Exception e) {
    			
    		}
    	}
    	DownloadTask newTask = new DownloadTask(fromDev, fileLen, fileName, uri, item.getUPnPClass());
    	newTask.addStatusListener(this);
    	mTaskList.add(newTask);
    	
    	// Example: while one download runs the counter is 1, so the new task is only queued. After
    	// that download completes, onStatusChanged starts the new task if its status is WAITING.
    	int nRunningTask = getRunningTaskCount();
    	
    	//start the task if none is running and show the notification.
    	if(nRunningTask < 1){
    		mRunningTaskCount ++; 
    		newTask.start();
    		launchNotification(DownloadStatus.DOWNLOADING);
        }
    }
    
    synchronized public void copyFromCacheFile(String fileNameNoPath, String cacheFilePath) {
    	if ((cacheFilePath == null) || (fileNameNoPath == null)) {
    		return;
    	}
    	
    	Uri srcUri = Uri.parse("file://" + cacheFilePath);
    	
    	// Setting the current path again recreates the folder if it was deleted since it was last
    	// set.
    	setTargetFilePath(getTargetFilePath());
    	StringBuffer buf = new StringBuffer();
		buf.append(getTargetFilePath());
		if(getTargetFilePath().endsWith(System.getProperty("file.separator"))) {
			buf.append(fileNameNoPath);
		} else {
			buf.append(System.getProperty("file.separator"));
			buf.append(fileNameNoPath);
		}
		
		Device fromDev = null;
		
		String tmpStr[] = srcUri.toString().split("_");
		if (tmpStr.length > 2) {
			fromDev = MediaController.getInstance().getDevice(tmpStr[1]);
		}
		
		File file = new File(cacheFilePath);
    	// This constructor is given no UPnP class, unlike the one used for remote items.
    	DownloadTask newTask = new DownloadTask(fromDev, file.length(), buf.toString(), srcUri);
    	newTask.addStatusListener(this);
    	mTaskList.add(newTask);
    	
    	int nRunningTask = getRunningTaskCount();
    	
    	if( nRunningTask < 1 ){
    		mRunningTaskCount ++;
    		newTask.start();    		
    		launchNotification(DownloadStatus.DOWNLOADING);
        }
    }

    /**
     * remove all task
     */
    synchronized public void removeAllTasks() {
    	// Only DOWNLOADING tasks are cancelled, but the whole list is then cleared whatever each
    	// task's status.
    	for (DownloadTask task:mTaskList) {
    		if (task.getStatus() == DownloadStatus.DOWNLOADING) {
    			task.cancel();
    		}
    	}
    	mTaskList.clear();
    }
    /**
     * remove all no active tasks.
     */
    synchronized public void removeNotActiveTasks(){
    	// Keeps downloading and waiting tasks and drops every other status. Removal goes through
    	// the iterator so the loop does not throw.
    	for(Iterator<DownloadTask> iterator = mTaskList.iterator();iterator.hasNext();){
    		DownloadTask task = iterator.next();
    		if(task.getStatus() == DownloadStatus.DOWNLOADING || task.getStatus() == DownloadStatus.WAITING ){
    			continue;
    		}
    		
			iterator.remove();
    	}
    }

    synchronized public void removeDownloadTask(){
    	for(Iterator<DownloadTask> iterator = mTaskList.iterator();iterator.hasNext();){
    		DownloadTask task = iterator.next();	
	        // Running tasks are cancelled and marked FAILED but stay in the list; removeFailedTask
	        // drops them later.
	        if(task.getStatus() == DownloadStatus.DOWNLOADING){
	        	task.cancel();
	        	task.setStatus(DownloadStatus.FAILED);
	        }
    	}
    }
    synchronized public void removeWaitingTask(){
        for(Iterator<DownloadTask> iterator = mTaskList.iterator();iterator.hasNext();){
            DownloadTask task = iterator.next();
            // Waiting tasks are treated the same way: cancelled, marked FAILED and left in the
            // list.
            if(task.getStatus() == DownloadStatus.WAITING){
            	task.cancel();
            	task.setStatus(DownloadStatus.FAILED);
            }
        }
    }
    synchronized public void removeCompleteTask(){
    	for(Iterator<DownloadTask> iterator = mTaskList.iterator();iterator.hasNext();){
    		DownloadTask task = iterator.next();
	        if(task.getStatus() == DownloadStatus.COMPLETE){
	        	iterator.remove();
	        }
    	}
    }

    synchronized public void removeFailedTask(){
    	for(Iterator<DownloadTask> iterator = mTaskList.iterator();iterator.hasNext();){
    		DownloadTask task = iterator.next();
	        if(task.getStatus() == DownloadStatus.FAILED){
	        	iterator.remove();
	        }
    	}
    }

    /**
     * remove one task whose position number in the list is "index".
     * @param index
     */
    synchronized public void removeOneTask(int index) {
    	// index must lie within the list, since ArrayList.get throws IndexOutOfBoundsException
    	// otherwise.
    	DownloadTask task = mTaskList.get(index);
    	if(task != null && task.getStatus() == DownloadStatus.DOWNLOADING) {
    		task.cancel();
    	}
    	
    	// Passing an int selects the remove-by-position overload, not remove(Object).
    	mTaskList.remove(index);
    }
    
    synchronized public void removeOneTask(DownloadTask task){
    	if(task != null && task.getStatus() == DownloadStatus.DOWNLOADING){
    		task.cancel();
    	}
    	
    	// The status is read after cancel. A task still DOWNLOADING or WAITING is kept and marked
    	// FAILED; any other task is removed from the list.
    	if(task != null && ( task.getStatus() == DownloadStatus.DOWNLOADING || task.getStatus() == DownloadStatus.WAITING ) ){
    		task.setStatus(DownloadStatus.FAILED);
    	}else{
    		mTaskList.remove(task);
    	}
    }
    
    synchronized public void removeOneTask(final String taskName) {
    	if (taskName == null) {
    		return;
    	}
    	
    	for (DownloadTask task : mTaskList) {
    		// Every task's name must be non-null here, because equals is called on it.
    		if (task.getTaskName().equals(taskName)) {
    			if (task.getStatus() == DownloadStatus.DOWNLOADING) {
    				task.cancel();
    			}
    			
    			// The break right after removing means the for-each iterator is never advanced
    			// past the change, so no ConcurrentModificationException is raised.
    			mTaskList.remove(task);
    			break;
    		}
    	}
    }
    
    /**
     * get download task list.
     * @return the download task list
     */
    synchronized public ArrayList<DownloadTask> getDownloadTaskList() {
        // Returns the manager's own list, so callers see and share every later change to it.
        return mTaskList;
    }

    synchronized public void setTargetFilePath(String filePath) {
        mTargetFilePath = filePath;
        
        // mkdirs also creates missing parent folders, and its boolean result is not checked.
        File path = new File(filePath);
        if(!path.exists()) {
        	try {
        		path.mkdirs();
        	} catch ( Exception e) {
        		e.printStackTrace();
        	}
        	
        }
    }

    synchronized public String getTargetFilePath() {
        return mTargetFilePath;
    }
    
    /**
     * make target file name according to the file's name on dms.
     * @param item
     * @return the full target file path
     */
    private String makeTargetFileName(ItemNode item){
    	//get file name
    	String title = toFileName(item.getTitle());
    	// Recreates the target folder if needed before the name is built inside it.
    	setTargetFilePath(mTargetFilePath);
    	
    	StringBuffer strBuf = new StringBuffer();
    	strBuf.append(mTargetFilePath);
    	if(mTargetFilePath.endsWith(System.getProperty("file.separator"))) {
    		strBuf.append(title);
    	} else {
    		strBuf.append(System.getProperty("file.separator"));
    		strBuf.append(title);
    	}
    	
    	String suffixStr = null;
    	// Example: "clip.avi" gives ".avi", which is a table value, so nothing is added. "Song" or
    	// "a.txt" has no known suffix, so with mime "audio/mpeg" the result is ".../Song.mp3" or
    	// ".../a.txt.mp3". An unknown mime type adds nothing.
    	int idx = title.lastIndexOf(".");
    	if(-1 != idx){
    		suffixStr = title.substring(idx);
    	}
    	//file name has no known suffix,so add suffix by mime type.
    	if(-1 == idx || !MimeTypeTable.mimeTable.containsValue(suffixStr)){
	    	//add file extend name by mime type
	    	String mimeType = item.getTopQualityResourceNode().getProtocolInfoAtIndex(2);
	    	String fileExt = MimeTypeTable.mimeTable.get(mimeType);
	    	if(fileExt != null){
	    		strBuf.append(fileExt);
	    	}
    	}
    	
    	return strBuf.toString();
    }

    /**
     * turn an item title into a single file name inside the target folder.
     * @param title
     * @return the title without path separators or parent references
     */
    private static String toFileName(String title) {
    	// Example: "a/b\c" becomes "a_b_c", "." becomes "_" and ".." becomes "__", so a title
    	// cannot name a path outside the target folder.
    	String name = title.replace('/', '_').replace('\\', '_');
    	if (name.equals(".") || name.equals("..")) {
    		name = name.replace('.', '_');
    	}
    	return name;
    }
     
    private void launchNotification(DownloadStatus stat){
    	int icon = 0;
    	CharSequence tickerText = null;
    	CharSequence contentTitle = null;
    	CharSequence contentText = null;
    	
    	// FAILED leaves the icon at 0 and all texts null. The shown callers pass only DOWNLOADING
    	// and COMPLETE.
    	switch(stat){
    	case FAILED:
    		break;
    		
    	case COMPLETE:
    		icon = android.R.drawable.stat_sys_download_done;
    		tickerText = this.mContext.getResources().getText(R.string.download_done_ticker);
    		contentTitle = this.mContext.getResources().getText(R.string.media_download_done_ticker);
    		contentText = this.mContext.getResources().getText(R.string.download_done_text);
    		break;
    		
    	case DOWNLOADING:
    		icon = android.R.drawable.stat_sys_download;
    		tickerText = this.mContext.getResources().getText(R.string.downloading_ticker_emotion);
    		contentTitle = this.mContext.getResources().getText(R.string.downloading_ticker_emotion);
    		contentText = this.mContext.getResources().getText(R.string.downloading_text);
    		break;
    		
    		default:	
    			icon = android.R.drawable.stat_sys_download;
        		tickerText = "Downloading";
        		contentTitle = this.mContext.getResources().getText(R.string.downloading_ticker_emotion);
        		contentText = this.mContext.getResources().getText(R.string.downloading_text);
	        	break;
    	}

    	long when = System.currentTimeMillis();
    	Notification myNotification = new Notification(icon,tickerText,when);
    	Intent notificationIntent = null;
    	//when click the notification item, do different action according to device type
    	if(Util.isTablet(mContext)){
    		notificationIntent = new Intent(mContext, SettingActivity.class);
    		notificationIntent.setAction("ACTION_DOWNLOAD_COM_HUAWEI_ANDROID_DLNA_DOWNLOADER");
    	}else{
    		notificationIntent = new Intent(mContext, DownLoadResultActivity.class);
    	}
    	// SINGLE_TOP reuses the target screen instead of stacking another copy when it is already
    	// on top.
    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	
		PendingIntent contentIntent = PendingIntent.getActivity(
				mContext, 0, notificationIntent,0);
		
		myNotification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
		//obtain a reference to the NotificationManager:
		String ns = Context.NOTIFICATION_SERVICE;
		// Kept in a field so destroyInstance can cancel the notification. It stays null until the
		// first notification is launched.
		mNotification = (NotificationManager) mContext.getSystemService(ns);
		//pass the Notification object to the system
		mNotification.notify(DOWNLOAD_NOTIFICATION, myNotification);
	}

    public NotificationManager getNotification() {
    	return mNotification;
    }
    
    /**
     * Returns true when no task is DOWNLOADING or WAITING, which includes an empty list.
     */
    private boolean isNoActive(){
    	for(DownloadTask task:mTaskList){
    		DownloadStatus stat = task.getStatus();
    		if( stat == DownloadStatus.DOWNLOADING || stat == DownloadStatus.WAITING){
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    /**
     * Callers have already checked that the top-quality resource is non-null.
     */
    private Uri makeSourceUri(ItemNode itemNode){
    	String uriStr = itemNode.getTopQualityResourceNode().getURL();
    	//if no uri,it could not be downloaded
    	if(uriStr == null){
    		return null;
    	}
    	
    	return Uri.parse(uriStr);
    }
    
    synchronized public int getRunningTaskCount() {
		return mRunningTaskCount;
	}

    /**
     * Static synchronization ensures only one instance is built. Example: storage at "/sdcard"
     * gives the target folder "/sdcard/DLNA/download", created on the spot if missing.
     */
    synchronized static public DownloadManager getInstance() {
    	if (mDownloadManager != null) {
    		return mDownloadManager;
    	}
    	
    	mDownloadManager = new DownloadManager();
    	
		String sdcardPath = Environment.getExternalStorageDirectory().toString();
		StringBuffer fullPath = new StringBuffer();
		fullPath.append(sdcardPath);
		if (!sdcardPath.endsWith(System.getProperty("file.separator"))) {
			fullPath.append(System.getProperty("file.separator"));
		}
		fullPath.append(DEFAULT_TARGET_FILE_PATH);
		mDownloadManager.setTargetFilePath(fullPath.toString());
		
		return mDownloadManager;
    }
    
    /**
     * Cancels downloading tasks, clears the list, cancels the shared notification and drops the
     * instance, so the next getInstance builds a fresh one with the default folder.
     */
    static public void destroyInstance() {
    	if (mDownloadManager != null) {
    		mDownloadManager.removeAllTasks();
    		NotificationManager notify = mDownloadManager.getNotification();
    		if (notify != null) {
    			notify.cancel(DOWNLOAD_NOTIFICATION);
    		}
    		mDownloadManager = null;
    	} 
    }

	@Override
	synchronized public boolean onStatusChanged(DownloadStatus stat, DownloadTask task) {
		switch (stat) {
		case FAILED:
			// This guard keeps the counter at 0 or above even if a finish is reported when none is
			// counted.
			if(mRunningTaskCount>0){
				mRunningTaskCount--;
			}
			// Starts only the first WAITING task in list order, so a single download continues.
			if(getRunningTaskCount() < 1){
				for( DownloadTask downTask:mTaskList ){
					if(downTask.getStatus() == DownloadStatus.WAITING){
						mRunningTaskCount ++;
						downTask.start(); 
						break;
					}
				} 
			}
			// When nothing is left downloading or waiting, the done notification replaces the
			// progress one under the same id, even if the last task failed.
			if(isNoActive()){
				launchNotification(DownloadStatus.COMPLETE);						
			}
			
			break;
		case COMPLETE:
			// Asks the media scanner to index the newly written file.
			mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
					Uri.parse("file://"+task.getTargetFileName())));
			if(mRunningTaskCount > 0){
				mRunningTaskCount --;
			}
			if(getRunningTaskCount() < 1){
				for(DownloadTask downTask:mTaskList){
					if(downTask.getStatus() == DownloadStatus.WAITING){
						mRunningTaskCount ++;
						downTask.start(); 
						break;
					}
				}
			}
			if(isNoActive()){
				launchNotification(DownloadStatus.COMPLETE);						
			}
			break;
		case DOWNLOADING:
		case WAITING:
		default:
			break;
		}
		
		return true;
	}

	/**
	 * Not synchronized itself, but each removeOneTask call locks the manager.
	 */
	public void removeGroupTask(List<DownloadTask> taskList){
		for(DownloadTask oneTask:taskList){
			removeOneTask(oneTask);
		}
	}
	
	/**
	 * Cancels every given task whatever its status, without touching the list or the running
	 * counter.
	 */
	public void cancleGroupTask(List<DownloadTask> taskList){
		for(DownloadTask oneTask:taskList){
			oneTask.cancel();
		}
	}

}
