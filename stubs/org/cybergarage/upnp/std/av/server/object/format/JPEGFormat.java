/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * JPEG format plug-in: the DLNA profile follows the image size read from the frame header.
 */
package org.cybergarage.upnp.std.av.server.object.format;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.cybergarage.upnp.std.av.server.object.Format;

public class JPEGFormat implements Format {
    public String getMimeType() {
        return "image/jpeg";
    }

    public String getProfile(File file) {
        int[] size = readSize(file);
        if (size == null) {
            return null;
        }
        int w = size[0];
        int h = size[1];
        if (w <= 160 && h <= 160) {
            return "JPEG_TN";
        }
        if (w <= 640 && h <= 480) {
            return "JPEG_SM";
        }
        if (w <= 1024 && h <= 768) {
            return "JPEG_MED";
        }
        if (w <= 4096 && h <= 4096) {
            return "JPEG_LRG";
        }
        return null;
    }

    /** Width and height from the first SOFn marker, null if the file is no readable JPEG. */
    public static int[] readSize(File file) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            if (in.readUnsignedShort() != 0xFFD8) {
                return null;
            }
            while (true) {
                int marker = in.readUnsignedShort();
                if ((marker & 0xFF00) != 0xFF00) {
                    return null;
                }
                int length = in.readUnsignedShort();
                if (marker >= 0xFFC0 && marker <= 0xFFCF && marker != 0xFFC4 && marker != 0xFFC8
                        && marker != 0xFFCC) {
                    in.readUnsignedByte();
                    int h = in.readUnsignedShort();
                    int w = in.readUnsignedShort();
                    return new int[] { w, h };
                }
                in.skipBytes(length - 2);
            }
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
