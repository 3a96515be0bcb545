/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * The <DIDL-Lite> root element of a Browse/Search result or of AVTransport metadata.
 */
package org.cybergarage.upnp.std.av.server.object;

import org.cybergarage.xml.Node;

public class DIDLLiteNode extends Node {
    public static final String NAME = "DIDL-Lite";
    public static final String HEADER = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";
    public static final String FOOTER = "</DIDL-Lite>";

    public static boolean isDIDLNode(Node node) {
        return node != null && NAME.equals(node.getName());
    }
}
