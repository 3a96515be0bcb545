package com.huawei.android.dlna.player.remoteplayermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.player.MusicPlaybackActivity;
import com.huawei.android.dlna.ui.AudioToOtherDeviceActivity;
import com.huawei.android.dlna.ui.BrowseServersTest;
import com.huawei.android.dlna.ui.DMRActivity;
import com.huawei.android.dlna.ui.DMSContentActivity;
import com.huawei.android.dlna.util.DLNAServiceManager;

import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A song of the app's server is sent ("Send" on the content screen) to a renderer that is not
 * the phone's own, picked in DMRActivity; the remote-control screen then drives that renderer and
 * reads its transport state back.
 */
@RunWith(RobolectricTestRunner.class)
public class PushToRendererTest {
    /**
     * Second renderer; it stays null until otherRenderer returns, so tearDown can tell whether
     * there is one to stop.
     */
    private MediaRenderer mOther;

    @After
    public void tearDown() throws Exception {
        // An assertion can fail before the renderer was made, so a null field means there is
        // nothing to stop.
        if (mOther != null) {
            mOther.stop();
        }
        // Runs after the second renderer is stopped; it waits for the device start threads,
        // destroys the opened screens and the app's services, and waits for the managers to be
        // replaced.
        BrowseServersTest.stopApp();
    }

    @Test
    public void sendsSongToOtherRendererAndReadsItsState() throws Exception {
        Host.connectWifi();
        Host.registerMediaProvider();
        Host.provideServices();
        // the host's media engine takes any source as a minute of sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        BrowseServersTest.song("song.mp3");
        DLNAServiceManager.startDLNAService(true);
        mOther = BrowseServersTest.otherRenderer();
        MediaController controller = MediaController.getInstance();
        // Both devices must be known, since the picker lists only found renderers and the content
        // screen browses the server by its UDN.
        assertTrue(Host.waitFor(20000, () -> controller.getDevice(mOther.getUDN()) != null
                && controller.getDevice(MediaServer.getInstance().getUDN()) != null));

        DMSContentActivity content = BrowseServersTest.open(DMSContentActivity.class, new Intent(Intent.ACTION_VIEW)
                .setType("audio").putExtra("choiced_server_udn", MediaServer.getInstance().getUDN()));
        GridView grid = (GridView) content.findViewById(R.id.filelist_mainview);
        int all = BrowseServersTest.find(grid, content.getString(R.string.DMS_AudioAllAudioTitleName));
        // The all-audio cell's position serves as both position and id; the click refills the same
        // grid with that folder's items.
        grid.performItemClick(null, all, all);
        int song = BrowseServersTest.find(grid, "song.mp3");
        // the long-press menu's "Send"
        content.onContextItemSelected(new RoboMenuItem(2) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Hands the activity the song's position as both position and id, as a real
                // long-press on that cell would.
                return new AdapterView.AdapterContextMenuInfo(grid, song, song);
            }
        });

        DMRActivity picker = BrowseServersTest.open(DMRActivity.class, BrowseServersTest.next());
        ListView list = (ListView) picker.findViewById(R.id.share);
        assertTrue(Host.waitFor(20000, () -> Host.screenText(list).contains("Living room")));
        // Row 0 is the only renderer expected, because the phone's own renderer is not offered as
        // a player.
        list.performItemClick(null, 0, 0);
        Host.run(200);
        // Confirms the choice; this is what starts the two activities read below.
        picker.findViewById(R.id.dialog_ok).performClick();

        // the remote-control screen, and the other renderer's player: that renderer is this app
        // too, so its music player takes the song
        Intent first = BrowseServersTest.next();
        Intent second = BrowseServersTest.next();
        // The start order of the two screens is not fixed, so the remote screen is picked out by
        // its class name.
        boolean remoteFirst = AudioToOtherDeviceActivity.class.getName().equals(first.getComponent().getClassName());
        Intent played = remoteFirst ? second : first;
        // The player must get exactly the URI that the other renderer's AVTransport was set to.
        assertEquals(mOther.getAVTransport().getCurrentAvTransInfo().getURI(), played.getDataString());
        BrowseServersTest.open(MusicPlaybackActivity.class, played);
        AudioToOtherDeviceActivity remote = BrowseServersTest.open(AudioToOtherDeviceActivity.class,
                remoteFirst ? first : second);

        String shown = Host.screenText(remote.getWindow().getDecorView());
        // The screen text is the failure message, so a failed check shows what was on screen.
        assertTrue(shown, shown.contains("song.mp3") && shown.contains("Living room"));
        // PLAYING, read back from the renderer, shows the pause button
        View pause = remote.findViewById(R.id.remote_button_control_pause);
        // Polled for up to 10 s, because the button changes only after the state comes back from
        // the renderer.
        assertTrue(Host.waitFor(10000, () -> pause.getVisibility() == View.VISIBLE));
        // Play and pause are shown one at a time, so PLAYING must also hide play.
        assertEquals(View.GONE, remote.findViewById(R.id.remote_button_control_play).getVisibility());
    }
}
