/*
 * An untyped Vector of UploadDate entries with a casting index getter.
 */
package org.cybergarage.upnp.std.av.server.action;

import java.util.Vector;

public class UploadDateList extends Vector
{

    public UploadDate getUploadDate(int n)
    {
        return (UploadDate) get(n);
    }
}
