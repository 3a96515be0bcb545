/*
 * Turns Wi-Fi supplicant, network-state, hotspot-state and shutdown broadcasts into DLNA service
 * stops, restarts or teardown, plus a wifi-state dialog on the current activity. A change of
 * network is detected by comparing the BSSID stored in WifiStateManager with the one reported now.
 * With no stored BSSID the current one is recorded; a different one counts as an access-point
 * change; the same one restarts the service. showWifiStateDialog does the work for a lost
 * connection and for a changed access point, and acts only when GlobalVariables holds a current
 * activity. On shutdown every service is destroyed, the registered activities are finished and the
 * process exits.
 */
package com.huawei.android.dlna.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.player.localplayermanager.LocalPlayerManager;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.ScreenManager;
import com.huawei.android.dlna.util.Util;

import org.cybergarage.upnp.std.av.renderer.MediaRenderer;

public class WifiStateChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "WifiStateChangeReceiver";

    /**
     * Shared singleton that keeps the last-connected BSSID across broadcasts.
     */
    private WifiStateManager mWifiStateManager;

    /**
     * Selects the lost-connection branch in showWifiStateDialog.
     */
    private static final int WIFI_LOST = 1;
    /**
     * Selects the changed-access-point branch in showWifiStateDialog.
     */
    private static final int WIFI_CHANGE_AP = 2;

    // delay before showing the wifi state dialog
    private static final int DIALOG_SHOW_SPACE = 300;

    public WifiStateChangeReceiver() {
        mWifiStateManager = WifiStateManager.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            // A missing extra defaults to false, so it is treated as not connected.
            boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED,
                    false);
            if (!connected) {
                // wifi didn't connect with any access point
                showWifiStateDialog(WIFI_LOST);
            }
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = (NetworkInfo) intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Only DISCONNECTED counts as a loss. Other states, such as CONNECTING, match neither
            // branch and do nothing.
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                showWifiStateDialog(WIFI_LOST);
            } else if (networkInfo != null && networkInfo.isConnected()) {
                // Any dialog left from an earlier loss is closed before the BSSIDs are compared.
                Util.closeWifiStateDialog();
                // No stored BSSID yet: record the current one, then fall through to the renderer
                // check below.
                if (mWifiStateManager.getLastConnectedWifiName() == null) {
                    mWifiStateManager.setLastConnectedWifiName(mWifiStateManager
                            .getConnectedWifiNameByBSSID());
                } else if (mWifiStateManager.getLastConnectedWifiName() != null
                        && !mWifiStateManager.getLastConnectedWifiName().equals(
                                mWifiStateManager.getConnectedWifiNameByBSSID())) {

                    // The BSSID differs. For example, stored "aa" and now "bb": the change dialog
                    // is posted DIALOG_SHOW_SPACE ms later, "bb" is stored at once, and the return
                    // skips the service start below.
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            // show WiFiStateDialog
                            showWifiStateDialog(WIFI_CHANGE_AP);
                        }
                    }, DIALOG_SHOW_SPACE);

                    // Stored before the delayed dialog runs. A repeat broadcast with the same
                    // BSSID within the delay therefore goes to the same-BSSID branch.
                    mWifiStateManager.setLastConnectedWifiName(mWifiStateManager
                            .getConnectedWifiNameByBSSID());
                    return;
                } else if (mWifiStateManager.getLastConnectedWifiName() != null
                        && mWifiStateManager.getConnectedWifiNameByBSSID() != null
                        && GlobalVariables.getgNowActivity() != null
                        && mWifiStateManager.getLastConnectedWifiName().equals(
                                mWifiStateManager.getConnectedWifiNameByBSSID())) {
                    // On one device model the restart is delayed 3000 ms; on all others it is
                    // immediate. The return then stops the start below from running a second time.
                    if (Build.MODEL.equals("U8860")) {
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                DLNAServiceManager.startDLNAService(true);
                            }
                        }, 3000);
                    } else {
                        DLNAServiceManager.startDLNAService(true);
                    }
                    return;
                }

                // Only acts after the first-connection branch. The other cases either return or
                // have no current activity. The service is started only if the renderer is not
                // already running.
                if (GlobalVariables.getgNowActivity() != null 
                        && (!MediaRenderer.getInstance().isRunning())) {
                    if (Build.MODEL.equals("U8860")) {
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                DLNAServiceManager.startDLNAService(true);
                            }
                        }, 3000);
                    } else {
                        DLNAServiceManager.startDLNAService(true);
                    }
                }
            }
        } else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
            // A missing extra gives -1, which falls to default and does nothing.
            int state = intent.getIntExtra("wifi_state", -1);
            switch (state) {
                // access point enabled
                case 13:
                    // Closes any open dialog, then shows the change dialog after the same delay as
                    // a BSSID change.
                    Util.closeWifiStateDialog();
                    // show WiFiStateDialog
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            // show WiFiStateDialog
                            showWifiStateDialog(WIFI_CHANGE_AP);
                        }
                    }, DIALOG_SHOW_SPACE);
                default:
                    break;
            }
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            // After close the phone, the System exit.
            DLNAServiceManager.destroyAllService();
            // Cleared before the activities are finished, so nothing later finds a current
            // activity to show dialogs on.
            GlobalVariables.setgNowActivity(null);
            ScreenManager.getScreenManager().popAllActivityExceptOne();
            // Exits the process with status 0 once cleanup is done.
            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * AlertDialog about wifi state notice
     */
    private void showWifiStateDialog(int wifiStateNo) {
        // Only this snapshot's null check guards the branches. The branches then re-read
        // GlobalVariables.getgNowActivity themselves.
        Activity activity = GlobalVariables.getgNowActivity();

        // Any exception from the dialog or service calls is caught and logged, so nothing escapes
        // onReceive.
        try {
            // Current Activity will be show dialog.
            if (activity != null) {

                // WLAN swaps the access point (AP), to the main interface jump.
                if (wifiStateNo == WIFI_CHANGE_AP && GlobalVariables.getgNowActivity() != null) {
                    // The DLNA service is always destroyed before the preference decides between
                    // showing a dialog and going to the main screen.
                    Util.closeWifiStateDialog();

                    // Close the current DLNA service.
                    DLNAServiceManager.destroyDLNAService();

                    // adjust whether is on or off the media server
                    boolean DMS_STATE = PreferenceManager
                            .getDefaultSharedPreferences(DlnaApplication.getDlnaApplicationContext())
                            .getBoolean("server_on_off", true);
                    // The "server_on_off" preference is read with a default of true when unset.
                    if (DMS_STATE) {
                        Activity activityTemp = GlobalVariables.getgNowActivity();

                        // Only show the dialog on a BaseActivity that is resumed
                        if (activityTemp instanceof BaseActivity) {
                            BaseActivity ba = (BaseActivity) activityTemp;
                            // A BaseActivity that is not resumed gets no dialog, but the dialog id
                            // is still recorded below.
                            if (ba.getIsResumed()) {
                                ba.showDialog(10001);
                            }
                        } else {
                            GlobalVariables.getgNowActivity()
                                    .showDialog(10001);
                        }

                        // Recorded whether or not showDialog actually ran.
                        GlobalVariables.setWIFI_DIALOG_ID(10001);
                    } else {
                        // won't show dialog
                        DLNAServiceManager.startDMC();
                        // With the server preference off, only the DMC is started and the user is
                        // sent to the main activity without a dialog.
                        Util.jumpToMainActivity();
                    }

                } else if (wifiStateNo == WIFI_LOST && GlobalVariables.getgNowActivity() != null) {

                    // wlan loss or disconnect become this state.
                    // Recycles the DMS, DMC, DMR of the server resources.
                    DLNAServiceManager.stopDLNAService();

                    // Unlike the change path, this path calls stopDLNAService rather than
                    // destroyDLNAService.
                    Activity activityTemp = GlobalVariables.getgNowActivity();
                    if (activityTemp instanceof BaseActivity) {
                        BaseActivity ba = (BaseActivity) activityTemp;
                        if (ba.getIsResumed()) {
                            ba.showDialog(10000);
                        }
                    } else {
                        GlobalVariables.getgNowActivity()
                                .showDialog(10000);
                    }

                    // Recorded even when a non-resumed BaseActivity got no dialog.
                    GlobalVariables.setWIFI_DIALOG_ID(10000);

                    // stop player
                    boolean isRunningPlayer = Util.isRunningService(activityTemp,
                            "com.huawei.android.dlna.player.MusicPlaybackService");
                    // The player service is looked up by class name. If it is running, it is
                    // unbound before it is stopped.
                    if (isRunningPlayer) {
                        LocalPlayerManager.getInstance().unbindMusicService();
                        DLNAServiceManager.stopPlayerService();
                    }
                }
            }
        } catch (Exception e) {
            // The failure is only logged; the dialog and service state stay as far as they got.
            Log.w(TAG, "error:" + e.getLocalizedMessage());
        }
    }
}
