/*
 * Sorts local files into directory, photo, audio, video or other by name and extension, counts the
 * media files and subfolders directly inside a folder, formats sizes and timestamps for display,
 * and reads the Android MediaStore. getFileStyle and getUploadFileStyle feed the counting methods
 * getFileSize(File) and getUploadFileSize. For .mpg files only, getFileStyle also looks up a MIME
 * type and checks it with filterMimetype. The MediaStore list methods hand back cursors that the
 * caller must close. getAudioThumbnailBitmap chains a path lookup, an album lookup and a bitmap
 * load, and closes its own cursors. The only shared state is one Date and one SimpleDateFormat,
 * reused by getTimeFromLong.
 */
package com.huawei.android.dlna.localfileshare;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.downloader.MimeTypeTable;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FileUtil {
    /**
     * Style codes returned by the classifiers; the counting methods treat any positive code
     * (audio, video, photo) as a media file, and treat DIRECTORY (0) and OTHER_FILE (-1)
     * differently, so new media codes must stay above zero.
     */
    public static final int AUDIO_FILE = 1;

    public static final int DIRECTORY = 0;

    public static final int OTHER_FILE = -1;

    public static final int PHOTO_FILE = 3;

    public static final int VIDEO_FILE = 2;

    public static final int FILE_PATH_SHOWTIME = 2000;

    /**
     * A single Date and a single formatter are shared by every call to getTimeFromLong, which
     * overwrites the Date each time instead of allocating a new one.
     */
    private static Date mDate = new Date();

    private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public static int getFileStyle(File file) {
        int style = OTHER_FILE;
        // A hidden directory (name starting with ".") or LOST.DIR is not counted as DIRECTORY; it
        // falls through to the extension checks and usually ends up OTHER_FILE.
        if (file.isDirectory()
                && (!file.getName().startsWith(".") && !file.getName().equals("LOST.DIR"))) {
            style = DIRECTORY; // folder
        } else if (file.getName()
                .matches("^.*?\\.(?i)(jpg|png|gif|bmp|jpeg)(?-i)$")) {
            style = PHOTO_FILE; // photo
        } else if (file.getName()
                .matches("^.*?\\.(?i)(mp3|wma|amr|ogg|m4a|mpga|3gpp)(?-i)$")) {
            style = AUDIO_FILE; // audio
        } else if (file.getName()
                .matches("^.*?\\.(?i)(mp4|3gp|3g2|mpg|wmv|rv|rm|rmvb|m4v)(?-i)$")) {
            // Only names ending in exactly ".mpg" or ".MPG" get this extra check; other extensions
            // in the video list become VIDEO_FILE straight away.
            if (file.getAbsolutePath().endsWith(".mpg")
                    || file.getAbsolutePath().endsWith(".MPG")) {
                String mimetype = Util.getVideosMimetype(DlnaApplication.getDlnaApplicationContext(),
                        file.getAbsolutePath());
                // style is still OTHER_FILE here, so an .mpg with no known MIME type, or one that
                // filterMimetype rejects, is reported as OTHER_FILE rather than video.
                if (mimetype == null || !filterMimetype(mimetype)) {
                    return style;
                }
            }
            style = VIDEO_FILE; // video
        }
        return style;
    }

    /**
     * A narrower variant of getFileStyle: only jpg/png photos, mp3 audio and mp4/3gp/3g2 video
     * qualify, and no MIME lookup or application context is needed.
     */
    public static int getUploadFileStyle(File file) {
        int style = OTHER_FILE;
        if (file.isDirectory()
                && (!file.getName().startsWith(".") && !file.getName().equals("LOST.DIR"))) {
            style = DIRECTORY; // folder
        } else if (file.getName().matches("^.*?\\.(?i)(jpg|png)(?-i)$")) {
            style = PHOTO_FILE; // photo
        } else if (file.getName().matches("^.*?\\.(?i)(mp3)(?-i)$")) {
            style = AUDIO_FILE; // audio
        } else if (file.getName().matches("^.*?\\.(?i)(mp4|3gp|3g2)(?-i)$")) {
            style = VIDEO_FILE; // video
        }
        return style;
    }

    /**
     * Formats epoch milliseconds as "yyyy/MM/dd HH:mm:ss" in the default time zone by reusing the
     * shared Date and formatter.
     */
    public static String getTimeFromLong(long time) {
        mDate.setTime(time);
        return mDateFormat.format(mDate);
    }

    /**
     * Picks the largest unit the size strictly exceeds and shows up to two decimals with no
     * trailing zeros. For example, 1536 becomes 1.5 "KB", while exactly 1024 is not over the limit
     * and prints "1024byte" with no space.
     */
    public static String getFileSize(long fileSize) {
        DecimalFormat mDecimalFormat = new DecimalFormat("########.##");

        // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so the constant does not
        // overflow before it is compared with the long.
        if (fileSize > 1024 * 1024 * 1024) {
            return mDecimalFormat.format((double)fileSize / 1024 / 1024 / 1024) +

                    " GB";
        } else if (fileSize > 1024 * 1024) {
            return mDecimalFormat.format((double)fileSize / 1024 / 1024) + " MB";
        } else if (fileSize > 1024) {
            return mDecimalFormat.format((double)fileSize / 1024) + " KB";
        } else {
            return fileSize + "byte";
        }
    }

    /**
     * Returns {media file count, directory count} for the direct children only, with no recursion.
     * Children classified as OTHER_FILE are counted in neither slot.
     */
    public static long[] getFileSize(File f) {
        long size_mediaFile = 0;
        long size_Directory = 0;

        File flist[] = f.listFiles();
        // listFiles returns null when f is not a directory or cannot be read; that case yields {0,
        // 0}.
        if (flist == null) {
            return new long[] {
                    size_mediaFile, size_Directory
            };
        }
        int n;
        for (int i = 0; i < flist.length; i++) {
            // Each child goes through getFileStyle, so a .mpg child may trigger a MIME lookup
            // while the folder is being counted.
            n = getFileStyle(flist[i]);
            if (n == DIRECTORY) {
                size_Directory++;
            } else if (n > 0) {
                size_mediaFile++;
            }
        }
        long[] files_size = new long[2];
        files_size[0] = size_mediaFile;
        files_size[1] = size_Directory;
        return files_size;
    }

    /**
     * Same counting as getFileSize(File), but with the upload classification, plus a guard so a
     * null folder also yields {0, 0}.
     */
    public static long[] getUploadFileSize(File f) {
        long size_mediaFile = 0;
        long size_Directory = 0;

        if (f == null) {
            return new long[] {
                    size_mediaFile, size_Directory
            };
        }

        File flist[] = f.listFiles();
        if (flist == null) {
            return new long[] {
                    size_mediaFile, size_Directory
            };
        }

        int n;
        for (int i = 0; i < flist.length; i++) {
            n = getUploadFileStyle(flist[i]);
            if (n == DIRECTORY) {
                size_Directory++;
            } else if (n > 0) {
                size_mediaFile++;
            }
        }
        long[] files_size = new long[2];
        files_size[0] = size_mediaFile;
        files_size[1] = size_Directory;
        return files_size;
    }

    /**
     * Reverse lookup in MimeTypeTable.mimeTable: returns the key of the first entry whose value
     * equals the argument ignoring case. If several entries match, the map's iteration order
     * decides which key wins.
     */
    public static String getImageType(String value) {

        // Null, empty or unmatched input all fall back to "image/jpeg".
        if (value == null || "".equals(value)) {
            return "image/jpeg";
        }

        Set<Map.Entry<String, String>> mimeTypes = MimeTypeTable.mimeTable.entrySet();
        Iterator<Map.Entry<String, String>> iter = mimeTypes.iterator();
        Map.Entry<String, String> entry = null;

        while (iter.hasNext()) {
            entry = iter.next();
            if (entry.getValue().equalsIgnoreCase(value)) {
                return entry.getKey();
            }
        }
        return "image/jpeg";
    }

    /**
     * Returns true when the given string appears anywhere inside either the joined DLNA profile
     * lists or the generic format list. It is a substring test, so "video/mpeg" passes because of
     * the "http-get:*:video/mpeg:*" entry.
     */
    private static boolean filterMimetype(String mimetype) {
        boolean result = false;
        String filterImagesmimetype = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000"
                + ",http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000"
                + ",http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00d00000000000000000000000000000"
                + ",http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00d00000000000000000000000000000"
                + ",http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000"
                + ",http-get:*:image/png:DLNA.ORG_PN=PNG_LRG_ICO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000"
                + ",http-get:*:image/png:DLNA.ORG_PN=PNG_TN;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000"
                + ",http-get:*:image/png:DLNA.ORG_PN=PNG_SM_ICO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000";

        String filterAudiosmimetype = "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
                + ",http-get:*:audio/3gpp:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
                + ",http-get:*:audio/mpeg:DLNA.ORG_PN=MP3X;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
                + ",http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
                + ",http-get:*:audio/amr:DLNA.ORG_PN=AMR_3GPP;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
                + ",http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
                + ",http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAPRO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
                + ",http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAFULL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000";

        String filterVideosmimetype = "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
                + ",http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_FULL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
                + ",http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_PRO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
                + ",http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
                + ",http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_FULL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"
                + ",http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_PRO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000";

        String filterFormats = "http-get:*:application/ogg:*"
                + ",http-get:*:image/gif:*"
                + ",http-get:*:image/bmp:*"
                + ",http-get:*:image/x-ms-bmp:*"
                + ",http-get:*:image/png:*"
                + ",http-get:*:image/jpeg:*"
                + ",http-get:*:audio/midi:*"
                + ",http-get:*:audio/x-wav:*"
                + ",http-get:*:audio/mpeg:*"
                + ",http-get:*:audio/3gpp:*"
                + ",http-get:*:audio/mp4:*"
                + ",http-get:*:audio/ogg:*"
                + ",http-get:*:audio/wav:*"
                + ",http-get:*:audio/x-pn-wav:*"
                + ",http-get:*:audio/wave:*"
                + ",http-get:*:video/x-ms-wmv:*"
                + ",http-get:*:video/x-pn-realvideo:*"
                + ",http-get:*:video/mp4:*"
                + ",http-get:*:video/mpeg:*"
                + ",http-get:*:video/3gpp:*"
                + ",http-get:*:video/3gpp2:*";

        // The three profile lists are joined with commas so the test runs against one string;
        // filterFormats is tested separately.
        if ((filterImagesmimetype + "," + filterAudiosmimetype + "," + filterVideosmimetype).contains(mimetype)
                || filterFormats.contains(mimetype)) {
            result = true;
        }
        return result;

    }

    // Get photos from database
    public static Cursor getPhotosCursorByMediaDB(Context context) {
        String[] photos_thumbtable_projection = new String[] {
                Images.Media._ID, Images.Media.DATA, Images.Media.SIZE, Images.Media.DISPLAY_NAME,
                Images.Media.TITLE, Images.Media.MIME_TYPE, Images.Media.DATE_TAKEN,
                Images.Media.DATE_MODIFIED, Images.Media.DATE_ADDED, Images.Media.BUCKET_DISPLAY_NAME
        };
        Cursor mCursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                photos_thumbtable_projection, null, null,
                Images.Media.BUCKET_DISPLAY_NAME + " ASC");
        return mCursor;
    }

    // Get videos from database
    public static Cursor getVideoCursorByMediaDB(Context context) {
        String[] videos_thumbtable_projection = new String[] {
                Video.Media._ID, Video.Media.DATA, Video.Media.SIZE, Video.Media.DISPLAY_NAME,
                Video.Media.TITLE, Video.Media.MIME_TYPE, Video.Media.DATE_TAKEN,
                Video.Media.DATE_MODIFIED, Video.Media.DATE_ADDED, Video.Media.BUCKET_DISPLAY_NAME
        };
        Cursor mCursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI,
                videos_thumbtable_projection, null, null,
                Video.Media.BUCKET_DISPLAY_NAME + " ASC");
        return mCursor;
    }

    // Get audios from database
    public static Cursor getAudioCursorByMediaDB(Context context) {
        String[] audios_thumbtable_projection = new String[] {
                Audio.Media._ID, Audio.Media.DATA, Audio.Media.SIZE, Audio.Media.DISPLAY_NAME,
                Audio.Media.TITLE, Audio.Media.MIME_TYPE, Audio.Media.DATE_MODIFIED,
                Audio.Media.DATE_ADDED
        };
        Cursor mCursor = context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
                audios_thumbtable_projection, null, null,
                Audio.Media.DISPLAY_NAME + " ASC");
        return mCursor;
    }

    /**
     * Finds the audio row whose DATA column equals the path, takes its ALBUM_ID, resolves that
     * album's ALBUM_ART file and decodes it. It returns null if the row, the album art or the
     * decode is missing.
     */
    public static Bitmap getAudioThumbnailBitmap(Context context, String audiopath) {
        Cursor filecursor = getAudioCursorByPath(context, audiopath);
        Bitmap mBitmap = null;
        if (filecursor == null) {
            return mBitmap;
        }

        if (filecursor.getCount() == 0) {
            filecursor.close();
            return mBitmap;
        }

        // When several rows share the same path, only the first row's album id is used.
        filecursor.moveToFirst();
        int recordInd = filecursor.getInt(filecursor.getColumnIndex(Audio.Media.ALBUM_ID));

        String ThumbnailPath = getAudioThumbnailFilePath(context, recordInd);
        if (ThumbnailPath != null) {
            mBitmap = Util.creatBitmapFromFile(ThumbnailPath);
        }
        // The cursor is closed on every path where it was opened before the method returns.
        filecursor.close();
        return mBitmap;
    }

    private static Cursor getAudioCursorByPath(Context context, String audiopath) {
        String audios_thumbtable_projection[] = new String[] {
                Audio.Media._ID, Audio.Media.DATA, Audio.Media.ALBUM_ID, Audio.Media.DISPLAY_NAME,
        };
        // The path is bound as a selection argument, so it must match DATA exactly, and quotes in
        // it are not read as SQL.
        String selection = Audio.Media.DATA + "=?";
        String[] selectionArgs = new String[] {
                audiopath
        };
        Cursor mCursor = context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
                audios_thumbtable_projection, selection, selectionArgs, null);
        return mCursor;
    }

    /**
     * Looks up one album by id and returns its ALBUM_ART path. It returns null if the query
     * returns null, if there is no such album, or if the album has no art.
     */
    private static String getAudioThumbnailFilePath(Context context, int ArtIndex) {
        String Arttable_projection[] = new String[] {
                Albums._ID, Albums.ALBUM_ART
        };
        String selection = Albums._ID + "=?";
        // The int album id is turned into a string because selection arguments are always strings.
        String[] selectionArgs = new String[] {
                String.valueOf(ArtIndex)
        };
        Cursor searchFile = context.getContentResolver().query(Albums.EXTERNAL_CONTENT_URI,
                Arttable_projection, selection, selectionArgs, null);
        String filepath = null;

        if (searchFile != null) {
            if (searchFile.moveToFirst()) {
                int thumbnailIndex = searchFile.getColumnIndex(Albums.ALBUM_ART);
                filepath = searchFile.getString(thumbnailIndex);
            }
            // Closed whether or not a row was found; moveToFirst returns false on an empty result.
            searchFile.close();
        }
        return filepath;
    }
}
