/*
 * Lifecycle states of an upload: ongoing, complete, failed, canceled, or waiting.
 */
package com.huawei.android.dlna.uploader;

public enum UploadStatus {     
	ONGOING, COMPLETE, FAILED, CANCELED, WAITING 
	}
