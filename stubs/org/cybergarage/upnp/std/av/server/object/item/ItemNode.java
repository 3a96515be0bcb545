/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * A DIDL-Lite <item>. Its resources are the main <res> (the "res" property that setResource,
 * setProperty("res", ...) and setPropertyAttribure("res", ...) write) followed by the resources
 * of getResourceNodeList() (extra ones such as a thumbnail; for an item read with set(Node), all of
 * the parsed <res> elements in document order).
 */
package org.cybergarage.upnp.std.av.server.object.item;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.AttributeList;
import org.cybergarage.xml.Node;

public class ItemNode extends ContentNode {
    public static final String NAME = "item";
    public static final String DATE = "dc:date";
    public static final String CREATOR = "dc:creator";
    public static final String ALBUM = "upnp:album";
    public static final String ARTIST = "upnp:artist";
    public static final String GENRE = "upnp:genre";
    public static final String ALBUM_ART_URI = "upnp:albumArtURI";

    private ResourceNodeList resourceNodeList = new ResourceNodeList();

    public ItemNode() {
        setName(NAME);
    }

    public static boolean isItemNode(Node node) {
        return node != null && NAME.equals(node.getName());
    }

    public String getAlbum() {
        return getPropertyValue(ALBUM);
    }

    public void setAlbum(String album) {
        setProperty(ALBUM, album);
    }

    public String getArtist() {
        return getPropertyValue(ARTIST);
    }

    public void setArtist(String artist) {
        setProperty(ARTIST, artist);
    }

    public String getGenre() {
        return getPropertyValue(GENRE);
    }

    public void setCreator(String creator) {
        setProperty(CREATOR, creator);
    }

    public String getDate() {
        return getPropertyValue(DATE);
    }

    public void setDate(String date) {
        setProperty(DATE, date);
    }

    public void setDate(long time) {
        setDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)));
    }

    public String getAlbumArtURI() {
        return getPropertyValue(ALBUM_ART_URI);
    }

    public boolean isAudioClass() {
        return getUPnPClass().startsWith("object.item.audioItem");
    }

    public boolean isImageClass() {
        return getUPnPClass().startsWith("object.item.imageItem");
    }

    public boolean isVideoClass() {
        return getUPnPClass().startsWith("object.item.videoItem");
    }

    // Resources

    private ResourceNode getMainResourceNode() {
        return (ResourceNode) getProperty(RES);
    }

    public ResourceNodeList getResourceNodeList() {
        return resourceNodeList;
    }

    public void addResourceNode(ResourceNode res) {
        resourceNodeList.add(res);
    }

    public int getNResourceNodeLists() {
        return (getMainResourceNode() != null ? 1 : 0) + resourceNodeList.size();
    }

    public ResourceNode getResourceNode(int n) {
        ResourceNode main = getMainResourceNode();
        if (main != null) {
            if (n == 0) {
                return main;
            }
            n--;
        }
        return resourceNodeList.get(n);
    }

    /** The main resource; for a parsed item the first one that is not a thumbnail. */
    public ResourceNode getTopQualityResourceNode() {
        ResourceNode main = getMainResourceNode();
        if (main != null) {
            return main;
        }
        for (ResourceNode res : resourceNodeList) {
            if (!res.isThumbnail()) {
                return res;
            }
        }
        return resourceNodeList.isEmpty() ? null : resourceNodeList.get(0);
    }

    public ResourceNode getThumbnailResource() {
        int n = getNResourceNodeLists();
        for (int i = 0; i < n; i++) {
            if (getResourceNode(i).isThumbnail()) {
                return getResourceNode(i);
            }
        }
        return null;
    }

    public ResourceNode getSmallImageResource() {
        int n = getNResourceNodeLists();
        for (int i = 0; i < n; i++) {
            if (getResourceNode(i).isSmallImage()) {
                return getResourceNode(i);
            }
        }
        return null;
    }

    /** Creates or replaces the main resource. */
    public void setResource(String url, String protocolInfo, AttributeList attrs) {
        setProperty(RES, url);
        ResourceNode res = getMainResourceNode();
        while (res.getNAttributes() > 0) {
            res.removeAttribute(res.getAttribute(0));
        }
        res.setAttribute(ResourceNode.PROTOCOL_INFO, protocolInfo);
        if (attrs != null) {
            for (int i = 0; i < attrs.size(); i++) {
                Attribute attr = attrs.getAttribute(i);
                res.setAttribute(attr.getName(), attr.getValue());
            }
        }
    }

    public void set(Node node) {
        resourceNodeList.clear();
        super.set(node);
        if (node instanceof ItemNode) {
            for (ResourceNode res : ((ItemNode) node).getResourceNodeList()) {
                resourceNodeList.add((ResourceNode) copyPropertyNode(res));
            }
        }
    }

    protected void addParsedProperty(Node prop) {
        if (prop instanceof ResourceNode) {
            resourceNodeList.add((ResourceNode) prop);
        } else {
            super.addParsedProperty(prop);
        }
    }

    protected void outputProperties(PrintWriter ps, int indentLevel) {
        super.outputProperties(ps, indentLevel);
        for (ResourceNode res : resourceNodeList) {
            res.output(ps, indentLevel, true);
        }
    }
}
