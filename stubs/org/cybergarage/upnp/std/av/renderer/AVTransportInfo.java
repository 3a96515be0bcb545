/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * What one SetAVTransportURI request gave the renderer: the URI, its DIDL-Lite metadata and the
 * MIME type of the URI.
 */
package org.cybergarage.upnp.std.av.renderer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;

public class AVTransportInfo {
    private static final int HEAD_TIMEOUT = 5000;

    private String mURI;
    private String mMetaData;
    private String mMimeType;

    AVTransportInfo(String uri, String metaData) {
        mURI = (uri == null) ? "" : uri;
        mMetaData = (metaData == null) ? "" : metaData;
    }

    public String getURI() {
        return mURI;
    }

    String getMetaData() {
        return mMetaData;
    }

    /**
     * The MIME type of the URI: the third field of the protocolInfo of the metadata's <res> for
     * this URI (or of its first <res>), else the Content-Type of an HTTP HEAD on the URI; null
     * when neither gives one.
     */
    public synchronized String getUrlMimeType() {
        if (mMimeType == null) {
            mMimeType = getMimeTypeFromMetaData();
        }
        if (mMimeType == null) {
            mMimeType = getMimeTypeFromHead();
        }
        return mMimeType;
    }

    private String getMimeTypeFromMetaData() {
        if (mMetaData.length() == 0) {
            return null;
        }
        Node root;
        try {
            root = UPnP.getXMLParser().parse(mMetaData);
        } catch (Exception e) {
            return null;
        }
        Node item = (root == null) ? null : root.getNode("item");
        if (item == null) {
            return null;
        }
        String protocolInfo = null;
        for (int i = 0; i < item.getNNodes(); i++) {
            Node res = item.getNode(i);
            if (!"res".equals(res.getName())) {
                continue;
            }
            if (protocolInfo == null || mURI.equals(res.getValue().trim())) {
                protocolInfo = res.getAttributeValue("protocolInfo");
            }
        }
        if (protocolInfo == null) {
            return null;
        }
        String[] fields = protocolInfo.split(":");
        if (fields.length < 3 || fields[2].length() == 0 || "*".equals(fields[2])) {
            return null;
        }
        return fields[2];
    }

    private String getMimeTypeFromHead() {
        if (!mURI.startsWith("http://")) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mURI).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(HEAD_TIMEOUT);
            conn.setReadTimeout(HEAD_TIMEOUT);
            String type = conn.getContentType();
            if (type == null) {
                return null;
            }
            int sep = type.indexOf(';');
            return (sep < 0 ? type : type.substring(0, sep)).trim();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
