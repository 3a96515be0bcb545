/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * A DIDL-Lite <container>: an ordered list of child objects.
 */
package org.cybergarage.upnp.std.av.server.object.container;

import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.xml.Node;

public class ContainerNode extends ContentNode {
    public static final String NAME = "container";
    public static final String CHILD_COUNT = "childCount";

    public ContainerNode() {
        setName(NAME);
        setUPnPClass("object.container");
    }

    public static boolean isContainerNode(Node node) {
        return node != null && NAME.equals(node.getName());
    }

    public int getNContentNodes() {
        return getNNodes();
    }

    public ContentNode getContentNode(int n) {
        return (ContentNode) getNode(n);
    }

    /** Appends a child object; its parentID becomes this container's ID. */
    public void addContentNode(ContentNode node) {
        node.setParentID(getID());
        addNode(node);
    }

    public boolean removeContentNode(ContentNode node) {
        return removeNode(node);
    }

    public int getChildCount() {
        return getAttributeIntegerValue(CHILD_COUNT);
    }
}
