/*
 * Message kinds for uploads: a progress update, completion, or an error.
 */
package com.huawei.android.dlna.uploader;

public enum UploadMessage {

	UPDATE_PGROGRESS, UPLOAD_COMPLETED, UPLOAD_ERROR
}
