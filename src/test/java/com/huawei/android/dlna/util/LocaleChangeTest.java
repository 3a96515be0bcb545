package com.huawei.android.dlna.util;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.ui.MainActivity;
import com.huawei.android.dlna.ui.StartTest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.cybergarage.upnp.std.av.server.MediaServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A change of the system language renames the running server's root containers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-w360dp-h640dp-port-xhdpi")
public class LocaleChangeTest {

    /** The root's children as a DLNA client on 127.0.0.1 browses them. */
    private static String browseRoot(MediaServer server) throws Exception {
        // POSTs to the ContentDirectory control URL on the server's own HTTP port.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHTTPPort()
                + "/service/ContentDirectory_control").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Connection", "close");
        http.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The SOAPACTION value is quoted, as SOAP 1.1 requires, and names the Browse action.
        http.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"");
        try (OutputStream out = http.getOutputStream()) {
            // ObjectID 0 is the root; BrowseDirectChildren with RequestedCount 0 asks for all of
            // its children.
            out.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<s:Body><u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
                    + "<ObjectID>0</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter>"
                    + "<StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>"
                    + "</u:Browse></s:Body></s:Envelope>").getBytes("UTF-8"));
        }
        try (InputStream in = http.getInputStream()) {
            // The \A delimiter makes the Scanner return the whole response as a single token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void localeChangeRestartsServerWithRootsInTheNewLanguage() throws Exception {
        StartTest.mainScreen(MainActivity.class);
        MediaServer before = MediaServer.getInstance();
        assertTrue(Host.waitFor(10000, before::isRunning));
        String roots = browseRoot(before);
        assertTrue(roots, roots.contains("Photos") && roots.contains("Videos") && roots.contains("Music"));

        RuntimeEnvironment.setQualifiers("zh-rCN");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // A new instance (compared by reference) shows the server was rebuilt, not merely left
        // running.
        assertTrue(Host.waitFor(10000, () -> MediaServer.getInstance() != before
                && MediaServer.getInstance().isRunning()));
        roots = browseRoot(MediaServer.getInstance());
        // The fresh browse must list the three root containers under their Chinese names.
        assertTrue(roots, roots.contains("图片") && roots.contains("录像") && roots.contains("音频"));
    }
}
