/*
 * Queues file uploads to a UPnP server device, runs at most MAX_UPLOAD_THREAD of them at a time
 * and reports progress through one status-bar notification. addUploadTask appends an UploadTask to
 * mTaskList, registers this manager as its status listener and starts it only when the running
 * count has room. Each COMPLETE or FAILED callback to onStatusChanged frees a slot and starts the
 * next task whose status is WAITING; once no task is ONGOING or WAITING, a completion notification
 * is posted. Public methods that read or change mTaskList are synchronized on the instance, so
 * status callbacks and other calls take turns.
 */
package com.huawei.android.dlna.uploader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.ui.UpLoadResultActivity;
import com.huawei.android.dlna.ui.setting.tablet.SettingActivity;
import com.huawei.android.dlna.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cybergarage.upnp.Device;

public class UploadTaskManager implements UploadTask.UploadStatusListener {

    /**
     * Id passed to every notify call, so each new notification replaces the previous one;
     * destroyInstance cancels it by this same id.
     */
    private static final int UPLOAD_NOTIFICATION = 19230303;

    /**
     * Upper bound on tasks started and not yet reported COMPLETE or FAILED; with 1, adding three
     * tasks starts only the first, and the other two are started by onStatusChanged, one per
     * COMPLETE or FAILED callback, provided their status reads WAITING.
     */
    private static final int MAX_UPLOAD_THREAD = 1;

    // warning should be displayed for this time
    private static final int WARNING_TIME_LENGTH = 3000;

    private Context mContext;

    /**
     * Assigned only inside launchNotification, so it stays null until the first notification is
     * posted; destroyInstance checks for that.
     */
    private NotificationManager mNotification;

    /**
     * Every task added and not yet removed, in insertion order; onStatusChanged scans it front to
     * back, so older WAITING tasks are started first.
     */
    private ArrayList<UploadTask> mTaskList;

    /**
     * Created lazily by getInstance and set back to null by destroyInstance.
     */
    private static UploadTaskManager mUploadManager = null;

    /**
     * Number of tasks started by this manager and not yet reported COMPLETE or FAILED; it is
     * decremented only in onStatusChanged and never goes below 0.
     */
    private int mRunningTaskCount;

    /**
     * add one upload task
     * 
     * @param dms
     *            server device
     * @param filePath
     *            file path
     */
    public synchronized void addUploadTask(Device dms, String filePath) {
        // A null device or path adds nothing and starts nothing.
        if (dms == null || filePath == null) {
            return;
        }

        UploadTask newTask = new UploadTask(dms, filePath);
        newTask.addStatusListener(this);
        mTaskList.add(newTask);

        // The new task is started only when a slot is free; otherwise it stays in the list for
        // onStatusChanged to start later. The ongoing notification is posted only for a task
        // started here.
        int nRunningTask = getRunningTaskCount();
        if (nRunningTask < MAX_UPLOAD_THREAD) {
            mRunningTaskCount = ++nRunningTask;
            newTask.start();
            launchNotification(UploadStatus.ONGOING);
        }
    }

    public synchronized void removeAllTasks() {
        // Only ONGOING tasks get cancel(); every other task is simply dropped from the list, and
        // mRunningTaskCount is left unchanged.
        for (UploadTask task : mTaskList) {
            if (task.getStatus() == UploadStatus.ONGOING) {
                task.cancel();
            }
        }
        mTaskList.clear();
    }

    /* remove the tasks which are neither ongoing nor waiting */
    public synchronized void removeNotActiveTasks() {
        // Iterator.remove lets the list shrink during the scan without a
        // ConcurrentModificationException; only ONGOING and WAITING tasks survive.
        Iterator<UploadTask> iterator = mTaskList.iterator();
        UploadTask task;
        while (iterator.hasNext()) {
            task = iterator.next();
            if (task.getStatus() != UploadStatus.ONGOING
                    && task.getStatus() != UploadStatus.WAITING) {
                iterator.remove();
            }
        }
    }

    /* cancel the ongoing tasks */
    public synchronized void removeUploadTask() {
        // Cancels ONGOING tasks but keeps them in the list; their status afterwards decides which
        // of the remove methods drops them.
        Iterator<UploadTask> iterator = mTaskList.iterator();
        UploadTask task;
        while (iterator.hasNext()) {
            task = iterator.next();
            if (task.getStatus() == UploadStatus.ONGOING) {
                task.cancel();
            }
        }
    }

    /* cancel the waiting tasks */
    public synchronized void removeWaitingTask() {
        // Cancels WAITING tasks and likewise keeps them in the list.
        Iterator<UploadTask> iterator = mTaskList.iterator();
        UploadTask task;
        while (iterator.hasNext()) {
            task = iterator.next();
            if (task.getStatus() == UploadStatus.WAITING) {
                task.cancel();
            }
        }
    }

    /* remove the completed tasks */
    public synchronized void removeCompleteTask() {
        // Everything except COMPLETE tasks stays.
        Iterator<UploadTask> iterator = mTaskList.iterator();
        UploadTask task;
        while (iterator.hasNext()) {
            task = iterator.next();
            if (task.getStatus() == UploadStatus.COMPLETE) {
                iterator.remove();
            }
        }
    }

