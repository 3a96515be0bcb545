/*
 * Watches the system's media removed, unmounted, bad-removal and mounted broadcasts and, for each
 * one, refreshes the storage root paths from MemoryManager, empties FileManager.gShareFileList and
 * rereads the share XML on a background thread. Each refresh is bracketed by the app's START and
 * COMPLETE broadcasts, so listeners can tell when the list is being rebuilt.
 * registerForSDCardState takes the starting paths and attaches the single static receiver to the
 * application context, and unregisterForSDCardState detaches it. Every refresh copies the current
 * paths into the "Old" fields before overwriting them, so callers can compare the previous root
 * with the new one.
 */
package com.huawei.android.dlna.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.localfileshare.FileManager;
import com.huawei.android.dlna.localfileshare.XMLManager;

/**
 * When SDCard is mount or unmount, registered Broadcast will receive notify,
 * Then take the appropriate operation.
 */
public class SDCardManager {
    /**
     * Used as the log tag for every message written by this class.
     */
    protected static final String TAG = "com.huawei.android.dlna.util.SDCardManager";

    /* waiting time for mounted/unmounted (100ms) */
    private static final int WAIT_TIME_FOR_MOUNT_UNMOUNT = 100;

    /**
     * Current SD card root, empty until registerForSDCardState or a refresh sets it.
     */
    private static String RootPathSDCard = "";

    /**
     * Value RootPathSDCard had before the most recent refresh. It starts as the same empty string.
     */
    private static String RootPathSDCardOld = RootPathSDCard;

    /**
     * Current user-data root, set from MemoryManager.getHWUserData at registration and on each
     * refresh.
     */
    private static String RootPathHWUserData = "";

    /**
     * Value RootPathHWUserData had before the most recent refresh.
     */
    private static String RootPathHWUserDataOld = RootPathHWUserData;

    // Broadcast actions sent around refreshing after the SD card is mounted or unmounted
    public static final String REFRESH_LIST_MOUNT_UNMOUNT_SDCARD_WITH_UI_REFRESH_START =
            "com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_start";

    /**
     * Sent by the worker thread only after the list is cleared and the XML reread, always after
     * the matching START.
     */
    public static final String REFRESH_LIST_MOUNT_UNMOUNT_SDCARD_WITH_UI_REFRESH_COMPLETE =
            "com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_complete";

    public static String getRootPathSDCard() {
        return RootPathSDCard;
    }

    /**
     * Returns the root that was replaced by the latest refresh. For example, if a remount moves
     * the root from A to B, getRootPathSDCard gives B and this gives A.
     */
    public static String getRootPathSDCardOld() {
        return RootPathSDCardOld;
    }

    public static String getRootPathHWUserData() {
        return RootPathHWUserData;
    }

    public static String getRootPathHWUserDataOld() {
        return RootPathHWUserDataOld;
    }

