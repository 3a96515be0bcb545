package com.huawei.android.dlna.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.util.DLNAServiceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A phone user opens the devices entry of the main screen and sees this phone's own server and
 * renderer in the tabs; the refresh item reaches the shown tab's list. The static helpers take a
 * phone user from the app's start to a screen, and the other photo jobs go on from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class DevicesTabsTest {

    @After
    public void tearDown() {
        stopApp();
    }

    @Test
    public void devicesTabsShowOwnServerAndRenderer() throws Exception {
        DevicesTabActivity tabs = openDevicesTabs(startToMain());
        View decor = tabs.getWindow().getDecorView();
        String server = MediaServer.getInstance().getFriendlyName();
        assertTrue(Host.waitFor(5000, () -> Host.screenText(decor).contains(server)
                && !ShadowDialog.getLatestDialog().isShowing()));
        shadowOf(tabs).clickMenuItem(R.id.devicestabctivity_menu_refresh);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        tabs.getActionBar().getTabAt(1).select();
        String renderer = MediaRenderer.getInstance().getFriendlyName();
        assertTrue(Host.waitFor(5000, () -> Host.screenText(decor).contains(renderer)));
    }

    /**
     * Two small photos in the upload folder, which the server always shares, then the host's part
     * and the start from Loading to the main screen, the guide already seen; returns once the
     * server and renderer have been found by the app's controller.
     */
    public static MainActivity startToMain() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DLNA/Received folder");
        dir.mkdirs();
        writePhoto(new File(dir, "a_red.png"), 0xffff0000);
        writePhoto(new File(dir, "b_blue.png"), 0xff0000ff);
        Host.connectWifi();
        Host.registerMediaProvider();
        Host.provideServices();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("UsedGuide_state", false).commit();
        open(new Intent(app, Loading.class));
        MainActivity main = (MainActivity) follow(MainActivity.class);
        assertTrue(Host.waitFor(20000, () -> MediaController.getInstance().getServerDeviceList().size() > 0
                && MediaController.getInstance().getRendererDeviceList().size() > 0));
        return main;
    }

    /**
     * Taps the carousel's near-right icon (devices) into the centre, then taps the centre. The
     * carousel ignores taps while it moves, so each tap is repeated until it has been taken.
     */
    public static DevicesTabActivity openDevicesTabs(MainActivity main) throws Exception {
        View layout = main.findViewById(R.id.main);
        TextView label = (TextView) main.findViewById(R.id.text_view);
        String devices = main.getString(R.string.mainactivity_device);
        assertTrue(Host.waitFor(5000, () -> {
            if (!devices.equals(label.getText().toString())) {
                tap(layout, 0.74f * main.mWidth, 0.37f * main.mHeight);
            }
            return devices.equals(label.getText().toString());
        }));
        assertTrue(Host.waitFor(5000, () -> {
            tap(layout, 0.5f * main.mWidth, 0.45f * main.mHeight);
            return shadowOf(main.getApplication()).peekNextStartedActivity() != null;
        }));
        return (DevicesTabActivity) follow(DevicesTabActivity.class);
    }

    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Host.setTopActivity(controller.get());
        controller.setup();
        Host.run(200);
        return controller.get();
    }

    /** Waits for the app to start an activity of the class, skipping others, and opens it. */
    public static Activity follow(Class<? extends Activity> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        assertTrue("no " + cls.getSimpleName(), Host.waitFor(20000, () -> {
            next[0] = shadowOf(app).getNextStartedActivity();
            return next[0] != null && cls.getName().equals(next[0].getComponent().getClassName());
        }));
        return open(next[0]);
    }

    public static void writePhoto(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    public static void stopApp() {
        DLNAServiceManager.destroyAllService();
        MediaRenderer.destroyInstance();
    }
}
