package com.huawei.android.dlna.downloader;

/**
 * The message used in the download sample, you can register a handler to get
 * it.
 */
public enum DownloadMessage {
	/**
	 * Update progress.
	 */
    UPDATE_PGROGRESS,

    /**
     * Download completed.
     */
    DOWNLOAD_COMPLETED,

    /**
     * Error happened when download.
     */
    DOWNLOAD_ERROR,
}
