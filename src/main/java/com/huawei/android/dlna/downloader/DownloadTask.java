package com.huawei.android.dlna.downloader;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.cybergarage.upnp.Device;

/**
 * One download of an item's resource into the target file: an HTTP GET of its res URL from the
 * server, or the copy of a file:// cache file. The transfer runs on its own thread and reports to
 * a Handler on the main thread with DownloadMessage; the handler tells the status listeners, so
 * they are called on the main thread.
 */
public class DownloadTask {

    /**
     * Told of progress (DOWNLOADING) and of the end of the transfer (COMPLETE or FAILED; a
     * cancelled transfer ends as FAILED so the listener frees its slot).
     */
    public interface StatusChangedListener {
        boolean onStatusChanged(DownloadStatus stat, DownloadTask task);
    }

    private static final int BUFFER_SIZE = 8192;

    /**
     * Least time in ms between two progress messages.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private static final int HTTP_TIMEOUT = 30000;

    private static final String FILE_SCHEME = "file";

    private Device mFromDev;

    private volatile long mFileTotLength;

    private String mTargetFileName;

    private Uri mSrcUri;

    private String mUpnpClass;

    private volatile DownloadStatus mStatus = DownloadStatus.WAITING;

    private volatile long mProgress = 0;

    private volatile boolean mCanceled = false;

    /**
     * Set once the transfer has opened the target file, so a failure removes only a file it wrote.
     */
    private boolean mTargetOpened = false;

    private ArrayList<StatusChangedListener> mListeners = new ArrayList<StatusChangedListener>();

    /**
     * Receives the DownloadMessage of the transfer thread on the main thread and passes it on to
     * the listeners.
     */
    private Handler mMsgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch ((DownloadMessage) msg.obj) {
            case UPDATE_PGROGRESS:
                if (getStatus() == DownloadStatus.DOWNLOADING) {
                    notifyListeners(DownloadStatus.DOWNLOADING);
                }
                break;
            case DOWNLOAD_COMPLETED:
                notifyListeners(getStatus() == DownloadStatus.COMPLETE ? DownloadStatus.COMPLETE
                        : DownloadStatus.FAILED);
                break;
            case DOWNLOAD_ERROR:
            default:
                notifyListeners(DownloadStatus.FAILED);
                break;
            }
        }
    };

    public DownloadTask(Device fromDev, long fileLen, String targetFileName, Uri srcUri,
            String upnpClass) {
        mFromDev = fromDev;
        mFileTotLength = fileLen;
        mTargetFileName = targetFileName;
        mSrcUri = srcUri;
        mUpnpClass = upnpClass;
    }

    public DownloadTask(Device fromDev, long fileLen, String targetFileName, Uri srcUri) {
        this(fromDev, fileLen, targetFileName, srcUri, null);
    }

    public void addStatusListener(StatusChangedListener l) {
        synchronized (mListeners) {
            mListeners.add(l);
        }
    }

    /**
     * Sets DOWNLOADING and starts the transfer thread.
     */
    public synchronized void start() {
        mStatus = DownloadStatus.DOWNLOADING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (transfer()) {
                    new CompletionNotifier(mMsgHandler).run();
                } else {
                    // A cancelled or failed transfer leaves no partial file behind.
                    if (mTargetOpened) {
                        new File(mTargetFileName).delete();
                    }
                    endTransfer(DownloadStatus.FAILED);
                    sendMessage(DownloadMessage.DOWNLOAD_ERROR);
                }
            }
        }, "DownloadTask").start();
    }

    /**
     * Stops the transfer: a waiting task becomes CANCELED; a running one stays DOWNLOADING for its
     * caller to mark, and its transfer thread ends it as FAILED unless the caller set another end
     * status. The transfer thread removes the partial file.
     */
    public synchronized void cancel() {
        mCanceled = true;
        if (mStatus == DownloadStatus.WAITING) {
            mStatus = DownloadStatus.CANCELED;
        }
    }

    public DownloadStatus getStatus() {
        return mStatus;
    }

    public synchronized void setStatus(DownloadStatus status) {
        mStatus = status;
    }

    /**
     * The target path, which the lists show by its last part.
     */
    public String getTaskName() {
        return mTargetFileName;
    }

    public String getTargetFileName() {
        return mTargetFileName;
    }

    public String getDeviceName() {
        if (mFromDev == null) {
            return "";
        }
        return mFromDev.getFriendlyName();
    }

    public long getFileTotLength() {
        return mFileTotLength;
    }

    public long getProgress() {
        return mProgress;
    }

    /**
     * Copies the source to the target file; true when all of it arrived and the task was not
     * cancelled.
     */
    private boolean transfer() {
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection conn = null;
        long contentLength = -1;
        try {
            if (FILE_SCHEME.equals(mSrcUri.getScheme())) {
                in = new FileInputStream(mSrcUri.getPath());
            } else {
                conn = (HttpURLConnection) new URL(mSrcUri.toString()).openConnection();
                conn.setConnectTimeout(HTTP_TIMEOUT);
                conn.setReadTimeout(HTTP_TIMEOUT);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                contentLength = conn.getContentLengthLong();
                if (contentLength > 0) {
                    mFileTotLength = contentLength;
                }
                in = conn.getInputStream();
            }
            out = new FileOutputStream(mTargetFileName);
            mTargetOpened = true;
            byte[] buf = new byte[BUFFER_SIZE];
            long lastReport = 0;
            int n;
            while (!mCanceled && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                mProgress += n;
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL) {
                    lastReport = now;
                    sendMessage(DownloadMessage.UPDATE_PGROGRESS);
                }
            }
            out.close();
            out = null;
            if (mCanceled || (contentLength > 0 && mProgress != contentLength)) {
                return false;
            }
            return endTransfer(DownloadStatus.COMPLETE);
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Moves a running task to its end status; a task cancelled or forced to another status keeps
     * it. Returns false when the task was no longer running.
     */
    private synchronized boolean endTransfer(DownloadStatus stat) {
        if (mStatus != DownloadStatus.DOWNLOADING) {
            return false;
        }
        mStatus = stat;
        return true;
    }

    private void sendMessage(DownloadMessage what) {
        Message msg = Message.obtain();
        msg.obj = what;
        mMsgHandler.sendMessage(msg);
    }

    private void notifyListeners(DownloadStatus stat) {
        ArrayList<StatusChangedListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<StatusChangedListener>(mListeners);
        }
        for (StatusChangedListener l : listeners) {
            l.onStatusChanged(stat, this);
        }
    }

    /**
     * Runnable that posts a single DOWNLOAD_COMPLETED message to the given handler.
     */
    private static class CompletionNotifier implements Runnable {
        final Handler msgHandler;

        CompletionNotifier(Handler handler) {
            msgHandler = handler;
        }

        @Override
        public void run() {
            // Message.obtain reuses pooled messages; the payload is in obj, not what.
            Message completeMsg = Message.obtain();
            completeMsg.obj = DownloadMessage.DOWNLOAD_COMPLETED;
            msgHandler.sendMessage(completeMsg);
        }
    }
}
