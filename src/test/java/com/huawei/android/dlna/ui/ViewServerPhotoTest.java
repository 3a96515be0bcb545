package com.huawei.android.dlna.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.player.ViewPhotoActivity;
import com.huawei.android.dlna.player.localplayermanager.LocalPlayerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A phone user opens this phone's server from the devices tabs, goes into its photos and views
 * one in ViewPhotoActivity, which fetches it from the server, then the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ViewServerPhotoTest {

    @After
    public void tearDown() {
        DevicesTabsTest.stopApp();
    }

    @Test
    public void serverPhotoOpensInViewer() throws Exception {
        ViewPhotoActivity viewer = viewFirstServerPhoto();
        assertEquals("a_red.png", viewer.getTitle().toString());
        assertEquals(0xffff0000, shownPixel(viewer, R.id.iv_photo1));

        // the next photo is titled the same way, also when its server titles it without the
        // suffix (as an upload's title is)
        LocalPlayerManager.getInstance().getNextPlayingItem(LocalPlayerManager.TYPE_IMAGE).setItemName("b_blue");
        viewer.findViewById(R.id.btn_next_photo).performClick();
        assertTrue(Host.waitFor(10000, () -> shownPixel(viewer, R.id.iv_photo1) == 0xff0000ff));
        assertEquals("b_blue.png", viewer.getTitle().toString());
    }

    /**
     * From the start: the devices tabs, a tap on the server's icon in the gallery, then its
     * Photos, All photos, Uploads and a_red.png; returns the viewer once it shows the photo.
     */
    public static ViewPhotoActivity viewFirstServerPhoto() throws Exception {
        DevicesTabActivity tabs = DevicesTabsTest.openDevicesTabs(DevicesTabsTest.startToMain());
        View gallery = tabs.findViewById(R.id.gallery_device_list);
        assertTrue(Host.waitFor(5000, () -> gallery.findViewById(R.id.device_item_icon) != null));
        int[] at = new int[2];
        View icon = gallery.findViewById(R.id.device_item_icon);
        icon.getLocationInWindow(at);
        DevicesTabsTest.tap(gallery, at[0] + icon.getWidth() / 2f, at[1] + icon.getHeight() / 2f);
        Activity content = DevicesTabsTest.follow(DMSContentActivity.class);
        tapGridItem(content, "Photos");
        tapGridItem(content, "All photos");
        tapGridItem(content, "Uploads");
        tapGridItem(content, "a_red");
        ViewPhotoActivity viewer = (ViewPhotoActivity) DevicesTabsTest.follow(ViewPhotoActivity.class);
        assertTrue(Host.waitFor(10000, () -> shownPixel(viewer, R.id.iv_photo1) != 0));
        return viewer;
    }

    /** Waits for the grid to show a cell with the text, then taps it. */
    public static void tapGridItem(Activity activity, String text) throws Exception {
        GridView grid = (GridView) activity.findViewById(R.id.filelist_mainview);
        int[] child = { 0 };
        assertTrue("no " + text, Host.waitFor(10000, () -> {
            for (child[0] = 0; child[0] < grid.getChildCount(); child[0]++) {
                if (Host.screenText(grid.getChildAt(child[0])).contains(text)) {
                    return true;
                }
            }
            return false;
        }));
        int position = grid.getFirstVisiblePosition() + child[0];
        grid.performItemClick(grid.getChildAt(child[0]), position, grid.getItemIdAtPosition(position));
        Host.run(200);
    }

    /** The centre pixel of the bitmap an ImageView shows, 0 when it shows none. */
    public static int shownPixel(Activity activity, int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
