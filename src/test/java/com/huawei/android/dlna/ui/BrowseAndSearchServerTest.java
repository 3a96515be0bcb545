/*
 * Checks that the music entry screen, opened once the controller knows the app's own server, lists
 * that server's all-audio folder. Opening the folder shows the shared song, and searching "song"
 * from the same screen lists it in the results. setUp prepares the host's network, media provider
 * and services before each test. tearDown uses BrowseServersTest.stopApp so the next test starts
 * without leftover screens or services.
 */
package com.huawei.android.dlna.ui;

import static com.huawei.android.dlna.ui.BrowseServersTest.find;
import static com.huawei.android.dlna.ui.BrowseServersTest.next;
import static com.huawei.android.dlna.ui.BrowseServersTest.open;
import static com.huawei.android.dlna.ui.BrowseServersTest.song;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.util.DLNAServiceManager;

import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Browsing one server's folders from the music screen, and searching the servers, as the user
 * does once the app's controller knows its server.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseAndSearchServerTest {

    @Before
    public void setUp() throws Exception {
        Host.connectWifi();
        Host.registerMediaProvider();
        Host.provideServices();
    }

    @After
    public void tearDown() throws Exception {
        BrowseServersTest.stopApp();
    }

    @Test
    public void browsesAndSearchesServer() throws Exception {
        song("song.mp3");
        DLNAServiceManager.startDLNAService(true);
        // the user opens the screen once the controller knows the server
        assertTrue(Host.waitFor(20000, () -> MediaController.getInstance()
                .getDevice(MediaServer.getInstance().getUDN()) != null));
        ContentsEntryActivity music = open(ContentsEntryActivity.class,
                new Intent().setType("audio").putExtra("activity_key", "main_search"));
        GridView folders = (GridView) music.findViewById(R.id.filelist_mainview);
        int all = find(folders, music.getString(R.string.DMS_AudioAllAudioTitleName));
        folders.performItemClick(null, all, all);

        // The folder click starts DMSContentActivity through an intent rather than in place;
        // next() waits for that intent.
        DMSContentActivity content = open(DMSContentActivity.class, next());
        find((GridView) content.findViewById(R.id.filelist_mainview), "song.mp3");

        // Called directly, as the search view would on submit; the results screen arrives as the
        // next started intent.
        music.onQueryTextSubmit("song");
        SearchResultActivity results = open(SearchResultActivity.class, next());
        GridView found = (GridView) results.findViewById(R.id.filelist_mainview);
        // Results come from the server after the screen opens, so the grid is polled rather than
        // read once.
        assertTrue(Host.waitFor(10000, () -> Host.screenText(found).contains("song.mp3")));
    }
}
