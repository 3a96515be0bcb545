/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * A container for one play-list that also carries a <res> pointing to the play-list document.
 */
package org.cybergarage.upnp.std.av.server.object.container;

public class PlayListContainer extends ContainerNode {
    public PlayListContainer() {
        setUPnPClass("object.container.playlistContainer");
    }

    public void setResource(String url, String protocolInfo) {
        setProperty(RES, url);
        setPropertyAttribure(RES, "protocolInfo", protocolInfo);
    }
}
