/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * Gives the full DLNA protocolInfo of a media file for CTT mode, from the format plug-in that the
 * MediaServer's ContentDirectory holds for the file's MIME type.
 */
package org.cybergarage.upnp.std.av.server.directory.mediastore;

import java.io.File;

import org.cybergarage.upnp.std.av.server.MediaServer;
import org.cybergarage.upnp.std.av.server.object.Format;

public class MediaFileParser {
    private static final String IMAGE_FLAGS = "00d00000000000000000000000000000";
    private static final String AV_FLAGS = "01500000000000000000000000000000";

    /** "http-get:*:mime:DLNA.ORG_PN=..;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=..", "http-get:*:mime:*" without a profile, "" without a MIME type. */
    public static String parseMediaFile(String filePath, String mimeType) {
        if (filePath == null || mimeType == null || mimeType.length() == 0) {
            return "";
        }
        String profile = null;
        Format format = MediaServer.getInstance().getContentDirectory().getFormat(mimeType);
        if (format != null) {
            profile = format.getProfile(new File(filePath));
        }
        if (profile == null) {
            return "http-get:*:" + mimeType + ":*";
        }
        return "http-get:*:" + mimeType + ":DLNA.ORG_PN=" + profile + ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS="
                + (mimeType.startsWith("image/") ? IMAGE_FLAGS : AV_FLAGS);
    }
}
