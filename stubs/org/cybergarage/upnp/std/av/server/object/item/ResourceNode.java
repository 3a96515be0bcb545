/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * A DIDL-Lite <res> element: the value is the resource URL, the attributes are protocolInfo
 * ("protocol:network:contentFormat:additionalInfo"), size, duration, resolution, ...
 */
package org.cybergarage.upnp.std.av.server.object.item;

import org.cybergarage.xml.Node;

public class ResourceNode extends Node {
    public static final String NAME = "res";
    public static final String PROTOCOL_INFO = "protocolInfo";
    public static final String SIZE = "size";
    public static final String DURATION = "duration";
    public static final String RESOLUTION = "resolution";
    private static final String DLNA_ORG_PN = "DLNA.ORG_PN=";
    private static final String DLNA_ORG_FLAGS = "DLNA.ORG_FLAGS=";

    public ResourceNode() {
        setName(NAME);
    }

    public void addValue(String value) {
        setValue(getValue() + value);
    }

    public String getURL() {
        return getValue();
    }

    public String getSize() {
        return getAttributeValue(SIZE);
    }

    public String getDuration() {
        return getAttributeValue(DURATION);
    }

    public String getResolution() {
        return getAttributeValue(RESOLUTION);
    }

    public String getProtocolInfo() {
        return getAttributeValue(PROTOCOL_INFO);
    }

    /** Field index of protocolInfo (0 protocol, 1 network, 2 MIME type, 3 additional info); "" if absent. */
    public String getProtocolInfoAtIndex(int index) {
        String[] fields = getProtocolInfo().split(":", 4);
        if (index < 0 || index >= fields.length) {
            return "";
        }
        return fields[index];
    }

    public String getProtocol() {
        return getProtocolInfoAtIndex(0);
    }

    public String getNetwork() {
        return getProtocolInfoAtIndex(1);
    }

    public String getContentFormat() {
        return getProtocolInfoAtIndex(2);
    }

    private String getAdditionalInfoValue(String key) {
        String info = getProtocolInfoAtIndex(3);
        int start = info.indexOf(key);
        if (start < 0) {
            return "";
        }
        start += key.length();
        int end = info.indexOf(';', start);
        if (end < 0) {
            end = info.length();
        }
        return info.substring(start, end);
    }

    public String getDlnaOrgPn() {
        return getAdditionalInfoValue(DLNA_ORG_PN);
    }

    public String getDlnaOrgFlags() {
        return getAdditionalInfoValue(DLNA_ORG_FLAGS);
    }

    public boolean isThumbnail() {
        return getDlnaOrgPn().endsWith("_TN");
    }

    public boolean isAudio() {
        return getContentFormat().startsWith("audio/");
    }

    public boolean isVideo() {
        return getContentFormat().startsWith("video/");
    }

    public boolean isImage() {
        return getContentFormat().startsWith("image/");
    }

    public boolean isLargeImage() {
        return isImage() && getDlnaOrgPn().endsWith("_LRG");
    }

    public boolean isMediumImage() {
        return isImage() && getDlnaOrgPn().endsWith("_MED");
    }

    public boolean isSmallImage() {
        return isImage() && getDlnaOrgPn().endsWith("_SM");
    }
}
