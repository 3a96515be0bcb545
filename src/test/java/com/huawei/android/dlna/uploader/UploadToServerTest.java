/*
 * Drives the upload screens under Robolectric against the app's own media server, started in the
 * same process, so the sender and the receiver share 127.0.0.1. setUp mounts external storage and
 * runs Host's Wi-Fi, media-provider and service setup. Each test then writes pictures with
 * picture, starts the server with the upload setting it needs through startServer, opens a screen
 * with open, chooses files with pick and tap, and confirms with upload.
 * UploadTaskManager.getInstance() is a singleton that outlives each test, so the tests note the
 * list size before uploading and look only at tasks past that index. Every opened controller goes
 * into mOpened so that tearDown can close it before the services stop.
 */
package com.huawei.android.dlna.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.localfileshare.FileManager;
import com.huawei.android.dlna.localfileshare.XMLManager;
import com.huawei.android.dlna.ui.Loading;
import com.huawei.android.dlna.ui.UpLoadResultActivity;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.MemoryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The upload job: four files picked in both tabs of the upload screen (internal storage and SD
 * card) reach the app's own server on 127.0.0.1, stand in its upload folder and tree and are
 * listed as COMPLETE; a folder left with some of its files picked gives only those; on a phone
 * without internal storage, an upload to a server that does not allow uploads ends FAILED.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadToServerTest {

    /**
     * Controllers opened by open() or built for the result list; tearDown walks them in order.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        // Mounted so that picture() can write under Environment.getExternalStorageDirectory().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.connectWifi();
        Host.registerMediaProvider();
        Host.provideServices();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : mOpened) {
            // Runs the lifecycle down in its required order: pause, then stop, then destroy.
            controller.pause().stop().destroy();
        }
        // Called after the screens are destroyed, so no screen is left bound to a stopped service.
        DLNAServiceManager.destroyAllService();
    }

    @Test
    public void uploadsFilesPickedInBothTabsToServer() throws Exception {
        Host.mountStorage();
        // The SD tab lists the card only once Host.sdCard() resolves to MemoryManager.SD.
        assertTrue(Host.waitFor(5000, () -> Host.sdCard().getPath().equals(MemoryManager.SD)));
        File camera = new File(Environment.getExternalStorageDirectory(), "Camera");
        File card = new File(Host.sdCard(), "Pictures");
        // Two pictures on internal storage and two on the card; their bytes are compared below
        // with what the server receives.
        List<File> files = Arrays.asList(
                picture(camera, "one.jpg", Bitmap.CompressFormat.JPEG, Color.RED, 300),
                picture(camera, "two.png", Bitmap.CompressFormat.PNG, Color.BLUE, 16),
                picture(card, "three.jpg", Bitmap.CompressFormat.JPEG, Color.GREEN, 16),
                picture(card, "four.png", Bitmap.CompressFormat.PNG, Color.YELLOW, 16));
        // true stores allow_upload, so the server accepts the files.
        startServer(true);

        // The server's "upload" on a phone with internal storage and an SD card: the tab host,
        // which runs each tab's list.
        UploadLocalFileTab screen = open(UploadLocalFileTab.class).get();
        // Tab 0 runs the internal-storage list and tab 1 the SD list; each tab's activity is read
        // from the tab host's private fields HWActivity and SDActivity.
        screen.getTabHost().setCurrentTab(0);
        pick((Activity) field(screen, "HWActivity"), "Camera", "one.jpg", "two.png");
        screen.getTabHost().setCurrentTab(1);
        pick((Activity) field(screen, "SDActivity"), "Pictures", "three.jpg", "four.png");
        UploadTaskManager manager = UploadTaskManager.getInstance();
        // The singleton may hold tasks from earlier tests, so only tasks from this index on belong
        // to this upload.
        int before = manager.getUploadTaskList().size();
        // Four files picked, two per tab, so the dialog and the toast must both say 4.
        upload(screen, 4);
        // Confirming the upload closes the picker screen.
        assertTrue(screen.isFinishing());
        // Counts COMPLETE tasks among the new entries only; it passes once all 4 are complete, for
        // up to 20 s.
        assertTrue(Host.waitFor(20000, () -> {
            int complete = 0;
            for (int i = before; i < manager.getUploadTaskList().size(); i++) {
                complete += manager.getUploadTaskList().get(i).getStatus() == UploadStatus.COMPLETE ? 1 : 0;
            }
            return complete == 4;
        }));

        // On the server: files in its upload folder, items in its tree.
        File received = new File(XMLManager.UPLOAD_FOLDER);
        // Each received file must match its source byte for byte, looked up by the same name in
        // the upload folder.
        for (File file : files) {
            assertArrayEquals(Files.readAllBytes(file.toPath()),
                    Files.readAllBytes(new File(received, file.getName()).toPath()));
        }
        // The server's upload container, found by the ID that Loading.getPhotoDir() reports.
        ContentNode folder = MediaServer.getInstance().getContentDirectory()
                .findContentNodeByID(Loading.getPhotoDir().getUploadFolderID());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < folder.getNNodes(); i++) {
            titles.add(((ContentNode) folder.getNode(i)).getTitle());
        }
        // Items are titled without their extension (one.jpg appears as "one"); containsAll leaves
        // room for other items, and the list itself is the failure message.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("one", "two", "three", "four")));

        // The list, opened from the notification, shows them as complete.
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved intent of the contentIntent of the notification posted under id 19230303; it
        // opens the result list.
        Intent open = shadowOf(shadowOf(nm).getNotification(19230303).contentIntent)
                .getSavedIntent();
        ActivityController<UpLoadResultActivity> list = Robolectric
                .buildActivity(UpLoadResultActivity.class, open).setup();
        mOpened.add(list);
        // Lets the list load its groups before the adapter is read.
        Host.run(300);
        ExpandableListAdapter adapter = ((ExpandableListView) list.get()
                .findViewById(android.R.id.list)).getExpandableListAdapter();
        // Group 2 is the done group; it must hold exactly the 4 uploads.
        assertEquals(app.getString(R.string.Downloaddone), adapter.getGroup(2));
        assertEquals(4, adapter.getChildrenCount(2));
        // All text in the window, checked for the first and last file names.
        String shown = Host.screenText(list.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("one.jpg") && shown.contains("four.png"));
    }

    @Test
    public void uploadToServerThatRefusesFails() throws Exception {
        picture(new File(Environment.getExternalStorageDirectory(), "Camera"), "one.jpg",
                Bitmap.CompressFormat.JPEG, Color.RED, 16);
        // false stores allow_upload off, so the server refuses the upload.
        startServer(false);
        // A phone without internal storage: the server's "upload" opens the list alone.
        UploadSDFileListActivity screen = open(UploadSDFileListActivity.class).get();
        // Here the list activity is the screen itself, so pick and upload act on it directly.
        pick(screen, "Camera", "one.jpg");
        UploadTaskManager manager = UploadTaskManager.getInstance();
        int before = manager.getUploadTaskList().size();
        upload(screen, 1);
        // Exactly one task is added, and it ends FAILED because the server refuses it.
        assertTrue(Host.waitFor(20000, () -> manager.getUploadTaskList().size() == before + 1
                && manager.getUploadTaskList().get(before).getStatus() == UploadStatus.FAILED));
    }

    @Test
    public void uploadsOnlyTheFilesPickedInAPartlyPickedFolder() throws Exception {
        Host.mountStorage();
        assertTrue(Host.waitFor(5000, () -> Host.sdCard().getPath().equals(MemoryManager.SD)));
        File camera = new File(Host.sdCard(), "Camera");
        File pictures = new File(Host.sdCard(), "Pictures");
        picture(camera, "one.jpg", Bitmap.CompressFormat.JPEG, Color.RED, 16);
        picture(camera, "two.png", Bitmap.CompressFormat.PNG, Color.BLUE, 16);
        picture(pictures, "three.jpg", Bitmap.CompressFormat.JPEG, Color.GREEN, 16);
        startServer(true);
        UploadLocalFileTab screen = open(UploadLocalFileTab.class).get();
        screen.getTabHost().setCurrentTab(1);
        // The SD tab's list activity, reached through the tab host's private field.
        UploadSDFileListActivity list = (UploadSDFileListActivity) field(screen, "SDActivity");
        // one file of Camera, back to the list of folders, then all of Pictures
        pick(list, "Camera", "one.jpg");
        // BACK leaves Camera with one.jpg still picked and returns to the folder list.
        list.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        tap(list, "Pictures");
        // Picks every item in Pictures, which holds only three.jpg.
        list.selectAllItem();
        UploadTaskManager manager = UploadTaskManager.getInstance();
        int before = manager.getUploadTaskList().size();
        // one.jpg plus three.jpg makes 2; two.png, left unpicked in Camera, is not sent.
        upload(screen, 2);
        // Exactly two tasks are added right away, one per picked file.
        assertEquals(before + 2, manager.getUploadTaskList().size());
    }

    /** Starts (or restarts) the app's server with the "allow_upload" setting given. */
    private static void startServer(boolean allowUpload) throws Exception {
        // commit() writes the setting synchronously, before the server starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("allow_upload", allowUpload).commit();
        // If an earlier test left the server running, it is stopped and started again so that the
        // new setting takes effect.
        if (MediaServer.getInstance().isRunning()) {
            DLNAServiceManager.stopDMS();
            // Waits until the controller no longer finds the server's UDN, so that the check after
            // the restart sees the new server and not the stale entry.
            assertTrue(Host.waitFor(20000, () -> MediaController.getInstance()
                    .getDevice(MediaServer.getInstance().getUDN()) == null));
            DLNAServiceManager.startDMS();
        } else {
            // As Loading does at the app's start.
            new FileManager().scanMediaDB();
            // First start in this process: the media database is scanned before the DLNA service
            // starts.
            DLNAServiceManager.startDLNAService(true);
        }
        // Ready only when the server runs and the controller has found it by UDN, because the
        // screens look the server up by that UDN.
        assertTrue(Host.waitFor(20000, () -> MediaServer.getInstance().isRunning()
                && MediaController.getInstance().getDevice(MediaServer.getInstance().getUDN()) != null));
    }

    /** Opens the screen for the app's server, as the server's "upload" menu does. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        // device_UUID carries the server's UDN, which names the server the screen uploads to.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("device_UUID", MediaServer.getInstance().getUDN());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        // Recorded before setup, so that tearDown also reaches this controller.
        mOpened.add(controller);
        // Registered as the top activity before setup runs the screen's lifecycle.
        Host.setTopActivity(controller.get());
        return controller.setup();
    }

    /** Opens the folder and taps the files; their thumbnails are drawn. */
    private static void pick(Activity list, String folder, String... names) throws Exception {
        // Taps the folder to open it, then taps each named file inside it.
        tap(list, folder);
        for (String name : names) {
            tap(list, name);
        }
        Host.run(1000);
        // Draws the window onto a 360x640 bitmap so that the grid's item views are drawn.
        list.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
    }

    /** Upload, OK: the dialog and the toast name the number of files. */
    private static void upload(Activity screen, int count) throws Exception {
        ((ActionMode) field(screen, "mSelectionMode")).getMenu()
                .performIdentifierAction(R.id.addUploadFile, 0);
        // The confirmation dialog that the addUploadFile action has just shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String server = MediaServer.getInstance().getFriendlyName();
        // Expected message: count, server name and a file word picked by count; 1 takes
        // MultiUpload_dialog_file_1, and 4 or 2 takes MultiUpload_dialog_file_2.
        assertEquals(screen.getString(R.string.MultiUpload_dialog_content_emotion, count, server,
                screen.getString(count == 1 ? R.string.MultiUpload_dialog_file_1
                        : R.string.MultiUpload_dialog_file_2)), shadowOf(dialog).getMessage().toString());
        // OK starts the upload; the short run lets the toast post.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(200);
        assertTrue(ShadowToast.showedToast(
                screen.getString(R.string.MultiUploading_content_emotion, count, server)));
    }

    /** Waits for the screen's grid to show the named file or folder and taps it. */
    private static void tap(Activity screen, String name) throws Exception {
        // One-slot arrays let the lambda hand the found grid and position back, since it can only
        // capture effectively final locals.
        int[] position = new int[] { -1 };
        GridView[] grid = new GridView[1];
        // Polls for up to 20 s until the grid exists and its adapter lists the name; the name is
        // the failure message.
        assertTrue(name, Host.waitFor(20000, () -> {
            grid[0] = (GridView) screen.findViewById(R.id.filelist_mainview);
            // While the grid view is still null, the loop is skipped and the poll tries again.
            for (int i = 0; grid[0] != null && i < grid[0].getAdapter().getCount(); i++) {
                // Adapter items are Files, matched by their bare name, so a folder and a file are
                // found the same way.
                if (name.equals(((File) grid[0].getAdapter().getItem(i)).getName())) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        }));
        // The click goes through the grid with no view; position and id are both the index found.
        grid[0].performItemClick(null, position[0], position[0]);
        Host.run(100);
    }

    private static File picture(File dir, String name, Bitmap.CompressFormat format, int color,
            int size) throws Exception {
        // Creates missing parent folders, such as Camera or Pictures, before the file is written.
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // Quality 90 applies to JPEG; PNG is lossless and ignores it.
        bitmap.compress(format, 90, out);
        out.close();
        return file;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