    /** Reciver for receive SDCard state(mount/unmount) broadcast */
    private static BroadcastReceiver SDCardStateListener = new BroadcastReceiver() {
        // One lock for both kinds of refresh thread, because the receiver is a single static
        // instance. A mount refresh and an unmount refresh therefore never interleave their path
        // swaps, list clear and XML reread.
        final Object oSynchronizedObj = new Object();

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "SDCardState action:" + action);
            // All three removal-type actions share one refresh path.
            if (Intent.ACTION_MEDIA_REMOVED.equals(action)
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
                // START is sent on the receiving thread before the worker starts, so listeners see
                // it before the list is emptied.
                DlnaApplication.getDlnaApplicationContext()
                .sendBroadcast(
                        new Intent(
                                REFRESH_LIST_MOUNT_UNMOUNT_SDCARD_WITH_UI_REFRESH_START));
                Thread oThread = new Thread() {
                    public void run() {
                        synchronized (oSynchronizedObj) {
                            // Reload first so that SDCard_PATH and getHWUserData reflect the new
                            // storage state before they are copied.
                            MemoryManager.reloadMemVariable();

                            // The old value must be saved before the overwrite on the next line;
                            // swapping the two lines would make Old equal the new path.
                            RootPathSDCardOld = RootPathSDCard;

                            RootPathSDCard = MemoryManager.SDCard_PATH;

                            RootPathHWUserDataOld = RootPathHWUserData;

                            RootPathHWUserData = MemoryManager.getHWUserData();

                            // clear all file info

                            FileManager.gShareFileList.clear();

                            // reread xml file
                            XMLManager xmlManager = new XMLManager();
                            // The list is cleared before the reread, so no entries from the
                            // previous storage remain when the XML is processed.
                            xmlManager.readXML();

                            // COMPLETE goes out while the lock is still held, so it follows this
                            // refresh's reread and not another one's.
                            DlnaApplication
                                    .getDlnaApplicationContext()
                                    .sendBroadcast(
                                            new Intent(
                                                    REFRESH_LIST_MOUNT_UNMOUNT_SDCARD_WITH_UI_REFRESH_COMPLETE));
                            return;
                        }
                    }
                };
                oThread.setName("ReadShareXML in SDCardManager When removed_unmounted_badremoval");
                oThread.start();

            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                DlnaApplication.getDlnaApplicationContext()
                .sendBroadcast(
                        new Intent(
                                REFRESH_LIST_MOUNT_UNMOUNT_SDCARD_WITH_UI_REFRESH_START));

                // The mounted volume's path comes from the intent's file URI, which the "file"
                // data scheme in the filter guarantees. It is captured as final for the worker.
                final String strPath = intent.getData().getPath();
                Thread oThread = new Thread() {
                    public void run() {
                        synchronized (oSynchronizedObj) {

                            // Polls every WAIT_TIME_FOR_MOUNT_UNMOUNT milliseconds while
                            // MemoryManager still reports the path as "unmounted", so paths are
                            // reloaded only after that report changes. The lock stays held while
                            // polling, so other refreshes wait.
                            while (MemoryManager.isMountedOrUnMounted(strPath,
                                    "unmounted")) {
                                Log.i(TAG, "Card is UnMounted when action:" + action + " path:"
                                        + strPath);
                                try {
                                    // An interrupt is only logged, and polling continues.
                                    Thread.sleep(WAIT_TIME_FOR_MOUNT_UNMOUNT);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // From here on the steps match the removal branch: reload, swap paths,
                            // clear the list, reread, then send COMPLETE.
                            MemoryManager.reloadMemVariable();

                            RootPathSDCardOld = RootPathSDCard;

                            RootPathSDCard = MemoryManager.SDCard_PATH;

                            RootPathHWUserDataOld = RootPathHWUserData;

                            RootPathHWUserData = MemoryManager.getHWUserData();

                            // clear all file info

                            FileManager.gShareFileList.clear();

                            // reread xml file
                            XMLManager xmlManager = new XMLManager();
                            xmlManager.readXML();

                            DlnaApplication
                                    .getDlnaApplicationContext()
                                    .sendBroadcast(
                                            new Intent(
                                                    REFRESH_LIST_MOUNT_UNMOUNT_SDCARD_WITH_UI_REFRESH_COMPLETE));
                            return;
                        }
                    }
                };
                oThread.setName("ReadShareXML in SDCardManager When mounted");
                oThread.start();

            } else if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            }
        }
    };

    /**
     * Register for SDcard state(MOUNTED/UNMOUNT) change notify broadcast
     */
    public static void registerForSDCardState() {
        Log.i(TAG, "registerForSDCardState");
        // refresh SD card path
        RootPathSDCardOld = RootPathSDCard;
        // At registration the getter is used directly, without reloadMemVariable.
        RootPathSDCard = MemoryManager.getSDCard_PATH();

        RootPathHWUserDataOld = RootPathHWUserData;
        RootPathHWUserData = MemoryManager.getHWUserData();

        // The scanner started and finished actions are also matched, but onReceive does nothing
        // for them.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file URI, and a filter only matches intents with data when it
        // declares the data's scheme.
        intentFilter.addDataScheme("file");

        // Registered on the application context, so the receiver is not tied to any activity.
        // unregisterForSDCardState must use the same context.
        DlnaApplication.getDlnaApplicationContext().registerReceiver(SDCardStateListener,
                intentFilter);

    }

    /**
     * Unregister SDcard state(MOUNTED/UNMOUNT) Broadcast
     */
    public static void unregisterForSDCardState() {
        Log.i(TAG, "unregisterForSDCardState");
        // Android throws IllegalArgumentException if the receiver is not registered, so this must
        // follow registerForSDCardState.
        DlnaApplication.getDlnaApplicationContext().unregisterReceiver(
                SDCardStateListener);
    }
}
