/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * The app's UPnP control point (DMC): the media servers and renderers found by SSDP, the
 * ContentDirectory and ConnectionManager calls the app makes on a server, and the AVTransport
 * calls it makes on a renderer. A renderer that is given something to play is subscribed to, so
 * its LastChange events reach the event listeners added with addEventListener.
 */
package org.cybergarage.upnp.std.av.controller;

import com.huawei.android.dlna.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.ssdp.SSDP;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.upnp.ssdp.SSDPSearchRequest;
import org.cybergarage.upnp.std.av.controller.server.BrowseResult;
import org.cybergarage.upnp.std.av.controller.server.SearchResult;
import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;

public class MediaController extends ControlPoint {
    private static final String SERVER_TYPE = "urn:schemas-upnp-org:device:MediaServer:";
    private static final String RENDERER_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:";
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String INSTANCE_ID = "0";

    private static MediaController sInstance = null;

    // DIDL-Lite opening tag per device UDN, for the metadata of items sent to renderers
    private HashMap<String, String> mDIDLLiteHeaders = new HashMap<String, String>();

    public static synchronized MediaController getInstance() {
        if (sInstance == null) {
            sInstance = new MediaController();
        }
        return sInstance;
    }

    public static synchronized void destroyInstance() {
        sInstance = null;
    }

    /**
     * Starts the control point on the Wi-Fi address, the one the app's server and renderer use.
     */
    @Override
    public boolean start() {
        String address = Util.getWiFiHostAddress();
        if (address.length() > 0) {
            HostInterface.setInterface(address);
        }
        return super.start();
    }

