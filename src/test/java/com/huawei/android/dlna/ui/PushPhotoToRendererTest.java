/*
 * Pushes a server photo to a second MediaRenderer that the test owns and starts. It begins from
 * the viewer that ViewServerPhotoTest opens, taps beam, picks the renderer in DMRActivity's list
 * and confirms. In PhotoToOtherDeviceActivity it then checks both the shown name and the URI the
 * renderer received. Pressing next must change both, and the photo the renderer would fetch must
 * be blue; pressing next again gives the last-photo toast. The renderer is kept in a field so
 * tearDown can stop it after a failed assertion, before the shared app teardown.
 */
package com.huawei.android.dlna.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.player.ViewPhotoActivity;
import com.huawei.android.dlna.util.Util;

import org.cybergarage.upnp.std.av.renderer.AVTransportInfo;
import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A phone user viewing a server's photo pushes it to another renderer on 127.0.0.1, which
 * PhotoToOtherDeviceActivity then shows, and steps that renderer to the next photo, the last.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class PushPhotoToRendererTest {

    private MediaRenderer mOther;

    @After
    public void tearDown() {
        // Null when the test failed before it created the renderer.
        if (mOther != null) {
            mOther.stop();
        }
        DevicesTabsTest.stopApp();
    }

    @Test
    public void photoPushedToOtherRendererStepsToNext() throws Exception {
        ViewPhotoActivity viewer = ViewServerPhotoTest.viewFirstServerPhoto();
        mOther = new MediaRenderer();
        mOther.setFriendlyName("Living room");
        mOther.setHTTPPort(38600);
        assertTrue(mOther.start());

        viewer.findViewById(R.id.btn_beam).performClick();
        Activity picker = DevicesTabsTest.follow(DMRActivity.class);
        ListView list = (ListView) picker.findViewById(R.id.share);
        assertTrue(Host.waitFor(15000, () -> list.getChildCount() > 0
                && Host.screenText(list).contains("Living room")));
        // Row 0 is clicked once the name shows anywhere in the list, so the test expects its
        // renderer in the first row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        View ok = picker.findViewById(R.id.dialog_ok);
        // The click is sent only once OK reports itself enabled.
        assertTrue(Host.waitFor(5000, ok::isEnabled));
        ok.performClick();

        Activity control = DevicesTabsTest.follow(PhotoToOtherDeviceActivity.class);
        TextView name = (TextView) control.findViewById(R.id.photo_to_name_text);
        // The renderer must first get the viewer's own media URI, so the push is checked by URI
        // and not just by the label.
        String first = viewer.getIntent().getStringExtra("intent_media_uri");
        assertTrue(Host.waitFor(10000, () -> "a_red.png".equals(name.getText().toString())
                && first.equals(shownOn(mOther))));
        assertTrue(Host.screenText(control.getWindow().getDecorView()).contains("Living room"));

        control.findViewById(R.id.photo_to_next_button).performClick();
        assertTrue(Host.waitFor(10000, () -> "b_blue.png".equals(name.getText().toString())
                && !first.equals(shownOn(mOther))));
        Bitmap next = Util.getWebPhoto(shownOn(mOther));
        // The renderer's URI is fetched as a controller would fetch it, and its centre pixel must
        // be opaque blue in ARGB, the same pixel the control screen shows.
        assertEquals(0xff0000ff, next.getPixel(next.getWidth() / 2, next.getHeight() / 2));
        assertEquals(0xff0000ff, ViewServerPhotoTest.shownPixel(control, R.id.photo_to_view_image));

        control.findViewById(R.id.photo_to_next_button).performClick();
        // b_blue is the last photo, so another next only raises the toast.
        assertEquals(control.getString(R.string.photo_the_last), ShadowToast.getTextOfLatestToast());
    }

    /** The URI the renderer was last given to show. */
    private static String shownOn(MediaRenderer renderer) {
        // The transport info is null until the renderer has been given something; the empty string
        // then keeps the callers' comparisons from throwing.
        AVTransportInfo info = renderer.getAVTransport().getCurrentAvTransInfo();
        return info == null ? "" : info.getURI();
    }
}
