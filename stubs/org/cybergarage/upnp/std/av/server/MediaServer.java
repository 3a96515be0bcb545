/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * The UPnP MediaServer device of this phone (singleton): its description and service
 * descriptions come from res/raw (server_description, server_contentdirectory_scpd,
 * server_connectmanager_scpd); it holds the ContentDirectory with the Directory roots and the
 * UploadManager of pending uploads, answers ConnectionManager:GetProtocolInfo and hands the
 * content URLs to the ContentDirectory.
 */
package org.cybergarage.upnp.std.av.server;

import android.content.res.Resources;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.device.InvalidDescriptionException;
import org.cybergarage.upnp.std.av.server.action.UploadManager;

public class MediaServer extends Device {
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
    public static final String CONNECTION_MANAGER_SERVICE_TYPE = "urn:schemas-upnp-org:service:ConnectionManager:1";

    /** What GetProtocolInfo gives as Source: the kinds of content this server serves. */
    public static final String SOURCE_PROTOCOL_INFO = "http-get:*:image/jpeg:*,"
            + "http-get:*:image/png:*,"
            + "http-get:*:image/gif:*,"
            + "http-get:*:image/bmp:*,"
            + "http-get:*:audio/mpeg:*,"
            + "http-get:*:audio/mp4:*,"
            + "http-get:*:audio/3gpp:*,"
            + "http-get:*:audio/amr:*,"
            + "http-get:*:audio/x-ms-wma:*,"
            + "http-get:*:audio/x-wav:*,"
            + "http-get:*:audio/ogg:*,"
            + "http-get:*:video/mp4:*,"
            + "http-get:*:video/3gpp:*,"
            + "http-get:*:video/mpeg:*,"
            + "http-get:*:video/x-ms-wmv:*,"
            + "http-get:*:text/xml:DLNA.ORG_PN=DIDL_S";

    private static MediaServer sInstance;

    private ContentDirectory contentDirectory;
    private UploadManager uploadManager;
    private String interfaceAddress = "";
    private volatile boolean running;

    public static synchronized MediaServer getInstance() {
        if (sInstance == null) {
            sInstance = new MediaServer();
        }
        return sInstance;
    }

    public static synchronized void destroyInstance() {
        sInstance = null;
    }

    private MediaServer() {
        Resources res = DlnaApplication.getDlnaApplicationContext().getResources();
        try {
            loadDescription(readRaw(res, R.raw.server_description));
            getService(ContentDirectory.SERVICE_TYPE).loadSCPD(
                    readRaw(res, R.raw.server_contentdirectory_scpd));
            getService(CONNECTION_MANAGER_SERVICE_TYPE).loadSCPD(
                    readRaw(res, R.raw.server_connectmanager_scpd));
        } catch (InvalidDescriptionException e) {
            throw new IllegalStateException(e);
        }
        setUDN("uuid:" + UPnP.createUUID());

        contentDirectory = new ContentDirectory(this);
        uploadManager = new UploadManager(this);

        getService(ContentDirectory.SERVICE_TYPE).setActionListener(contentDirectory);
        getService(CONNECTION_MANAGER_SERVICE_TYPE).setActionListener(new ActionListener() {
            public boolean actionControlReceived(Action action) {
                if ("GetProtocolInfo".equals(action.getName())) {
                    action.setArgumentValue("Source", SOURCE_PROTOCOL_INFO);
                    action.setArgumentValue("Sink", "");
                    return true;
                }
                action.setStatus(UPnPStatus.INVALID_ACTION);
                return false;
            }
        });
        Service cds = getService(ContentDirectory.SERVICE_TYPE);
        cds.getStateVariable(ContentDirectory.SYSTEM_UPDATE_ID).setValue("0");
        getService(CONNECTION_MANAGER_SERVICE_TYPE).getStateVariable("SourceProtocolInfo")
                .setValue(SOURCE_PROTOCOL_INFO);
    }

    private static String readRaw(Resources res, int id) {
        InputStream in = res.openRawResource(id);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public ContentDirectory getContentDirectory() {
        return contentDirectory;
    }

    public UploadManager getUploadManager() {
        return uploadManager;
    }

    public int getNContentDirectories() {
        return contentDirectory.getNDirectories();
    }

    public void addContentDirectory(Directory dir) {
        contentDirectory.addDirectory(dir);
    }

    public boolean removeContentDirectory(String name) {
        return contentDirectory.removeDirectory(name);
    }

    /** The address HTTP and SSDP open on ("" = every interface). */
    public void setInterfaceAddress(String addr) {
        interfaceAddress = addr;
        HostInterface.setInterface(addr);
    }

    public String getInterfaceAddress() {
        return interfaceAddress;
    }

    public boolean isRunning() {
        return running;
    }

    /** Fills the content tree from the directories, then opens HTTP and SSDP and announces. */
    public boolean start() {
        contentDirectory.immediateUpdate();
        running = super.start();
        return running;
    }

    public boolean stop() {
        running = false;
        return super.stop();
    }

    public void httpRequestRecieved(HTTPRequest req) {
        if (contentDirectory.httpRequestRecieved(req)) {
            return;
        }
        super.httpRequestRecieved(req);
    }
}
