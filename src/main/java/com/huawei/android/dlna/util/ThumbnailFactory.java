package com.huawei.android.dlna.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton background loader of list thumbnails. One worker thread takes the queued items in
 * order, loads each item's icon URL (from the cache directory when it was loaded before, where it
 * is then kept as a TN_MEDIA_ file) and hands the bitmap, or null when there is none, to the
 * registered listener that queued the item, on the worker thread.
 */
public class ThumbnailFactory {
    /**
     * Receives the finished thumbnails on the worker thread.
     */
    public interface BitmapCreateListener {
        boolean onBitmapReady(ListItemInfo info, Bitmap bitmap);
    }

    private static ThumbnailFactory sInstance;

    private final LinkedList<BitmapTask> mTasks = new LinkedList<BitmapTask>();

    private final List<BitmapCreateListener> mListeners = new CopyOnWriteArrayList<BitmapCreateListener>();

    private final Thread mWorker;

    private volatile boolean mRunning = true;

    private static class BitmapTask {
        final Context mContext;

        final ListItemInfo mItem;

        BitmapTask(Context context, ListItemInfo item) {
            mContext = context;
            mItem = item;
        }
    }

    private ThumbnailFactory() {
        mWorker = new Thread("ThumbnailFactory") {
            @Override
            public void run() {
                while (mRunning) {
                    BitmapTask task = takeTask();
                    if (task != null) {
                        deliver(task, createBitmap(task));
                    }
                }
            }
        };
        mWorker.start();
    }

    public static synchronized ThumbnailFactory getInstance() {
        if (sInstance == null) {
            sInstance = new ThumbnailFactory();
        }
        return sInstance;
    }

    public static synchronized void destroyInstance() {
        if (sInstance != null) {
            sInstance.stop();
            sInstance = null;
        }
    }

    public void addBitmapListener(ThumbnailFactory.BitmapCreateListener l) {
        if (l != null && !mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public void removeBitmapListener(ThumbnailFactory.BitmapCreateListener l) {
        mListeners.remove(l);
    }

    public void addBitmapTask(Context context, ListItemInfo item) {
        synchronized (mTasks) {
            mTasks.addLast(new BitmapTask(context, item));
            mTasks.notify();
        }
    }

    public void addBitmapTaskToFirstPos(Context context, ListItemInfo item) {
        synchronized (mTasks) {
            mTasks.addFirst(new BitmapTask(context, item));
            mTasks.notify();
        }
    }

    public void clearBitmapTask() {
        synchronized (mTasks) {
            mTasks.clear();
        }
    }

    private void stop() {
        mRunning = false;
        clearBitmapTask();
        mListeners.clear();
        mWorker.interrupt();
    }

    private BitmapTask takeTask() {
        synchronized (mTasks) {
            while (mRunning && mTasks.isEmpty()) {
                try {
                    mTasks.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return mTasks.isEmpty() ? null : mTasks.removeFirst();
        }
    }

    private Bitmap createBitmap(BitmapTask task) {
        ListItemInfo item = task.mItem;
        String url = item.getIconUri();
        // Items without a picture carry a type word ("audio", "image", ...) instead of a URL.
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        String cacheName = null;
        if (item.getDevice() != null && item.getItemNode() != null) {
            cacheName = Util.setCacheFileName(item.getDevice().getFriendlyName(),
                    item.getItemName(), item.getItemNode().getID());
            Bitmap cached = Util.getBitmapFromCache(task.mContext, cacheName, false);
            if (cached != null) {
                return cached;
            }
        }
        Bitmap bitmap = Util.getWebPhoto(url);
        if (bitmap != null && cacheName != null) {
            saveToCache(task.mContext, cacheName, bitmap);
        }
        return bitmap;
    }

    private static void saveToCache(Context context, String fileName, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(context.getCacheDir(), fileName));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Not cached; the bitmap is still handed on.
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Hands the bitmap to the listener that queued the task (the calling activity). A bitmap whose
     * listener is gone is recycled.
     */
    private void deliver(BitmapTask task, Bitmap bitmap) {
        if (mRunning && task.mContext instanceof BitmapCreateListener
                && mListeners.contains(task.mContext)) {
            ((BitmapCreateListener) task.mContext).onBitmapReady(task.mItem, bitmap);
        } else {
            Util.recycleBitmap(bitmap);
        }
    }
}
