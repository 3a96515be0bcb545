/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * MP3 (ID3 tagged MPEG audio) format plug-in.
 */
package org.cybergarage.upnp.std.av.server.object.format;

import java.io.File;

import org.cybergarage.upnp.std.av.server.object.Format;

public class ID3Format implements Format {
    public String getMimeType() {
        return "audio/mpeg";
    }

    public String getProfile(File file) {
        return "MP3";
    }
}
