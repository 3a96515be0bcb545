/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * PNG format plug-in: the DLNA profile follows the image size read from the IHDR chunk.
 */
package org.cybergarage.upnp.std.av.server.object.format;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.cybergarage.upnp.std.av.server.object.Format;

public class PNGFormat implements Format {
    public String getMimeType() {
        return "image/png";
    }

    public String getProfile(File file) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            // 8-byte signature, then the IHDR chunk: length, type, width, height
            if (in.readLong() != 0x89504E470D0A1A0AL) {
                return null;
            }
            in.readInt();
            if (in.readInt() != 0x49484452) {
                return null;
            }
            int w = in.readInt();
            int h = in.readInt();
            if (w <= 160 && h <= 160) {
                return "PNG_TN";
            }
            if (w <= 4096 && h <= 4096) {
                return "PNG_LRG";
            }
            return null;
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
