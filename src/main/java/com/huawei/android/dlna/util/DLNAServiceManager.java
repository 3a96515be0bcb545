/*
 * Starts, stops and tears down the DLNA components: a media controller, a media server, a media
 * renderer, the player and transfer managers, and a bound file-observer service that keeps the
 * shared-file list and its XML in step with the disk. Each start runs on a new background thread.
 * startDLNAService sets the booted flag and starts the controller and server, then the renderer.
 * The server's start and stop are coordinated through the DMS_Starting and DMS_Stoping flags: a
 * stop requested mid-start is deferred until the start thread finishes. File events arrive through
 * a binder callback and update FileManager.gShareFileList on a worker thread. They also schedule
 * debounced main-looper tasks that save the XML and rescan the media database. All state is static
 * and shared by every caller, and readShareFileFromXML is the only synchronized method.
 */
package com.huawei.android.dlna.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.util.Log;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.downloader.DownloadManager;
import com.huawei.android.dlna.localfileshare.DMSShareFileObserver;
import com.huawei.android.dlna.localfileshare.DMSShareFileObserverService;
import com.huawei.android.dlna.localfileshare.FileManager;
import com.huawei.android.dlna.localfileshare.FileUtil;
import com.huawei.android.dlna.localfileshare.ICallback;
import com.huawei.android.dlna.localfileshare.IService;
import com.huawei.android.dlna.localfileshare.XMLManager;
import com.huawei.android.dlna.player.MusicPlaybackService;
import com.huawei.android.dlna.player.localplayermanager.LocalPlayerManager;
import com.huawei.android.dlna.player.remoteplayermanager.RemotePlayerManager;
import com.huawei.android.dlna.ui.Loading;
import com.huawei.android.dlna.uploader.UploadTaskManager;
import com.huawei.android.dlna.wifi.WifiStateChangeReceiver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.cybergarage.upnp.std.av.server.directory.mediastore.AudioDatabaseDirectory;
import org.cybergarage.upnp.std.av.server.directory.mediastore.PhotoDatabaseDirectory;
import org.cybergarage.upnp.std.av.server.directory.mediastore.VideoDatabaseDirectory;
import org.cybergarage.upnp.std.av.server.object.format.ID3Format;
import org.cybergarage.upnp.std.av.server.object.format.JPEGFormat;
import org.cybergarage.upnp.std.av.server.object.format.MPEGFormat;
import org.cybergarage.upnp.std.av.server.object.format.PNGFormat;
import org.cybergarage.upnp.std.av.server.object.item.db.MediaStoreItemNode;

public class DLNAServiceManager {

    /**
     * True while the current MediaServer instance has not yet been given its photo, video and
     * audio directories. startDMS clears it when it builds them. destroyDMS and
     * setGNContentDirectoriesFlag(true) set it again so that a fresh server instance gets them on
     * the next start.
     */
    private static boolean gNContentDirectoriesFlag = true;

    /**
     * Fetched once, when the class loads, from the application context, so that context must exist
     * before this class is first used. It is the receiver for each reflective isWifiApEnabled call
     * below.
     */
    private static WifiManager mWiFiManager = (WifiManager) DlnaApplication
            .getDlnaApplicationContext().getSystemService(Context.WIFI_SERVICE);

    private static final String TAG = "DLNAServiceManager";
    /**
     * Binder proxy to the file-observer service. It is set in onServiceConnected and nulled in
     * onServiceDisconnected, so it stays null until the bind completes and users must check it.
     */
    private static IService mDMSShareFileObserverService;

    /**
     * Kept so that unregisterForWifiState passes the same instance that was registered; a second
     * register call replaces it.
     */
    private static BroadcastReceiver mWifiStateReceiver;

    /**
     * Kept for unregisterForLocaleState for the same reason as the Wi-Fi receiver.
     */
    private static BroadcastReceiver mLocaleStateReceiver;

    private static boolean DMS_Starting = false; // DMS start thread is running
    /**
     * Written only by stopDMS (true) and setDMS_Starting (false), so it is set only while a start
     * is in progress.
     */
    private static boolean DMS_Stoping = false; // DMS stop requested while starting

