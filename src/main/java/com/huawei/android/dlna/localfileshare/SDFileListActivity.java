/*
 * Shows the SD-card file list, building on FileListActivity. Each onResume either loads the list
 * from the card path or shows an empty-card layout. If internal storage exists it registers with
 * the enclosing LocalFileTab, which then owns the action bar; otherwise it starts its own
 * selection action mode. While resumed it listens for two broadcasts: "start" shows a blocking
 * loading dialog, and "complete" repeats the resume setup and closes the dialog. Ending its action
 * mode either finishes the activity at the storage root or goes up one directory and restarts the
 * mode through sdHandler.
 */
package com.huawei.android.dlna.localfileshare;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.util.MemoryManager;

public class SDFileListActivity extends FileListActivity {

    private ActionMode mSelectionMode;
    private SelectionModeCallback mSelectionModeCallback;
    private Button mMenuButton;
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are only handled while
     * this activity is in the foreground.
     */
    protected final BroadcastReceiver mSDCardListener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_start")) {
            // Any dialog still showing is dismissed before the field is replaced, so an earlier
            // dialog is not left on screen without a reference.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            mProgressDialog = ProgressDialog.show(SDFileListActivity.this, "",
                    "");
            mProgressDialog.setContentView(R.layout.loading_dialog);
            // Not cancelable, so the user cannot dismiss it before the "complete" broadcast
            // arrives.
            mProgressDialog.setCancelable(false);
        } else if (action.equals("com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_complete")) {
            // Repeats the same card-mounted check and setup as onResume, so the list follows the
            // card's mount state after a refresh.
            if (MemoryManager.isCardMounted()) {
                init(MemoryManager.SDCard_PATH);
            } else {
                noSDCardInit();
                setContentView(R.layout.sdcard_null);
            }
            // When internal storage exists, the surrounding tab host supplies the action bar.
            // Otherwise this activity is the only screen and runs its own.
            if(MemoryManager.isHasInternalStorage())
            {
                getLocalFileTab().setSDActivity(SDFileListActivity.this);
            }else {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                mSelectionModeCallback = new SelectionModeCallback();
                if (mSelectionMode == null) {
                    startActionMode(mSelectionModeCallback);
                }
            }

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list is rebuilt whenever the activity returns to the
        // foreground.
        if (MemoryManager.isCardMounted()) {
            init(MemoryManager.SDCard_PATH);
        } else {
            noSDCardInit();
            setContentView(R.layout.sdcard_null);
        }
        {
            if (MemoryManager.isHasInternalStorage()) {
                getLocalFileTab().setSDActivity(SDFileListActivity.this);
            } else {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                mSelectionModeCallback = new SelectionModeCallback();
                if (mSelectionMode == null) {
                    startActionMode(mSelectionModeCallback);
                }
            }
        }
        // Both refresh actions go into one filter, so a single receiver handles the start and
        // completion of a refresh.
        IntentFilter intentFilter = new IntentFilter(
                "com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_start");
        intentFilter
                .addAction("com.huawei.android.dlna.refresh_list_mount_unmount_sdcard_with_ui_refresh_complete");

        SDFileListActivity.this.registerReceiver(mSDCardListener, intentFilter);
    }

    private class SelectionModeCallback implements ActionMode.Callback {

        private PopupMenu mPopupMenu;
        private Menu mMenu_select;

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.addLocalFile:
                saveFileList();
                break;
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mActionMode, Menu menu) {
            mSelectionMode = mActionMode;
            getMenuInflater().inflate(R.menu.localfileshare_selected_add, menu);
            menu.findItem(R.id.cancelLocalFile);
            mActionMode.getCustomView();
            View csView = getLayoutInflater().inflate(R.layout.menu_button, null);
            mMenuButton = (Button) csView.findViewById(R.id.pup_btn);
            mPopupMenu = new PopupMenu(SDFileListActivity.this, mMenuButton);
            mMenu_select = mPopupMenu.getMenu();

            mPopupMenu.getMenuInflater().inflate(R.menu.select_menu,
                    mMenu_select);
            mActionMode.setCustomView(csView);

            // Shows the current selection count as soon as the custom button exists.
            showNowSelectedNo(getSelectItem());

            mPopupMenu
                    .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Every popup item calls selectAllItem. Returning false reports the
                            // click as unconsumed.
                            selectAllItem();
                            return false;
                        }
                    });
            mMenuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String select_menu_str;
                    // Labels the popup option "deselect all" when the whole list is already
                    // selected, and "select all" otherwise.
                    if (isSelectAll()) {
                        select_menu_str = getResources().getString(
                                R.string.deselect_all);
                    } else {
                        select_menu_str = getResources().getString(
                                R.string.select_all);
                    }

                    mMenu_select.findItem(R.id.select_menu_option).setTitle(
                            select_menu_str);
                    mPopupMenu.show();
                }
            });
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            mSelectionMode = null;
            cancelActionMode();
        }

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

    }

    /**
     * At the external storage root, leaving the action mode finishes the activity. Below the root
     * it moves up one directory, and sdHandler then starts a new action mode because the old one
     * has just been destroyed.
     */
    public void cancelActionMode() {
        if (getNowPath().equals(MemoryManager.getExternalStoragePath())) {
            finish();
        } else {
            backKeyClick();
            // Sending a message defers the restart until the current destroy callback has
            // returned.
            sdHandler.sendEmptyMessage(0);
        }

    }

    @Override
    public void showNowSelectedNo(int number) {
        if (mMenuButton != null) {
            mMenuButton.setText((String.format(this.getResources()
                    .getQuantityString(
                            R.plurals.common_selected_file_number_plural,
                            number, Integer.valueOf(number)))));
        }
    }

    /**
     * Ignores the message contents: any message starts a fresh selection action mode.
     */
    public Handler sdHandler = new Handler() {
        public void handleMessage(Message m) {
            startActionMode(new SelectionModeCallback());
        }

    };

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the loading dialog is also dismissed so it does
        // not outlive the paused screen.
        unregisterReceiver(mSDCardListener);
         if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
         }
    }
}