    /* remove the failed tasks */
    public synchronized void removeFailedTask() {
        // CANCELED tasks are dropped along with FAILED ones.
        Iterator<UploadTask> iterator = mTaskList.iterator();
        UploadTask task;
        while (iterator.hasNext()) {
            task = iterator.next();
            if (task.getStatus() == UploadStatus.FAILED
                    || task.getStatus() == UploadStatus.CANCELED) {
                iterator.remove();
            }
        }
    }

    public synchronized void removeOneTask(int index) {
        // ArrayList.get throws IndexOutOfBoundsException for an index outside 0..size-1, so
        // nothing is removed then; otherwise an ONGOING task is cancelled before it is removed by
        // position.
        UploadTask task = mTaskList.get(index);
        if (task != null && task.getStatus() == UploadStatus.ONGOING) {
            task.cancel();
        }
        mTaskList.remove(index);
    }

    public synchronized void removeOneTask(UploadTask task) {
        // An ONGOING task is cancelled and, like a WAITING task, kept in the list with status
        // FAILED instead of removed; any other task, such as a COMPLETE or CANCELED one, is
        // removed. The flag makes that branch independent of whatever status cancel() leaves
        // behind.
        boolean is_cancel = false;
        if (task != null && task.getStatus() == UploadStatus.ONGOING) {
            task.cancel();
            is_cancel = true;
        }
        if (task != null
                && (task.getStatus() == UploadStatus.WAITING || is_cancel)) {
            task.setStatus(UploadStatus.FAILED);
        } else {
            mTaskList.remove(task);
        }
    }

    public synchronized void removeOneTask(String taskName) {
        if (taskName != null) {
            UploadTask task;
            Iterator<UploadTask> iterator = mTaskList.iterator();
            while (iterator.hasNext()) {
                task = iterator.next();
                // Only the first task with a matching name is affected; removing through the list
                // instead of the iterator is followed at once by break, so the iterator is never
                // advanced after the list changes.
                if (task.getTaskName().equals(taskName)) {
                    if (task.getStatus() == UploadStatus.ONGOING) {
                        task.cancel();
                    }
                    mTaskList.remove(task);
                    break;
                }
            }
        }
    }

    /**
     * Returns the same list the manager keeps changing, not a copy, so callers see later additions
     * and removals.
     */
    public synchronized ArrayList<UploadTask> getUploadTaskList() {
        return mTaskList;
    }

    private void launchNotification(UploadStatus stat) {
        int icon = 0;
        CharSequence tickerText = null;
        CharSequence contentTitle = null;
        CharSequence contentText = null;
        switch (stat) {
        case ONGOING:
            icon = android.R.drawable.stat_sys_upload;
            tickerText = mContext.getResources().getText(
                    R.string.uploading_ticker_emotion);
            contentTitle = mContext.getResources().getText(
                    R.string.uploading_ticker_emotion);
            contentText = mContext.getResources().getText(
                    R.string.uploading_text_emotion);
            break;
        case COMPLETE:
            // For COMPLETE, counts tasks in any status other than COMPLETE; for example 3 tasks
            // with 1 COMPLETE and 2 FAILED gives 2, shown in a long toast next to the done
            // notification.
            int failedFileCount = 0;
            for (UploadTask uploadTask : mTaskList) {
                if (uploadTask.getStatus() != UploadStatus.COMPLETE) {
                    failedFileCount++;
                }
            }
            icon = android.R.drawable.stat_sys_upload_done;
            tickerText = mContext.getResources().getText(
                    R.string.upload_done_ticker_emotion);
            contentTitle = mContext.getResources().getText(
                    R.string.media_upload_done_ticker_emotion);
            contentText = mContext.getResources().getText(
                    R.string.upload_done_text_emotion);
            if (failedFileCount > 0) {
                Toast.makeText(
                        DlnaApplication.getDlnaApplicationContext(),
                        String.format(mContext.getResources().getString(
                                R.string.file_upload_fail_emotion),
                                failedFileCount), Toast.LENGTH_LONG).show();
            }
            break;
        case FAILED:
            break;
        default:
            icon = android.R.drawable.stat_sys_upload;
            tickerText = "Uploading";
            contentTitle = mContext.getResources().getText(
                    R.string.uploading_ticker_emotion);
            contentText = mContext.getResources().getText(
                    R.string.uploading_text_emotion);
        }

        long when = System.currentTimeMillis();

        Notification myNotification = new Notification(icon, tickerText, when);

        Intent notificationIntent;
        // Tablets open SettingActivity with a custom action string, other devices open
        // UpLoadResultActivity; FLAG_ACTIVITY_SINGLE_TOP keeps an activity already on top from
        // being launched again.
        if (Util.isTablet(mContext)) {
            notificationIntent = new Intent(mContext, SettingActivity.class);
            notificationIntent
                    .setAction("ACTION_UPLOAD_COM_HUAWEI_ANDROID_DLNA_UPLOADER");
        } else {
            notificationIntent = new Intent(mContext,
                    UpLoadResultActivity.class);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                notificationIntent, 0);

        myNotification.setLatestEventInfo(mContext, contentTitle, contentText,
                contentIntent);
        mNotification = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotification.notify(UPLOAD_NOTIFICATION, myNotification);
    }

