/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * Media format plug-in registered with ContentDirectory.addPlugIn: it names its MIME type and
 * tells the DLNA profile (DLNA.ORG_PN value) of a file of that type.
 */
package org.cybergarage.upnp.std.av.server.object;

import java.io.File;

public interface Format {
    String getMimeType();

    /** The DLNA.ORG_PN value for the file, or null when it fits no profile. */
    String getProfile(File file);
}
