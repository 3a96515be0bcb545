package com.huawei.android.dlna.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.localfileshare.FileManager;
import com.huawei.android.dlna.player.localplayermanager.LocalPlayerManager;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.ListItemInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's controller, started as the app starts its DLNA services, finds the app's server and
 * the renderers on 127.0.0.1 by SSDP, and browses and searches the server from the screens the
 * user opens.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseServersTest {
    private static final List<ActivityController<?>> OPENED = new ArrayList<ActivityController<?>>();

    private MediaRenderer mOther;

    @Before
    public void setUp() throws Exception {
        Host.connectWifi();
        Host.registerMediaProvider();
        Host.provideServices();
    }

    @After
    public void tearDown() throws Exception {
        if (mOther != null) {
            mOther.stop();
        }
        stopApp();
    }

    @Test
    public void findsServerAndRenderersBySsdp() throws Exception {
        song("song.mp3");
        ContentsEntryActivity music = open(ContentsEntryActivity.class,
                new Intent().setType("audio").putExtra("activity_key", "main_search"));
        DMRActivity players = open(DMRActivity.class, new Intent());
        mOther = otherRenderer();
        DLNAServiceManager.startDLNAService(true);

        // the screens hear of the devices as the controller finds them
        GridView folders = (GridView) music.findViewById(R.id.filelist_mainview);
        find(folders, music.getString(R.string.DMS_AudioAllAudioTitleName));
        ListView list = (ListView) players.findViewById(R.id.share);
        assertTrue(Host.waitFor(20000, () -> Host.screenText(list).contains("Living room")));
        assertNotNull(MediaController.getInstance().getDevice(MediaRenderer.getInstance().getUDN()));
        // the phone's own renderer is not offered as a player
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void browsesLongFolderPageByPage() throws Exception {
        // 20 entries take two Browse pages of 18; a title with markup characters stays whole
        for (int i = 1; i < 20; i++) {
            song(String.format("song%02d.mp3", i));
        }
        song("Rock & Roll <live>.mp3");
        DLNAServiceManager.startDLNAService(true);
        assertTrue(Host.waitFor(20000, () -> MediaController.getInstance()
                .getDevice(MediaServer.getInstance().getUDN()) != null));
        DMSContentActivity content = open(DMSContentActivity.class, new Intent(Intent.ACTION_VIEW)
                .setType("audio").putExtra("choiced_server_udn", MediaServer.getInstance().getUDN()));
        GridView grid = (GridView) content.findViewById(R.id.filelist_mainview);
        int all = find(grid, content.getString(R.string.DMS_AudioAllAudioTitleName));
        grid.performItemClick(null, all, all);

        find(grid, "song19.mp3");
        find(grid, "Rock & Roll <live>.mp3");
        int songs = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            songs += ((ListItemInfo) grid.getAdapter().getItem(i)).isContainer() ? 0 : 1;
        }
        assertEquals(20, songs);
    }

    /** A few bytes of MP3, shared by the app's server. */
    public static File song(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        FileManager.gShareFileList.put(file.getPath(), 1);
        return file;
    }

    /** A renderer that is not the phone's own, elsewhere on this machine. */
    public static MediaRenderer otherRenderer() {
        MediaRenderer other = new MediaRenderer();
        other.setInterfaceAddress("127.0.0.1");
        other.setHTTPPort(38600);
        other.setFriendlyName("Living room");
        assertTrue(other.start());
        return other;
    }

    /** The activity the app asked Android to start last. */
    public static Intent next() throws Exception {
        Intent[] next = new Intent[1];
        assertTrue(Host.waitFor(10000, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null));
        return next[0];
    }

    /** Starts the activity as Android does, and keeps it to be destroyed by stopApp. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        assertTrue(intent.getComponent() == null || cls.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        Host.setTopActivity(controller.get());
        controller.setup();
        OPENED.add(controller);
        Host.run(200);
        return controller.get();
    }

    /** Waits for the grid to show the named cell; its position. */
    public static int find(GridView grid, String name) throws Exception {
        int[] position = new int[] {-1};
        assertTrue(name, Host.waitFor(20000, () -> {
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                if (name.equals(((ListItemInfo) grid.getAdapter().getItem(i)).getItemName())) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        }));
        return position[0];
    }

    /** Destroys the opened screens that have finished (all of them with all set), as Android does. */
    public static void closeScreens(boolean all) {
        for (ActivityController<?> controller : OPENED) {
            if (!controller.get().isDestroyed() && (all || controller.get().isFinishing())) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Closes the opened screens and the app's services, waiting for the managers to go. */
    public static void stopApp() throws Exception {
        // a device still starting would run on after its instance is dropped
        assertTrue(Host.waitFor(20000, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.isAlive() && t.getName().matches("start(DMC|DMS|DMR)Thread"))));
        closeScreens(true);
        OPENED.clear();
        MediaController controller = MediaController.getInstance();
        LocalPlayerManager players = LocalPlayerManager.getInstance();
        DLNAServiceManager.destroyAllService();
        MediaRenderer.destroyInstance();
        assertTrue(Host.waitFor(10000, () -> MediaController.getInstance() != controller
                && LocalPlayerManager.getInstance() != players));
    }
}
