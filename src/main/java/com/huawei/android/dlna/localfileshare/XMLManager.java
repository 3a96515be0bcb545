/*
 * Keeps the set of shared file paths in step with one XML file per storage root in the app's
 * private storage. The constructor records a file for each mounted root. readXML parses every file
 * into the shared map FileManager.gShareFileList through one reused SAXHandler, then expands
 * shared folders and adds the upload folder before saving. saveShareFileList writes the map back
 * per root and hands the list of plain files to the photo, video and audio directories of the
 * media server. Both public methods are synchronized on the instance, but the map itself is shared
 * static state.
 */
package com.huawei.android.dlna.localfileshare;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.ui.Loading;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.MemoryManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.cybergarage.upnp.std.av.server.MediaServer;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class XMLManager {

    /**
     * Created with mkdirs on every refresh and, with its media files, added to the shared map
     * whenever it is absent, so received files are shared without user action.
     */
    public static final String UPLOAD_FOLDER = Environment.getExternalStorageDirectory().toString() + "/DLNA/Received folder";

    /**
     * Set to true only at the end of readXML, after the list has been saved; volatile so other
     * threads see the change without taking the lock.
     */
    public static volatile boolean gReadXmlToListFlag = false; //Read the XML to the list sign

    private FileManager mFileManager;
    /**
     * Maps "rootPath:hash" keys to the file name "hash.xml"; e.g. a root whose hashCode is 41
     * gives the key "<root>:41" and the file "41.xml". Filled only in the constructor, so a
     * storage mounted later gets no file until a new XMLManager is built.
     */
    private HashMap<String, String> mShareFileXmlNames = null;
    private Context mContext = null;

    /**
     * Refers to the map held in FileManager.gShareFileList at construction, so changes made here
     * are seen through that field. Keys are file or folder paths; folders whose value is 1 have
     * their media files expanded into the map.
     */
    private ConcurrentHashMap<String, Integer> gShareFileList;
    /**
     * One instance parses every file, so readXML resets its root path before each parse.
     */
    private SAXHandler SAXHandler;

    public XMLManager() {
        mFileManager = new FileManager();
        mShareFileXmlNames = new HashMap<String, String>();
        mContext = DlnaApplication.getDlnaApplicationContext();
        gShareFileList = FileManager.gShareFileList;
        SAXHandler = new SAXHandler();

        // Must run after mContext and the map exist; readXML and saveShareFileList only visit the
        // roots recorded here.
        loadShareFileXmlNames();
    }

    /*
     *
     * read XML to List
     */
    public synchronized boolean readXML() {
        boolean bResult = true;

        Set<String> mFileMapKeySet = mShareFileXmlNames.keySet();
        for (String shareFileXmlKey : mFileMapKeySet) {
            InputStream inputStream = null;
            try {
                String strPath = mShareFileXmlNames.get(shareFileXmlKey);
                // openFileInput reads from the app's private files directory; a missing file, as
                // before the first save, throws, sets bResult to false and lets the other roots
                // still be read.
                inputStream = mContext.openFileInput(strPath);

                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader xmlreader = parser.getXMLReader();
                InputSource is = new InputSource(inputStream);
                // Only the text before the first colon is kept, which is the root path for keys
                // built in loadShareFileXmlNames.
                String[] strFileXmlKeys = shareFileXmlKey.split(":");
                String strFileXmlKeyStart = strFileXmlKeys[0];

                // Reset before setting the expected root, since the same handler instance parses
                // every file.
                SAXHandler.clearRootPath();
                SAXHandler.setShouldBeRootPath(strFileXmlKeyStart);
                xmlreader.setContentHandler(SAXHandler);
                xmlreader.parse(is);
            } catch (Exception e) {
                // Any failure, parse or I/O, is swallowed per file; the loop goes on and the
                // method still refreshes and saves below.
                bResult = false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // refresh the database of dynamic monitoring of the folder
        reflashShareList();
        // Saving after the refresh writes the expanded folders and the upload folder back to the
        // XML files and pushes the new list to the media server.
        saveShareFileList();

        // Set even when bResult is false, so the flag means a read was attempted, not that every
        // file parsed.
        gReadXmlToListFlag = true;

        return bResult;
    }

    /**
     * load Storage List
     */
    private synchronized void loadShareFileXmlNames() {
        boolean isSDMounted = MemoryManager.isMountedOrUnMounted(MemoryManager.SDCard_PATH, Environment.MEDIA_MOUNTED);
        if (isSDMounted) {
            // String.hashCode can be negative, so the file name may begin with a minus sign, e.g.
            // "-17.xml".
            int iSDCard_PATH_id = MemoryManager.SDCard_PATH.hashCode();
            mShareFileXmlNames.put(MemoryManager.SDCard_PATH + ":" + iSDCard_PATH_id, iSDCard_PATH_id + ".xml");
        }

        boolean isHWUserMounted = MemoryManager.isMountedOrUnMounted(MemoryManager.getHWUserData(), Environment.MEDIA_MOUNTED);
        if (isHWUserMounted) {
            int iHWUserData_id = MemoryManager.getHWUserData().hashCode();
            mShareFileXmlNames.put(MemoryManager.getHWUserData() + ":" + iHWUserData_id, iHWUserData_id + ".xml");
        }
    }

    /**
    * reflash Share List
    * @return whether the share list changed
    *
    */
    private boolean reflashShareList() {
        boolean mChangeFlag = false; // flag Folder Changes
        File mFile;

        // refresh folder to FileList Inside
        if (gShareFileList != null) {
            // The ConcurrentHashMap key set is weakly consistent, so putting children while
            // iterating throws no ConcurrentModificationException; children added now may or may
            // not be visited in this same pass.
            Set<String> mFolderSet = gShareFileList.keySet();
            for(String mFilePath : mFolderSet) {
                mFile = new File(mFilePath);
                // Only entries with value 1 are expanded; the null check avoids unboxing when a
                // key is removed by another thread between the two calls.
                if (gShareFileList.get(mFilePath) != null && gShareFileList.get(mFilePath) == 1) {
                    if (mFile.isDirectory()) {
                        // Each media path FileManager reports under the folder is added with value
                        // 1 unless it is already present, so existing values are kept.
                        List<String> mFileList = mFileManager.getMediaFilePathByPathWithDB(mFilePath);
                        for (String mSonFilePath : mFileList) {
                            if (!gShareFileList.containsKey(mSonFilePath)) {
                                gShareFileList.put(mSonFilePath, 1);
                                mChangeFlag = true;
                            }
                        }
                    }
                }
            }
        }

        // refresh upload folder; it must exist before its watch is set
        new File(UPLOAD_FOLDER).mkdirs();
        // When the map is null the upload branch is skipped by treating the folder as present.
        boolean mIsContainsFolder;
        if (gShareFileList != null) {
            mIsContainsFolder = gShareFileList.containsKey(UPLOAD_FOLDER);
        } else {
            mIsContainsFolder = true;
        }
        if (!mIsContainsFolder) {
            gShareFileList.put(UPLOAD_FOLDER, 1); // upload folder
            // Here every media path under the upload folder is put with value 1, overwriting any
            // existing value, unlike the folder loop above, which skips known keys.
            List<String> mFileList = mFileManager.getMediaFilePathByPathWithDB(UPLOAD_FOLDER);
            // update the database upload folder
            for (String mSonFilePath : mFileList) {
                gShareFileList.put(mSonFilePath, 1);
            }
            mChangeFlag = true;
        }

        // True when any folder child or the upload folder was added.
        return mChangeFlag;
    }

    /*
     * save ShareFileList
     */
    public synchronized void saveShareFileList() {
        // Nothing is written when the map is null, so the XML files keep their earlier contents.
        if (null == gShareFileList) {
            return;
        }

        // check storage files are new
        Set<String> mShareFilesSet = gShareFileList.keySet();
        // Children are added after the scan; a path found under two folders may appear twice in
        // mTemp, which is harmless since both puts store the same value 1.
        ArrayList<String> mTemp = new ArrayList<String>();
        for (String mShareFileName : mShareFilesSet) {
            File mFile = new File(mShareFileName);
            // Storage roots themselves are not expanded even when marked 1; only other folders
            // with value 1 are.
            if (mFile.isDirectory() && !mShareFileName.equals(MemoryManager.SDCard_PATH) && !mShareFileName.equals(MemoryManager.HWUserData)
                    && gShareFileList != null && gShareFileList.get(mShareFileName) != null && gShareFileList.get(mShareFileName) == 1) {
                // need to update the database
                List<String> mSonList = mFileManager.getMediaFilePathByPathWithDB(mShareFileName);
                for (String mSonName : mSonList) {
                    if (!gShareFileList.containsKey(mSonName)) {
                        mTemp.add(mSonName);
                    }
                }
            }
        }
        // update to the gShareFileList
        for (int n = 0; n < mTemp.size(); n++) {
            gShareFileList.put(mTemp.get(n), 1);
        }

        // the storage path should be removed
        if (gShareFileList.containsKey(MemoryManager.getHWUserData())) {
            gShareFileList.remove(MemoryManager.getHWUserData());
        }
        if (gShareFileList.containsKey(MemoryManager.SDCard_PATH)) {
            gShareFileList.remove(MemoryManager.SDCard_PATH);
        }

        // Each root gets its own file holding only the map keys that start with its path; the same
        // full map is passed each time.
        Set<String> mFileMapKeySet = mShareFileXmlNames.keySet();
        for (String shareFileXmlKey : mFileMapKeySet) {
            String strFileXmlName = mShareFileXmlNames.get(shareFileXmlKey);
            String[] strFileXmlKeys = shareFileXmlKey.split(":");
            String strFileXmlKeyStart = strFileXmlKeys[0];

            // writeXml throws RuntimeException on a serializer failure, which ends this save early
            // and skips the media server update and the observer refresh.
            String strFileShareText = writeXml(gShareFileList, strFileXmlKeyStart);
            Write(strFileXmlName, strFileShareText);
        }

        // Only non-directory entries reach the media server.
        ArrayList<String> mDMSList = shareListFromgShareFileList();

        // The media server is updated only when all three directories exist; otherwise the XML
        // files are still written and the observers refreshed.
        if (Loading.getPhotoDir() != null && Loading.getVideoDir() != null && Loading.getAudioDir() != null) {
            Loading.getPhotoDir().setSharedFileList(mDMSList);
            Loading.getVideoDir().setSharedFileList(mDMSList);
            Loading.getAudioDir().setSharedFileList(mDMSList);

            MediaServer.getInstance().getContentDirectory().immediateUpdate();
        }
        // Runs on every save that gets this far, whatever the state of the directories.
        DLNAServiceManager.refreshFileObserver();
    }

    /**
     * get File List From global Parameters
     * @return mList
     */
    private synchronized ArrayList<String> shareListFromgShareFileList() {

        ArrayList<String> mList = new ArrayList<String>();
        Set<String> mSet = gShareFileList.keySet();
        for (String mFileName : mSet) {
            File mFile = new File(mFileName);
            // isDirectory is false for paths that no longer exist, so deleted entries are still
            // listed.
            if (!mFile.isDirectory()) {
                mList.add(mFileName);
            }
        }

        return mList;
    }

    /**
     * write Xml File
     * @param mShareFileList
     * @param strKey
     * @return the XML text, or null if the map is null
     */
    private synchronized String writeXml(ConcurrentHashMap<String, Integer> mShareFileList, String strKey) {

        // The only caller in this class already returns on a null map.
        if (mShareFileList == null) {
            return null;
        }

        Set<String> mFileMapKeySet = mShareFileList.keySet();

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // Output shape, e.g. for root /sd: <fileShare><rootPath path="/sd"/><filePath
            // path="/sd/a.mp3" style="1"/>...</fileShare>, after an XML declaration marked
            // standalone.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "fileShare");
            serializer.startTag("", "rootPath");
            serializer.attribute("", "path", strKey);
            serializer.endTag("", "rootPath");
            for (String keySet : mFileMapKeySet) {
                // Matching is by string prefix of the root path, so each root's file holds only
                // paths that begin with it.
                if ( keySet == null || !keySet.startsWith(strKey) ) {
                    continue;
                }
                serializer.startTag("", "filePath");
                serializer.attribute("", "path", keySet);
                // A value removed between the two get calls is written as an empty style attribute
                // rather than failing.
                String value = (mShareFileList.get(keySet) != null ) ? mShareFileList.get(keySet).toString() : "";
                serializer.attribute("", "style", value);
                serializer.endTag("", "filePath");
            }
            serializer.endTag("", "fileShare");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            // Serializer errors are rethrown unchecked, so callers need no catch.
            throw new RuntimeException(e);
        }
    }

    /**
     * write a file in the app's private storage
     *
     * @param fileName
     * @param content
     * @return whether the file was written
     */
    private boolean Write(String fileName, String content) {
        boolean result = false;

        OutputStream outStream = null;
        try {
            // MODE_PRIVATE replaces any earlier content of the file.
            outStream = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(outStream);
            // A null content throws here and is caught, so the method returns false.
            writer.write(content);
            // Closing the writer flushes its buffer to outStream before result is set.
            writer.close();
            outStream.close();
            result = true;
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
        }
        // True only when the content was written and both closes inside the try succeeded.
        return result;
    }

}
