/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * The phone's UPnP MediaRenderer (DMR): a Device described by res/raw/renderer_description.xml
 * with the AVTransport, RenderingControl and ConnectionManager services of the renderer_*_scpd
 * files. AVTransport actions go to AVTransport (and from there to the app's LocalPlayerManager);
 * RenderingControl sets the music stream volume; ConnectionManager tells what the renderer plays.
 */
package org.cybergarage.upnp.std.av.renderer;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;

import java.io.IOException;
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
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.ssdp.SSDP;
import org.cybergarage.upnp.ssdp.SSDPNotifyRequest;
import org.cybergarage.util.Debug;

public class MediaRenderer extends Device {
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";

    // what the app's players take, as Sink entries of GetProtocolInfo
    private static final String[] SINK_FORMATS = {
        "audio/mpeg", "audio/mp4", "audio/3gpp", "audio/amr", "audio/x-wav", "audio/ogg", "audio/x-flac",
        "audio/midi", "image/jpeg", "image/png", "image/gif", "image/bmp", "video/mp4", "video/3gpp"
    };
    private static final String[][] SINK_DLNA_PROFILES = {
        {"audio/mpeg", "MP3"}, {"audio/mp4", "AAC_ISO_320"}, {"image/jpeg", "JPEG_SM"}, {"image/jpeg", "JPEG_MED"},
        {"image/jpeg", "JPEG_LRG"}, {"image/png", "PNG_LRG"}, {"video/mp4", "AVC_MP4_BL_CIF15_AAC_520"}
    };

    private static MediaRenderer sInstance = null;

    // address of the controller whose HTTP request the current thread answers
    private static final ThreadLocal<String> sRequestAddress = new ThreadLocal<String>();

    private AVTransport mAVTransport;
    private ProtocolInfoItemList mSinkProtocolInfo = new ProtocolInfoItemList();
    private String mInterfaceAddress = "";
    private boolean mRunning = false;

    public static synchronized MediaRenderer getInstance() {
        if (sInstance == null) {
            sInstance = new MediaRenderer();
        }
        return sInstance;
    }

    /**
     * Drops the singleton; the renderer is stopped first, after a start in progress, so that
     * its sockets close.
     */
    public static synchronized void destroyInstance() {
        if (sInstance != null) {
            sInstance.stop();
        }
        sInstance = null;
    }

    public MediaRenderer() {
        Resources res = DlnaApplication.getDlnaApplicationContext().getResources();
        try {
            loadDescription(res.openRawResource(R.raw.renderer_description));
            getService(AVTransport.SERVICE_TYPE).loadSCPD(res.openRawResource(R.raw.renderer_avtransport_scpd));
            getService(RENDERING_CONTROL).loadSCPD(res.openRawResource(R.raw.renderer_renderingcontrol_scpd));
            getService(CONNECTION_MANAGER).loadSCPD(res.openRawResource(R.raw.renderer_connectionmanager_scpd));
        } catch (Exception e) {
            throw new IllegalStateException("renderer description", e);
        }
        for (String format : SINK_FORMATS) {
            mSinkProtocolInfo.add(new ProtocolInfoItem("http-get", "*", format, "*"));
        }
        for (String[] profile : SINK_DLNA_PROFILES) {
            mSinkProtocolInfo.add(new ProtocolInfoItem("http-get", "*", profile[0], "DLNA.ORG_PN=" + profile[1]));
        }
        mAVTransport = new AVTransport(this);
        setActionListener(new ActionListener() {
            @Override
            public boolean actionControlReceived(Action action) {
                String serviceType = action.getService().getServiceType();
                if (AVTransport.SERVICE_TYPE.equals(serviceType)) {
                    return mAVTransport.actionControlReceived(action);
                } else if (RENDERING_CONTROL.equals(serviceType)) {
                    return renderingControlReceived(action);
                } else if (CONNECTION_MANAGER.equals(serviceType)) {
                    return connectionManagerReceived(action);
                }
                return false;
            }
        });
    }

    public AVTransport getAVTransport() {
        return mAVTransport;
    }

    /**
     * Binds the renderer's HTTP and SSDP sockets to this interface address; "" leaves their
     * interface as it is, so they never open on every interface.
     */
    public void setInterfaceAddress(String addr) {
        mInterfaceAddress = addr;
        if (addr != null && addr.length() > 0) {
            HostInterface.setInterface(addr);
        }
    }

    @Override
    public String getInterfaceAddress() {
        return mInterfaceAddress;
    }

    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public synchronized boolean start() {
        mRunning = super.start();
        return mRunning;
    }

    @Override
    public synchronized boolean stop() {
        mRunning = false;
        return super.stop();
    }

    /**
     * Sends the ssdp:alive NOTIFYs from a socket bound to bindAddr, so they go out on that
     * interface only (the served core sends them from a socket bound to no address, that is on the
     * default multicast route).
     */
    @Override
    public void announce(String bindAddr) {
        postNotify(bindAddr, "ssdp:alive");
    }

    /**
     * Sends the ssdp:byebye NOTIFYs like announce(String).
     */
    @Override
    public void byebye(String bindAddr) {
        postNotify(bindAddr, "ssdp:byebye");
    }

    private void postNotify(String bindAddr, String nts) {
        String udn = getUDN();
        ArrayList<String> types = new ArrayList<String>();
        types.add("upnp:rootdevice");
        types.add(udn);
        types.add(getDeviceType());
        ServiceList services = getServiceList();
        for (int i = 0; i < services.size(); i++) {
            types.add(services.getService(i).getServiceType());
        }
        MulticastSocket socket = null;
        try {
            socket = new MulticastSocket(new InetSocketAddress(InetAddress.getByName(bindAddr), 0));
            socket.setTimeToLive(UPnP.getTimeToLive());
            String group = HostInterface.isIPv6Address(bindAddr) ? SSDP.getIPv6Address() : SSDP.ADDRESS;
            for (String nt : types) {
                SSDPNotifyRequest request = new SSDPNotifyRequest();
                request.setServer(UPnP.getServerName());
                request.setHost(group, SSDP.PORT);
                request.setNTS(nts);
                request.setNT(nt);
                request.setUSN(nt.equals(udn) ? udn : udn + "::" + nt);
                if ("ssdp:alive".equals(nts)) {
                    request.setLeaseTime(getLeaseTime());
                    request.setLocation(getLocationURL(bindAddr));
                }
                byte[] data = request.toString().getBytes();
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(group), SSDP.PORT));
            }
        } catch (IOException e) {
            Debug.warning(e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    static String getRequestAddress() {
        String addr = sRequestAddress.get();
        return (addr == null) ? "" : addr;
    }

    @Override
    public void httpRequestRecieved(HTTPRequest httpReq) {
        // The core closes the listening socket on stop, not the connections a client keeps
        // open: a stopped renderer closes them unanswered.
        if (!mRunning) {
            httpReq.getSocket().close();
            return;
        }
        // the actions are answered on this thread, so AVTransport can read who sent them
        sRequestAddress.set(httpReq.getSocket().getSocket().getInetAddress().getHostAddress());
        try {
            super.httpRequestRecieved(httpReq);
        } finally {
            sRequestAddress.remove();
        }
    }

    private boolean renderingControlReceived(Action action) {
        AudioManager audioManager = (AudioManager) DlnaApplication.getDlnaApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if ("GetVolume".equals(action.getName())) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            action.setArgumentValue("CurrentVolume", (max == 0) ? 0 : volume * 100 / max);
            return true;
        } else if ("SetVolume".equals(action.getName())) {
            int volume = action.getArgumentIntegerValue("DesiredVolume");
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume * max / 100, 0);
            action.getService().getStateVariable("LastChange").setValue(
                    "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">"
                    + "<Volume channel=\"Master\" val=\"" + volume + "\"/></InstanceID></Event>");
            return true;
        }
        return false;
    }

    private boolean connectionManagerReceived(Action action) {
        if ("GetProtocolInfo".equals(action.getName())) {
            StringBuilder sink = new StringBuilder();
            for (int i = 0; i < mSinkProtocolInfo.size(); i++) {
                ProtocolInfoItem item = mSinkProtocolInfo.getProtocolInfoItem(i);
                if (i > 0) {
                    sink.append(',');
                }
                sink.append(item.getProtocol()).append(':').append(item.getNetwork()).append(':')
                        .append(item.getContentFormat()).append(':').append(item.getAdditionalInfo());
            }
            action.setArgumentValue("Source", "");
            action.setArgumentValue("Sink", sink.toString());
            return true;
        } else if ("GetCurrentConnectionIDs".equals(action.getName())) {
            action.setArgumentValue("ConnectionIDs", "0");
            return true;
        } else if ("GetCurrentConnectionInfo".equals(action.getName())) {
            // the one connection of a renderer without PrepareForConnection
            action.setArgumentValue("RcsID", "0");
            action.setArgumentValue("AVTransportID", "0");
            action.setArgumentValue("ProtocolInfo", "");
            action.setArgumentValue("PeerConnectionManager", "");
            action.setArgumentValue("PeerConnectionID", "-1");
            action.setArgumentValue("Direction", "Input");
            action.setArgumentValue("Status", "OK");
            return true;
        }
        return false;
    }
}
