/*
 * Each test gets Wi-Fi, the media provider and the bound services first. It shares three generated
 * PNGs and starts the DLNA services, then waits until the controller has found the local server by
 * its UDN. The content screen is then opened for that server, and the download menu and its
 * selection mode are driven as a user would drive them. Results are checked three ways: through
 * DownloadManager's singleton task list, by comparing the downloaded bytes with the sources, and
 * through the download list opened from the notification's intent. Stopping the server before the
 * last download exercises the failure path.
 */
package com.huawei.android.dlna.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.ActionMode;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.localfileshare.FileManager;
import com.huawei.android.dlna.ui.BrowseServersTest;
import com.huawei.android.dlna.ui.DMSContentActivity;
import com.huawei.android.dlna.ui.DownLoadResultActivity;
import com.huawei.android.dlna.util.DLNAServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.cybergarage.upnp.std.av.controller.MediaController;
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

/**
 * The download job: items of the app's own server on 127.0.0.1, picked on the content screen with
 * its download menu, land in the download folder and are listed as COMPLETE; an item whose server
 * has gone away ends FAILED.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadFromServerTest {

    /**
     * Kept in a field so tearDown can destroy the screen even when an assertion fails midway.
     */
    private ActivityController<DMSContentActivity> mContent;

    @Before
    public void setUp() throws Exception {
        Host.connectWifi();
        Host.registerMediaProvider();
        Host.provideServices();
    }

    @After
    public void tearDown() {
        // Stays null if the test fails before the screen is built.
        if (mContent != null) {
            mContent.pause().stop().destroy();
        }
        // Stops every service started by the test, the server included, so the next test starts
        // with none running.
        DLNAServiceManager.destroyAllService();
    }

    @Test
    public void downloadsPickedItemsFromServer() throws Exception {
        // The sources sit under external storage's Pictures folder.
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        File first = picture(pictures, "first", Color.RED);
        File second = picture(pictures, "second", Color.GREEN);
        File third = picture(pictures, "third", Color.BLUE);
        // The three paths go into FileManager's share list before the services start, each with
        // the value 1.
        FileManager.gShareFileList.put(first.getPath(), 1);
        FileManager.gShareFileList.put(second.getPath(), 1);
        FileManager.gShareFileList.put(third.getPath(), 1);
        DLNAServiceManager.startDLNAService(false);
        // Waits up to 20 s for two things. The server must be running, and the controller must
        // have discovered it by UDN over loopback; without the second, the content screen would
        // find no device.
        assertTrue(Host.waitFor(20000, () -> MediaServer.getInstance().isRunning()
                && MediaController.getInstance().getDevice(MediaServer.getInstance().getUDN()) != null));

        // The server's photos, as the user reaches them: image root, then "All photos".
        Intent intent = new Intent(Intent.ACTION_VIEW).setType("image")
                .setClass(RuntimeEnvironment.getApplication(), DMSContentActivity.class)
                .putExtra("choiced_server_udn", MediaServer.getInstance().getUDN());
        // The "image" type and the server's UDN extra make the screen open that server's image
        // root.
        mContent = Robolectric.buildActivity(DMSContentActivity.class, intent);
        // Reported as the top task before setup, as open in StartApp does.
        Host.setTopActivity(mContent.get());
        mContent.setup();
        DMSContentActivity content = mContent.get();
        GridView grid = (GridView) content.findViewById(R.id.filelist_mainview);
        // The entry is found by its localized title, so the lookup follows the app's strings.
        tap(grid, content.getString(R.string.DMS_ImageAllPhotosTitleName));
        // Only the first two pictures are picked, so exactly two tasks are expected.
        download(content, grid, "first.png", "second.png");

        DownloadManager manager = DownloadManager.getInstance();
        // Waits for both tasks and for the second to end COMPLETE. The byte comparisons below then
        // cover the first.
        assertTrue(Host.waitFor(20000, () -> manager.getDownloadTaskList().size() == 2
                && manager.getDownloadTaskList().get(1).getStatus() == DownloadStatus.COMPLETE));
        // The download job's folder under external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "DLNA/download");
        assertArrayEquals(Files.readAllBytes(first.toPath()),
                Files.readAllBytes(new File(folder, "first.png").toPath()));
        assertArrayEquals(Files.readAllBytes(second.toPath()),
                Files.readAllBytes(new File(folder, "second.png").toPath()));

        // The list, opened from the notification, shows both as complete.
        NotificationManager nm = (NotificationManager) content
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent is unwrapped to the intent it saved, so the list opens
        // as a tap on the notification would open it.
        Intent open = shadowOf(shadowOf(nm).getNotification(19230302).contentIntent)
                .getSavedIntent();
        ActivityController<DownLoadResultActivity> list = Robolectric
                .buildActivity(DownLoadResultActivity.class, open).setup();
        // Gives the list's adapter time to fill before it is read.
        Host.run(300);
        ExpandableListAdapter adapter = ((ExpandableListView) list.get()
                .findViewById(android.R.id.list)).getExpandableListAdapter();
        // Group index 2 is the finished group; both finished downloads must be its children.
        assertEquals(content.getString(R.string.Downloaddone), adapter.getGroup(2));
        assertEquals(2, adapter.getChildrenCount(2));
        // Checks the names as the screen shows them, not only as the adapter holds them.
        String shown = Host.screenText(list.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("first.png") && shown.contains("second.png"));
        list.pause().stop().destroy();

        // The server goes away: a download of its third item fails and leaves no file.
        DLNAServiceManager.stopDMS();
        // The same selection flow runs again after the server has stopped.
        download(content, grid, "third.png");
        // The third task, at index 2, must end FAILED within 20 s.
        assertTrue(Host.waitFor(20000, () -> manager.getDownloadTaskList().size() == 3
                && manager.getDownloadTaskList().get(2).getStatus() == DownloadStatus.FAILED));
        // A failed download must leave no file behind.
        assertTrue(!new File(folder, "third.png").exists());
    }

    /** A small PNG of one colour, so that each file has its own bytes. */
    private static File picture(File dir, String name, int color) throws Exception {
        dir.mkdirs();
        // Each picture is 16×16 and filled with one colour, so the three files differ and the byte
        // comparisons can tell them apart.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The download menu: pick the named items, download them. */
    private static void download(DMSContentActivity content, GridView grid, String... names)
            throws Exception {
        // The menu item turns on the selection mode; the taps below then pick cells, and its menu
        // starts the download.
        shadowOf(content).clickMenuItem(R.id.dmscontentactivity_download);
        for (String name : names) {
            tap(grid, name);
        }
        ((ActionMode) field(content, "mSelectionMode")).getMenu()
                .performIdentifierAction(R.id.downloadSelected, 0);
    }

    /** Waits for the grid to show the named cell and taps it. */
    private static void tap(GridView grid, String name) throws Exception {
        // The cell's position is passed as both position and id, with no view.
        int position = BrowseServersTest.find(grid, name);
        grid.performItemClick(null, position, position);
        Host.run(200);
    }

    /**
     * Reads a private field by reflection. getDeclaredField searches only the object's own class,
     * so a field declared in a superclass would throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
