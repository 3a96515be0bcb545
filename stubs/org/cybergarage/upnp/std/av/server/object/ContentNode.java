/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * A DIDL-Lite object (container or item). The object's own XML children are its child objects
 * (so Node.addNode/removeNode/getNode work on the content tree); its property elements (dc:title,
 * upnp:class, res, ...) are kept in a separate list and written out by output().
 */
package org.cybergarage.upnp.std.av.server.object;

import java.io.PrintWriter;

import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.NodeList;

public class ContentNode extends Node {
    public static final String ID = "id";
    public static final String PARENT_ID = "parentID";
    public static final String RESTRICTED = "restricted";
    public static final String TITLE = "dc:title";
    public static final String UPNP_CLASS = "upnp:class";
    public static final String RES = "res";

    private NodeList propertyList = new NodeList();

    public ContentNode() {
        setAttribute(ID, "");
        setAttribute(PARENT_ID, "");
        setAttribute(RESTRICTED, "1");
    }

    public String getID() {
        return getAttributeValue(ID);
    }

    public void setID(String id) {
        setAttribute(ID, id);
    }

    public void setID(int id) {
        setID(String.valueOf(id));
    }

    public String getParentID() {
        return getAttributeValue(PARENT_ID);
    }

    public void setParentID(String id) {
        setAttribute(PARENT_ID, id);
    }

    public void setRestricted(int restricted) {
        setAttribute(RESTRICTED, restricted);
    }

    public String getTitle() {
        return getPropertyValue(TITLE);
    }

    public void setTitle(String title) {
        setProperty(TITLE, title);
    }

    public String getUPnPClass() {
        return getPropertyValue(UPNP_CLASS);
    }

    public void setUPnPClass(String upnpClass) {
        setProperty(UPNP_CLASS, upnpClass);
    }

    public boolean isContainerNode() {
        return this instanceof ContainerNode;
    }

    // Properties

    public int getNProperties() {
        return propertyList.size();
    }

    public Node getProperty(int n) {
        return propertyList.getNode(n);
    }

    public Node getProperty(String name) {
        return propertyList.getNode(name);
    }

    public void addProperty(ContentProperty prop) {
        propertyList.add(prop);
    }

    protected void addPropertyNode(Node prop) {
        propertyList.add(prop);
    }

    public void setProperty(String name, String value) {
        Node prop = getProperty(name);
        if (prop == null) {
            prop = newPropertyNode(name);
            propertyList.add(prop);
        }
        prop.setValue(value);
    }

    public String getPropertyValue(String name) {
        Node prop = getProperty(name);
        if (prop == null) {
            return "";
        }
        return prop.getValue();
    }

    public void setPropertyAttribure(String propName, String attrName, String value) {
        Node prop = getProperty(propName);
        if (prop == null) {
            prop = newPropertyNode(propName);
            propertyList.add(prop);
        }
        prop.setAttribute(attrName, value);
    }

    private static Node newPropertyNode(String name) {
        if (RES.equals(name)) {
            return new ResourceNode();
        }
        return new ContentProperty(name, "");
    }

    /** A copy of a property element (a ResourceNode for "res"), with its attributes and children. */
    protected static Node copyPropertyNode(Node src) {
        Node copy = newPropertyNode(src.getName());
        copy.setValue(src.getValue());
        copyAttributes(src, copy);
        int n = src.getNNodes();
        for (int i = 0; i < n; i++) {
            copy.addNode(copyNode(src.getNode(i)));
        }
        return copy;
    }

    private static Node copyNode(Node src) {
        Node copy = new Node();
        copy.setName(src.getName());
        copy.setValue(src.getValue());
        copyAttributes(src, copy);
        int n = src.getNNodes();
        for (int i = 0; i < n; i++) {
            copy.addNode(copyNode(src.getNode(i)));
        }
        return copy;
    }

    private static void copyAttributes(Node src, Node dst) {
        int n = src.getNAttributes();
        for (int i = 0; i < n; i++) {
            Attribute attr = src.getAttribute(i);
            dst.setAttribute(attr.getName(), attr.getValue());
        }
    }

    /**
     * Takes name, attributes and property elements from node: a parsed DIDL-Lite
     * &lt;container&gt;/&lt;item&gt; element, or another ContentNode (then its property list).
     */
    public void set(Node node) {
        setName(node.getName());
        while (getNAttributes() > 0) {
            removeAttribute(getAttribute(0));
        }
        copyAttributes(node, this);
        propertyList.clear();
        if (node instanceof ContentNode) {
            ContentNode src = (ContentNode) node;
            int n = src.getNProperties();
            for (int i = 0; i < n; i++) {
                propertyList.add(copyPropertyNode(src.getProperty(i)));
            }
        } else {
            int n = node.getNNodes();
            for (int i = 0; i < n; i++) {
                addParsedProperty(copyPropertyNode(node.getNode(i)));
            }
        }
    }

    /** Adds a property element read from parsed XML (ItemNode keeps res elements apart). */
    protected void addParsedProperty(Node prop) {
        propertyList.add(prop);
    }

    // Output: the object element with its properties, never its child objects (DIDL-Lite is flat).

    public void output(PrintWriter ps, int indentLevel, boolean hasChildNode) {
        output(ps, indentLevel, null);
    }

    /** Writes this object; a non-null parentID replaces the parentID attribute in the output. */
    public void output(PrintWriter ps, int indentLevel, String parentID) {
        String indent = getIndentLevelString(indentLevel);
        ps.print(indent + "<" + getName());
        if (parentID == null) {
            outputAttributes(ps);
        } else {
            Node attrs = new Node();
            copyAttributes(this, attrs);
            attrs.setAttribute(PARENT_ID, parentID);
            attrs.outputAttributes(ps);
        }
        ps.println(">");
        outputProperties(ps, indentLevel + 1);
        ps.println(indent + "</" + getName() + ">");
    }

    protected void outputProperties(PrintWriter ps, int indentLevel) {
        int n = propertyList.size();
        for (int i = 0; i < n; i++) {
            propertyList.getNode(i).output(ps, indentLevel, true);
        }
    }
}
