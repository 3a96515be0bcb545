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
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.device.InvalidDescriptionException;
import org.cybergarage.upnp.ssdp.SSDP;
import org.cybergarage.upnp.ssdp.SSDPNotifyRequest;
import org.cybergarage.upnp.std.av.server.action.UploadManager;
import org.cybergarage.util.Debug;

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
        getService(ContentDirectory.SERVICE_TYPE).getStateVariable(ContentDirectory.SYSTEM_UPDATE_ID)
                .setValue("0");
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

    /**
     * The address HTTP and SSDP open on. "" (startDMS clears the address before setting the Wi-Fi
     * one) leaves the sockets' interface as it is, so they never open on every interface.
     */
    public void setInterfaceAddress(String addr) {
        interfaceAddress = addr;
        if (addr != null && addr.length() > 0) {
            HostInterface.setInterface(addr);
        }
    }

    public String getInterfaceAddress() {
        return interfaceAddress;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Fills the content tree from the directories, then opens HTTP and SSDP and announces. When
     * the HTTP port is taken (the renderer asks for the same one) super.start() moves to the next
     * one, and the directories then rebuild the items' URLs for it.
     */
    public boolean start() {
        int port = getHTTPPort();
        contentDirectory.immediateUpdate();
        running = super.start();
        if (getHTTPPort() != port) {
            contentDirectory.immediateUpdate();
        }
        return running;
    }

    public boolean stop() {
        running = false;
        return super.stop();
    }

    /**
     * Sends the ssdp:alive NOTIFYs from a socket bound to bindAddr, so that they go out on that
     * interface only (the served core sends them from an unbound socket, i.e. on the default
     * multicast route, whatever interface the device is bound to).
     */
    public void announce(String bindAddr) {
        postNotify(bindAddr, "ssdp:alive");
    }

    /** Sends the ssdp:byebye NOTIFYs the same way as announce(String). */
    public void byebye(String bindAddr) {
        postNotify(bindAddr, "ssdp:byebye");
    }

    private void postNotify(String bindAddr, String nts) {
        String udn = getUDN();
        ArrayList<String> targets = new ArrayList<String>();
        targets.add("upnp:rootdevice");
        targets.add(udn);
        targets.add(getDeviceType());
        ServiceList services = getServiceList();
        for (int i = 0; i < services.size(); i++) {
            targets.add(services.getService(i).getServiceType());
        }
        MulticastSocket sock = null;
        try {
            sock = new MulticastSocket(new InetSocketAddress(InetAddress.getByName(bindAddr), 0));
            sock.setTimeToLive(UPnP.getTimeToLive());
            InetAddress group = InetAddress.getByName(SSDP.ADDRESS);
            for (String nt : targets) {
                SSDPNotifyRequest req = new SSDPNotifyRequest();
                req.setServer(UPnP.getServerName());
                req.setHost(SSDP.ADDRESS, SSDP.PORT);
                req.setNTS(nts);
                req.setNT(nt);
                req.setUSN(nt.equals(udn) ? udn : udn + "::" + nt);
                if ("ssdp:alive".equals(nts)) {
                    req.setLeaseTime(getLeaseTime());
                    req.setLocation(getLocationURL(bindAddr));
                }
                byte[] data = req.toString().getBytes();
                sock.send(new DatagramPacket(data, data.length, group, SSDP.PORT));
            }
        } catch (IOException e) {
            Debug.warning(e);
        } finally {
            if (sock != null) {
                sock.close();
            }
        }
    }

    public void httpRequestRecieved(HTTPRequest req) {
        // The core closes the listening socket on stop, not the connections a client keeps
        // open: a stopped server closes them unanswered.
        if (!running) {
            req.getSocket().close();
            return;
        }
        if (contentDirectory.httpRequestRecieved(req)) {
            return;
        }
        super.httpRequestRecieved(req);
    }
}
