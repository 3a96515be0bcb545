package com.huawei.android.dlna.downloader;

import android.os.Handler;
import android.os.Message;

/**
 * Runnable that posts a single DOWNLOAD_COMPLETED message to the given handler.
 */
class DownloadTask$2 implements Runnable {
	final DownloadTask this$0;
	final Handler val$msgHandler;

	DownloadTask$2(DownloadTask downloadtask, Handler handler) {
        this$0 = downloadtask;
        val$msgHandler = handler;
    }

    @Override
    public void run() {
        // Message.obtain reuses pooled messages; the payload is in obj, not what.
        Message completeMsg = Message.obtain();
        completeMsg.obj = DownloadMessage.DOWNLOAD_COMPLETED;
        val$msgHandler.sendMessage(completeMsg);
    }
}