    public NotificationManager getNotification() {
        return mNotification;
    }

    /**
     * True when no task is ONGOING or WAITING, which includes an empty list.
     */
    private boolean isNoActive() {
        boolean flag = true;
        for (UploadTask task : mTaskList) {
            UploadStatus stat = task.getStatus();
            if (stat == UploadStatus.ONGOING || stat == UploadStatus.WAITING) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    public synchronized int getRunningTaskCount() {
        return mRunningTaskCount;
    }

    /**
     * Starts with an empty list and a running count of 0; labels and notifications use the
     * application context taken here.
     */
    public UploadTaskManager() {
        mContext = DlnaApplication.getDlnaApplicationContext();
        mTaskList = new ArrayList<UploadTask>();
    }

    /**
     * Builds the instance on the first call and returns that same one until destroyInstance clears
     * it.
     */
    public static UploadTaskManager getInstance() {
        if (mUploadManager != null) {
            return mUploadManager;
        }

        mUploadManager = new UploadTaskManager();
        return mUploadManager;
    }

    public static void destroyInstance() {
        // Cancels ongoing tasks, removes the notification if one was posted and drops the
        // instance, so the next getInstance builds a fresh manager.
        if (mUploadManager != null) {
            mUploadManager.removeAllTasks();
            NotificationManager notify = mUploadManager.getNotification();
            if (notify != null) {
                notify.cancel(UPLOAD_NOTIFICATION);
            }
            mUploadManager = null;
        }
    }

    @Override
    public synchronized boolean onStatusChanged(UploadStatus stat,
            UploadTask task) {
        // COMPLETE and FAILED are handled the same way: free a slot, start WAITING tasks while a
        // slot is free, then announce completion if nothing is ONGOING or WAITING. Other statuses
        // change nothing, and the result is always true.
        switch (stat) {
        case COMPLETE:
            // The else branch holds the count at 0 when a callback arrives while nothing is
            // counted as running.
            if (mRunningTaskCount > 0) {
                mRunningTaskCount--;
            } else {
                mRunningTaskCount = 0;
            }
            if (getRunningTaskCount() < MAX_UPLOAD_THREAD) {
                Iterator<UploadTask> iterator = mTaskList.iterator();
                UploadTask uploadTask;
                while (iterator.hasNext()) {
                    uploadTask = iterator.next();
                    // The slot check is repeated for each task, so with MAX_UPLOAD_THREAD at 1
                    // only the first WAITING task is started and the rest keep waiting.
                    if (uploadTask.getStatus() == UploadStatus.WAITING
                            && getRunningTaskCount() < MAX_UPLOAD_THREAD) {
                        mRunningTaskCount++;
                        uploadTask.start();
                    }
                }
            }

            // Completion is announced only when the whole list is idle; launchNotification counts
            // the non-COMPLETE tasks itself for its toast.
            if (isNoActive()) {
                int failedFileCount = 0;
                for (UploadTask uploadTask : mTaskList) {
                    int failedUpload = uploadTask.getFailedUploadFileCount();
                    failedFileCount += failedUpload;
                }
                launchNotification(UploadStatus.COMPLETE);
            }
            break;
        case FAILED:
            if (mRunningTaskCount > 0) {
                mRunningTaskCount--;
            } else {
                mRunningTaskCount = 0;
            }
            if (getRunningTaskCount() < MAX_UPLOAD_THREAD) {
                Iterator<UploadTask> iterator = mTaskList.iterator();
                UploadTask uploadTask;
                while (iterator.hasNext()) {
                    uploadTask = iterator.next();
                    if (uploadTask.getStatus() == UploadStatus.WAITING
                            && getRunningTaskCount() < MAX_UPLOAD_THREAD) {
                        mRunningTaskCount++;
                        uploadTask.start();
                    }
                }
            }

            if (isNoActive()) {
                int failedFileCount = 0;
                for (UploadTask uploadTask : mTaskList) {
                    int failedUpload = uploadTask.getFailedUploadFileCount();
                    failedFileCount += failedUpload;
                }
                launchNotification(UploadStatus.COMPLETE);
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * remove some tasks according the given list
     */
    public synchronized void removeGroupTask(List<UploadTask> group) {
        // Each task goes through removeOneTask(UploadTask), so ONGOING and WAITING ones stay in
        // the list as FAILED and the rest are removed; the nested synchronized call reuses the
        // lock already held.
        for (UploadTask oneTask : group) {
            removeOneTask(oneTask);
        }
    }

    /**
     * cancel some tasks according the given list
     */
    public synchronized void cancelGroupTask(List<UploadTask> group) {
        // Calls cancel() on every task in the group whatever its status, and removes none of them.
        for (UploadTask oneTask : group) {
            oneTask.cancel();
        }
    }
}
