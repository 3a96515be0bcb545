package com.huawei.android.dlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.cybergarage.net.HostInterface;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part of the app's start under Robolectric, and no more: what Android gives the app
 * on a phone (Wi-Fi connected, with 127.0.0.1 as its address so that every DLNA peer stays on
 * loopback; the media provider, here the stand-in host.MediaProvider; the bound services; the
 * running task list; mounted storage with an SD card beside it; its kind of SAX parser), and the helpers the start and the tests use to look at a screen.
 */
public final class Host {

    static {
        System.setProperty(SAXParserFactory.class.getName(), AndroidSaxParserFactory.class.getName());
    }

    private Host() {
    }

    /**
     * Android's SAX parser processes namespaces unless told otherwise, so handlers get each
     * element's local name (XMLManager's SAXHandler reads it); the JDK's does not, so the host
     * hands out a parser that does.
     */
    public static class AndroidSaxParserFactory extends SAXParserFactory {
        private final SAXParserFactory mJdk = SAXParserFactory.newDefaultInstance();

        public AndroidSaxParserFactory() {
            mJdk.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return mJdk.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException,
                SAXNotRecognizedException, SAXNotSupportedException {
            mJdk.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException,
                SAXNotRecognizedException, SAXNotSupportedException {
            return mJdk.getFeature(name);
        }
    }

    /**
     * Storage as on the phones this app targets: the primary external storage (internal, emulated)
     * and beside it a removable SD card, both mounted; Android tells the app of the card.
     */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCardState(Environment.MEDIA_MOUNTED);
    }

    /** The SD card's mount point, beside the primary external storage. */
    public static File sdCard() {
        return new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard1");
    }

    /**
     * Android puts the SD card in the state (Environment.MEDIA_MOUNTED, MEDIA_UNMOUNTED) in
     * StorageManager's volume list and broadcasts it with the card's path (ACTION_MEDIA_MOUNTED,
     * ACTION_MEDIA_UNMOUNTED).
     */
    public static void setCardState(String state) {
        Application app = RuntimeEnvironment.getApplication();
        File card = sdCard();
        card.mkdirs();
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated",
                Environment.getExternalStorageDirectory(), "Internal", UserHandle.SYSTEM,
                Environment.MEDIA_MOUNTED).setIsEmulated(true).setIsPrimary(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", card, "SD card",
                UserHandle.SYSTEM, state).setIsRemovable(true).build());
        app.sendBroadcast(new Intent(Environment.MEDIA_MOUNTED.equals(state)
                ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
    }

    /** Wi-Fi connected at 127.0.0.1, as WifiManager and ConnectivityManager report it. */
    public static void connectWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("loopback");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The host's one network interface is loopback: the UPnP core's sockets open there.
        HostInterface.setInterface("127.0.0.1");
    }

    /** Registers the media provider stand-in under authority "media". */
    public static void registerMediaProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(host.MediaProvider.class).create(info);
    }

    /**
     * Android creates a bound service and hands its binder to the caller: the app's two bound
     * services are created here and their binders handed to every bindService for them.
     */
    public static void provideServices() {
        provideService(com.huawei.android.dlna.localfileshare.DMSShareFileObserverService.class);
        provideService(com.huawei.android.dlna.player.MusicPlaybackService.class);
    }

    private static void provideService(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setComponent(new ComponentName(app, cls));
        Service service = Robolectric.buildService(cls, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    /** Reports the activity as the top of the task, as ActivityManager.getRunningTasks does. */
    public static void setTopActivity(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        task.baseActivity = activity.getComponentName();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Runs what is due on the main looper for the given time, letting the app's threads work. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(long millis, java.util.concurrent.Callable<Boolean> condition)
            throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(50);
        }
        return true;
    }

    /** The texts a screen shows, one visible TextView (or Button) a line. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Views that animate (the main screen's carousel) draw at the frame's time, which Android
        // sets before every frame.
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime",
                SystemClock.uptimeMillis());
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
