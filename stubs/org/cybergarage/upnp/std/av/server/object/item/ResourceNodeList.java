/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * List of <res> elements of an item.
 */
package org.cybergarage.upnp.std.av.server.object.item;

import java.util.Vector;

public class ResourceNodeList extends Vector<ResourceNode> {
}
