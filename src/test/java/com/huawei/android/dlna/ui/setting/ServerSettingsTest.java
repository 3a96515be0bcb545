/*
 * Opens the phone or tablet settings from the main screen's menu, changes preferences through
 * their list views, and checks the results on the network rather than in the UI. The name tests
 * listen on the SSDP group for an ssdp:alive carrying the server's UDN, then read the friendly
 * name from the description at its LOCATION. The switch tests poll the description URL until it
 * stops answering and then answers again. The upload tests send CreateObject over SOAP before and
 * after the upload preference is clicked. tearDown stops the services and waits for the server to
 * go down.
 */
package com.huawei.android.dlna.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.localfileshare.ShareLocalFilesTest;
import com.huawei.android.dlna.ui.setting.tablet.DeviceNameFragment;
import com.huawei.android.dlna.ui.setting.tablet.PrivacyFragment;
import com.huawei.android.dlna.util.DLNAServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.cybergarage.upnp.std.av.server.MediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screens, reached from the main screen's menu after the start, on a phone and on a
 * tablet: a new server name is what SSDP and the description then announce, the server switch
 * stops and restarts the server, and with upload off the server refuses CreateObject.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {

    /**
     * Robolectric qualifiers: a 360x640 dp xhdpi portrait phone and an 800 dp landscape tablet,
     * which decide which settings screen the menu opens.
     */
    private static final String PHONE = "w360dp-h640dp-port-xhdpi";
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    @Before
    public void setUp() throws Exception {
        Host.connectWifi();
        Host.registerMediaProvider();
        Host.provideServices();
    }

    @After
    public void tearDown() throws Exception {
        // The wait lets any start still in progress end and the server stop, so the next test
        // begins with it down; its result is not asserted.
        DLNAServiceManager.stopDLNAService();
        DLNAServiceManager.stopDMR();
        Host.waitFor(10000, () -> !DLNAServiceManager.isDMS_Starting()
                && !MediaServer.getInstance().isRunning());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneNewServerNameIsAnnounced() throws Exception {
        PreferenceActivity settings = openSettings(SettingActivity.class);
        // The socket joins before the name changes, so the alive sent after the rename cannot be
        // missed.
        try (MulticastSocket ssdp = listenToSsdp()) {
            click(settings.getListView(), "server_name");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.edtInput)).setText("Living room");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("Living room", announcedName(ssdp));
        }
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletNewServerNameIsAnnounced() throws Exception {
        PreferenceActivity settings = openSettings(
                com.huawei.android.dlna.ui.setting.tablet.SettingActivity.class);
        // The tablet screen first lists headers; clicking the server-setting header by its title
        // shows the fragment that holds the name preference.
        click(settings.getListView(), settings.getString(R.string.setting_server_setting));
        DeviceNameFragment names = fragment(settings, DeviceNameFragment.class);
        Preference name = names.findPreference("server_name");
        // The name preference is used only once its summary has been filled in.
        assertTrue(Host.waitFor(5000, () -> name.getSummary() != null));
        try (MulticastSocket ssdp = listenToSsdp()) {
            // The preference lives in the fragment's own list, not in the activity's header list.
            click((ListView) names.getView().findViewById(android.R.id.list), "server_name");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(android.R.id.edit)).setText("Living room");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("Living room", announcedName(ssdp));
        }
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneServerSwitchStopsAndRestartsTheServer() throws Exception {
        switchServerOffAndOn(openSettings(SettingActivity.class).getListView());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletServerSwitchStopsAndRestartsTheServer() throws Exception {
        switchServerOffAndOn(privacy());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneUploadOffRefusesCreateObject() throws Exception {
        switchUploadOff(openSettings(SettingActivity.class).getListView());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletUploadOffRefusesCreateObject() throws Exception {
        switchUploadOff(privacy());
    }

    /** The list of the tablet's first settings page, which the screen opens on. */
    private static ListView privacy() throws Exception {
        PreferenceActivity settings = openSettings(
                com.huawei.android.dlna.ui.setting.tablet.SettingActivity.class);
        // The tablet screen opens on PrivacyFragment, so its list holds the server and upload
        // switches.
        return (ListView) fragment(settings, PrivacyFragment.class).getView()
                .findViewById(android.R.id.list);
    }

    private static void switchServerOffAndOn(ListView list) throws Exception {
        // The switch is clicked only when no start is in progress, so the click cannot race a
        // start.
        assertTrue(Host.waitFor(10000, () -> !DLNAServiceManager.isDMS_Starting()));
        MediaServer server = MediaServer.getInstance();
        // The URL is taken while the server runs, so the same address can be probed after the
        // stop.
        String location = server.getLocationURL("127.0.0.1");
        click(list, "server_on_off");
        // On timeout the message shows the running and starting flags and the probed URL.
        assertTrue("running " + server.isRunning() + ", starting " + DLNAServiceManager.isDMS_Starting()
                + ", " + location + " answered", Host.waitFor(20000,
                () -> !server.isRunning() && description(location) == null));
        click(list, "server_on_off");
        assertTrue(Host.waitFor(10000, () -> server.isRunning()));
        // The URL is read again after the restart, and it must serve this server's UDN.
        assertTrue(description(server.getLocationURL("127.0.0.1")).contains(server.getUDN()));
    }

    /** The device description at the URL, or null when nothing answers there. */
    private static String description(String location) {
        try {
            URLConnection connection = new URL(location).openConnection();
            // A new connection each time: a kept-alive one would outlive the server's stop.
            connection.setRequestProperty("Connection", "close");
            try (InputStream in = connection.getInputStream()) {
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        } catch (IOException e) {
            // Any I/O failure, from a refused connection to an HTTP error status, counts as
            // nothing answering.
            return null;
        }
    }

    private static void switchUploadOff(ListView list) throws Exception {
        // With upload on, the answer holds an ObjectID for the new item; after the click the same
        // request must return error code 720.
        assertTrue(createObject().contains("<ObjectID>"));
        click(list, "allow_upload");
        assertTrue(createObject().contains("<errorCode>720</errorCode>"));
    }

    /** A controller's CreateObject for a JPEG upload into any container. */
    private static String createObject() throws Exception {
        String item = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"\" parentID=\"DLNA.ORG_AnyContainer\" restricted=\"0\">"
                + "<dc:title>up.jpg</dc:title><upnp:class>object.item.imageItem.photo</upnp:class>"
                + "<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM\" size=\"631\">"
                + "</res></item></DIDL-Lite>";
        // The DIDL-Lite goes into the SOAP body as text, so its XML characters are escaped; &
        // comes first, or the & of the other entities would be escaped twice.
        return ShareLocalFilesTest.soap("CreateObject", "<ContainerID>DLNA.ORG_AnyContainer"
                + "</ContainerID><Elements>" + item.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;") + "</Elements>");
    }

    /** Opens the settings from the main screen's menu, as the user does after the start. */
    private static <T extends Activity> T openSettings(Class<T> cls) throws Exception {
        Activity main = ShareLocalFilesTest.start();
        // Robolectric clicks the menu item directly, without opening the menu.
        shadowOf(main).clickMenuItem(R.id.mainactivity_menu_setting);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return ShareLocalFilesTest.open(cls, intent).get();
    }

    /** Taps the list row of the preference with the key (or of the header with the title). */
    private static void click(ListView list, String keyOrTitle) throws Exception {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // && binds tighter than ||, so the 10 s enabled wait applies only to a preference
            // whose key matches; a header matches by its title resolved with the list's resources.
            // A preference that stays disabled is passed over, and the search goes on.
            if (item instanceof Preference && keyOrTitle.equals(((Preference) item).getKey())
                    && Host.waitFor(10000, ((Preference) item)::isEnabled)
                    || item instanceof PreferenceActivity.Header && keyOrTitle.equals(
                            ((PreferenceActivity.Header) item).getTitle(list.getResources()))) {
                // A fresh row view from the adapter is passed, as the list may not have laid out
                // that row.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Lets the click's work run for 300 ms before the caller checks results.
                Host.run(300);
                return;
            }
        }
        // No row matched; the key or title becomes the failure message.
        throw new AssertionError(keyOrTitle);
    }

    private static <F extends Fragment> F fragment(Activity activity, Class<F> cls) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                // The first fragment of the class wins, in the manager's order.
                return cls.cast(fragment);
            }
        }
        throw new AssertionError(cls.getSimpleName());
    }

    /** A socket on the SSDP group (bound to the group address, not to every interface). */
    private static MulticastSocket listenToSsdp() throws Exception {
        InetSocketAddress group = new InetSocketAddress(InetAddress.getByName("239.255.255.250"),
                1900);
        // Bound to the group address, the socket gets only datagrams sent to that group, not
        // unicast traffic on port 1900.
        MulticastSocket socket = new MulticastSocket(group);
        socket.joinGroup(group, NetworkInterface.getByName("lo"));
        // A 100 ms timeout keeps each receive short, so the loop can run the looper between tries.
        socket.setSoTimeout(100);
        return socket;
    }

    /** The friendly name in the description that the server's next ssdp:alive points to. */
    private static String announcedName(MulticastSocket ssdp) throws Exception {
        String udn = MediaServer.getInstance().getUDN();
        byte[] buf = new byte[2048];
        // Tries for 10 s of wall-clock time before failing.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(packet);
            } catch (SocketTimeoutException e) {
                // Runs queued work for 50 ms after each receive that timed out, so the app's side
                // keeps going while the test waits.
                Host.run(50);
                continue;
            }
            // Only the received length is decoded, as the 2048-byte buffer is reused for every
            // packet.
            String notify = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            // Messages from other devices and messages that are not ssdp:alive are skipped.
            if (notify.contains("ssdp:alive") && notify.contains(udn)) {
                // (?is) makes the match ignore case and lets dots span lines; the whole message is
                // replaced by the run of non-space characters after LOCATION:.
                String location = notify.replaceAll("(?is).*\\bLOCATION:\\s*(\\S+).*", "$1");
                // (?s) lets the greedy match span lines, so with one friendlyName element the
                // result is that element's text.
                return description(location)
                        .replaceAll("(?s).*<friendlyName>(.*)</friendlyName>.*", "$1");
            }
        }
        throw new AssertionError("no ssdp:alive of the server");
    }
}
