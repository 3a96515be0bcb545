/*
 * Drives the app's start under Robolectric. After the host setup, a loop steps the main looper in
 * 100 ms slices. On each slice it does one of two things: it opens the activity the app most
 * recently asked to start, then pauses and stops the one before it, or, if nothing new was asked
 * for, it works the usage guide when the guide is on screen. open builds each activity after
 * reporting it as the top task. show prints and draws it, numbering screens through mScreen so the
 * files sort in order of appearance.
 */
package com.huawei.android.dlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.huawei.android.dlna.ui.Loading;

import java.io.File;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as the host (README "Start"): Host does the host's part,
 * then ui.Loading is started as the launcher starts it, every activity the app starts is
 * followed, each screen is printed and drawn to target/screens/, the usage guide is paged through
 * and its start button pressed as a user does on the first run, and the app's DLNA server,
 * renderer and controller are kept running on 127.0.0.1 for start.seconds seconds.
 * Not part of the test run: mvn -B test -Dtest=StartApp -Dstart.seconds=60 [-Dstart.variant=tablet]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Screens shown so far; show increments it before naming, so the first screen is 01.
     */
    private int mScreen;

    @Test
    public void start() throws Exception {
        // Defaults to 30 when start.seconds is unset; 60 gives a deadline 60000 ms after the
        // launch screen is open.
        long seconds = Long.getLong("start.seconds", 30);
        // Only the exact value "tablet" picks the large landscape configuration; any other value,
        // or none, picks the phone-sized portrait one. It is set before any activity is built, so
        // layouts inflate under it.
        RuntimeEnvironment.setQualifiers("tablet".equals(System.getProperty("start.variant"))
                ? "sw800dp-w1280dp-h800dp-land-mdpi" : "w360dp-h640dp-port-xhdpi");
        Application app = RuntimeEnvironment.getApplication();
        // The host's part must come first, so that Loading finds Wi-Fi, storage, the provider and
        // the bound services when it is created.
        Host.connectWifi();
        Host.mountStorage();
        Host.registerMediaProvider();
        Host.provideServices();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Loading.class);
        ActivityController<? extends Activity> current = open(Loading.class, launch);
        // The deadline counts from after the launch screen opened, so open's own 300 ms run is not
        // part of it.
        long end = System.currentTimeMillis() + seconds * 1000;
        boolean announced = false;
        while (System.currentTimeMillis() < end) {
            Host.run(100);
            // An intent with no explicit component is consumed here and ignored, and that pass
            // also skips the guide.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> target = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                ActivityController<? extends Activity> previous = current;
                // The new screen is opened before the old one is paused and stopped. The old one
                // is destroyed only if it called finish; otherwise it stays stopped, like a
                // back-stack entry.
                current = open(target, next);
                previous.pause().stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            } else if (isGuide(current.get())) {
                // The guide is worked only on passes that had no new activity to open.
                pageThroughGuide(current.get());
            }
            // announced makes the addresses print once, on the first pass that finds the server
            // running.
            if (!announced && MediaServer.getInstance().isRunning()) {
                announced = true;
                System.out.println("DLNA server \"" + MediaServer.getInstance().getFriendlyName()
                        + "\" running: " + location(MediaServer.getInstance()));
                System.out.println("DLNA renderer \"" + MediaRenderer.getInstance().getFriendlyName()
                        + "\" running: " + location(MediaRenderer.getInstance()));
            }
        }
        System.out.println("Start ends after " + seconds + " s on "
                + current.get().getClass().getSimpleName());
    }

    /**
     * Reporting the activity as the top task before setup lets code that reads the running tasks
     * during creation see it. The 300 ms run lets posted work finish before the screen is
     * captured.
     */
    private ActivityController<? extends Activity> open(Class<? extends Activity> cls, Intent intent)
            throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Host.setTopActivity(controller.get());
        controller.setup();
        Host.run(300);
        show(controller.get());
        return controller;
    }

    private void show(Activity activity) throws Exception {
        mScreen++;
        // The third screen, if it were Loading, would be named "03-Loading" and saved as
        // target/screens/03-Loading.png.
        String name = String.format("%02d-%s", mScreen, activity.getClass().getSimpleName());
        System.out.println("=== Screen " + name + " (title: " + activity.getTitle() + ")");
        System.out.print(Host.screenText(activity.getWindow().getDecorView()));
        File png = new File("target/screens/" + name + ".png");
        Host.screenshot(activity, png);
        System.out.println("--- screenshot " + png.getPath());
    }

    private static String location(Device device) {
        return "http://" + device.getInterfaceAddress() + ":" + device.getHTTPPort()
                + Device.DEFAULT_DESCRIPTION_URI;
    }

    private static boolean isGuide(Activity activity) {
        // A guide that is finishing is excluded, so it is not worked again after its start button
        // was pressed.
        return activity.getClass().getSimpleName().startsWith("UsedGuide") && !activity.isFinishing();
    }

    /** The user's part on the first run: the guide's pages, then its start button. */
    private void pageThroughGuide(Activity guide) throws Exception {
        View pager = guide.findViewById(R.id.ViewPager01);
        View start = guide.findViewById(R.id.startButton);
        // Only a visible ViewPager that has an adapter is paged; otherwise the button found on the
        // whole screen is used as it is.
        if (pager instanceof ViewPager && pager.getVisibility() == View.VISIBLE
                && ((ViewPager) pager).getAdapter() != null) {
            int pages = ((ViewPager) pager).getAdapter().getCount();
            // Page 0 is already shown, so with four pages this moves to 1, 2 and 3 in turn,
            // running 100 ms after each move.
            for (int i = 1; i < pages; i++) {
                ((ViewPager) pager).setCurrentItem(i, false);
                Host.run(100);
            }
            show(guide);
            // This lookup searches only the pager's pages and replaces the earlier one; it may
            // give null.
            start = pager.findViewById(R.id.startButton);
        }
        if (start != null) {
            System.out.println("--- pressing the guide's start button");
            start.performClick();
        } else {
            // With no start button to press, back is used to leave the guide.
            guide.onBackPressed();
        }
        // Lets the click's start request surface before the loop's next getNextStartedActivity.
        Host.run(300);
    }
}