    /**
     * Bound to the main looper, so both delayed tasks run on the main thread. It also means
     * removeCallbacks and postDelayed from many worker threads all act on one queue, which is what
     * makes the debouncing below work.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Every file event that touches the share list cancels and reposts the save, so events closer
     * together than 3 seconds collapse into one XML write 3 seconds after the last of them.
     */
    private static final int SaveXMLDelay = 3 * 1000; // save XML delay time
    /**
     * Each file event restarts this 800 ms timer; events at 0, 300 and 600 ms give a single scan
     * at about 1400 ms.
     */
    private static final int SCAN_MEDIA_DB_TIME = 800; // reflash mediadb delay time
    /**
     * Used only by reflashMediaDB.
     */
    private static FileManager fileManaer = new FileManager();

    /**
     * Passing true lets the next startDMS rebuild the content directories, provided the server
     * reports none.
     */
    public static void setGNContentDirectoriesFlag(boolean b) {
        gNContentDirectoriesFlag = b;
    }

    public static IService getmDMSShareFileObserverService() {
        return mDMSShareFileObserverService;
    }

    public static boolean isDMS_Starting() {
        return DMS_Starting;
    }

    /**
     * On the transition to false, a stop recorded by stopDMS during the start is carried out now
     * and the request is cleared. For example, startDMS sets true, then stopDMS finds the server
     * not yet running and only sets DMS_Stoping. When the start thread ends it calls this with
     * false, which stops the server and resets DMS_Stoping. Setting true never stops anything.
     */
    public static void setDMS_Starting(boolean dMS_Starting) {
        DMS_Starting = dMS_Starting;
        if (!DMS_Starting && DMS_Stoping) {
            MediaServer.getInstance().stop();
            setDMS_Stoping(false);
        }
    }

    public static boolean isDMS_Stoping() {
        return DMS_Stoping;
    }

    public static void setDMS_Stoping(boolean dMS_Stoping) {
        DMS_Stoping = dMS_Stoping;
    }

    /**
     * Registered on the application context, so it outlives any activity. It listens for
     * supplicant connection changes, network state changes, shutdown and the access-point state
     * action given as a raw string.
     */
    public static void registerForWifiState() {
        mWifiStateReceiver = new WifiStateChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        DlnaApplication.getDlnaApplicationContext().registerReceiver(mWifiStateReceiver, filter);
    }

    public static void unregisterForWifiState() {
        DlnaApplication.getDlnaApplicationContext().unregisterReceiver(mWifiStateReceiver);
    }

    /**
     * Registers a LocaleStateChangeReceiver for locale changes on the application context.
     */
    public static void registerForLocaleState() {
        mLocaleStateReceiver = new LocaleStateChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        DlnaApplication.getDlnaApplicationContext().registerReceiver(mLocaleStateReceiver, filter);
    }

    public static void unregisterForLocaleState() {
        DlnaApplication.getDlnaApplicationContext().unregisterReceiver(mLocaleStateReceiver);
    }

    /**
     * Handles both timings of a stop request. If a start thread is still running, the stop is only
     * recorded, and setDMS_Starting(false) performs it once that thread's start has happened. If
     * the server is already running, it is also stopped here at once. When both hold, the server
     * is stopped now and again when the start thread finishes.
     */
    public static void stopDMS() {
        if (isDMS_Starting()) {
            setDMS_Stoping(true);
        }

        // Skipped when the server is not running, so a call before any start only leaves the
        // deferred request.
        if (MediaServer.getInstance().isRunning()) {
            MediaServer.getInstance().stop();
        }
    }

    /**
     * Stops the controller unconditionally, whether or not it was started.
     */
    public static void stopDMC() {
        MediaController.getInstance().stop();
    }

    public static void stopDMR() {
        if (MediaRenderer.getInstance().isRunning()) {
            MediaRenderer.getInstance().stop();
        }
    }

    /**
     * Runs only once after a boot. The booted flag is cleared before DMC, DMS and DMR are stopped, so a
     * second call does nothing.
     */
    public static void stopDLNAService() {
        if (GlobalVariables.getDlnaServiceBooted()) {
            // Runs on its own thread, so the player managers are torn down concurrently with the
            // stops that follow.
            destroyPlayerManager();
            GlobalVariables.setDlnaServiceBooted(false);
            stopDMC();
            stopDMS();
            stopDMR();
        }
    }

    /**
     * Stops the server if it is running, then drops the singleton. The flag is reset afterwards so
     * the next instance created by startDMS gets its content directories again.
     */
    public static void destroyDMS() {
        if (MediaServer.getInstance().isRunning()) {
            stopDMS();
        }

        MediaServer.destroyInstance();
        gNContentDirectoriesFlag = true;
    }

