/*
 * Tests the launch path from Loading to the next screen with Robolectric, and provides the static
 * helpers other UI tests use to reach a screen. launch builds and sets up Loading, and next polls
 * the application for the next started intent. start combines the two and checks that Loading
 * finishes, and open builds the expected activity from that intent. The tests vary stored
 * preferences, screen qualifiers and wifi state to reach the guide, the main screen, or the
 * no-wifi and roaming dialogs, and check whether the media server ends up running.
 * ShadowManagedDialogs lets the dialog tests run Activity's real managed-dialog code.
 */
package com.huawei.android.dlna.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.util.DLNAServiceManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.cybergarage.upnp.std.av.server.MediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.reflector.ForType;

/** The start: Loading, the usage guide of the first run, the next screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with wifi connected, the media provider registered and the services
        // provided; tests that need another state change it afterwards.
        Host.connectWifi();
        Host.registerMediaProvider();
        Host.provideServices();
    }

    @After
    public void tearDown() throws Exception {
        DLNAServiceManager.destroyAllService();
        // The destroy calls hand their work to threads: the next test starts after they are done.
        threadsDone("destroy");
    }

    /** Waits until the app's threads whose names start with the prefix have ended. */
    public static void threadsDone(String prefix) throws Exception {
        // Scans every live JVM thread, so it covers threads the app starts itself, as long as they
        // carry the prefix; it passes at once when none match.
        assertTrue(Host.waitFor(10000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().startsWith(prefix))));
    }

    /** Starts Loading as the launcher does. */
    public static ActivityController<Loading> launch() {
        ActivityController<Loading> loading = Robolectric.buildActivity(Loading.class);
        // Registered before setup() runs onCreate, so code in Loading's creation already sees it
        // as the top activity.
        Host.setTopActivity(loading.get());
        // setup() takes Loading through create, start, resume and visible, so its start work
        // begins here.
        return loading.setup();
    }

    /** The next screen the app opens. */
    public static Intent next() throws Exception {
        // The one-element array lets the lambda store the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        assertTrue(Host.waitFor(20000, () ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        return next[0];
    }

    /** Starts Loading and returns the screen it opens as it finishes. */
    public static Intent start() throws Exception {
        ActivityController<Loading> loading = launch();
        Intent next = next();
        // Loading must already be finishing once it has started its successor.
        assertTrue(loading.get().isFinishing());
        return next;
    }

    public static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> cls) {
        // Fails at once when the app started a different screen than the caller expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        Host.setTopActivity(controller.get());
        return controller.setup();
    }

    /** The host's part, then the start of a returning user up to the main screen it opens. */
    public static <T extends Activity> ActivityController<T> mainScreen(Class<T> cls) throws Exception {
        Host.connectWifi();
        Host.registerMediaProvider();
        Host.provideServices();
        // false is the value the finished guide stores, so the start skips the guide and opens the
        // main screen.
        prefs().edit().putBoolean("UsedGuide_state", false).commit();
        return open(start(), cls);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Activity's managed dialogs as Android runs them: Robolectric's showDialog asks only
     * onCreateDialog(id), which Loading does not override (it has onCreateDialog(id, args)), and its
     * removeDialog leaves the dialog on screen.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // realActivity is the activity this shadow is bound to; the Direct reflector runs
            // Android's own method on it instead of this shadow.
            return reflector(Direct.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, Bundle args);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }
    }

    @Test
    public void startReachesMainScreenWithServerOnLoopback() throws Exception {
        prefs().edit().putBoolean("UsedGuide_state", false).commit();
        open(start(), MainActivity.class);
        MediaServer server = MediaServer.getInstance();
        assertTrue(Host.waitFor(10000, server::isRunning));
        // The server must report the loopback address as its interface.
        assertEquals("127.0.0.1", server.getInterfaceAddress());
        try (InputStream in = new URL(server.getLocationURL("127.0.0.1")).openStream()) {
            // The \A delimiter makes next() return the whole stream as one token.
            String description = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The device description fetched over HTTP must name the media-server device type and
            // this server's UDN.
            assertTrue(description.contains(MediaServer.DEVICE_TYPE) && description.contains(server.getUDN()));
        }
    }

    @Test
    @Config(shadows = ShadowManagedDialogs.class)
    public void withoutWifiLoadingAsksAndGoesOnWithoutServer() throws Exception {
        prefs().edit().putBoolean("UsedGuide_state", false).commit();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is set to disconnected after setUp connected it, so Loading finds no wifi at
        // launch.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        launch();
        // Pressing the positive button lets the start go on without the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        open(next(), MainActivity.class);
        // The start threads must end before the server state is read, or a late start could still
        // change it.
        threadsDone("start");
        assertFalse(MediaServer.getInstance().isRunning());
    }

    @Test
    @Config(shadows = ShadowManagedDialogs.class)
    public void roamingDialogYesStartsWithServerOff() throws Exception {
        // A stored wifi_bssid is added before launch; with it Loading shows the dialog this test
        // answers.
        prefs().edit().putBoolean("UsedGuide_state", false).putString("wifi_bssid", "02:00:00:00:00:99")
                .commit();
        launch();
        // The dialog may appear after launch returns, so the test waits for it instead of reading
        // it at once.
        assertTrue(Host.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        open(next(), MainActivity.class);
        // Answering yes stores the server switch as off; the default of true makes a missing key
        // fail the check.
        assertFalse(prefs().getBoolean("server_on_off", true));
        threadsDone("start");
        assertFalse(MediaServer.getInstance().isRunning());
    }

    @Test
    @Config(shadows = ShadowManagedDialogs.class)
    public void roamingDialogCancelledEndsLoadingWithoutServer() throws Exception {
        prefs().edit().putBoolean("UsedGuide_state", false).putString("wifi_bssid", "02:00:00:00:00:99")
                .commit();
        ActivityController<Loading> loading = launch();
        assertTrue(Host.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // cancel() dismisses the dialog the way the back key does, without any button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertTrue(Host.waitFor(5000, () -> loading.get().isFinishing()));
        // The init thread could still start the server, so it must end before the check.
        threadsDone("LoadingInitThread");
        assertFalse(MediaServer.getInstance().isRunning());
    }

    @Test
    public void loadingResumedAgainOpensTheNextScreenOnce() throws Exception {
        prefs().edit().putBoolean("UsedGuide_state", false).commit();
        // Loading is paused, stopped, restarted and resumed again, so its resume work runs a
        // second time.
        launch().pause().stop().restart().resume();
        open(next(), MainActivity.class);
        threadsDone("LoadingInitThread");
        // Gives the looper 300 ms in which a second start of the next screen would show up.
        Host.run(300);
        // next() already took the only expected start, so any duplicate would appear here.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void firstRunGuideEndsInMainScreenAndIsSkippedNextTime() throws Exception {
        // No UsedGuide_state is set, so the start opens the phone guide.
        UsedGuide guide = open(start(), UsedGuide_Phone.class).get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.ViewPager01);
        // Five pages, so the start button sits on the last one, at index 4.
        assertEquals(5, pager.getAdapter().getCount());
        // false jumps straight to the page without the scroll animation.
        pager.setCurrentItem(4, false);
        pager.findViewById(R.id.startButton).performClick();
        assertTrue(guide.isFinishing());
        assertFalse(prefs().getBoolean("UsedGuide_state", true));
        open(shadowOf(guide).getNextStartedActivity(), MainActivity.class);
        // tearDown is called by hand to stop the services before the second start; the preferences
        // survive it, so the second start must skip the guide.
        tearDown();
        open(start(), MainActivity.class);
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-port-mdpi")
    public void hvgaPhoneSkipsGuide() throws Exception {
        open(start(), MainActivity.class);
        // The small mdpi screen skips the guide without storing false: the key is still true or
        // absent.
        assertTrue(prefs().getBoolean("UsedGuide_state", true));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletGuideEndsInTabletMainScreen() throws Exception {
        UsedGuide_Table guide = open(start(), UsedGuide_Table.class).get();
        guide.findViewById(R.id.startButton).performClick();
        assertTrue(guide.isFinishing());
        assertFalse(prefs().getBoolean("UsedGuide_state", true));
        open(shadowOf(guide).getNextStartedActivity(), MainActivity_Table.class);
    }

    @Test
    @Config(qualifiers = "sw736dp-w1280dp-h736dp-land-mdpi")
    public void sevenInchTabletGuideShowsItsPages() throws Exception {
        // Resetting in finally keeps a failed assertion from leaving the 7-inch flag on for later
        // tests.
        try {
            UsedGuide_Table guide = open(start(), UsedGuide_Table.class).get();
            // With these 736 dp landscape qualifiers, the app must have set its 7-inch model flag
            // during the start.
            assertTrue(DlnaApplication.issIsS7());
            // This guide ends through usedGuide_start_btn and not through the startButton the
            // larger tablet guide uses.
            guide.findViewById(R.id.usedGuide_start_btn).performClick();
            assertTrue(guide.isFinishing());
        } finally {
            // The model flags are static and only ever set.
            DlnaApplication.setsIsS7(false);
        }
    }
}