    /**
     * Sends the M-SEARCH from a socket bound to each interface address, so it goes out on that
     * interface only (the served core sends it from a socket bound to no address, that is on the
     * default multicast route), and hands the answers of the next mx seconds to the control point.
     */
    @Override
    public void search(String target, int mx) {
        for (int i = 0; i < HostInterface.getNHostAddresses(); i++) {
            String bindAddr = HostInterface.getHostAddress(i);
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(bindAddr), 0));
                SSDPSearchRequest request = new SSDPSearchRequest(target, mx);
                request.setLocalAddress(bindAddr);
                String group = HostInterface.isIPv6Address(bindAddr) ? SSDP.getIPv6Address() : SSDP.ADDRESS;
                byte[] data = request.toString().getBytes();
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(group), SSDP.PORT));
                receiveSearchResponses(socket, bindAddr, mx);
            } catch (IOException e) {
                Debug.warning(e);
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    private void receiveSearchResponses(final DatagramSocket socket, final String bindAddr, int mx) {
        final long end = System.currentTimeMillis() + (mx + 1) * 1000L;
        Thread thread = new Thread("MediaController M-SEARCH " + bindAddr) {
            @Override
            public void run() {
                try {
                    for (long left = end - System.currentTimeMillis(); left > 0;
                            left = end - System.currentTimeMillis()) {
                        socket.setSoTimeout((int) left);
                        SSDPPacket packet = new SSDPPacket(new byte[SSDP.RECV_MESSAGE_BUFSIZE],
                                SSDP.RECV_MESSAGE_BUFSIZE);
                        packet.setLocalAddress(bindAddr);
                        socket.receive(packet.getDatagramPacket());
                        packet.setTimeStamp(System.currentTimeMillis());
                        searchResponseReceived(packet);
                    }
                } catch (IOException e) {
                    // the time for answers is over
                } finally {
                    socket.close();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private DeviceList getDeviceListByType(String deviceType) {
        DeviceList all = getDeviceList();
        DeviceList devices = new DeviceList();
        for (int i = 0; i < all.size(); i++) {
            Device dev = all.getDevice(i);
            if (dev.getDeviceType().startsWith(deviceType)) {
                devices.add(dev);
            }
        }
        return devices;
    }

    public DeviceList getServerDeviceList() {
        return getDeviceListByType(SERVER_TYPE);
    }

    public DeviceList getRendererDeviceList() {
        return getDeviceListByType(RENDERER_TYPE);
    }

    public boolean isLocalMediaRenderer(Device dev) {
        return dev != null && MediaRenderer.getInstance().getUDN().equals(dev.getUDN());
    }

    private static Action getAction(Device dev, String serviceType, String actionName) {
        if (dev == null) {
            return null;
        }
        Service service = dev.getService(serviceType);
        return (service == null) ? null : service.getAction(actionName);
    }

    /**
     * Sets the input arguments (name, value, name, value, ...) and posts the action; the caller
     * holds the lock of the action's node, which all copies of this action share.
     */
    private static boolean post(Action action, String... arguments) {
        for (int i = 0; i + 1 < arguments.length; i += 2) {
            action.setArgumentValue(arguments[i], arguments[i + 1]);
        }
        return action.postControlAction();
    }

    /**
     * Invokes an action and returns it with its output arguments, or null on failure.
     */
    private static Action invoke(Device dev, String serviceType, String actionName, String... arguments) {
        Action action = getAction(dev, serviceType, actionName);
        if (action == null) {
            return null;
        }
        synchronized (action.getActionNode()) {
            return post(action, arguments) ? action : null;
        }
    }

    public BrowseResult browseForReturnBrowseResult(Device dev, String objectID, String browseFlag, String filter,
            int startIndex, int requestedCount, String sortCriteria) {
        Action action = getAction(dev, CONTENT_DIRECTORY, "Browse");
        if (action == null) {
            return null;
        }
        synchronized (action.getActionNode()) {
            if (!post(action, "ObjectID", objectID, "BrowseFlag", browseFlag, "Filter", filter,
                    "StartingIndex", Integer.toString(startIndex), "RequestedCount", Integer.toString(requestedCount),
                    "SortCriteria", sortCriteria)) {
                return null;
            }
            return new BrowseResult(action);
        }
    }

    public SearchResult searchForReturnSearchResult(Device dev, String containerID, String searchCriteria,
            String filter, int startIndex, int requestedCount, String sortCriteria) {
        Action action = getAction(dev, CONTENT_DIRECTORY, "Search");
        if (action == null) {
            return null;
        }
        synchronized (action.getActionNode()) {
            if (!post(action, "ContainerID", containerID, "SearchCriteria", searchCriteria, "Filter", filter,
                    "StartingIndex", Integer.toString(startIndex), "RequestedCount", Integer.toString(requestedCount),
                    "SortCriteria", sortCriteria)) {
                return null;
            }
            return new SearchResult(action);
        }
    }

    public String getSortCapabilities(Device dev) {
        Action action = invoke(dev, CONTENT_DIRECTORY, "GetSortCapabilities");
        return (action == null) ? null : action.getArgumentValue("SortCaps");
    }

    /**
     * The Sink protocolInfo list (comma separated) of a renderer.
     */
    public String getProtocolInfo(Device dev) {
        Action action = invoke(dev, CONNECTION_MANAGER, "GetProtocolInfo");
        return (action == null) ? null : action.getArgumentValue("Sink");
    }

    /**
     * The opening <DIDL-Lite ...> tag, with its namespace declarations, of a DIDL-Lite document;
     * null when there is none.
     */
    public String getDIDILiteNameSpace(String didl) {
        if (didl == null) {
            return null;
        }
        int start = didl.indexOf("<DIDL-Lite");
        int end = (start < 0) ? -1 : didl.indexOf('>', start);
        if (end < 0 || didl.substring(start, end).indexOf("xmlns") < 0) {
            return null;
        }
        // an empty result may be a single <DIDL-Lite .../>
        if (didl.charAt(end - 1) == '/') {
            return didl.substring(start, end - 1).trim() + ">";
        }
        return didl.substring(start, end + 1);
    }

    private static String getUDN(Device dev) {
        return (dev == null) ? null : dev.getUDN();
    }

    public void setDeviceDIDLLiteHeader(Device dev, String header) {
        synchronized (mDIDLLiteHeaders) {
            mDIDLLiteHeaders.put(getUDN(dev), header);
        }
    }

    public String getDeviceDIDLLiteHeader(Device dev) {
        synchronized (mDIDLLiteHeaders) {
            return mDIDLLiteHeaders.get(getUDN(dev));
        }
    }

    /**
     * Parses a Result string into its DIDL-Lite root node; null when it does not parse.
     */
    public Node getNodeBrowseResult(String didl) {
        if (didl == null) {
            return null;
        }
        try {
            return UPnP.getXMLParser().parse(didl);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the item's main resource as the renderer's AVTransport URI, with the metadata, and
     * plays it. The renderer's AVTransport is subscribed to first.
     */
    public boolean play(Device dev, ItemNode item, String metadata) {
        ResourceNode res = item.getTopQualityResourceNode();
        if (res == null) {
            return false;
        }
        Service avTransport = dev.getService(AV_TRANSPORT);
        if (avTransport != null && !isSubscribed(avTransport)) {
            subscribe(avTransport);
        }
        if (invoke(dev, AV_TRANSPORT, "SetAVTransportURI", "InstanceID", INSTANCE_ID, "CurrentURI", res.getURL(),
                "CurrentURIMetaData", metadata) == null) {
            return false;
        }
        return play(dev);
    }

    public boolean play(Device dev) {
        return invoke(dev, AV_TRANSPORT, "Play", "InstanceID", INSTANCE_ID, "Speed", "1") != null;
    }

    public boolean pause(Device dev) {
        return invoke(dev, AV_TRANSPORT, "Pause", "InstanceID", INSTANCE_ID) != null;
    }

    /**
     * AVTransport Stop on the renderer (stop() stops the control point itself).
     */
    public boolean stop(Device dev) {
        return invoke(dev, AV_TRANSPORT, "Stop", "InstanceID", INSTANCE_ID) != null;
    }

    public boolean seek(Device dev, String unit, String target) {
        return invoke(dev, AV_TRANSPORT, "Seek", "InstanceID", INSTANCE_ID, "Unit", unit, "Target", target) != null;
    }

    /**
     * GetPositionInfo on the renderer; the returned action holds RelTime, TrackDuration, ...
     */
    public Action getPositionInfo(Device dev) {
        return invoke(dev, AV_TRANSPORT, "GetPositionInfo", "InstanceID", INSTANCE_ID);
    }

    /**
     * GetTransportInfo on the renderer; the returned action holds CurrentTransportState, ...
     */
    public Action getTransportInfo(Device dev) {
        return invoke(dev, AV_TRANSPORT, "GetTransportInfo", "InstanceID", INSTANCE_ID);
    }
}