    /**
     * The stop and the destroy run in that order on one background thread, so the caller returns
     * at once.
     */
    public static void destroyDMC() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                stopDMC();
                MediaController.destroyInstance();
            }
        });
        thread.setName("destroyDMC");
        thread.start();
    }

    /**
     * Destroys the renderer singleton only when it is running; a stopped renderer keeps its
     * instance.
     */
    public static void destroyDMR() {
        if (MediaRenderer.getInstance().isRunning()) {
            MediaRenderer.destroyInstance();
        }
    }

    /**
     * Runs on a background thread so the caller does not wait for the download manager's teardown.
     */
    public static void destroyDownloadManager() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadManager.destroyInstance();
            }
        });
        thread.setName("destroyDownloadManagerThread");
        thread.start();
    }

    /**
     * Runs on a background thread so the caller does not wait for the upload manager's teardown.
     */
    public static void destroyUploadManager() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                UploadTaskManager.destroyInstance();
            }
        });
        thread.setName("destroyUploadManagerThread");
        thread.start();
    }

    /**
     * Destroys the local player manager, then the remote one, on one background thread.
     */
    public static void destroyPlayerManager() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LocalPlayerManager.destroyInstance();
                RemotePlayerManager.destroyInstance();
            }
        });
        thread.setName("destroyPlayerManagerThread");
        thread.start();
    }

    /**
     * Starts MusicPlaybackService explicitly through the application context.
     */
    public static void startPlayerService() {
        DlnaApplication.getDlnaApplicationContext().startService(
                new Intent(DlnaApplication.getDlnaApplicationContext(), MusicPlaybackService.class));
    }

    public static void stopPlayerService() {
        DlnaApplication.getDlnaApplicationContext().stopService(
                new Intent(DlnaApplication.getDlnaApplicationContext(), MusicPlaybackService.class));
    }

    /**
     * Clears the booted flag first, so a later startDLNAService starts everything again. The
     * player, upload, download and controller teardowns run on their own threads, while the server
     * and renderer are destroyed on the caller's thread. Their relative order is therefore not
     * fixed.
     */
    public static void destroyDLNAService() {
        GlobalVariables.setDlnaServiceBooted(false);
        destroyPlayerManager();
        stopPlayerService();
        destroyUploadManager();
        destroyDownloadManager();
        destroyDMC();
        destroyDMS();
        destroyDMR();

    }

    /**
     * Unregisters the callback only when a service proxy exists, then unbinds. The unbind is
     * wrapped because unbindService throws when the connection is not bound; such an exception is
     * only logged.
     */
    public static void stopFileObserver() {
        Log.d(TAG, "stop FileObserver");
        if (mDMSShareFileObserverService != null) {
            try {
                mDMSShareFileObserverService.unregisterCallback(mDMSShareFileObserverCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }
        try {
            DlnaApplication.getDlnaApplicationContext().unbindService(mDMSShareFileObserverConnection);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The observer is detached before the DLNA parts are destroyed, so no further file events
     * reach the callback during teardown. The exit flag is set before this app's notifications are
     * all cancelled.
     */
    public static void destroyAllService() {
        stopFileObserver();
        destroyDLNAService();
        GlobalVariables.setAPP_EXIT_FLAG(true);
        NotificationManager nm = (NotificationManager) DlnaApplication.getDlnaApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Shared connection for startFileObserver and stopFileObserver. On connect it wraps the
     * binder, registers the callback and starts observing; on disconnect it only clears the proxy.
     */
    private static ServiceConnection mDMSShareFileObserverConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDMSShareFileObserverService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDMSShareFileObserverService = IService.Stub.asInterface(service);
            try {
                mDMSShareFileObserverService.registerCallback(mDMSShareFileObserverCallback);
            } catch (RemoteException e) {

                Log.e(TAG, "", e);
            }
            // Called after the callback is registered, so events from the newly observed paths
            // have somewhere to go.
            refreshFileObserver();
        }
    };

    /**
     * Receives an event code and a path from the observer service on a binder thread. Each event
     * is handled on a new thread, so calls from the service return quickly. Shared-list changes
     * schedule an XML save, and every event reschedules a media database scan.
     */
    private static ICallback.Stub mDMSShareFileObserverCallback = new ICallback.Stub() {

        // Holds the path of the most recent MOVED_FROM. It persists across events until the next
        // MOVED_FROM, so a following MOVED_TO can treat the pair as a rename.
        String mOriginalName = null;

        @Override
        public void showResult(final int option, final String mNewfile) throws RemoteException {
            Log.e(TAG, option + " " + mNewfile + "===");
            if (option == FileObserver.MOVED_FROM) {
                mOriginalName = mNewfile;
            }
            // Copied into a final local before the thread starts, so the worker sees the name from
            // this event even if a later MOVED_FROM replaces the field first.
            final String originalName = mOriginalName;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mHandler.removeCallbacks(reflashMediaDB); // cancel pending media DB scan

                    // In this code a value of 1 marks a path as shared; a directory with value 1
                    // makes new files inside it shared.
                    ConcurrentHashMap<String, Integer> shareFileList = FileManager.gShareFileList;

                    switch (option) {
                        case FileObserver.CLOSE_WRITE:

                            File mFile = new File(mNewfile);
                            String mFileParentPath = mFile.getParent();

                            // A newly written file is shared when its parent directory is in the
                            // list with value 1 and FileUtil.getFileStyle returns a positive
                            // style. For example, /x/Photos mapped to 1 and a finished
                            // /x/Photos/a.jpg with a positive style adds /x/Photos/a.jpg with 1
                            // and schedules a save.
                            if (shareFileList != null && mFileParentPath != null
                                    && shareFileList.get(mFileParentPath) != null
                                    && shareFileList.get(mFileParentPath) == 1
                                    && shareFileList.containsKey(mFileParentPath)
                                    && FileUtil.getFileStyle(mFile) > 0) {
                                shareFileList.put(mNewfile, 1);
                                mHandler.removeCallbacks(reflashXML);
                                mHandler.postDelayed(reflashXML, SaveXMLDelay); // after 3s to reflash XML
                            } else if (mNewfile.contains("DLNA/Received folder")) {
                                if (!MediaServer.getInstance().getUploadManager().isUploadNode(mNewfile)) {
                                    MediaStoreItemNode nodes = null;
                                    nodes = isUploadFile(mNewfile);
                                    if (nodes == null) {
                                        MediaServer.getInstance().getContentDirectory().immediateUpdate();
                                    }
                                }
                            }

                            break;
                        // Nothing to do here; the path was already stored in mOriginalName before
                        // the thread started.
                        case FileObserver.MOVED_FROM:

                            break;

                        case FileObserver.MOVED_TO:

                            Log.d(TAG, originalName + "->" + mNewfile);

                            if (shareFileList != null) {
                                // Treated as a rename when the old path was shared and the new
                                // name does not end in ".t". The old entry is dropped and a save
                                // is scheduled; the new path is added only by the parent check
                                // below.
                                if (shareFileList.containsKey(originalName) && !mNewfile.endsWith(".t")) { // rename
                                                                                                            // file
                                    shareFileList.remove(originalName);

                                    mHandler.removeCallbacks(reflashXML);
                                    mHandler.postDelayed(reflashXML, SaveXMLDelay); // after 3s to reflash XML
                                }

                                File newFile = new File(mNewfile);

                                // Files landing directly in the SD or user-data root are never
                                // added. Elsewhere the new path is shared when its parent has
                                // value 1; for example, renaming /x/Photos/a.jpg to
                                // /x/Photos/b.jpg with /x/Photos at 1 removes a.jpg and adds
                                // b.jpg. This addition does not itself schedule a save.
                                if (!newFile.getParent().equals(MemoryManager.SDCard_PATH)
                                        && !newFile.getParent().equals(MemoryManager.HWUserData_PATH)) {
                                    Integer mFileStyle = shareFileList.get(newFile.getParent());
                                    if (mFileStyle != null && mFileStyle == 1) {
                                        shareFileList.put(mNewfile, 1);
                                    }
                                }

                            }
                            break;
                        // A shared path that is deleted is removed and a save scheduled. A deleted
                        // received file that the upload manager does not claim refreshes the
                        // content directory only when an upload node still matches it, so the
                        // stale entry goes away.
                        case FileObserver.DELETE:
                        case DMSShareFileObserver.DELETE_DIRECTORY:
                            if (shareFileList != null) {
                                if (shareFileList.containsKey(mNewfile)) {
                                    shareFileList.remove(mNewfile);
                                    mHandler.removeCallbacks(reflashXML);
                                    mHandler.postDelayed(reflashXML, SaveXMLDelay); // after 3s to reflash XML
                                } else if (mNewfile.contains("DLNA/Received folder")) {
                                    if (!MediaServer.getInstance().getUploadManager().isUploadNode(mNewfile)) {
                                        MediaStoreItemNode nodes = isUploadFile(mNewfile);
                                        if (nodes != null) {
                                            MediaServer.getInstance().getContentDirectory().immediateUpdate();
                                        }
                                    }

                                }
                            }
                            break;

                        // The watched path itself is gone. It is removed unless it ends in ".t",
                        // or the directory is refreshed for a received-folder path. Either way,
                        // when the list exists, the service is told to stop observing it.
                        case FileObserver.DELETE_SELF:
                            if (shareFileList != null) {
                                if (shareFileList.containsKey(mNewfile) && !mNewfile.endsWith(".t")) {
                                    shareFileList.remove(mNewfile);
                                    mHandler.removeCallbacks(reflashXML);
                                    mHandler.postDelayed(reflashXML, SaveXMLDelay); // after 3s to reflash XML
                                } else if (mNewfile.contains("DLNA/Received folder")) {
                                    MediaServer.getInstance().getContentDirectory().immediateUpdate();
                                }
                                try {
                                    mDMSShareFileObserverService.stopFileObserver(mNewfile);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        // Same as DELETE_SELF but without the ".t" exception: the entry is
                        // removed, or the directory refreshed, and observation of the moved path
                        // is stopped.
                        case FileObserver.MOVE_SELF:

                            if (shareFileList != null) {
                                if (shareFileList.containsKey(mNewfile)) {
                                    shareFileList.remove(mNewfile);
                                    mHandler.removeCallbacks(reflashXML);
                                    mHandler.postDelayed(reflashXML, SaveXMLDelay); // after 3s to reflash XML
                                } else if (mNewfile.contains("DLNA/Received folder")) {
                                    MediaServer.getInstance().getContentDirectory().immediateUpdate();
                                }
                                try {
                                    mDMSShareFileObserverService.stopFileObserver(mNewfile);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
					default:
						break;
                    }
                    // Posted for every event, including unhandled codes. Together with the
                    // removeCallbacks at the top of the thread, this gives one scan 800 ms after
                    // the last event.
                    mHandler.postDelayed(reflashMediaDB, SCAN_MEDIA_DB_TIME);
                }
            }).start();

        }

    };

    /**
     * A single shared instance, so removeCallbacks cancels any pending save before a new one is
     * posted. It writes the current gShareFileList through a new XMLManager on the main thread.
     */
    private static Runnable reflashXML = new Runnable() {

        @Override
        public void run() {
            XMLManager oXMLManager = new XMLManager();
            oXMLManager.saveShareFileList();

        }
    }; // reflash XML

    /**
     * A single shared instance, so pending scans can be cancelled; it asks the shared FileManager
     * to rescan the media database.
     */
    private static Runnable reflashMediaDB = new Runnable() {

        @Override
        public void run() {
            fileManaer.scanMediaDB();

        }
    }; // reflash MediaDB

    /**
     * Gets or creates the controller singleton and starts it on a background thread.
     */
    public static void startDMC() {
        final Thread startDMCThread = new Thread(new Runnable() {

            @Override
            public void run() {
                MediaController mMediaController = MediaController.getInstance();
                mMediaController.start();
            }
        });
        startDMCThread.setName("startDMCThread");
        startDMCThread.start();
    }

    /**
     * The worker thread binds the server to the Wi-Fi host address on HTTP port 38520. It names
     * the server from the server_name preference or the product name. It builds the content
     * directories at most once per instance and applies the upload permit. The server is started
     * only when it is enabled and Wi-Fi or the access point is up. Clearing DMS_Starting at the
     * end carries out any stop requested meanwhile.
     */
    public static void startDMS() {
        final Thread startDMSThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Set again on the worker thread, although the caller already set it; a true value
                // never triggers a stop.
                setDMS_Starting(true);
                MediaServer mMediaServer = MediaServer.getInstance();
                mMediaServer.setInterfaceAddress("");
                String firstIf = Util.getWiFiHostAddress();
                mMediaServer.setInterfaceAddress(firstIf);
                mMediaServer.setHTTPPort(38520);
                SharedPreferences mSharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(DlnaApplication.getDlnaApplicationContext());
                // An empty preference means no name was chosen, so the product name is used
                // instead.
                String DMS_Name = mSharedPreferences.getString("server_name", "");
                if (!DMS_Name.equals("")) {
                    mMediaServer.setFriendlyName(DMS_Name);
                } else {

                    Util.intToIp(((WifiManager) DlnaApplication.getDlnaApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress());
                    String phoneDevName = SystemProperties.get("ro.product.name");
                    if (phoneDevName == null) {

                        phoneDevName = DlnaApplication.getDlnaApplicationContext().getResources()
                                .getString(R.string.default_server_name_prefix);
                    }
                    mMediaServer.setFriendlyName(phoneDevName);
                }
                // Runs only when the server has no content directories and the flag allows it. The
                // flag is cleared first, so a second start on the same instance skips the whole
                // block even if the server still reports none. The format plug-ins are added
                // before the directories that use them.
                if (mMediaServer.getNContentDirectories() == 0 && gNContentDirectoriesFlag) {
                    gNContentDirectoriesFlag = false;
                    mMediaServer.getContentDirectory().addPlugIn(new PNGFormat());
                    mMediaServer.getContentDirectory().addPlugIn(new JPEGFormat());
                    mMediaServer.getContentDirectory().addPlugIn(new MPEGFormat());
                    mMediaServer.getContentDirectory().addPlugIn(new ID3Format());
                    // Only non-directory paths from the share list are passed to the three
                    // database directories.
                    ArrayList<String> mlist = readShareFileFromXML();
                    Loading.setPhotoDir(new PhotoDatabaseDirectory(DlnaApplication.getDlnaApplicationContext()
                            .getResources().getString(R.string.DMS_ImageRootName), DlnaApplication
                            .getDlnaApplicationContext(), mlist));
                    Loading.getPhotoDir().setContentDirectory(mMediaServer.getContentDirectory());
                    Loading.getPhotoDir().creatUploadTree(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_UploadFolder_emotion));
                    Loading.getPhotoDir().setAlbumsTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_VideoAlbumName));
                    Loading.getPhotoDir().setByPathTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_VideoPathTitleName));
                    Loading.getPhotoDir().setAllPhotosTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_ImageAllPhotosTitleName));
                    Loading.getPhotoDir().setByDateTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_VideoDateTitleName));
                    Loading.getPhotoDir().setPhotoUploadTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_UploadFolder_emotion));
                    // An existing directory with the same friendly name is removed first, so each
                    // root title is added once.
                    String photoRootTitle = Loading.getPhotoDir().getFriendlyName();
                    if (photoRootTitle != null) {
                        mMediaServer.removeContentDirectory(photoRootTitle);
                    }

                    mMediaServer.addContentDirectory(Loading.getPhotoDir());
                    Loading.setVideoDir(new VideoDatabaseDirectory(DlnaApplication.getDlnaApplicationContext()
                            .getResources().getString(R.string.DMS_VideoRootName), DlnaApplication
                            .getDlnaApplicationContext(), mlist));
                    Loading.getVideoDir().setContentDirectory(mMediaServer.getContentDirectory());
                    Loading.getVideoDir().creatUploadTree(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_UploadFolder_emotion));
                    Loading.getVideoDir().setAlbumsTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_VideoAlbumName));
                    Loading.getVideoDir().setByDateTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_VideoDateTitleName));
                    Loading.getVideoDir().setAllVideosTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_VideoAllVideosTitleName));
                    Loading.getVideoDir().setByPathTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_VideoPathTitleName));
                    Loading.getVideoDir().setVideoUploadTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_UploadFolder_emotion));
                    String videoRootTitle = Loading.getVideoDir().getFriendlyName();
                    if (videoRootTitle != null) {
                        mMediaServer.removeContentDirectory(videoRootTitle);
                    }
                    mMediaServer.addContentDirectory(Loading.getVideoDir());

                    Loading.setAudioDir(new AudioDatabaseDirectory(DlnaApplication.getDlnaApplicationContext()
                            .getResources().getString(R.string.DMS_AudioRootName), DlnaApplication
                            .getDlnaApplicationContext(), mlist));
                    Loading.getAudioDir().setContentDirectory(mMediaServer.getContentDirectory());
                    Loading.getAudioDir().creatUploadTree(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_UploadFolder_emotion));
                    Loading.getAudioDir().setAlbumsTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_AudioAlbumName));
                    Loading.getAudioDir().setArtistsTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_AudioArtists));
                    Loading.getAudioDir().setAllAudiosTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_AudioAllAudioTitleName));
                    Loading.getAudioDir().setByPathTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_AudioPathTitleName));
                    Loading.getAudioDir().setAudioUploadTitle(
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.DMS_UploadFolder_emotion));
                    String audioRootTitle = Loading.getAudioDir().getFriendlyName();
                    if (audioRootTitle != null) {
                        mMediaServer.removeContentDirectory(audioRootTitle);
                    }
                    mMediaServer.addContentDirectory(Loading.getAudioDir());

                }
                // Both preferences default to true when never set.
                boolean DMS_STATE = mSharedPreferences.getBoolean("server_on_off", true);

                boolean ALLOW_UPLOAD = mSharedPreferences.getBoolean("allow_upload", true);

                // Applied on every start, even when the directories were built by an earlier one.
                MediaServer.getInstance().getContentDirectory().setUploadPermit(ALLOW_UPLOAD);

                // isWifiApEnabled is looked up by reflection; any of the caught failures leaves
                // the flag false, so only the Wi-Fi check can allow the start.
                boolean mAPFlag = false;
                try {
                    Method method = Class.forName(WifiManager.class.getName()).getMethod("isWifiApEnabled");
                    mAPFlag = (Boolean) method.invoke(mWiFiManager);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                // Since && binds tighter than ||, this reads as enabled and not running and (Wi-Fi
                // connected or access point on). For example, Wi-Fi off, access point on,
                // server_on_off true and server stopped makes the second operand true, so the
                // server starts.
                if ((Util.checkWifiState()) && DMS_STATE && !mMediaServer.isRunning() || mAPFlag && DMS_STATE
                        && !mMediaServer.isRunning()) {
                    mMediaServer.start();
                }
                // Also runs when the server was not started, so a pending stop request is always
                // consumed here.
                setDMS_Starting(false);
            }
        });
        // DMS_Starting is set before the thread starts, so a stopDMS that runs right after
        // startDMS returns already sees a start in progress and defers its stop.
        synchronized (startDMSThread) {
            startDMSThread.setName("startDMSThread");
            setDMS_Starting(true);
            startDMSThread.start();
        }
    }

    /**
     * Binds on a background thread; the connection's callbacks then register the callback and
     * start observing.
     */
    public static void startFileObserver() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = DlnaApplication.getDlnaApplicationContext();
                Intent i = new Intent(context, DMSShareFileObserverService.class);
                context.bindService(i, mDMSShareFileObserverConnection, Context.BIND_AUTO_CREATE);
            }
        });
        thread.setName("startFileObserverThread");
        thread.start();
    }

    /**
     * On a background thread, the renderer is moved to the current Wi-Fi host address and port
     * 38520 when its address has changed. If it is not running, it is named from the player_name
     * preference or from the product name plus an address in parentheses, and then started.
     */
    public static void startDMR() {
        final Thread startDMRThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaRenderer renderer = MediaRenderer.getInstance();
                String firstIf = Util.getWiFiHostAddress();
                // The port is reset only together with an address change; an unchanged address
                // leaves both as they were.
                if (!renderer.getInterfaceAddress().equals(firstIf)) {
                    renderer.setInterfaceAddress(firstIf);
                    renderer.setHTTPPort(38520);
                }
                if (!renderer.isRunning()) {
                    String rendererName = PreferenceManager
                            .getDefaultSharedPreferences(DlnaApplication.getDlnaApplicationContext())
                            .getString("player_name", "");
                    if (!rendererName.equals("")) {
                        renderer.setFriendlyName(rendererName);
                    } else {
                        WifiManager wifiManager = (WifiManager) DlnaApplication.getDlnaApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE);
                        int IpAddrs = wifiManager.getConnectionInfo().getIpAddress();
                        String IpStr = Util.intToIp(IpAddrs);
                        String phoneDevName = SystemProperties.get("ro.product.name");
                        if (phoneDevName == null) {

                            phoneDevName = DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.default_player_name_prefix);
                        }
                        boolean mAPFlag = false;
                        try {
                            Method method = Class.forName(WifiManager.class.getName()).getMethod("isWifiApEnabled");
                            mAPFlag = (Boolean) method.invoke(mWiFiManager);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }

                        // With the access point enabled, Util.getWiFiHostAddress() is used when
                        // it is non-empty; otherwise the address from the Wi-Fi connection info is
                        // shown.
                        if (mAPFlag) {

                            String firstIPAddr = Util.getWiFiHostAddress();
                            if (firstIPAddr != null && firstIPAddr.length() > 0) {
                                renderer.setFriendlyName(phoneDevName + " (" + firstIPAddr + ")");
                            } else {
                                renderer.setFriendlyName(phoneDevName + " (" + IpStr + ")");
                            }
                        } else {
                            renderer.setFriendlyName(phoneDevName + " (" + IpStr + ")");
                        }
                    }

                    // Reached only when the renderer was not running, so calling startDMR again
                    // never restarts a running renderer.
                    renderer.start();
                }

            }
        });
        startDMRThread.setName("startDMRThread");
        startDMRThread.start();
    }

    /**
     * Does nothing to the controller and server once booted. With checkNetwork, a start needs a
     * Wi-Fi connection or an enabled access point. Otherwise only the share XML is read, the
     * booted flag stays false, and the renderer below is not started either. Without checkNetwork
     * it always boots.
     */
    public static void startDLNAService(boolean checkNetwork) {
        if (!GlobalVariables.getDlnaServiceBooted()) {
            if (checkNetwork) {
                boolean mAPFlag = false;
                try {
                    Method method = Class.forName(WifiManager.class.getName()).getMethod("isWifiApEnabled");
                    mAPFlag = (Boolean) method.invoke(mWiFiManager);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                if (!Util.checkWifiState() && mAPFlag == false) {
                    XMLManager xmlManager = new XMLManager();
                    xmlManager.readXML();
                } else {
                    // The flag is set before the start threads run, so a second call in the
                    // meantime does not start them twice.
                    GlobalVariables.setDlnaServiceBooted(true);
                    startDMC();
                    startDMS();
                }
            } else {
                GlobalVariables.setDlnaServiceBooted(true);
                startDMC();
                startDMS();
            }
        }
        // The renderer starts with the other services, and again on a later call while it is
        // not running (startDMR returns at once when it is).
        if (GlobalVariables.getDlnaServiceBooted()) {
            startDMR();
        }
    }

    /**
     * Synchronized so concurrent callers do not read and walk the share list at the same time. The
     * XML is read first, then every key of gShareFileList that is not a directory is returned, in
     * the map's key-set order. Paths that no longer exist also count as non-directories. For
     * example, keys /x/Photos (a directory) and /x/Photos/a.jpg give [/x/Photos/a.jpg].
     */
    public static synchronized ArrayList<String> readShareFileFromXML() {
        XMLManager oXMLManager = new XMLManager();
        oXMLManager.readXML();
        ArrayList<String> mList = new ArrayList<String>();
        ConcurrentHashMap<String, Integer> hashMap = FileManager.gShareFileList;
        Set<String> mSet = hashMap.keySet();
        for (String mFileName : mSet) {
            File mFile = new File(mFileName);
            if (!mFile.isDirectory()) {
                mList.add(mFileName);
            }
        }

        return mList;
    }

    /**
     * Looks the path up among the upload content nodes of the photo, then video, then audio
     * directory and returns the first match, or null when none has it. It needs the directories
     * created by startDMS.
     */
    private static MediaStoreItemNode isUploadFile(String path) {
        MediaStoreItemNode result = null;
        result = Loading.getPhotoDir().findUploadContentNodeByPath(path);
        if (result == null) {
            result = Loading.getVideoDir().findUploadContentNodeByPath(path);
        }
        if (result == null) {
            result = Loading.getAudioDir().findUploadContentNodeByPath(path);
        }
        return result;
    }

    /**
     * On a background thread, asks the service to observe every shared path that is currently a
     * directory, then the SD and user-data roots. The proxy is checked on each step because a
     * disconnect can null it during the loop. A RemoteException ends the whole pass, leaving later
     * paths unobserved.
     */
    public static void refreshFileObserver() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    for (String filePath : FileManager.gShareFileList.keySet()) {
                        if (new File(filePath).isDirectory() && mDMSShareFileObserverService != null) {
                            mDMSShareFileObserverService.startFileObserver(filePath);
                        }
                    }
                    if (mDMSShareFileObserverService != null) {
                        mDMSShareFileObserverService.startFileObserver(MemoryManager.SD);
                        mDMSShareFileObserverService.startFileObserver(MemoryManager.HWUserData);
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
