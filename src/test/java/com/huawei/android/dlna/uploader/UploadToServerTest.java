package com.huawei.android.dlna.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
 * The upload job: two files picked on the upload screen reach the app's own server on 127.0.0.1,
 * stand in its upload folder and tree and are listed as COMPLETE; an upload to a server that does
 * not allow uploads ends FAILED.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadToServerTest {

    private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.connectWifi();
        Host.registerMediaProvider();
        Host.provideServices();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : mOpened) {
            controller.pause().stop().destroy();
        }
        DLNAServiceManager.destroyAllService();
    }

    @Test
    public void uploadsPickedFilesToServer() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "Camera");
        File one = picture(camera, "one.jpg", Bitmap.CompressFormat.JPEG, Color.RED, 300);
        File two = picture(camera, "two.png", Bitmap.CompressFormat.PNG, Color.BLUE, 16);
        startServer(true);

        pickAndUpload("Camera", "one.jpg", "two.png");
        UploadTaskManager manager = UploadTaskManager.getInstance();
        assertTrue(Host.waitFor(20000, () -> manager.getUploadTaskList().size() == 2
                && manager.getUploadTaskList().get(0).getStatus() == UploadStatus.COMPLETE
                && manager.getUploadTaskList().get(1).getStatus() == UploadStatus.COMPLETE));

        // On the server: files in its upload folder, items in its tree.
        File received = new File(XMLManager.UPLOAD_FOLDER);
        assertArrayEquals(Files.readAllBytes(one.toPath()),
                Files.readAllBytes(new File(received, "one.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(two.toPath()),
                Files.readAllBytes(new File(received, "two.png").toPath()));
        ContentNode folder = MediaServer.getInstance().getContentDirectory()
                .findContentNodeByID(Loading.getPhotoDir().getUploadFolderID());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < folder.getNNodes(); i++) {
            titles.add(((ContentNode) folder.getNode(i)).getTitle());
        }
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("one", "two")));

        // The list, opened from the notification, shows both as complete.
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(nm).getNotification(19230303).contentIntent)
                .getSavedIntent();
        ActivityController<UpLoadResultActivity> list = Robolectric
                .buildActivity(UpLoadResultActivity.class, open).setup();
        mOpened.add(list);
        Host.run(300);
        ExpandableListAdapter adapter = ((ExpandableListView) list.get()
                .findViewById(android.R.id.list)).getExpandableListAdapter();
        assertEquals(app.getString(R.string.Downloaddone), adapter.getGroup(2));
        assertEquals(2, adapter.getChildrenCount(2));
        String shown = Host.screenText(list.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("one.jpg") && shown.contains("two.png"));

        // The server no longer allows uploads: the next one fails.
        startServer(false);
        pickAndUpload("Camera", "one.jpg");
        assertTrue(Host.waitFor(20000, () -> manager.getUploadTaskList().size() == 3
                && manager.getUploadTaskList().get(2).getStatus() == UploadStatus.FAILED));
    }

    /** Starts (or restarts) the app's server with the "allow_upload" setting given. */
    private static void startServer(boolean allowUpload) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("allow_upload", allowUpload).commit();
        if (MediaServer.getInstance().isRunning()) {
            DLNAServiceManager.stopDMS();
            assertTrue(Host.waitFor(20000, () -> MediaController.getInstance()
                    .getDevice(MediaServer.getInstance().getUDN()) == null));
            DLNAServiceManager.startDMS();
        } else {
            // As Loading does at the app's start.
            new FileManager().scanMediaDB();
            DLNAServiceManager.startDLNAService(true);
        }
        assertTrue(Host.waitFor(20000, () -> MediaServer.getInstance().isRunning()
                && MediaController.getInstance().getDevice(MediaServer.getInstance().getUDN()) != null));
    }

    /**
     * The upload screen for the app's server, as the server's "upload" menu opens it on a phone
     * without internal storage: open the folder, tap the files (their thumbnails drawn), upload,
     * OK; the dialog and the toast name the number of files.
     */
    private void pickAndUpload(String folder, String... names) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                UploadSDFileListActivity.class)
                .putExtra("device_UUID", MediaServer.getInstance().getUDN());
        ActivityController<UploadSDFileListActivity> controller = Robolectric
                .buildActivity(UploadSDFileListActivity.class, intent);
        mOpened.add(controller);
        Host.setTopActivity(controller.get());
        controller.setup();
        UploadSDFileListActivity screen = controller.get();
        tap(screen, folder);
        for (String name : names) {
            tap(screen, name);
        }
        Host.run(1000);
        screen.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
        ((ActionMode) field(screen, "mSelectionMode")).getMenu()
                .performIdentifierAction(R.id.addUploadFile, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String server = MediaServer.getInstance().getFriendlyName();
        assertEquals(screen.getString(R.string.MultiUpload_dialog_content_emotion, names.length, server,
                screen.getString(names.length == 1 ? R.string.MultiUpload_dialog_file_1
                        : R.string.MultiUpload_dialog_file_2)), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(200);
        assertTrue(ShadowToast.showedToast(
                screen.getString(R.string.MultiUploading_content_emotion, names.length, server)));
    }

    /** Waits for the screen's grid to show the named file or folder and taps it. */
    private static void tap(UploadSDFileListActivity screen, String name) throws Exception {
        int[] position = new int[] { -1 };
        GridView[] grid = new GridView[1];
        assertTrue(name, Host.waitFor(20000, () -> {
            grid[0] = (GridView) screen.findViewById(R.id.filelist_mainview);
            for (int i = 0; grid[0] != null && i < grid[0].getAdapter().getCount(); i++) {
                if (name.equals(((File) grid[0].getAdapter().getItem(i)).getName())) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        }));
        grid[0].performItemClick(null, position[0], position[0]);
        Host.run(100);
    }

    private static File picture(File dir, String name, Bitmap.CompressFormat format, int color,
            int size) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(format, 90, out);
        out.close();
        return file;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
