/*
 * Stand-in for Android's media provider (authority "media", the MediaStore tables), for runs and
 * tests under Robolectric, where the host has none. It is registered by the start and the tests
 * (Robolectric.buildContentProvider(MediaProvider.class).create(providerInfo with authority
 * "media")), not by the manifest.
 *
 * Every query lists the files on each mounted volume of StorageManager's list, as Android's media
 * provider indexes every mounted volume (on a host whose list is empty, the primary external
 * storage, Environment.getExternalStorageDirectory()), hidden folders left out, and answers from
 * them:
 *   external/images/media, external/video/media, external/audio/media: one row per image, video or
 *     audio file, chosen by file suffix; the ID of a path stays the same while this process runs;
 *   external/images/thumbnails, external/video/thumbnails: a row for a media file that has a JPEG
 *     "<its folder>/.thumbnails/<its name without suffix>.jpg" (size read from the JPEG header);
 *   external/audio/albums: one row per album, the album being the audio file's folder, with
 *     "<that folder>/.thumbnails/AlbumArt.jpg" as art when it exists;
 *   external/audio/playlists (and .../<id>/members): no rows.
 * Selections of the form "column=?" (joined with AND) take their values from the selection
 * arguments; a sort order names one column, optionally followed by ASC or DESC.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cybergarage.upnp.std.av.server.object.format.JPEGFormat;

public class MediaProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    private static final int IMAGE = 1;
    private static final int VIDEO = 2;
    private static final int AUDIO = 3;

    private static final String THUMBNAIL_FOLDER = ".thumbnails";
    private static final String ALBUM_ART = "AlbumArt.jpg";

    private static final String[] IMAGE_COLUMNS = {
            "_id", "_data", "_size", "_display_name", "title", "mime_type", "datetaken",
            "date_modified", "date_added", "bucket_id", "bucket_display_name"
    };
    private static final String[] VIDEO_COLUMNS = {
            "_id", "_data", "_size", "_display_name", "title", "mime_type", "datetaken",
            "date_modified", "date_added", "bucket_id", "bucket_display_name", "duration",
            "resolution"
    };
    private static final String[] AUDIO_COLUMNS = {
            "_id", "_data", "_size", "_display_name", "title", "mime_type", "duration",
            "date_modified", "date_added", "album", "artist", "album_id", "composer"
    };
    private static final String[] IMAGE_THUMB_COLUMNS = {
            "_id", "_data", "image_id", "kind", "width", "height"
    };
    private static final String[] VIDEO_THUMB_COLUMNS = {
            "_id", "_data", "video_id", "kind", "width", "height"
    };
    private static final String[] ALBUM_COLUMNS = {
            "_id", "album", "album_art", "artist"
    };
    private static final String[] PLAYLIST_COLUMNS = {
            "_id", "name", "_data"
    };
    private static final String[] PLAYLIST_MEMBER_COLUMNS = {
            "_id", "audio_id", "playlist_id", "play_order", "_data", "_size", "_display_name",
            "title", "mime_type", "duration", "date_modified", "date_added", "album", "artist",
            "album_id", "composer"
    };

    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/x-ms-bmp");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("aac", "audio/aac");
        MIME_TYPES.put("amr", "audio/amr");
        MIME_TYPES.put("wma", "audio/x-ms-wma");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("mid", "audio/midi");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("3g2", "video/3gpp2");
        MIME_TYPES.put("mpg", "video/mpeg");
        MIME_TYPES.put("mpeg", "video/mpeg");
        MIME_TYPES.put("wmv", "video/x-ms-wmv");
        MIME_TYPES.put("avi", "video/avi");
        MIME_TYPES.put("mkv", "video/x-matroska");
    }

    // IDs by path (and album IDs by folder) for the life of the process
    private static final Map<String, Integer> sIds = new HashMap<String, Integer>();
    /**
     * IDs live only in this map, so they start again at 1 in each process; Android's media
     * provider keeps them in its database across restarts.
     */
    private static int sNextId = 1;

    private static synchronized int idOf(String key) {
        Integer id = sIds.get(key);
        if (id == null) {
            id = sNextId++;
            sIds.put(key, id);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !"external".equals(path.get(0))) {
            return null;
        }
        String table = path.get(1) + "/" + path.get(2);
        String[] columns;
        List<Object[]> rows = new ArrayList<Object[]>();
        if (table.equals("images/media")) {
            columns = IMAGE_COLUMNS;
            for (File file : listMedia(IMAGE)) {
                rows.add(mediaRow(file, IMAGE));
            }
        } else if (table.equals("video/media")) {
            columns = VIDEO_COLUMNS;
            for (File file : listMedia(VIDEO)) {
                rows.add(mediaRow(file, VIDEO));
            }
        } else if (table.equals("audio/media")) {
            columns = AUDIO_COLUMNS;
            for (File file : listMedia(AUDIO)) {
                rows.add(mediaRow(file, AUDIO));
            }
        } else if (table.equals("images/thumbnails") || table.equals("video/thumbnails")) {
            int type = table.startsWith("images") ? IMAGE : VIDEO;
            columns = (type == IMAGE) ? IMAGE_THUMB_COLUMNS : VIDEO_THUMB_COLUMNS;
            for (File file : listMedia(type)) {
                File thumb = new File(new File(file.getParentFile(), THUMBNAIL_FOLDER),
                        baseName(file) + ".jpg");
                int[] size = JPEGFormat.readSize(thumb);
                if (size != null) {
                    int id = idOf(file.getAbsolutePath());
                    rows.add(new Object[] {
                            id, thumb.getAbsolutePath(), id, MediaStore.Images.Thumbnails.MINI_KIND,
                            size[0], size[1]
                    });
                }
            }
        } else if (table.equals("audio/albums")) {
            columns = ALBUM_COLUMNS;
            Map<String, Object[]> albums = new LinkedHashMap<String, Object[]>();
            for (File file : listMedia(AUDIO)) {
                File folder = file.getParentFile();
                if (!albums.containsKey(folder.getAbsolutePath())) {
                    File art = new File(new File(folder, THUMBNAIL_FOLDER), ALBUM_ART);
                    albums.put(folder.getAbsolutePath(), new Object[] {
                            idOf("album:" + folder.getAbsolutePath()), folder.getName(),
                            art.isFile() ? art.getAbsolutePath() : null, MediaStore.UNKNOWN_STRING
                    });
                }
            }
            rows.addAll(albums.values());
        } else if (table.equals("audio/playlists")) {
            columns = (path.size() > 4 && "members".equals(path.get(4))) ? PLAYLIST_MEMBER_COLUMNS
                    : PLAYLIST_COLUMNS;
        } else {
            return null;
        }
        if (path.size() == 4 && !table.equals("audio/playlists")) {
            // a single row: .../<table>/<id>
            rows = select(columns, rows, "_id=?", new String[] { path.get(3) });
        }
        rows = select(columns, rows, selection, selectionArgs);
        sort(columns, rows, sortOrder);
        return toCursor(columns, rows, projection);
    }

    /** The media files of the type on the mounted volumes, hidden folders left out. */
    private List<File> listMedia(int type) {
        List<File> files = new ArrayList<File>();
        StorageManager storage = (StorageManager) getContext()
                .getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumes = storage.getStorageVolumes();
        if (volumes.isEmpty()) {
            collect(Environment.getExternalStorageDirectory(), type, files);
        }
        for (StorageVolume volume : volumes) {
            // the directory of a volume that is not mounted is null
            if (volume.getDirectory() != null) {
                collect(volume.getDirectory(), type, files);
            }
        }
        return files;
    }

    private static void collect(File dir, int type, List<File> files) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        Arrays.sort(list);
        for (File file : list) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file, type, files);
            } else if (typeOf(file) == type) {
                files.add(file);
            }
        }
    }

    private static String mimeTypeOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    private static int typeOf(File file) {
        String mimeType = mimeTypeOf(file);
        if (mimeType == null) {
            return 0;
        }
        if (mimeType.startsWith("image/")) {
            return IMAGE;
        }
        return mimeType.startsWith("video/") ? VIDEO : AUDIO;
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? name : name.substring(0, dot);
    }

    private static Object[] mediaRow(File file, int type) {
        String path = file.getAbsolutePath();
        File folder = file.getParentFile();
        long modified = file.lastModified();
        if (type == AUDIO) {
            // Duration is always 0, artist always MediaStore.UNKNOWN_STRING and composer null,
            // whatever tags the file holds; Android's media provider reads these from the file's
            // metadata when it scans it.
            return new Object[] {
                    idOf(path), path, file.length(), file.getName(), baseName(file),
                    mimeTypeOf(file), 0, modified / 1000, modified / 1000, folder.getName(),
                    MediaStore.UNKNOWN_STRING, idOf("album:" + folder.getAbsolutePath()), null
            };
        }
        Object[] row = new Object[] {
                idOf(path), path, file.length(), file.getName(), baseName(file), mimeTypeOf(file),
                modified, modified / 1000, modified / 1000, folder.getAbsolutePath().hashCode(),
                folder.getName()
        };
        if (type == VIDEO) {
            // Video duration stays 0 and resolution null here, whereas Android's media scanner
            // fills both in from the file.
            row = Arrays.copyOf(row, VIDEO_COLUMNS.length);
            row[11] = 0;
            row[12] = null;
        }
        return row;
    }

    private static int indexOf(String[] columns, String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no such column: " + name);
    }

    /** The rows matching "col=? AND col=? ..." with the arguments in order. */
    private static List<Object[]> select(String[] columns, List<Object[]> rows, String selection,
            String[] args) {
        if (selection == null || selection.trim().length() == 0) {
            return rows;
        }
        // Only equality terms joined by AND are understood, and values are matched as strings;
        // anything else, such as OR, LIKE or <, throws IllegalArgumentException here, while
        // Android's provider hands the selection to SQLite.
        String[] terms = selection.split("(?i)\\s+AND\\s+");
        int[] index = new int[terms.length];
        for (int i = 0; i < terms.length; i++) {
            String term = terms[i].trim();
            if (!term.endsWith("?") || term.indexOf('=') < 0) {
                throw new IllegalArgumentException("unsupported selection: " + selection);
            }
            index[i] = indexOf(columns, term.substring(0, term.indexOf('=')).trim());
        }
        List<Object[]> result = new ArrayList<Object[]>();
        for (Object[] row : rows) {
            boolean match = true;
            for (int i = 0; i < terms.length; i++) {
                Object value = row[index[i]];
                if (value == null || !String.valueOf(value).equals(args[i])) {
                    match = false;
                    break;
                }
            }
            if (match) {
                result.add(row);
            }
        }
        return result;
    }

    private static void sort(String[] columns, List<Object[]> rows, String sortOrder) {
        if (sortOrder == null || sortOrder.trim().length() == 0) {
            return;
        }
        // Only the first column and an optional ASC or DESC are used, so a list of several keys is
        // not handled here; Android's provider passes the whole clause to SQLite as ORDER BY.
        String[] words = sortOrder.trim().split("\\s+");
        final int index = indexOf(columns, words[0]);
        final boolean desc = words.length > 1 && words[1].equalsIgnoreCase("DESC");
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                int c;
                if (a[index] instanceof Number && b[index] instanceof Number) {
                    c = Long.compare(((Number) a[index]).longValue(), ((Number) b[index]).longValue());
                } else {
                    c = String.valueOf(a[index]).compareTo(String.valueOf(b[index]));
                }
                return desc ? -c : c;
            }
        });
    }

    private static Cursor toCursor(String[] columns, List<Object[]> rows, String[] projection) {
        if (projection == null) {
            projection = columns;
        }
        int[] index = new int[projection.length];
        for (int i = 0; i < projection.length; i++) {
            index[i] = indexOf(columns, projection[i]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row[index[i]];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here; Android's media provider answers its media URIs with their MIME
        // types.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused here: insert, delete and update all throw, while Android's media
        // provider accepts them on its media tables.
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
