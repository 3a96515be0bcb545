/*
 * Lets the user set the friendly name under which the device's UPnP media server advertises
 * itself. On creation, a worker thread builds default names from the product name and the Wi-Fi or
 * hotspot address. It then posts a message so that init runs on the handler's thread and fills the
 * server_name preference. A stored name that fits the default pattern is replaced with the freshly
 * computed default, so its address part stays current. A confirmed edit is stored, and unless it
 * is the fallback "Media Server", the media server is renamed and announced again on another
 * thread.
 */
package com.huawei.android.dlna.ui.setting.tablet;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.cybergarage.upnp.std.av.server.MediaServer;

public class DeviceNameFragment extends PreferenceFragment {
    private static final String TAG = "DeviceNameFragment";
    private static final int GETDEVICEDEFAULTNAMESUCCESS = 1;
    private EditTextPreference mDMSNameETP;
    private EditText mDMSNameET;
    private String mDeviceDefaultNameServer;
    private String mDeviceDefaultNamePlayer;
    private MediaServer mMediaServer = MediaServer.getInstance();
    /**
     * Set by getDeviceDefaultName on the worker thread. It is read by isDeviceDefaultName, which
     * runs only after that thread's message has been handled.
     */
    private static String phoneDevName = "";

    /**
     * Matches a dotted IPv4 address whose parts are each 0-255. One- or two-digit parts such as 05
     * also match. Used to recognise names of the form product(address).
     */
    private static String regex = "(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])";

    /**
     * Created while the fragment is constructed, so handleMessage runs on that thread's looper,
     * normally the main thread, where preferences may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GETDEVICEDEFAULTNAMESUCCESS:
                    init();
                    break;
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_devicename_preference);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // init reads both defaults, so the message is sent only after both calls have
                // returned.
                mDeviceDefaultNameServer = getDeviceDefaultName(0);
                mDeviceDefaultNamePlayer = getDeviceDefaultName(1);
                mHandler.sendEmptyMessage(GETDEVICEDEFAULTNAMESUCCESS);
            }
        }).start();

    }

    private String getDeviceDefaultName(int index) {
        WifiManager wifiManager = (WifiManager) DlnaApplication.getDlnaApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int IpAddrs = wifiInfo.getIpAddress();
        String IpStr = Util.intToIp(IpAddrs);
        phoneDevName = SystemProperties.get("ro.product.name");
        boolean mAPFlag = false;
        // isWifiApEnabled is reached by reflection. Any reflective failure is printed and leaves
        // mAPFlag false, so the Wi-Fi address from IpStr is used.
        try {
            Method method = Class.forName("android.net.wifi.WifiManager").getMethod(
                    "isWifiApEnabled");
            WifiManager mWiFiManager = (WifiManager) DlnaApplication.getDlnaApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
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
        String mTempDeviceFriendlyName = "";
        if (mAPFlag) {
            // With a hotspot on, Util.getWiFiHostAddress() is preferred; an empty or null one
            // falls back to IpStr.
            String firstIPAddr = Util.getWiFiHostAddress();
            if (firstIPAddr != null && firstIPAddr.length() > 0) {
                mTempDeviceFriendlyName = phoneDevName + "(" + firstIPAddr + ")";
            } else {
                mTempDeviceFriendlyName = phoneDevName + "(" + IpStr + ")";
            }
        } else {
            mTempDeviceFriendlyName = phoneDevName + "(" + IpStr + ")";
        }
        // A name holding the all-zero address falls back to the fixed "Media Server", which
        // isDeviceDefaultName also treats as a default.
        if (mTempDeviceFriendlyName.contains("0.0.0.0")) {
            mTempDeviceFriendlyName = "Media Server";
        }
        return mTempDeviceFriendlyName;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean isDeviceDefaultName(String name) {
        boolean isDefaultName = false;
        if (name.equals("Media Server") || name.matches("^" + phoneDevName + "\\(" + regex + "\\)$")) {
            Log.i(TAG, "**** we use default name ****");
            return isDefaultName = true;
        } else {
            return isDefaultName;
        }
    }

    private void init() {
        mDMSNameETP = (EditTextPreference) findPreference("server_name");
        mDMSNameET = mDMSNameETP.getEditText();
        String formerDeviceName = mDMSNameETP.getText();
        // A null stored text, as on first use, or a default-looking one is replaced by the current
        // default, so a new address shows up. A custom name is kept as it is.
        if (formerDeviceName != null && !isDeviceDefaultName(formerDeviceName)) {
            mDMSNameETP.setText(formerDeviceName);
            mDMSNameETP.setSummary(formerDeviceName);
        } else {
            mDMSNameETP.setText(mDeviceDefaultNameServer);
            mDMSNameETP.setSummary(mDeviceDefaultNameServer);
        }
        mDMSNameETP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is cast to String. Input that is empty or only whitespace after
                // trimming resets the name to the server default.
                String DMSNewName = ((String) newValue).trim();
                if (DMSNewName.equals("")) {
                    mDMSNameETP.setText(mDeviceDefaultNameServer);
                } else {
                    mDMSNameETP.setText(DMSNewName);
                }
                mDMSNameETP.setSummary(mDMSNameETP.getText());
                // The fallback name is stored and shown, but it is not pushed to the media server.
                if (!"Media Server".equals(mDMSNameETP.getText())) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // byebye runs before the rename, and announce then advertises under
                            // the new name. These calls run on their own thread rather than the
                            // listener's.
                            mMediaServer.byebye();
                            mMediaServer.setFriendlyName(mDMSNameETP.getText());
                            mMediaServer.announce();
                        }

                    }).start();
                }
                // Returning false stops the framework from storing newValue itself, since setText
                // above has already stored the trimmed or default value.
                return false;
            }

        });

        // Index 0 selects the server default as the hint for a cleared field.
        mDMSNameET.addTextChangedListener(new DeviceTextWatcher(mDMSNameET, 0));

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Whenever the field is cleared, it shows the matching default name as the hint. Index 0 uses
     * the server default and 1 the player default, and any other index sets nothing.
     */
    class DeviceTextWatcher implements TextWatcher {
        int index;
        EditText mEditView;

        public DeviceTextWatcher(EditText editView, int index) {
            mEditView = editView;
            this.index = index;
        }

        public void afterTextChanged(Editable s) {
            if (s.toString().trim().equals("") && mEditView != null) {
                if (index == 0) {
                    mEditView.setHint(mDeviceDefaultNameServer);
                }
                if (1 == index) {
                    mEditView.setHint(mDeviceDefaultNamePlayer);
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence edtInput, int start, int before, int count) {
        }
    }
}
