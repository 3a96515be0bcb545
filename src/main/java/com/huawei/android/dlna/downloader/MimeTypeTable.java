/*
 * Static lookup from a mime type to a file extension with its leading dot, filled once when the
 * class loads.
 */
package com.huawei.android.dlna.downloader;

import java.util.HashMap;

/**
 * class MimeTypeTable provides a static table that maps a file's mime
 * type to its extension name.
 */
public class MimeTypeTable {
    /**
     * Several types share one extension, such as ".mp3", ".ogg", ".bmp", ".flac" and ".wmv". The
     * map's values also serve, through containsValue, as the set of known suffixes.
     */
    public static final HashMap<String, String> mimeTable = new HashMap<String, String>();
    
    static {
        mimeTable.put("audio/3gpp", ".3gpp");
        mimeTable.put("audio/amr", ".amr");
        mimeTable.put("application/ogg", ".ogg");
        mimeTable.put("audio/mpeg", ".mp3");
        mimeTable.put("audio/mp4", ".m4a");
        mimeTable.put("audio/x-mpeg", ".mp3");
        mimeTable.put("audio/x-wav", ".wav");
        mimeTable.put("audio/x-ms-wma", ".wma");
        mimeTable.put("audio/x-ms-wmv", ".wmv");
        mimeTable.put("audio/ogg", ".ogg");
        mimeTable.put("audio/midi", ".mid");

        mimeTable.put("image/jpeg", ".jpg");
        mimeTable.put("image/png", ".png");
        mimeTable.put("image/x-ms-bmp", ".bmp");
        mimeTable.put("image/bmp", ".bmp");
        mimeTable.put("image/gif", ".gif");
        
        mimeTable.put("video/mp4", ".mp4");
        mimeTable.put("video/3gpp", ".3gp");
        mimeTable.put("video/x-ms-wmv", ".wmv");
        mimeTable.put("video/x-msvideo", ".avi");
        mimeTable.put("video/mpeg", ".mp4");
        
        mimeTable.put("application/x-flac", ".flac");
        mimeTable.put("audio/x-flac", ".flac");
    }
}
