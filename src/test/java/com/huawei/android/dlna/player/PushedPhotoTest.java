/*
 * Checks the phone's renderer playing photos from the phone's own server, reached through the
 * app's MediaController singleton. The app is started with DevicesTabsTest's helper, localRenderer
 * picks the renderer the controller marks local, and push searches the first server for a title
 * and sends Play. The viewer is opened from the intent the app starts and judged by the colour of
 * a shown pixel, red then blue, so each push is seen to take effect.
 */
package com.huawei.android.dlna.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.ui.DevicesTabsTest;
import com.huawei.android.dlna.ui.ViewServerPhotoTest;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.controller.server.SearchResult;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A controller on 127.0.0.1 (here the app's own control point, as any controller would) pushes
 * photos of the phone's server to the phone's renderer: the first opens ViewPhotoActivity, the
 * next is shown in the same viewer, and the controller's stop closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class PushedPhotoTest {

    @After
    public void tearDown() {
        DevicesTabsTest.stopApp();
    }

    @Test
    public void controllerPushesPhotosToPhone() throws Exception {
        DevicesTabsTest.startToMain();
        Device renderer = localRenderer();
        assertTrue(push(renderer, "a_red"));
        // The first push starts the viewer; follow opens the activity from that started intent.
        ViewPhotoActivity viewer = (ViewPhotoActivity) DevicesTabsTest.follow(ViewPhotoActivity.class);
        // 0xffff0000 is opaque red, a_red's colour; the pixel is polled for up to 10 s because the
        // image loads asynchronously.
        assertTrue(Host.waitFor(10000, () -> ViewServerPhotoTest.shownPixel(viewer, R.id.iv_photo1) == 0xffff0000));
        assertEquals("a_red.png", viewer.getTitle().toString());
        // The button bar is GONE for a pushed photo.
        assertEquals(View.GONE, viewer.findViewById(R.id.button_bar).getVisibility());

        assertTrue(push(renderer, "b_blue"));
        assertTrue(Host.waitFor(10000, () -> ViewServerPhotoTest.shownPixel(viewer, R.id.iv_photo1) == 0xff0000ff));
        assertEquals("b_blue.png", viewer.getTitle().toString());
        // The second push changes the open viewer's picture, so no further activity was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A Stop sent by the controller must finish the viewer within 5 s.
        assertTrue(MediaController.getInstance().stop(renderer));
        assertTrue(Host.waitFor(5000, viewer::isFinishing));
    }

    /**
     * Walks the renderer list for the one the controller reports as local, and fails the test if
     * it is not there.
     */
    private static Device localRenderer() {
        DeviceList renderers = MediaController.getInstance().getRendererDeviceList();
        for (int i = 0; i < renderers.size(); i++) {
            if (MediaController.getInstance().isLocalMediaRenderer(renderers.getDevice(i))) {
                return renderers.getDevice(i);
            }
        }
        throw new AssertionError("the phone's renderer was not found");
    }

    /** Finds the photo on the phone's server by title and plays it on the renderer. */
    private static boolean push(Device renderer, String title) {
        MediaController controller = MediaController.getInstance();
        // Server device 0 is the one searched.
        Device server = controller.getServerDeviceList().getDevice(0);
        // Searches under container 0 for a title containing the text, with filter *, starting at
        // 0, for at most 1 result.
        SearchResult result = controller.searchForReturnSearchResult(server, "0",
                "dc:title contains \"" + title + "\"", "*", 0, 1, "");
        // The first result node becomes the item to play, and the raw result string goes along as
        // its metadata.
        ItemNode item = new ItemNode();
        item.set(result.getResultNode().getNode(0));
        return controller.play(renderer, item, result.getResultStr());
    }
}
