package com.huawei.android.dlna.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.huawei.android.dlna.app.DlnaApplication;

/**
 * Managed the network connection, wifi connection state, network connection
 * state, network hotspot state, the configuration of the network hotspot.
 */
public class WifiStateManager {

    /**
     * Also set in the constructor, so getInstance returns the one instance even before the
     * constructor returns.
     */
    private static WifiStateManager sMe;

    // Manages all aspects of Wi-Fi connectivity.
    private static WifiManager mWiFiManager = (WifiManager) DlnaApplication
            .getDlnaApplicationContext().getSystemService(Context.WIFI_SERVICE);

    // Class that answers queries about the state of network connectivity.
    private ConnectivityManager mConnectivityManager;

    private String mLastWifiConnectedName;

    private WifiStateManager() {
        mConnectivityManager = (ConnectivityManager) DlnaApplication.getDlnaApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        sMe = this;
        // Seeds the last access point at creation, so the receiver treats the first connect event
        // as a possible change and not as a first connection.
        setLastConnectedWifiName(getConnectedWifiNameByBSSID());
    }

    public static WifiStateManager getInstance() {
        if (sMe == null) {
            sMe = new WifiStateManager();
        }
        return sMe;
    }

    /**
     * The next getInstance builds a new instance and re-reads the current BSSID.
     */
    public static void destroyInstance() {
        sMe = null;
    }

    /**
     * Check the WIFI connection status
     */
    public boolean isWifiConnected() {
        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Throws if the platform reports no Wi-Fi NetworkInfo.
        boolean isConneted = networkInfo.isConnected();
        return isConneted;
    }

    public String getLastConnectedWifiName() {
        return mLastWifiConnectedName;
    }

    public void setLastConnectedWifiName(String name) {
        mLastWifiConnectedName = name;
    }

    /**
     * Get connected WiFi name by BSSID
     * 
     * @return BSSID
     */
    public String getConnectedWifiNameByBSSID() {
        String ssid = null;

        if (mWiFiManager.getConnectionInfo() != null) {
            ssid = mWiFiManager.getConnectionInfo().getBSSID();
        }
        return ssid;
    }

    /**
     * Get the connected WiFi name by SSID
     * 
     * @return SSID
     */
    public String getConnectedWifiNameBySSID() {
        String ssid = null;

        if (mWiFiManager.getConnectionInfo() != null) {
            ssid = mWiFiManager.getConnectionInfo().getSSID();
        }
        return ssid;
    }

    /**
     * Get connected WiFi MAC address
     */
    public String getMacAddress() {
        String MacAddr = null;

        if (mWiFiManager.getConnectionInfo() != null) {
            MacAddr = mWiFiManager.getConnectionInfo().getMacAddress();
        }
        return MacAddr;
    }

    /**
     * Get connected WiFi network IP address
     */
    public String getIPAddress() {
        int IpAddrs = 0;
        if (mWiFiManager.getConnectionInfo() != null) {
            IpAddrs = mWiFiManager.getConnectionInfo().getIpAddress();
        }
        return intToIp(IpAddrs);
    }

    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }
}
