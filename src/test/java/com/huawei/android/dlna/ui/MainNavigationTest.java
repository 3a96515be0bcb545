/*
 * Drives the main screen's carousel on a phone and on a tablet. Each test gets a main screen
 * through StartTest.mainScreen. walk then checks the centred label, taps the centre to open that
 * entry, and checks the started intent's class and MIME type. It then taps right of centre to
 * reach the next entry. tap turns screen fractions into pixels and sends a down/up pair to the
 * carousel view, and settle blocks until no child animation runs, so each gesture meets a still
 * carousel. The tablet test also opens the devices screen from the recorded intent and waits for
 * the app's own server to be listed.
 */
package com.huawei.android.dlna.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.localfileshare.ShareLocalFileActivity;
import com.huawei.android.dlna.util.DLNAServiceManager;

import org.cybergarage.upnp.std.av.server.MediaServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main screen's carousel, reached from the start: every entry opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest {

    @After
    public void tearDown() throws Exception {
        DLNAServiceManager.destroyAllService();
        // The destroy calls leave work on threads named with this prefix; waiting for them keeps a
        // half-stopped server from leaking into the next test.
        StartTest.threadsDone("destroy");
    }

    /** A tap where the user puts a finger, at fractions of the screen, on the carousel. */
    private static void tap(Activity main, double x, double y) throws Exception {
        View carousel = main.findViewById(R.id.main);
        // Fractions scale by the display of the current qualifiers: on w360dp xhdpi (density 2)
        // the width is 720 px, so x = 0.5 gives 360 px.
        float px = (float) (x * main.getResources().getDisplayMetrics().widthPixels);
        float py = (float) (y * main.getResources().getDisplayMetrics().heightPixels);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart and with no move between them; the last
        // argument is the meta state.
        carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        carousel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        // Settling after every tap means the next label check or tap sees the carousel at rest.
        settle(main);
    }

    /** Waits for the carousel's animations to end: it takes gestures again then. */
    private static void settle(Activity main) throws Exception {
        ViewGroup carousel = (ViewGroup) main.findViewById(R.id.main);
        // Passes once every child's animation is absent or ended within 5000 ms; a child with no
        // animation counts as still.
        assertTrue(Host.waitFor(5000, () -> {
            for (int i = 0; i < carousel.getChildCount(); i++) {
                Animation step = carousel.getChildAt(i).getAnimation();
                if (step != null && !step.hasEnded()) {
                    return false;
                }
            }
            return true;
        }));
    }

    /**
     * Opens each entry from the centre, then turns the carousel one step left (near-right icon),
     * as the user does; each row is the label shown, the screen opened and the type it is given.
     */
    private static Intent walk(Activity main, Object[][] entries) throws Exception {
        // The carousel may still be animating its first layout, so the first label check waits as
        // well.
        settle(main);
        Intent devices = null;
        for (Object[] entry : entries) {
            // The centred text must match the row's label before the tap, so the carousel's order
            // is checked along with the screens.
            assertEquals(main.getString((Integer) entry[0]),
                    ((TextView) main.findViewById(R.id.text_view)).getText().toString());
            tap(main, 0.5, 0.45);
            // Robolectric hands out started intents one at a time and removes each one it returns,
            // so each tap's intent is taken before the next tap.
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), opened.getComponent().getClassName());
            // A null type in the row means the intent must carry no type, as the local-file entry
            // does.
            assertEquals(entry[2], opened.getType());
            // Only the devices intent is kept; with several such rows the last one wins, and with
            // none the method returns null.
            if (entry[1] == DevicesTabActivity.class) {
                devices = opened;
            }
            // The turn also runs after the last row; no check follows it.
            tap(main, 0.72, 0.4);
        }
        return devices;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void phoneCarouselOpensEveryEntry() throws Exception {
        // mainScreen runs the whole start with the guide marked as done, so the phone main screen
        // opens directly.
        MainActivity main = StartTest.mainScreen(MainActivity.class).get();
        walk(main, new Object[][] {
                {R.string.mainactivity_local, ShareLocalFileActivity.class, null},
                {R.string.mainactivity_device, DevicesTabActivity.class, "neighbor"},
                {R.string.audio_on_dms, ContentsEntryActivity.class, "audio"},
                {R.string.video_on_dms, ContentsEntryActivity.class, "video"},
                {R.string.image_on_dms, ContentsEntryActivity.class, "image"}});
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletCarouselOpensEveryEntryAndDevicesListTheServer() throws Exception {
        // The tablet carousel has a different entry in the centre at first, so its rows come in
        // another order.
        MainActivity_Table main = StartTest.mainScreen(MainActivity_Table.class).get();
        Intent devices = walk(main, new Object[][] {
                {R.string.audio_on_dms, ContentsEntryActivity.class, "audio"},
                {R.string.mainactivity_device, DevicesTabActivity.class, "neighbor"},
                {R.string.mainactivity_local, ShareLocalFileActivity.class, null},
                {R.string.video_on_dms, ContentsEntryActivity.class, "video"},
                {R.string.image_on_dms, ContentsEntryActivity.class, "image"}});
        // The devices screen's server gallery finds the app's own server on 127.0.0.1.
        DevicesTabActivity tabs = StartTest.open(devices, DevicesTabActivity.class).get();
        // The name comes from the server singleton the start launched; the gallery can take up to
        // 20 s to list it.
        String name = MediaServer.getInstance().getFriendlyName();
        assertTrue(Host.waitFor(20000, () -> Host.screenText(
                tabs.findViewById(R.id.gallery_device_list)).contains(name)));
    }
}
