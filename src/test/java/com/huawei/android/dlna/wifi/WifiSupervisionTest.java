package com.huawei.android.dlna.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.ui.MainActivity;
import com.huawei.android.dlna.ui.StartTest;

import java.net.InetAddress;

import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Wi-Fi lost, back on the same access point, and moved to another one, on the main screen: the
 * server and the renderer stop and come back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = StartTest.ShadowManagedDialogs.class)
public class WifiSupervisionTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    /** What Android broadcasts when the Wi-Fi network's state changes. */
    private void broadcast(NetworkInfo.State state) throws Exception {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, with the message it shows. */
    private static AlertDialog shown(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void lostWifiStopsServerAndRendererAndOtherAccessPointAsksBeforeRestart() throws Exception {
        Host.connectWifi();
        // Android's sticky broadcast of the connection: the receiver records the access point.
        broadcast(NetworkInfo.State.CONNECTED);
        MainActivity main = StartTest.mainScreen(MainActivity.class).get();
        MediaServer server = MediaServer.getInstance();
        MediaRenderer renderer = MediaRenderer.getInstance();
        assertTrue(Host.waitFor(10000, () -> server.isRunning() && renderer.isRunning()));

        // Lost: the services stop and the main screen tells the user.
        ConnectivityManager connectivity = (ConnectivityManager) mApp
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        broadcast(NetworkInfo.State.DISCONNECTED);
        assertEquals(10000, GlobalVariables.getWIFI_DIALOG_ID());
        assertFalse(server.isRunning());
        assertFalse(renderer.isRunning());
        AlertDialog lost = shown(mApp.getString(R.string.wifi_lost_dlg_msg_emotion));

        // Back on the same access point: the dialog goes and the server comes back.
        Host.connectWifi();
        broadcast(NetworkInfo.State.CONNECTED);
        assertFalse(lost.isShowing());
        assertTrue(Host.waitFor(10000, () -> server.isRunning() && renderer.isRunning()));

        // Another access point: the services are torn down and the user is asked about sharing.
        WifiInfo other = ShadowWifiInfo.newInstance();
        shadowOf(other).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(other).setSSID("other");
        shadowOf(other).setBSSID("02:00:00:00:00:02");
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(other);
        broadcast(NetworkInfo.State.CONNECTED);
        assertTrue(Host.waitFor(5000, () -> GlobalVariables.getWIFI_DIALOG_ID() == 10001));
        assertFalse(server.isRunning());
        AlertDialog roaming = shown(mApp.getString(R.string.wifi_change_dlg_msg_roaming,
                WifiStateManager.getInstance().getConnectedWifiNameBySSID()));
        // "No" keeps sharing: the services start again and the main screen comes to the top.
        roaming.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitFor(10000, () -> MediaServer.getInstance().isRunning()));
        assertNotSame(server, MediaServer.getInstance());
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, GlobalVariables.getWIFI_DIALOG_ID());
    }
}
