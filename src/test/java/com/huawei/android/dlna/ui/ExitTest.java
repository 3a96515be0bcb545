/*
 * Checks the exit path from a started main screen whose server and renderer are both running. The
 * exit menu item raises a confirmation dialog, and its positive button starts shutdown. The
 * activity's handler is replaced first, so the kill message is recorded instead of ending the JVM.
 * After that message arrives, the test checks that a progress dialog is shown, that both devices
 * have stopped and their HTTP ports refuse connections, that the exit flag is set and no current
 * activity is held, and that the stored BSSID preference survives.
 */
package com.huawei.android.dlna.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.GlobalVariables;

import java.net.ConnectException;
import java.net.Socket;

import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's exit menu: every service stops before the process is ended. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ExitTest {

    /** MainActivity's message that ends the process once the exit thread is done. */
    private static final int KILL_PROGRESS = 24053;

    @Test
    public void exitMenuStopsServicesThenAsksToEndProcess() throws Exception {
        MainActivity main = StartTest.mainScreen(MainActivity.class).get();
        MediaServer server = MediaServer.getInstance();
        MediaRenderer renderer = MediaRenderer.getInstance();
        // The devices must be running first; otherwise the stopped checks below would pass without
        // exit doing anything.
        assertTrue(Host.waitFor(10000, () -> server.isRunning() && renderer.isRunning()));

        // The message that ends the process goes to the test instead of ending the JVM.
        int[] ended = new int[1];
        // Swapped in before the menu is chosen, so the message sent at the end of the exit thread
        // lands here.
        main.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ended[0] = msg.what;
            }
        };
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mainactivity_menu_exit));
        // The positive button confirms the exit; without the click nothing is stopped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(10000, () -> ended[0] == KILL_PROGRESS));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // Read only after KILL_PROGRESS arrives, which is sent once the exit thread is done, so
        // the stops are finished by now.
        assertFalse(server.isRunning());
        assertFalse(renderer.isRunning());
        // A connection that opens raises AssertionError, which the ConnectException catch does not
        // swallow, so the test fails.
        for (int port : new int[] {server.getHTTPPort(), renderer.getHTTPPort()}) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                throw new AssertionError("a device still takes connections after exit on " + port);
            } catch (ConnectException expected) {
                // refused: the device's socket is closed
            }
        }
        assertTrue(GlobalVariables.isAPP_EXIT_FLAG());
        assertNull(GlobalVariables.getgNowActivity());
        // The empty-string default means a removed key would fail here too.
        assertEquals("02:00:00:00:00:01", PreferenceManager.getDefaultSharedPreferences(main)
                .getString("wifi_bssid", ""));
        StartTest.threadsDone("destroy");
    }
}
