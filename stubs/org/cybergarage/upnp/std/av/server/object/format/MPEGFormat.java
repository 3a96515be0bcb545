/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * MPEG video format plug-in: an MPEG-1 program stream gets the MPEG1 profile.
 */
package org.cybergarage.upnp.std.av.server.object.format;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.cybergarage.upnp.std.av.server.object.Format;

public class MPEGFormat implements Format {
    public String getMimeType() {
        return "video/mpeg";
    }

    public String getProfile(File file) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            // pack start code; the next byte starts with 0010 in an MPEG-1 pack header
            if (in.readInt() != 0x000001BA) {
                return null;
            }
            return ((in.readUnsignedByte() & 0xF0) == 0x20) ? "MPEG1" : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
