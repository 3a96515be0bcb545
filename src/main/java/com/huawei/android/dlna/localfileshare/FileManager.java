/*
 * Builds an in-memory index of media from the Android media database and answers folder and file
 * queries from it. scanMediaDB reads the photo, video and audio cursors and keeps paths whose MIME
 * type occurs in MIME_MAP and which lie under the SD card or HW user data roots. It then groups
 * the files that still exist by parent folder into SD and HW lists, plus variants filtered for
 * upload or without the upload folder. The lookup methods match entries of gAllMediaFileList
 * against a folder path by exact parent equality. The media lists are static and private, and only
 * scanMediaDB and removeUnuploadFile fill them, so they stay empty until a scan runs and every
 * instance sees the latest scan.
 */
package com.huawei.android.dlna.localfileshare;

import android.database.Cursor;
import android.os.Environment;

import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.util.MemoryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileManager {

    /**
     * Number of parts that split("/") yields for a file two folders below the root: "/x/y/f.jpg"
     * splits into "", "x", "y", "f.jpg". scanMediaDB stores such a path itself, not its parent, as
     * a folder entry.
     */
    private static final int ROOT_PATH_SIZE = 4;

    // Supported MIME types, matched by substring search
    private static final String MIME_MAP = "image/jpeg+image/png+image/gif+image/bmp+image/x-ms-bmp+image/png+video/mp4+video/mpeg+video/3gpp2+video/x-ms-wmvaudio/mp4+audio/3gpp+audio/mpeg+audio/amr+audio/ogg+audio/x-ms-wma+application/ogg+video/x-pn-realvideo";

    public static final int SELECT_PART = 0;

    public static final int SELECT_ALL = 1;

    /**
     * Cursor column index of the file path in each media-DB cursor.
     */
    private static final int FILE_PTAH = 1;

    /**
     * Cursor column index of the MIME type, checked against MIME_MAP before the path is read.
     */
    private static final int MIME_TYPE = 5;

    /**
     * Guards clearing and refilling the SD and HW folder lists and the MissUpload lists, and the
     * reads done by the folder getters.
     */
    private Object mCmdCountLck = new Object();

    /**
     * Paths of the matching media files from the last scan, in cursor order. Each scan replaces
     * this list rather than changing it, so a reader keeps iterating whichever list it loaded.
     */
    private static ArrayList<String> gAllMediaFileList = new ArrayList<String>();

    /**
     * Folders, or root-level files, that hold SD media; rebuilt under mCmdCountLck on each scan.
     */
    private static ArrayList<File> gSDMediaFilePathList = new ArrayList<File>();

    private static ArrayList<File> gHWMediaFilePathList = new ArrayList<File>();

    /**
     * Same entries as the folder lists, but XMLManager.UPLOAD_FOLDER is left out on the side
     * chosen by the storage-path check in scanMediaDB.
     */
    private static ArrayList<File> gSDMediaFilePathListMissUpload = new ArrayList<File>();

    private static ArrayList<File> gHWMediaFilePathListMissUpload = new ArrayList<File>();

    /**
     * Entries FileUtil accepts for upload; a folder also needs at least one direct child with an
     * upload style above zero.
     */
    private static ArrayList<File> gSDMediaFilePathListForUpload = new ArrayList<File>();

    private static ArrayList<File> gHWMediaFilePathListForUpload = new ArrayList<File>();

    //Store the Return M_Mediafolder item information
    public static final ConcurrentHashMap<String, Integer> gShareFileList
            = new ConcurrentHashMap<String, Integer>();

    //Before receive M_MediaFolder(set range = all) item information temporarily stored
    public static final ConcurrentHashMap<String, Integer> gTempShareFileList
            = new ConcurrentHashMap<String, Integer>();

    //get all files in the folder that can be uploaded
    public List<File> getUploadMediaFileList(String sdFilePath) {
        List<File> mMediaFileList = new ArrayList<File>();
        if (sdFilePath != null) {
            // Only direct children are checked; subfolders are not descended into. A null path, or
            // a folder for which listFiles returns null, gives an empty list.
            File[] files = new File(sdFilePath).listFiles();
            if (files != null) {
                for (File file : files) {
                    int uploadFileStyle = FileUtil.getUploadFileStyle(file);
                    //Skip files that cannot be uploaded.
                    if (uploadFileStyle != -1) {
                        mMediaFileList.add(file);
                    }
                }
            }
        }
        return mMediaFileList;
    }

    public List<File> getMediaFolderByRootPathWithDB(String sdFilePath) {
        // This returns a copy of the shared static list, taken under the lock. The shared list is
        // rebuilt in place on every scanMediaDB call.
        synchronized (mCmdCountLck) {
            // sdFilePath must not be null; any value other than MemoryManager.SD selects the HW
            // list.
            if (sdFilePath.equals(MemoryManager.SD)) {
                return new ArrayList<File>(gSDMediaFilePathList);
            } else {
                return new ArrayList<File>(gHWMediaFilePathList);
            }
        }
    }
    /**
     * Unlike the copying getter above, this returns the static list itself, so a caller holding it
     * sees it cleared and refilled by the next scan.
     */
    public List<File> getMediaFolderByRootPathWithDBMissUpload(String sdFilePath) {
        synchronized (mCmdCountLck) {
            if (sdFilePath.equals(MemoryManager.SD)) {
                return gSDMediaFilePathListMissUpload;
            } else {
                return gHWMediaFilePathListMissUpload;
            }
        }
    }

    /**
     * Synchronized on this instance rather than mCmdCountLck; removeUnuploadFile holds the same
     * monitor while it fills these lists.
     */
    public synchronized List<File> getMediaFolderByRootPathWithDBForUpload(String sdFilePath) {

        if (sdFilePath.equals(MemoryManager.SD)) {
            return gSDMediaFilePathListForUpload;
        } else {
            return gHWMediaFilePathListForUpload;
        }
    }

    public void scanMediaDB() {
        // An empty list stays visible to readers until the new list is assigned below. During a
        // scan they may therefore see no files.
        gAllMediaFileList = new ArrayList<String>();
        ArrayList<String> mediaFilePathList = new ArrayList<String>();
        // Sets, so that several files in one folder give a single folder entry.
        HashSet<String> SDMediaFilePathSet = new HashSet<String>();
        HashSet<String> HWMediaFilePathList = new HashSet<String>();

        Cursor cursor = null;
        try {
            cursor = FileUtil.getPhotosCursorByMediaDB(
                    DlnaApplication.getDlnaApplicationContext());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The MIME check is a substring search: a type is accepted when it occurs
                    // anywhere in MIME_MAP, for example image/png.
                    if (cursor.getString(MIME_TYPE) != null
                            && MIME_MAP.indexOf(cursor.getString(MIME_TYPE)) > -1) {
                        String strFilePath = cursor.getString(FILE_PTAH);
                        // Only paths under the SD card root or the HW user data root are kept;
                        // other paths are dropped.
                        if (strFilePath.startsWith(MemoryManager.SDCard_PATH)
                                || strFilePath.startsWith(MemoryManager.getHWUserData())) {
                            mediaFilePathList.add(strFilePath);
                        }
                    }
                }
                // Each cursor is closed before the variable is reassigned. The finally block
                // covers the cursor assigned last, which is the one still open if a loop throws.
                cursor.close();
            }
            cursor = FileUtil.getVideoCursorByMediaDB(
                    DlnaApplication.getDlnaApplicationContext());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getString(MIME_TYPE) != null
                            && MIME_MAP.indexOf(cursor.getString(MIME_TYPE)) > -1) {
                        String strFilePath = cursor.getString(FILE_PTAH);
                        if (strFilePath.startsWith(MemoryManager.SDCard_PATH)
                                || strFilePath.startsWith(MemoryManager.getHWUserData())) {
                            mediaFilePathList.add(strFilePath);
                        }
                    }
                }
                cursor.close();
            }
            cursor = FileUtil.getAudioCursorByMediaDB(
                    DlnaApplication.getDlnaApplicationContext());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getString(MIME_TYPE) != null
                            && MIME_MAP.indexOf(cursor.getString(MIME_TYPE)) > -1) {
                        String strFilePath = cursor.getString(FILE_PTAH);
                        if (strFilePath.startsWith(MemoryManager.SDCard_PATH)
                                || strFilePath.startsWith(MemoryManager.getHWUserData())) {
                            mediaFilePathList.add(strFilePath);
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        String[] folderNameArr = null;
        File file = null;
        for (String filePath : mediaFilePathList) {
            folderNameArr = filePath.split("/");
            file = new File(filePath);
            // Files deleted since the media DB indexed them are left out of the folder sets but
            // stay in mediaFilePathList.
            if (file.exists()) {
                // A path counts as SD when MemoryManager.SD occurs anywhere in it, not only as a
                // prefix; every other path goes to the HW set.
                if (filePath.indexOf(MemoryManager.SD) > -1) {
                    if (folderNameArr.length == ROOT_PATH_SIZE) {
                        SDMediaFilePathSet.add(filePath);
                    } else {
                        SDMediaFilePathSet.add(file.getParent());
                    }
                } else {
                    if (folderNameArr.length == ROOT_PATH_SIZE) {
                        HWMediaFilePathList.add(filePath);
                    } else {
                        HWMediaFilePathList.add(file.getParent());
                    }
                }
            }
        }
        // Assigned before removeUnuploadFile runs, because the upload counts it calls read
        // gAllMediaFileList.
        gAllMediaFileList = mediaFilePathList;
        synchronized (mCmdCountLck) {
            // Cleared and refilled under the lock, so the copying getter never sees a half-built
            // list.
            gSDMediaFilePathList.clear();
            gHWMediaFilePathList.clear();

            Iterator<String> iterator = SDMediaFilePathSet.iterator();
            String SDfilePaht = null;
            while (iterator.hasNext()) {
                SDfilePaht = iterator.next();
                gSDMediaFilePathList.add(new File(SDfilePaht));
            }

            iterator = HWMediaFilePathList.iterator();
            String HWfilePaht = null;
            while (iterator.hasNext()) {
                HWfilePaht = iterator.next();
                gHWMediaFilePathList.add(new File(HWfilePaht));
            }
        }
        // Rebuilds the ForUpload lists from the folder lists filled just above.
        removeUnuploadFile();
        synchronized (mCmdCountLck) {
            gSDMediaFilePathListMissUpload.clear();
            gHWMediaFilePathListMissUpload.clear();
            Iterator<String> iterator = null;
            String sdPath = MemoryManager.getSdcardStoragePath();
            // When the SD card storage path is the primary external storage, the upload folder is
            // dropped from the SD side and the HW side is copied whole; otherwise the HW side
            // drops it and the SD side is copied whole.
            if (sdPath.equals(Environment.getExternalStorageDirectory().toString())) {
                iterator = SDMediaFilePathSet.iterator();
                String SDfilePaht = null;
                while (iterator.hasNext()) {
                    SDfilePaht = iterator.next();
                    // Exact string match against UPLOAD_FOLDER, so its subfolders are still kept.
                    if (!SDfilePaht.equals(XMLManager.UPLOAD_FOLDER)) {
                        gSDMediaFilePathListMissUpload.add(new File(SDfilePaht));
                    }
                }
                gHWMediaFilePathListMissUpload.addAll(gHWMediaFilePathList);
            } else {
                iterator = HWMediaFilePathList.iterator();
                String HWfilePaht = null;
                while (iterator.hasNext()) {
                    HWfilePaht = iterator.next();
                    if (!HWfilePaht.equals(XMLManager.UPLOAD_FOLDER)) {
                        gHWMediaFilePathListMissUpload.add(new File(HWfilePaht));
                    }
                }
                gSDMediaFilePathListMissUpload.addAll(gSDMediaFilePathList);
            }
        }

    }
    /**
     * For each root, first keeps entries whose FileUtil upload style is 0 or higher, then drops
     * folders in which getMediaFileNumbersByPathWithDBForUpload counts no file. Plain files, such
     * as root-level entries, skip the second check.
     */
    private synchronized void removeUnuploadFile() {
        gSDMediaFilePathListForUpload.clear();
        gHWMediaFilePathListForUpload.clear();
        ArrayList<File> tempList = new ArrayList<File>();
        ArrayList<File> fileList = new ArrayList<File>();
        // Works on a copy of the folder list, so the static list is only read here.
        fileList.addAll(gSDMediaFilePathList);
        int fileStyle = -1;
        for (File sdFile : fileList) {
            fileStyle = FileUtil.getUploadFileStyle(sdFile);
            if (fileStyle > -1) {
                tempList.add(sdFile);
            }
        }
        for (File sdFileForUpload : tempList) {
            if (sdFileForUpload.isDirectory()) {
                int fileNumbers = getMediaFileNumbersByPathWithDBForUpload(
                        sdFileForUpload.getAbsolutePath());
                if (fileNumbers == 0) {
                    continue;
                }
            }
            gSDMediaFilePathListForUpload.add(sdFileForUpload);
        }

        fileList.clear();
        tempList.clear();
        fileList.addAll(gHWMediaFilePathList);
        fileStyle = -1;
        for (File hwFile : fileList) {
            fileStyle = FileUtil.getUploadFileStyle(hwFile);
            if (fileStyle > -1) {
                tempList.add(hwFile);
            }
        }
        for (File hwFileForUpload : tempList) {
            if (hwFileForUpload.isDirectory()) {
                int fileNumbers = getMediaFileNumbersByPathWithDBForUpload(
                        hwFileForUpload.getAbsolutePath());
                if (fileNumbers == 0) {
                    continue;
                }
            }
            gHWMediaFilePathListForUpload.add(hwFileForUpload);
        }
    }

    /**
     * Counts files from the last scan whose parent path equals sdFilePath exactly, so only direct
     * children count: with "/a/b/c.mp3" indexed, "/a/b" gives 1 and "/a" gives 0. Files missing on
     * disk are not counted.
     */
    public int getMediaFileNumbersByPathWithDB(String sdFilePath) {
        int fileNumbers = 0;
        List<String> tempList = new ArrayList<String>();
        // Snapshot of the list current at call time; a scan that swaps in a new list meanwhile is
        // not seen by this call.
        tempList.addAll(gAllMediaFileList);
        File file = null;
        for (String mediaFilePath : tempList) {
            file = new File(mediaFilePath);
            if (file.exists()) {
                if (file.getParent().equals(sdFilePath)) {
                    fileNumbers += 1;
                }
            }
        }
        return fileNumbers;
    }

    /**
     * Same count as above, but only for files whose upload style is above zero; a style of 0 or -1
     * is left out.
     */
    public int getMediaFileNumbersByPathWithDBForUpload(String sdFilePath) {
        int fileNumbers = 0;
        List<String> tempList = new ArrayList<String>();
        tempList.addAll(gAllMediaFileList);
        File file = null;
        for (String mediaFilePath : tempList) {
            file = new File(mediaFilePath);
            if (file.exists()) {
                if (file.getParent().equals(sdFilePath)) {
                    int fileStyle = FileUtil.getUploadFileStyle(file);
                    if (fileStyle > 0) {
                        fileNumbers += 1;
                    }
                }
            }
        }
        return fileNumbers;
    }

    /**
     * Returns new File objects for the direct children of sdFilePath that exist on disk, in scan
     * order.
     */
    public List<File> getMediaFileByPathWithDB(String sdFilePath) {
        List<File> list = new ArrayList<File>();
        List<String> tempList = new ArrayList<String>();
        tempList.addAll(gAllMediaFileList);
        File file = null;
        for (String mediaFilePath : tempList) {
            file = new File(mediaFilePath);
            if (file.exists()) {
                if (file.getParent().equals(sdFilePath)) {
                    list.add(new File(mediaFilePath));
                }
            }
        }
        return list;
    }

    public List<File> getMediaFileByPathWithDBForUpload(String sdFilePath) {
        List<File> list = new ArrayList<File>();
        List<String> tempList = new ArrayList<String>();
        tempList.addAll(gAllMediaFileList);
        File file = null;
        for (String mediaFilePath : tempList) {
            file = new File(mediaFilePath);
            if (file.exists()) {
                if (file.getParent().equals(sdFilePath)) {
                    int fileStyle = FileUtil.getUploadFileStyle(file);
                    if (fileStyle > 0) {
                        list.add(new File(mediaFilePath));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Like getMediaFileByPathWithDB but returns path strings, and the isFile check leaves out
     * directories.
     */
    public List<String> getMediaFilePathByPathWithDB(String sdFilePath) {
        List<String> list = new ArrayList<String>();
        List<String> tempList = new ArrayList<String>();
        tempList.addAll(gAllMediaFileList);
        File file = null;
        for (String mediaFilePath : tempList) {
            file = new File(mediaFilePath);
            if (file.exists()) {
                if (file.getParent().equals(sdFilePath)) {
                    if (file.isFile())
                        list.add(mediaFilePath);
                }
            }
        }
        return list;
    }
    /**
     * Path strings of direct children with an upload style above zero; unlike the non-upload
     * variant there is no isFile check.
     */
    public List<String> getMediaFilePathByPathWithDBForUpload(String sdFilePath) {
        List<String> list = new ArrayList<String>();
        List<String> tempList = new ArrayList<String>();
        tempList.addAll(gAllMediaFileList);
        File file = null;
        for (String mediaFilePath : tempList) {
            file = new File(mediaFilePath);
            if (file.exists()) {
                if (file.getParent().equals(sdFilePath)) {
                    int fileStyle = FileUtil.getUploadFileStyle(file);
                    if (fileStyle > 0) {
                        list.add(mediaFilePath);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Counts keys of gShareFileList whose parent equals sdFilePath and which are not directories.
     * A key for a missing file counts too, because isDirectory is false for it.
     */
    public int getSharedMediaFileNumbersByPath(String sdFilePath) {
        int fileNumbers = 0;

        // ConcurrentHashMap key-set iteration is weakly consistent: it may or may not reflect
        // concurrent changes, and it does not throw ConcurrentModificationException.
        Set<String> keySet = gShareFileList.keySet();
        File file = null;
        for (String strMediaFilePath : keySet) {
            file = new File(strMediaFilePath);
            if (file.getParent().equals(sdFilePath)) {
                if (file.isDirectory() == false) {
                    fileNumbers += 1;
                }
            }
        }
        if (fileNumbers < 0) {
            fileNumbers = 0;
        }
        return fileNumbers;
    }

    /**
     * Compares two share maps by key set only, so maps with the same paths but different Integer
     * values count as equal. Two nulls are equal, a single null is not, and the same instance
     * returns true at once.
     */
    public static boolean equalsTwoShareFileList(
            ConcurrentHashMap<String, Integer> first, ConcurrentHashMap<String, Integer> second) {
        if (first == null && second == null) {
            return true;
        }

        if ((first == null && second != null) || (first != null && second == null)) {
            return false;
        }

        if (first == second) {
            return true;
        } else {
            // Both directions are checked, so an extra key on either side makes the result false.
            Iterator<String> ite = first.keySet().iterator();
            String strKey = null;
            while (ite.hasNext()) {
                strKey = ite.next();
                if (second.containsKey(strKey) == false) {
                    return false;
                }
            }

            ite = second.keySet().iterator();
            strKey = null;
            while (ite.hasNext()) {
                strKey = ite.next();
                if (first.containsKey(strKey) == false) {
                    return false;
                }
            }
        }
        return true;
    }
}
