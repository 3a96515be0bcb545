/*
 * Runs the sharing flow against the app's own MediaServer inside Robolectric. setUp gives it
 * Wi-Fi, a media provider, two JPEGs in internal Pictures and a mounted SD card, then starts the
 * app through Loading. Tests add or remove files through ShareLocalFileActivity and LocalFileTab
 * with pick. They check the result three ways: the grid by position, the server tree by recursive
 * Browse over SOAP, and the static FileManager.gShareFileList. Saves and server updates happen off
 * the main thread, so steps wait for the app's named threads with after, or poll with Host.run;
 * tearDown stops the server so each test starts it again.
 */
package com.huawei.android.dlna.localfileshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.widget.GridView;
import android.widget.TabHost;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.ui.Loading;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.MemoryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Choosing what the server shares, from the start: the app runs as Loading starts it on a phone
 * with internal storage and an SD card; the user picks files in LocalFileTab from "My shared
 * files", or sends an image from another app to GalleryShare, and the list, the server's Browse on
 * 127.0.0.1 and the folder watch follow the choice; a folder removed in multiple choice takes no
 * other folder's files with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareLocalFilesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Internal storage's Pictures folder, holding sea.jpg and sky.jpg from setUp; its path does
     * not start with the card's, so pick uses tab 0 for it.
     */
    private File mFolder;

    @Before
    public void setUp() throws Exception {
        Host.connectWifi();
        Host.registerMediaProvider();
        Host.provideServices();
        File internal = Environment.getExternalStorageDirectory();
        mFolder = new File(internal, "Pictures");
        mFolder.mkdirs();
        // Each file is a blank 300x300 bitmap written as a JPEG at quality 90, so real image files
        // exist on disk.
        for (String name : new String[] {"sea.jpg", "sky.jpg"}) {
            FileOutputStream out = new FileOutputStream(new File(mFolder, name));
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        // The host's storage: internal (emulated) storage, and an SD card that Android mounts.
        Host.mountStorage();
        // Mounting completes asynchronously, so this waits up to 5 s until the card's path equals
        // MemoryManager.SD.
        assertTrue(Host.waitFor(5000, () -> Host.sdCard().getPath().equals(MemoryManager.SD)));
        // The mount makes the SD card manager reread the share XML on its own thread; that thread
        // and its posts finish before the app is started.
        after("ReadShareXML in SDCardManager When mounted");
        start();
    }

    /** The start of a returning user (Loading goes straight to the main screen), which it opens. */
    public static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // false for UsedGuide_state is committed synchronously, so Loading already reads it when
        // it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("UsedGuide_state", false).commit();
        ActivityController<Loading> loading = open(Loading.class, null);
        // Up to 20 s for all three at once: the server running, the share-file observer service
        // present, and Loading finishing once it has started the next screen.
        assertTrue(Host.waitFor(20000, () -> MediaServer.getInstance().isRunning()
                && DLNAServiceManager.getmDMSShareFileObserverService() != null
                && loading.get().isFinishing()));
        // The main screen's class is taken from Loading's started intent and opened through open,
        // so it becomes the host's top activity.
        Intent main = shadowOf(app).getNextStartedActivity();
        return open(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class),
                null).get();
    }

    /** Runs the main looper until the app's thread of that name has ended, then what it posted. */
    private static void after(String thread) throws Exception {
        // Scans every JVM thread by name for up to 10 s; the thread name is the assertion message,
        // so a timeout names the thread that did not end.
        assertTrue(thread, Host.waitFor(10000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().equals(thread))));
        // 100 ms of main-looper time runs what the ended thread posted to the main thread.
        Host.run(100);
    }

    @After
    public void tearDown() throws Exception {
        // The DLNA service and the renderer are both stopped, then this waits up to 10 s until the
        // server reports it is no longer running.
        DLNAServiceManager.stopDLNAService();
        DLNAServiceManager.stopDMR();
        Host.waitFor(10000, () -> !MediaServer.getInstance().isRunning());
    }

    @Test
    public void tickedFilesAreSharedUntilUntickedOrDeleted() throws Exception {
        ActivityController<ShareLocalFileActivity> share = open(ShareLocalFileActivity.class, null);
        // The root list is read on this thread, so the grid is checked only after it ends.
        after("ReadShareXMLToReflashRootListThread");
        assertFalse(shown(share.get(), "Pictures"));

        // Sharing both files makes Pictures a root entry; tapping it opens the folder, and Browse
        // from root container 0 finds the file's title.
        pick(share, mFolder, "sea.jpg", "sky.jpg");
        tap(share.get(), "Pictures");
        assertTrue(shown(share.get(), "sea.jpg"));
        assertTrue(browse("0").contains("<dc:title>sea.jpg</dc:title>"));

        // The list comes back in the folder it showed.
        pick(share, mFolder, "sea.jpg");
        // Unticking sea.jpg takes it off the folder's list, and sky.jpg stays.
        assertFalse(shown(share.get(), "sea.jpg"));
        assertTrue(shown(share.get(), "sky.jpg"));
        String tree = browse("0");
        assertFalse(tree.contains("<dc:title>sea.jpg</dc:title>"));
        assertTrue(tree.contains("<dc:title>sky.jpg</dc:title>"));

        // The watch on the shared folder reports the deletion through IService to
        // DLNAServiceManager, which drops the file from the list and the server.
        assertTrue(new File(mFolder, "sky.jpg").delete());
        // The list is saved, and the server updated, 3 s after the last change.
        for (int i = 0; i < 10 && browse("0").contains("<dc:title>sky.jpg</dc:title>"); i++) {
            // Each pass runs 1 s of main-looper time; the loop ends once the title is gone, after
            // at most 10 passes.
            Host.run(1000);
        }
        assertFalse(browse("0").contains("<dc:title>sky.jpg</dc:title>"));
        // The share map is keyed by the file's path, so the deleted file's path must be gone from
        // it too.
        assertFalse(FileManager.gShareFileList.containsKey(new File(mFolder, "sky.jpg").getPath()));
    }

    @Test
    public void unsharingAFolderKeepsTheFolderWhoseNameItBegins() throws Exception {
        // Pictures2's path begins with Pictures' path, which is the case under test: removing
        // Pictures must leave sun.jpg shared.
        File other = new File(mFolder.getParentFile(), "Pictures2");
        other.mkdirs();
        Files.copy(new File(mFolder, "sea.jpg").toPath(), new File(other, "sun.jpg").toPath());
        // The media database is rescanned so the new folder and its copied photo can be picked.
        new FileManager().scanMediaDB();
        ActivityController<ShareLocalFileActivity> share = open(ShareLocalFileActivity.class, null);
        after("ReadShareXMLToReflashRootListThread");
        pick(share, mFolder, "sea.jpg");
        pick(share, other, "sun.jpg");

        // Multiple choice, long press on Pictures, remove, OK.
        shadowOf(share.get()).clickMenuItem(R.id.localfileshare_menu_multipleChoice);
        // 300 ms of looper time lets the grid enter multiple-choice mode before the long press.
        Host.run(300);
        GridView grid = (GridView) share.get().findViewById(R.id.filelist_mainview);
        int position = position(share.get(), "Pictures");
        // The long-click listener is called directly with a null view, and the position is also
        // passed as the row id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        // The action mode is held by the activity's private handler and is reached by reflection;
        // its remove item is pressed, then the dialog's OK.
        Object handler = ReflectionHelpers.getField(share.get(), "mHandler");
        ((ActionMode) ReflectionHelpers.getField(handler, "mSelectionMode")).getMenu()
                .performIdentifierAction(R.id.cancelLocalFile, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // 300 ms of looper time lets the confirmed removal update the share map.
        Host.run(300);
        assertFalse(FileManager.gShareFileList.containsKey(new File(mFolder, "sea.jpg").getPath()));
        assertTrue(FileManager.gShareFileList.containsKey(new File(other, "sun.jpg").getPath()));
    }

    @Test
    public void aPhotoOnTheCardIsServedWhileTheCardIsMounted() throws Exception {
        // The folder sits on the SD card, so pick opens the card tab for it.
        File folder = new File(Host.sdCard(), "Beach");
        folder.mkdirs();
        File photo = new File(folder, "towel.jpg");
        Files.copy(new File(mFolder, "sea.jpg").toPath(), photo.toPath());
        ActivityController<ShareLocalFileActivity> share = open(ShareLocalFileActivity.class, null);
        after("ReadShareXMLToReflashRootListThread");
        pick(share, folder, "towel.jpg");
        // After pick's stop and restart, the list still hears the card's refresh once.
        Object listener = ReflectionHelpers.getField(share.get(), "sdcardListener");
        // Counts registrations of that exact receiver object: 0 would mean it was lost across the
        // restart, 2 that it was registered twice.
        assertEquals(1, shadowOf(mApp).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getBroadcastReceiver() == listener).count());
        // The lazy .*? takes the first res after the towel.jpg title rather than a later item's,
        // and DOTALL lets it cross line breaks.
        Matcher res = Pattern.compile("<dc:title>towel.jpg</dc:title>.*?<res [^>]*>([^<]*)</res>",
                Pattern.DOTALL).matcher(browse("0"));
        assertTrue(res.find());
        // Fetching that URL must return the file's exact bytes, so the server really serves the
        // card file over HTTP.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                new URL(res.group(1)).openStream().readAllBytes());

        // Unmounting starts the SD card manager's removal thread, after which the card's file is
        // out of the tree; mounting again brings it back.
        Host.setCardState(Environment.MEDIA_UNMOUNTED);
        after("ReadShareXML in SDCardManager When removed_unmounted_badremoval");
        assertFalse(browse("0").contains("<dc:title>towel.jpg</dc:title>"));
        Host.setCardState(Environment.MEDIA_MOUNTED);
        after("ReadShareXML in SDCardManager When mounted");
        assertTrue(browse("0").contains("<dc:title>towel.jpg</dc:title>"));
    }

    @Test
    public void anImageSentFromAnotherAppJoinsTheShareList() throws Exception {
        // The intent carries a content URI, so the photo's MediaStore row id is looked up by its
        // _data path first.
        String photo = new File(mFolder, "sea.jpg").getPath();
        Cursor row = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, "_data=?", new String[] {photo}, null);
        assertTrue(row.moveToFirst());
        Intent send = new Intent(Intent.ACTION_SEND).setClass(mApp, GalleryShare.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)));
        row.close();
        ActivityController<GalleryShare> gallery = open(GalleryShare.class, send);
        // performClick returns true only when a click listener ran.
        assertTrue(gallery.get().findViewById(R.id.btn_shared_file).performClick());
        assertEquals(mApp.getString(R.string.shared_success_toast_emotion),
                ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.get().isFinishing());
        // Polls 1 s at a time for up to 10 s until the sent image's title shows in the tree.
        for (int i = 0; i < 10 && !browse("0").contains("<dc:title>sea.jpg</dc:title>"); i++) {
            Host.run(1000);
        }
        assertTrue(browse("0").contains("<dc:title>sea.jpg</dc:title>"));
        // The share map holds the file path, not the content URI that the intent carried.
        assertTrue(FileManager.gShareFileList.containsKey(photo));
    }

    /**
     * My shared files, add, the tab of the folder's storage (internal or SD card), the folder, the
     * files (tick/untick), Share.
     */
    private void pick(ActivityController<ShareLocalFileActivity> share, File folder,
            String... names) throws Exception {
        // The add item starts LocalFileTab; its intent is taken from the shadow, and the share
        // screen is paused and stopped as it would be behind the new screen.
        shadowOf(share.get()).clickMenuItem(R.id.localfileshare_menu_add);
        Intent next = shadowOf(mApp).getNextStartedActivity();
        share.pause().stop();
        ActivityController<LocalFileTab> tabs = open(LocalFileTab.class, next);
        TabHost host = tabs.get().getTabHost();
        // A folder counts as on the card when its path begins with the card's path; tab 1 is the
        // card, tab 0 internal storage.
        boolean onCard = folder.getPath().startsWith(Host.sdCard().getPath());
        host.setCurrentTab(onCard ? 1 : 0);
        // The tab's list, which the tab host runs as a child of the tab screen.
        FileListActivity list = ReflectionHelpers.getField(tabs.get(),
                onCard ? "SDActivity" : "HWActivity");
        // The folder is opened first; each later tap toggles one file's tick.
        tap(list, folder.getName());
        for (String name : names) {
            tap(list, name);
        }
        // the pictures' thumbnails are drawn once they are made
        Host.run(1000);
        // The draw goes to an off-screen 360x640 canvas; only the drawing pass matters here, not
        // the pixels.
        list.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
        // Share is the addLocalFile button of the tab screen, not of the child list.
        assertTrue(tabs.get().getWindow().getDecorView().findViewById(R.id.addLocalFile)
                .performClick());
        // The child list finishing marks the add as done.
        assertTrue(Host.waitFor(10000, () -> list.isFinishing()));
        // The tab screen is destroyed, and the share screen is made top again and restarted; the
        // root-list thread it starts is awaited, so callers see the updated list.
        tabs.pause().stop().destroy();
        Host.setTopActivity(share.get());
        share.restart().resume();
        after("ReadShareXMLToReflashRootListThread");
    }

    private static boolean shown(Activity activity, String name) throws Exception {
        return position(activity, name) >= 0;
    }

    /**
     * Waits up to 5 s for the name to appear, clicks its position with the adapter's id, then runs
     * 300 ms of looper time for the click's work.
     */
    private static void tap(Activity activity, String name) throws Exception {
        assertTrue(name, Host.waitFor(5000, () -> position(activity, name) >= 0));
        GridView grid = (GridView) activity.findViewById(R.id.filelist_mainview);
        int position = position(activity, name);
        grid.performItemClick(null, position, grid.getItemIdAtPosition(position));
        Host.run(300);
    }

    /**
     * Linear search of the adapter for a File item with exactly that name; non-File items are
     * skipped, and -1 means no grid, no adapter or no match.
     */
    private static int position(Activity activity, String name) {
        GridView grid = (GridView) activity.findViewById(R.id.filelist_mainview);
        if (grid == null || grid.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof File && ((File) item).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The DIDL-Lite of the server's tree under the container, Browsed on 127.0.0.1. */
    private static String browse(String id) throws Exception {
        // RequestedCount 0 asks for every child. The Result comes escaped in the SOAP body, so
        // &amp; is undone last; otherwise an escaped "&amp;lt;" would become "<".
        String didl = soap("Browse", "<ObjectID>" + id + "</ObjectID><BrowseFlag>"
                + "BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>0"
                + "</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&");
        StringBuilder tree = new StringBuilder(didl);
        // Every container id found is browsed in turn and its result appended after the parent's,
        // so one flat string holds the whole tree to search.
        Matcher container = Pattern.compile("<container [^>]*id=\"([^\"]*)\"").matcher(didl);
        while (container.find()) {
            tree.append(browse(container.group(1)));
        }
        return tree.toString();
    }

    /** Calls the server's ContentDirectory action on 127.0.0.1: the response, or the fault. */
    public static String soap(String action, String arguments) throws Exception {
        // The server asks for port 38520; the renderer asks for the same one, and whichever
        // starts second takes the next free port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                + MediaServer.getInstance().getHTTPPort() + "/service/ContentDirectory_control")
                .openConnection();
        // A POST with the SOAP envelope as its body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION",
                "\"urn:schemas-upnp-org:service:ContentDirectory:1#" + action + "\"");
        OutputStream out = c.getOutputStream();
        out.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/"
                + "envelope/\"><s:Body><u:" + action + " xmlns:u=\"urn:schemas-upnp-org:service:"
                + "ContentDirectory:1\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>")
                .getBytes("UTF-8"));
        out.close();
        // A non-200 answer, such as a SOAP error, is read from the error stream, so the caller
        // still gets its body.
        InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads to end of stream in 4 KB chunks, since read returns -1 there.
        for (int n; (n = in.read(buf)) > 0;) {
            body.write(buf, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }

    /**
     * Registers the activity as the host's top activity before the create-start-resume setup, then
     * runs 300 ms of main-looper time for its posted work.
     */
    public static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent)
            throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        Host.setTopActivity(controller.get());
        controller.setup();
        Host.run(300);
        return controller;
    }
}
