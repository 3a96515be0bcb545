package com.huawei.android.dlna.uploader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.std.av.server.action.CreateObjectAction;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.XML;

/**
 * One upload of a local file to a media server: CreateObject on the server's ContentDirectory with
 * the file's DIDL-Lite item, then an HTTP POST of the file to the importUri the server returns. It
 * runs on its own thread and reports to a Handler on the main thread with UploadMessage; the
 * handler tells the status listeners, so they are called on the main thread.
 */
public class UploadTask {

    /**
     * Told of progress (ONGOING) and of the end of the upload (COMPLETE or FAILED; a cancelled
     * upload ends as FAILED so the listener frees its slot).
     */
    public interface UploadStatusListener {
        boolean onStatusChanged(UploadStatus stat, UploadTask task);
    }

    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";

    private static final String CREATE_OBJECT = "CreateObject";

    /**
     * The item is offered to any container; the server places it by its class.
     */
    private static final String ANY_CONTAINER = "DLNA.ORG_AnyContainer";

    private static final String DIDL_LITE_HEADER = "<DIDL-Lite"
            + " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";

    private static final String DIDL_LITE_FOOTER = "</DIDL-Lite>";

    private static final String ORG_PN = "DLNA.ORG_PN=";

    private static final int BUFFER_SIZE = 8192;

