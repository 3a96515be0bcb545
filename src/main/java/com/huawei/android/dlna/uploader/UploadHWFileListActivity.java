/*
 * Internal user-data file list for upload: initializes from that storage, then registers itself
 * with its parent upload tab.
 */
package com.huawei.android.dlna.uploader;

import android.os.Bundle;

import com.huawei.android.dlna.util.MemoryManager;

public class UploadHWFileListActivity extends UploadFileListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(MemoryManager.getHWUserData());
        getLocalFileTab().setHWActivity(this);
	}
}
