package com.huawei.android.dlna.player.localplayermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.VideoView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.player.VideoPlayer;
import com.huawei.android.dlna.player.ViewPhotoActivity;
import com.huawei.android.dlna.ui.BrowseServersTest;
import com.huawei.android.dlna.ui.MainActivity;
import com.huawei.android.dlna.util.DLNAServiceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone as a renderer: a controller elsewhere (a socket on another loopback address, so not
 * the local host) pushes a photo (or a video) to the renderer the app starts; the user is asked in
 * ConfirmDialog, and the app's photo viewer shows the pushed URI while the controller reads the
 * transport state back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayPushedMediaTest {
    /**
     * The service type used both in the envelope's namespace and in the SOAPACTION header.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private HttpServer mPhotoServer;
    private String mPhotoUrl;

    @Before
    public void setUp() throws Exception {
        Host.connectWifi();
        Host.registerMediaProvider();
        Host.provideServices();
        // the controller's media server, with one small PNG
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A solid red 8x8 bitmap encoded to PNG in memory; its byte length is the Content-Length
        // sent.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 takes any free port, which is read back for the URL below.
        mPhotoServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Matching is on the path, so the same bytes are also served when a query such as "?other"
        // is added.
        mPhotoServer.createContext("/photo.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        mPhotoServer.start();
        mPhotoUrl = "http://127.0.0.1:" + mPhotoServer.getAddress().getPort() + "/photo.png";

        DLNAServiceManager.startDLNAService(true);
        // Up to 20 s for the renderer to start running.
        assertTrue(Host.waitFor(20000, () -> MediaRenderer.getInstance().isRunning()));
        // the user is on the home screen
        BrowseServersTest.open(MainActivity.class, new Intent());
        // Drains every intent the home screen started, so that the tests' next() meets only what
        // the pushes start.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // what the home screen asked for is not followed
        }
    }

    @After
    public void tearDown() throws Exception {
        // Stops the photo server with no delay.
        mPhotoServer.stop(0);
        BrowseServersTest.stopApp();
    }

    @Test
    public void playsPushedPhotoOnceAuthorized() throws Exception {
        push("127.0.0.2", mPhotoUrl);
        answerConfirmDialog("127.0.0.2", R.id.BtnOK);

        ViewPhotoActivity viewer = open(ViewPhotoActivity.class);
        // The viewer is handed the pushed URL as it was sent.
        assertEquals(mPhotoUrl, viewer.getIntent().getStringExtra(LocalPlayerManager.KEY_INTENT_MEDIA_URI));
        // Polls up to 10 s until the controller reads PLAYING.
        assertTrue(Host.waitFor(10000, () -> "PLAYING".equals(transportState("127.0.0.2"))));
    }

    @Test
    public void refusalIsReportedToControllerAndLeavesCurrentMedia() throws Exception {
        push("127.0.0.2", mPhotoUrl);
        answerConfirmDialog("127.0.0.2", R.id.BtnOK);
        open(ViewPhotoActivity.class);
        // A second controller pushes a different URI, the same photo with "?other" added, while
        // the first one is shown.
        push("127.0.0.3", mPhotoUrl + "?other");
        answerConfirmDialog("127.0.0.3", R.id.BtnCancel);

        // The refusing controller reads REFUSE_PLAYBACK, and no screen was started for it.
        assertEquals("REFUSE_PLAYBACK", transportState("127.0.0.3"));
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // the first controller still reads its own photo
        String mediaInfo = soap("127.0.0.2", "GetMediaInfo", "");
        // The first controller's URI is still the current one.
        assertTrue(mediaInfo, mediaInfo.contains("<CurrentURI>" + mPhotoUrl + "</CurrentURI>"));
    }

    @Test
    public void stopFromLocalUiIsReportedToController() throws Exception {
        // the local host is authorized without asking
        push("127.0.0.1", mPhotoUrl);
        ViewPhotoActivity viewer = open(ViewPhotoActivity.class);
        assertTrue(Host.waitFor(10000, () -> "PLAYING".equals(transportState("127.0.0.1"))));

        // Back closes the viewer; once closeScreens(false) returns, the controller reads STOPPED.
        viewer.onBackPressed();
        BrowseServersTest.closeScreens(false);
        assertEquals("STOPPED", transportState("127.0.0.1"));
    }

    @Test
    public void pushedVideoPositionIsAnsweredAsUPnPTime() throws Exception {
        // A video URL with video/mp4 makes the metadata a videoItem, so VideoPlayer opens instead
        // of the photo viewer.
        push("127.0.0.1", mPhotoUrl.replace("photo.png", "clip.mp4"), "video/mp4");
        VideoPlayer player = open(VideoPlayer.class);
        ((VideoView) player.findViewById(R.id.play_view)).seekTo(83000);

        // the player's screen shows 1:23
        String position = soap("127.0.0.1", "GetPositionInfo", "");
        // The seek to 83000 ms is 83 s, that is 1 min 23 s, which GetPositionInfo answers as
        // H:MM:SS, 0:01:23.
        assertTrue(position, position.contains("<RelTime>0:01:23</RelTime>"));
    }

    /**
     * Opens the next activity the app started, taken from BrowseServersTest.next(), as the given
     * class.
     */
    private static <T extends Activity> T open(Class<T> cls) throws Exception {
        return BrowseServersTest.open(cls, BrowseServersTest.next());
    }

    /** The user's answer in ConfirmDialog, which names the controller. */
    private static void answerConfirmDialog(String controller, int button) throws Exception {
        ConfirmDialog dialog = open(ConfirmDialog.class);
        String text = Host.screenText(dialog.getWindow().getDecorView());
        // The dialog's text must name the pushing address.
        assertTrue(text, text.contains(controller));
        dialog.findViewById(button).performClick();
    }

    private void push(String controller, String url) throws Exception {
        push(controller, url, "image/png");
    }

    /** SetAVTransportURI with the media and its DIDL-Lite metadata, then Play, from that address. */
    private void push(String controller, String url, String mimeType) throws Exception {
        // A minimal DIDL-Lite item: upnp:class is videoItem for video types and imageItem.photo
        // for any other type, and protocolInfo carries the MIME type.
        String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>photo</dc:title>"
                + "<upnp:class>object.item." + (mimeType.startsWith("video/") ? "videoItem" : "imageItem.photo")
                + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mimeType + ":*\">" + url + "</res></item></DIDL-Lite>";
        // The metadata travels as text inside CurrentURIMetaData, so it is XML-escaped, & first so
        // that the &lt; and &gt; added after it are not escaped twice.
        soap(controller, "SetAVTransportURI", "<CurrentURI>" + url + "</CurrentURI><CurrentURIMetaData>"
                + metadata.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</CurrentURIMetaData>");
        // Play at normal speed, 1.
        soap(controller, "Play", "<Speed>1</Speed>");
    }

    private String transportState(String controller) throws Exception {
        // The lazy group stops at the first closing tag; null is returned when the answer has no
        // state, as in a SOAP error.
        Matcher m = Pattern.compile("<CurrentTransportState>(.*?)</CurrentTransportState>")
                .matcher(soap(controller, "GetTransportInfo", ""));
        return m.find() ? m.group(1) : null;
    }

    /** An AVTransport action posted to the phone's renderer from a socket bound to that address. */
    private static String soap(String from, String action, String arguments) throws Exception {
        // InstanceID 0 is put before every action's own arguments.
        byte[] body = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                + " xmlns:u=\"" + AVT + "\"><InstanceID>0</InstanceID>" + arguments + "</u:" + action
                + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        MediaRenderer renderer = MediaRenderer.getInstance();
        try (Socket socket = new Socket()) {
            // Binding the local end to the given loopback address sets the source address the
            // renderer sees.
            socket.bind(new InetSocketAddress(from, 0));
            // Connects to the renderer's own interface address and HTTP port.
            socket.connect(new InetSocketAddress(renderer.getInterfaceAddress(), renderer.getHTTPPort()));
            OutputStream out = socket.getOutputStream();
            // Content-Length is the UTF-8 body's byte count; Connection: close makes the renderer
            // end the stream, so readAllBytes returns.
            out.write(("POST /AVTransport/control HTTP/1.1\r\nHost: " + renderer.getInterfaceAddress()
                    + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nSOAPACTION: \"" + AVT + "#" + action
                    + "\"\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            InputStream in = socket.getInputStream();
            // Returns the whole raw HTTP response, headers included; callers search inside it.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
