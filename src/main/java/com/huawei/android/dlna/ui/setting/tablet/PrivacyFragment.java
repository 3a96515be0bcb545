/*
 * Preference screen with two checkboxes: one starts or stops the shared media server, and one sets
 * whether its content directory accepts uploads. Tapping the server checkbox issues the start or
 * stop, disables the checkbox, and queues a check on mHandlerServer. That handler re-queues itself
 * every 200 ms until isRunning reaches the requested state, then re-enables the checkbox.
 * sendCount caps the re-queues at 25 per tap, about five seconds in total, and each tap resets it
 * to zero.
 */
package com.huawei.android.dlna.ui.setting.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.util.DLNAServiceManager;

import org.cybergarage.upnp.std.av.server.MediaServer;

public class PrivacyFragment extends PreferenceFragment {

    private MediaServer mMediaServer = MediaServer.getInstance();

    private CheckBoxPreference mDMSStateCBP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_privacy_preference);
        init();
    }

    private CheckBoxPreference mAllowUploadCBP;

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mDMSStateCBP != null) {
                mDMSStateCBP.setEnabled(true);
            }
        }
    };

    /**
     * Counts the delayed re-checks sent since the last tap on the server checkbox; sendMsg stops
     * queueing once it reaches 25.
     */
    int sendCount = 0;

    Handler mHandlerServer = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // what 0 waits for the server to be running after a start, and what 1 waits for it to
            // stop.
            switch (msg.what) {
                case 0:
                    if (MediaServer.getInstance().isRunning()) {
                        if (mDMSStateCBP != null && mDMSStateCBP.isEnabled() == false) {
                            mDMSStateCBP.setEnabled(true);
                        }
                        return;
                    } else {
                        // The server is not running yet, so another check is queued. Once the cap
                        // is reached nothing is queued, and the final check below re-enables the
                        // checkbox.
                        sendMsg(0);
                    }
                    break;
                case 1:
                    if (MediaServer.getInstance().isRunning() == false) {
                        if (mDMSStateCBP != null && mDMSStateCBP.isEnabled() == false) {
                            mDMSStateCBP.setEnabled(true);
                        }
                        return;
                    } else {
                        sendMsg(1);
                    }
                    break;
            }
            // Reached after a re-poll is sent, and for unknown what values; enables the checkbox
            // only when no re-poll is pending, that is once polling has given up.
            if (!mHandlerServer.hasMessages(msg.what) && mDMSStateCBP != null && mDMSStateCBP.isEnabled() == false) {
                mDMSStateCBP.setEnabled(true);
            }
        }
    };

    private void sendMsg(int what) {
        // Each accepted call adds one delayed check. After 25 of them, further calls are ignored
        // until the next tap resets the count.
        if (sendCount < 25) {
            Message tempMsg = new Message();
            tempMsg.what = what;
            sendCount = sendCount + 1;
            mHandlerServer.sendMessageDelayed(tempMsg, 200);
        }
    }

    private void init() {
        mDMSStateCBP = (CheckBoxPreference)findPreference("server_on_off");
        mAllowUploadCBP = (CheckBoxPreference)findPreference("allow_upload");

        mDMSStateCBP.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // While disabled, taps are ignored, so only one start or stop is ever in progress.
                if (mDMSStateCBP.isEnabled()) {
                    sendCount = 0;
                    if (mDMSStateCBP.isChecked()) {
                        if (MediaServer.getInstance().isRunning() == false) {
                            DLNAServiceManager.startDMS();
                            // The checkbox stays disabled until a server-state check re-enables
                            // it, which stops repeated toggling during the change.
                            mDMSStateCBP.setEnabled(false);
                            mHandlerServer.sendEmptyMessage(0);
                        }
                    } else {
                        if (MediaServer.getInstance().isRunning()) {
                            DLNAServiceManager.stopDMS();
                            mDMSStateCBP.setEnabled(false);
                            mHandlerServer.sendEmptyMessage(1);
                        }
                    }
                }
                return false;
            }
        });

        mAllowUploadCBP.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passes the checkbox's current state straight to the server's content directory
                // on each tap.
                mMediaServer.getContentDirectory().setUploadPermit(mAllowUploadCBP.isChecked());
                return false;
            }
        });

    }

    class StateThread extends Thread {

        private int state = -1;

        StateThread(int state) {
            this.state = state;
        }

        public void run() {
            try {
                Thread.sleep(500);
                for (int i = 0; i < 25; i++) {

                    Thread.sleep(200);
                    if (state == 0) {
                        if (MediaServer.getInstance().isRunning()) {
                            mHandler.sendEmptyMessage(0);
                            return;
                        }
                    }
                    if (state == 1) {
                        if (MediaServer.getInstance().isRunning() == false) {
                            mHandler.sendEmptyMessage(0);
                            return;
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mDMSStateCBP.setEnabled(true);
        }
    }
}