    /**
     * Least time in ms between two progress messages.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private static final int HTTP_TIMEOUT = 30000;

    /**
     * MIME types of the files the upload screens offer, by extension.
     */
    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("3g2", "video/3gpp2");
    }

    private Device mDms;

    private String mSrcFileName;

    private long mFileTotLength;

    private volatile UploadStatus mStatus = UploadStatus.WAITING;

    private volatile long mProgress = 0;

    private volatile boolean mCanceled = false;

    private volatile int mFailedUploadFileCount = 0;

    private ArrayList<UploadStatusListener> mListeners = new ArrayList<UploadStatusListener>();

    /**
     * Receives the UploadMessage of the upload thread on the main thread and passes it on to the
     * listeners.
     */
    private Handler mMsgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch ((UploadMessage) msg.obj) {
            case UPDATE_PGROGRESS:
                if (getStatus() == UploadStatus.ONGOING) {
                    notifyListeners(UploadStatus.ONGOING);
                }
                break;
            case UPLOAD_COMPLETED:
                notifyListeners(UploadStatus.COMPLETE);
                break;
            case UPLOAD_ERROR:
            default:
                notifyListeners(UploadStatus.FAILED);
                break;
            }
        }
    };

    public UploadTask(Device dms, String filePath) {
        mDms = dms;
        mSrcFileName = filePath;
        mFileTotLength = new File(filePath).length();
    }

    public void addStatusListener(UploadStatusListener l) {
        synchronized (mListeners) {
            mListeners.add(l);
        }
    }

    /**
     * Sets ONGOING and starts the upload thread.
     */
    public synchronized void start() {
        mStatus = UploadStatus.ONGOING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (upload() && endUpload(UploadStatus.COMPLETE)) {
                    sendMessage(UploadMessage.UPLOAD_COMPLETED);
                } else {
                    if (!mCanceled) {
                        mFailedUploadFileCount++;
                    }
                    endUpload(UploadStatus.FAILED);
                    sendMessage(UploadMessage.UPLOAD_ERROR);
                }
            }
        }, "UploadTask").start();
    }

    /**
     * Stops the upload; an ongoing or waiting task becomes CANCELED.
     */
    public synchronized void cancel() {
        mCanceled = true;
        if (mStatus == UploadStatus.ONGOING || mStatus == UploadStatus.WAITING) {
            mStatus = UploadStatus.CANCELED;
        }
    }

    public UploadStatus getStatus() {
        return mStatus;
    }

    public synchronized void setStatus(UploadStatus status) {
        mStatus = status;
    }

    public String getTaskName() {
        return mSrcFileName;
    }

    public String getSrcFileName() {
        return mSrcFileName;
    }

    public String getDeviceName() {
        return mDms.getFriendlyName();
    }

    public long getFileTotLength() {
        return mFileTotLength;
    }

    public long getProgress() {
        return mProgress;
    }

    public int getFailedUploadFileCount() {
        return mFailedUploadFileCount;
    }

    /**
     * CreateObject, then the transfer to the importUri; true when the server took the whole file.
     */
    private boolean upload() {
        File file = new File(mSrcFileName);
        String mimeType = getMimeType(file.getName());
        Service service = mDms.getService(CONTENT_DIRECTORY);
        if (service == null) {
            return false;
        }
        Action action = service.getAction(CREATE_OBJECT);
        if (action == null) {
            return false;
        }
        action.setArgumentValue(CreateObjectAction.CONTAINER_ID, ANY_CONTAINER);
        action.setArgumentValue(CreateObjectAction.ELEMENTS, makeElements(file, mimeType));
        if (!action.postControlAction()) {
            return false;
        }
        String importUri = getImportUri(action.getArgumentValue(CreateObjectAction.RESULT));
        if (importUri == null || mCanceled) {
            return false;
        }
        return transfer(file, mimeType, importUri);
    }

    /**
     * The DIDL-Lite item of the file: title, class by MIME type, and a res with its protocolInfo
     * and size.
     */
    private String makeElements(File file, String mimeType) {
        String title = file.getName();
        int idx = title.lastIndexOf('.');
        if (idx > 0) {
            title = title.substring(0, idx);
        }
        StringBuffer buf = new StringBuffer();
        buf.append(DIDL_LITE_HEADER);
        buf.append("<item id=\"\" parentID=\"" + ANY_CONTAINER + "\" restricted=\"0\">");
        buf.append("<dc:title>" + XML.escapeXMLChars(title) + "</dc:title>");
        buf.append("<upnp:class>" + getUPnPClass(mimeType) + "</upnp:class>");
        buf.append("<res protocolInfo=\"" + getProtocolInfo(mimeType) + "\" size=\""
                + mFileTotLength + "\"></res>");
        buf.append("</item>");
        buf.append(DIDL_LITE_FOOTER);
        return buf.toString();
    }

    /**
     * The importUri of the res of the item that CreateObject returned; null if there is none.
     */
    private String getImportUri(String result) {
        if (result == null || result.length() == 0) {
            return null;
        }
        Node root;
        try {
            root = UPnP.getXMLParser().parse(result);
        } catch (ParserException e) {
            return null;
        }
        if (root == null) {
            return null;
        }
        Node item = root.getNode("item");
        if (item == null) {
            return null;
        }
        Node res = item.getNode("res");
        if (res == null) {
            return null;
        }
        String importUri = res.getAttributeValue("importUri");
        if (importUri == null || importUri.length() == 0) {
            return null;
        }
        return importUri;
    }

    /**
     * HTTP POST of the file's bytes to the importUri with its MIME type and length.
     */
    private boolean transfer(File file, String mimeType, String importUri) {
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection conn = null;
        try {
            in = new FileInputStream(file);
            conn = (HttpURLConnection) new URL(importUri).openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT);
            conn.setReadTimeout(HTTP_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", mimeType);
            conn.setFixedLengthStreamingMode(mFileTotLength);
            out = conn.getOutputStream();
            byte[] buf = new byte[BUFFER_SIZE];
            long lastReport = 0;
            int n;
            while (!mCanceled && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                mProgress += n;
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL) {
                    lastReport = now;
                    sendMessage(UploadMessage.UPDATE_PGROGRESS);
                }
            }
            if (mCanceled) {
                return false;
            }
            out.close();
            out = null;
            int code = conn.getResponseCode();
            return code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            if (conn != null) {
                // Disconnecting drops a body left unfinished by a cancel or an error.
                conn.disconnect();
            }
        }
    }

    /**
     * Moves an ongoing task to its end status; a task cancelled or forced to another status keeps
     * it. Returns false when the task was no longer ongoing.
     */
    private synchronized boolean endUpload(UploadStatus stat) {
        if (mStatus != UploadStatus.ONGOING) {
            return false;
        }
        mStatus = stat;
        return true;
    }

    private static String getMimeType(String fileName) {
        String mimeType = null;
        int idx = fileName.lastIndexOf('.');
        if (idx != -1) {
            mimeType = MIME_TYPES.get(fileName.substring(idx + 1).toLowerCase());
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    private static String getUPnPClass(String mimeType) {
        if (mimeType.startsWith("image/")) {
            return "object.item.imageItem";
        } else if (mimeType.startsWith("audio/")) {
            return "object.item.audioItem";
        } else if (mimeType.startsWith("video/")) {
            return "object.item.videoItem";
        }
        return "object.item";
    }

    /**
     * "http-get:*:<MIME>:DLNA.ORG_PN=<profile>", the profile taken from the first protocolInfo
     * that a server of this app lists for the MIME type; without one the fourth field is "*".
     */
    private static String getProtocolInfo(String mimeType) {
        String profile = "*";
        for (String info : CreateObjectAction.mProtocolInfoStr) {
            int start = info.indexOf(ORG_PN);
            if (info.contains(":" + mimeType + ":") && start != -1) {
                start += ORG_PN.length();
                int end = info.indexOf(';', start);
                profile = ORG_PN + (end == -1 ? info.substring(start) : info.substring(start, end));
                break;
            }
        }
        return "http-get:*:" + mimeType + ":" + profile;
    }

    private void sendMessage(UploadMessage what) {
        Message msg = Message.obtain();
        msg.obj = what;
        mMsgHandler.sendMessage(msg);
    }

    private void notifyListeners(UploadStatus stat) {
        ArrayList<UploadStatusListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<UploadStatusListener>(mListeners);
        }
        for (UploadStatusListener l : listeners) {
            l.onStatusChanged(stat, this);
        }
    }
}
