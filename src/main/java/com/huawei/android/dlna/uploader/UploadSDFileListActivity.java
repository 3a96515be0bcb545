/*
 * Lists files on the SD card for upload. It runs either as the SD tab inside the local tab host
 * or, when the device has no internal storage, as a standalone screen with its own action mode.
 * Standalone, every selection change calls showNowSelectedNo through the showSelectItemNo
 * override, which counts selected regular files into uploadNumbers and updates the action-mode
 * button. The Upload item then opens the dialog only if that count is positive. Ending the action
 * mode finishes the activity.
 */
package com.huawei.android.dlna.uploader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.util.MemoryManager;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class UploadSDFileListActivity extends UploadFileListActivity {


    private SelectionModeCallback mSelectionModeCallback;

    private ActionMode mSelectionMode;

    private Button mMenuButton;

    private int uploadNumbers = 0; 

    private ConcurrentHashMap<String, Integer> tempDeleteFileList = new ConcurrentHashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without a mounted card the list falls back to the empty-card layout instead of browsing
        // the SD card path.
        if (MemoryManager.isCardMounted()) {
        	init(MemoryManager.SDCard_PATH);
		} else {
			noSDCardInit();
			setContentView(R.layout.sdcard_null);
		}
        
        // With internal storage this activity lives inside the tab host; otherwise it drives its own action mode
        if (MemoryManager.isHasInternalStorage()) {
        	getLocalFileTab().setSDActivity(this);
		}else {
			getActionBar().setDisplayHomeAsUpEnabled(true);
	        mSelectionModeCallback = new SelectionModeCallback();
	        // mSelectionMode is still null on first creation, so the mode starts here, and
	        // onCreateActionMode then sets it.
	        if (mSelectionMode == null) {
	            startActionMode(mSelectionModeCallback);
	        }
		}
    }
    
    /**
     * Any message sent to this handler starts a new action mode, whatever the message holds.
     */
    public Handler sdHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
        	startActionMode(new SelectionModeCallback());
        }
    };

    public void cancelActionMode() {
        finish();
    }

    /**
     * Every selection change also recounts here, as without the tab host this list keeps its own
     * count.
     */
    @Override
    public void showSelectItemNo() {
        super.showSelectItemNo();
        showNowSelectedNo();
    }

    /**
     * Same count as in the tab, but only over this list's own pending-upload map; a folder plus
     * two selected files gives 2.
     */
    public void showNowSelectedNo() {

        int number = 0;
        tempDeleteFileList.clear();
        tempDeleteFileList.putAll(mTempUploadFileList);

        Iterator<String> iterator;
        File file;
        for (iterator = tempDeleteFileList.keySet().iterator(); iterator.hasNext();) {

            file = new File(iterator.next());
            if (file.isFile()) {
                number++;
            }

        }

        if (mMenuButton != null) {
            mMenuButton.setText(String.format(getResources().getQuantityString(R.plurals.common_selected_file_number_plural, number,
                    number)));
        }
        uploadNumbers = number;

    }

    /**
     * Standalone copy of the tab's action mode, acting on this activity directly instead of
     * choosing a child by tab.
     */
    private class SelectionModeCallback implements ActionMode.Callback {
        private PopupMenu mPopupMenu;

        private Menu mMenu_select;

        @Override
        public boolean onActionItemClicked(ActionMode arg0, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.addUploadFile:
                // uploadNumbers is refreshed on every selection change through showSelectItemNo.
                if (uploadNumbers > 0) {
                    showUploadDialog();
                } else {
                    Toast.makeText(UploadSDFileListActivity.this,
                            UploadSDFileListActivity.this.getResources().getString(R.string.localfileshare_noFile), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                break;
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mActionMode, Menu menu) {
            mSelectionMode = mActionMode;
            getMenuInflater().inflate(R.menu.upload_selected_menu, menu);
            menu.findItem(R.id.cancelLocalFile);
            mActionMode.getCustomView();
            View csView = getLayoutInflater().inflate(R.layout.menu_button, null);

            mMenuButton = (Button) csView.findViewById(R.id.pup_btn);

            mPopupMenu = new PopupMenu(UploadSDFileListActivity.this, mMenuButton);
            mMenu_select = mPopupMenu.getMenu();
            mPopupMenu.getMenuInflater().inflate(R.menu.select_menu, mMenu_select);
            mActionMode.setCustomView(csView);

            // Called once mMenuButton exists, so the button label starts with the current count.
            showNowSelectedNo();

            mPopupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem arg0) {
                    // Toggles select-all on this list; returning false reports the click to the
                    // popup as unhandled.
                    selectAllItem();
                    return false;
                }
            });

            mMenuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    String select_menu_str;

                    if (isSelectAll()) {
                        select_menu_str = UploadSDFileListActivity.this.getResources().getString(R.string.deselect_all);
                    } else {
                        select_menu_str = UploadSDFileListActivity.this.getResources().getString(R.string.select_all);
                    }

                    mMenu_select.findItem(R.id.select_menu_option).setTitle(select_menu_str);

                    // Hidden only for an existing, empty list; a null list keeps the option
                    // visible.
                    if (mFileList != null && mFileList.size() == 0) {
                        mMenu_select.findItem(R.id.select_menu_option).setVisible(false);
                    } else {
                        mMenu_select.findItem(R.id.select_menu_option).setVisible(true);
                    }

                    mPopupMenu.show();
                }
            });

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode arg0) {
            mSelectionMode = null;
            // Leaving the action mode finishes this activity.
            cancelActionMode();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
            return false;
        }

    }

}
