/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * Root container of one content source of the MediaServer (the app's photo, video and audio
 * media store directories extend it).
 */
package org.cybergarage.upnp.std.av.server;

import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;

public abstract class Directory extends ContainerNode {
    private String friendlyName;
    private ContentDirectory contentDirectory;

    public Directory(String name) {
        friendlyName = name;
        setTitle(name);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public ContentDirectory getContentDirectory() {
        return contentDirectory;
    }

    /** Attaches this root to the server's content directory, which gives it its object ID. */
    public void setContentDirectory(ContentDirectory cdir) {
        contentDirectory = cdir;
        setID(cdir.getNextItemID());
    }

    /** Rescans the backing store and updates the subtree; true if anything changed. */
    public abstract boolean update();
}
