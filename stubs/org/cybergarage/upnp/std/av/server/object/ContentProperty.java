/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * A DIDL-Lite property element of a content object, e.g. upnp:albumArtURI with its attributes.
 */
package org.cybergarage.upnp.std.av.server.object;

import org.cybergarage.xml.Node;

public class ContentProperty extends Node {
    public ContentProperty(String name, String value) {
        setName(name);
        setValue(value);
    }
}
