/*
 * Shows the local file list rooted at the HW user data path, reusing FileListActivity through init
 * and registering itself with the local file tab. While resumed it listens for two app broadcasts
 * sent around storage mount changes: the start action puts up a loading dialog that cannot be
 * cancelled, and the complete action rebuilds the list and removes the dialog. The receiver is
 * registered in onResume and unregistered in onPause, so the two calls must stay paired.
 */
package com.huawei.android.dlna.localfileshare;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.util.MemoryManager;

/**
 * File list activity for the HW user data storage.
 */
public class HWFileListActivity extends FileListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so changes made while paused show up.
        init(MemoryManager.getHWUserData());
        getLocalFileTab().setHWActivity(this);
        IntentFilter filterSd = new IntentFilter("com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_start");
        filterSd.addAction("com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_complete");
        registerReceiver(mSDCardListener, filterSd);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must match the registration in onResume; the dialog is also dismissed so it does not
        // outlive the pause.
        unregisterReceiver(mSDCardListener);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * the SD card listener
     */
    protected final BroadcastReceiver mSDCardListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_start")) {
                // Any dialog already shown is dismissed first, so repeated start broadcasts leave
                // one dialog.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Title and message are empty because the content view is replaced right after.
                mProgressDialog = ProgressDialog.show(HWFileListActivity.this, "", "");

                mProgressDialog.setContentView(R.layout.loading_dialog);
                // It stays up until the complete action arrives or the activity pauses.
                mProgressDialog.setCancelable(false);
            } else if (action.equals("com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_complete")) {
                // Rebuilds the list and registers again with the tab, as onResume does.
                init(MemoryManager.getHWUserData());
                getLocalFileTab().setHWActivity(HWFileListActivity.this);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }
    };
}
