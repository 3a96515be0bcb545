package com.huawei.android.dlna.downloader;

/**
 * The status of the download task.
 */
public enum DownloadStatus {
	/**
	 * downloading 
	 */
    DOWNLOADING, 
    
    /**
	 * download complete
	 */
    COMPLETE, 

    /**
     * download failure
     */
    FAILED, 

    /**
	 * download cancel
	 */
    CANCELED, 
    
    /**
	 * download wait
	 */
    WAITING 
}
