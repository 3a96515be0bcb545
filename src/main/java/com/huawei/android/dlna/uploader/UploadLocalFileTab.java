/*
 * Hosts two file-list tabs, one for internal user data and one for the SD card, plus one shared
 * action mode that counts selected files and starts an upload. Each child list activity receives
 * this tab as a serializable extra and registers itself back through setHWActivity or
 * setSDActivity. After that, the tab calls into whichever child matches nowTab. showNowSelectedNo
 * merges both children's pending-upload maps, counts entries that are regular files, and stores
 * that count in uploadNumbers, which the upload action checks before opening the dialog. Ending
 * the action mode finishes the activity.
 */
package com.huawei.android.dlna.uploader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.base.TabBaseActivity;
import com.huawei.android.dlna.util.MemoryManager;
import com.huawei.android.dlna.util.NotificationActivity;
import com.huawei.android.dlna.util.Util;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UploadLocalFileTab extends TabBaseActivity implements Serializable {

    /**
     * Device UUID read from the launching intent and forwarded unchanged to both child tabs.
     */
    private String mDevice_UUID;

    private TabHost mTabHost;

    public final static String LOCALFILETAB_FLGA = "LocalFileTab_flag";

    /**
     * Set by the child through setHWActivity, and null until the child has registered.
     */
    private UploadHWFileListActivity HWActivity;

    private UploadSDFileListActivity SDActivity;

    public final static String HWTab = "HWTab";

    public final static String SDCardTab = "SDCardTab";

    private SelectionModeCallback mSelectionModeCallback;

    private ActionMode mSelectionMode;

    /**
     * Tag of the visible tab, either HWTab or SDCardTab; every action-mode click goes to the child
     * that matches it.
     */
    public  String nowTab = HWTab;

    private Button mMenuButton;

    /**
     * Count of selected regular files from the last showNowSelectedNo call; zero blocks the upload
     * action.
     */
    private int uploadNumbers = 0;

    /**
     * Merged entries from both children's pending-upload maps, rebuilt on each recount; keys are
     * file paths, and only the key set is used here.
     */
    private ConcurrentHashMap<String, Integer> tempDeleteFileList = new ConcurrentHashMap<String, Integer>();

    /**
     * Returns the live key set of the merged map, so its contents change on the next
     * showNowSelectedNo.
     */
    public Set<String> getUploadFileList() {
        return tempDeleteFileList.keySet();
    }

    public int getUploadFileNum() {
        return uploadNumbers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filelist_tab_content);
        mSelectionModeCallback = new SelectionModeCallback();
        int currentTab = 0;
        Bundle mBundle = new Bundle();
        mTabHost = getTabHost();
        // The tab passes itself into both child intents so each child can reach it, which is why
        // the class implements Serializable.
        mBundle.putSerializable(LOCALFILETAB_FLGA, this);
        Intent mIntent = getIntent();
        if (mIntent != null) {
            mDevice_UUID = mIntent.getStringExtra("device_UUID");
        }
        Intent HWIntent = new Intent(this, UploadHWFileListActivity.class);
        Intent SDIntent = new Intent(this, UploadSDFileListActivity.class);
        
        HWIntent.putExtra("device_UUID", mDevice_UUID);
        SDIntent.putExtra("device_UUID", mDevice_UUID);
        HWIntent.putExtras(mBundle);
        SDIntent.putExtras(mBundle);

        // Each indicator is inflated separately because a view can only have one parent.
        TextView textViewHWtab = (TextView) getLayoutInflater().inflate(R.layout.filelist_tab_indicate_style, null);
        textViewHWtab.setText(R.string.HWUserData);
        TextView textViewSDCardTab = (TextView) getLayoutInflater().inflate(R.layout.filelist_tab_indicate_style, null);
        textViewSDCardTab.setText(R.string.SDCard);

        mTabHost.addTab(mTabHost.newTabSpec(HWTab).setIndicator(textViewHWtab).setContent(HWIntent));
        mTabHost.addTab(mTabHost.newTabSpec(SDCardTab).setIndicator(textViewSDCardTab).setContent(SDIntent));
        // With a mounted card the SD tab opens first and nowTab is set to match; currentTab 1
        // selects the second tab added, SDCardTab.
        if (MemoryManager.isCardMounted()) {
            currentTab = 1;
            nowTab = SDCardTab;
        }

        mTabHost.setCurrentTab(currentTab);

        // The listener is attached after setCurrentTab, so the initial selection does not trigger
        // a refresh.
        mTabHost.setOnTabChangedListener(new LoacalFileTabChangedListener());

            getActionBar().setDisplayHomeAsUpEnabled(true);
            if (mSelectionMode == null) {
                // Starting the action mode runs onCreateActionMode, which builds the selection
                // button and counts the selected files.
                startActionMode(mSelectionModeCallback);
            }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The Handler binds to the looper of the calling thread, here the main thread.
        Handler mHandler = new Handler();
        // Shortly after pausing, show a notification if the app is no longer in the foreground
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (!GlobalVariables.isAPP_RUNNING_FLAG()) {
                    Util.showNotification(UploadLocalFileTab.this, NotificationActivity.class,
                            R.drawable.small_dlna_icon, R.string.mainactivity_notification_text,
                            R.string.mainactivity_notification_title, R.string.mainactivity_notification_content);
                }
            }

        }, 500);
    }

    class LoacalFileTabChangedListener implements TabHost.OnTabChangeListener {
        public void onTabChanged(String tabId) {
            // Each switch updates nowTab before refreshing, so later action-mode clicks target the
            // newly visible child; the matching child reference must already be set.
            if (HWTab.equals(tabId)) {
                nowTab = HWTab;
                HWActivity.refreshList(nowTab);
            }

            else if (SDCardTab.equals(tabId)) {
                nowTab = SDCardTab;
                SDActivity.refreshList(nowTab);
            }

        }
    }

    /**
     * Action mode shared by both tabs: the Upload item opens the current child's dialog, and a
     * custom button shows the selected count and pops up a select-all menu.
     */
    private class SelectionModeCallback implements ActionMode.Callback {
        private PopupMenu mPopupMenu;

        private Menu mMenu_select;

        @Override
        public boolean onActionItemClicked(ActionMode arg0, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.addUploadFile:
                // Relies on the count from the most recent showNowSelectedNo; with zero files a
                // toast is shown instead of the dialog.
                if (uploadNumbers > 0) {
                    if (nowTab.equals(HWTab)) {
                        HWActivity.showUploadDialog();
                    } else {
                        SDActivity.showUploadDialog();
                    }
                } else {
                    Toast.makeText(UploadLocalFileTab.this,
                            UploadLocalFileTab.this.getResources().getString(R.string.localfileshare_noFile), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                break;
            }
            // Returning true marks every item click as handled, including unknown ids.
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mActionMode, Menu menu) {
            // Stored so that onCreate starts the mode only while no mode is active.
            mSelectionMode = mActionMode;
            getMenuInflater().inflate(R.menu.upload_selected_menu, menu);
            menu.findItem(R.id.cancelLocalFile);
            mActionMode.getCustomView();
            View csView = getLayoutInflater().inflate(R.layout.menu_button, null);

            // The custom view takes the title area; its button shows the selection count and opens
            // the popup.
            mMenuButton = (Button) csView.findViewById(R.id.pup_btn);

            mPopupMenu = new PopupMenu(UploadLocalFileTab.this, mMenuButton);
            mMenu_select = mPopupMenu.getMenu();
            mPopupMenu.getMenuInflater().inflate(R.menu.select_menu, mMenu_select);
            mActionMode.setCustomView(csView);

            // Runs after mMenuButton is assigned, so the label starts with the current count.
            showNowSelectedNo();

            mPopupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem arg0) {

                    // The single popup item toggles select-all in the visible child, and a null
                    // child is skipped.
                    if (nowTab.equals(SDCardTab)) {
                        if (SDActivity != null) {
                            SDActivity.selectAllItem();
                        }
                    } else {
                        if (HWActivity != null) {
                            HWActivity.selectAllItem();
                        }
                    }

                    // Returning false reports the click to the popup as unhandled.
                    return false;
                }
            });

            mMenuButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // The title depends on whether the visible child has everything selected: all
                    // selected shows deselect_all, otherwise select_all.
                    boolean selectAllFlag = false;

                    if (nowTab.equals(SDCardTab)) {
                        if (SDActivity != null) {
                            selectAllFlag = SDActivity.isSelectAll();
                        } else {
                            if (HWActivity != null) {
                                selectAllFlag = HWActivity.isSelectAll();
                            }
                        }
                    } else {
                        selectAllFlag = HWActivity.isSelectAll();
                    }

                    String select_menu_str;

                    if (selectAllFlag) {
                        select_menu_str = getResources().getString(R.string.deselect_all);
                    } else {
                        select_menu_str = getResources().getString(R.string.select_all);
                    }
                    mMenu_select.findItem(R.id.select_menu_option).setTitle(select_menu_str);

                    // The option is hidden only when the list exists and is empty; a null list
                    // leaves it visible.
                    if (nowTab.equals(SDCardTab)) {
                        if (SDActivity.mFileList != null && SDActivity.mFileList.size() == 0) {
                            mMenu_select.findItem(R.id.select_menu_option).setVisible(false);
                        } else {
                            mMenu_select.findItem(R.id.select_menu_option).setVisible(true);
                        }
                    } else {
                        if (HWActivity.mFileList != null && HWActivity.mFileList.size() == 0) {
                            mMenu_select.findItem(R.id.select_menu_option).setVisible(false);
                        } else {
                            mMenu_select.findItem(R.id.select_menu_option).setVisible(true);
                        }
                    }

                    mPopupMenu.show();
                }
            });

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode arg0) {
            mSelectionMode = null;
            // Closing the action mode, for example with its done button, finishes the whole tab
            // activity.
            cancelActionMode();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
            // Returning false tells the framework the menu did not change.
            return false;
        }

    }

    public void cancelActionMode() {
        finish();
    }

    /**
     * Rebuilds the merged selection from the HW child and, if it is registered, the SD child. The
     * same path in both maps is kept once by putAll, so it counts once. Directories and paths that
     * no longer exist are skipped; two files and one folder give 2.
     */
    public void showNowSelectedNo() {

        int number = 0;
        tempDeleteFileList.clear();
        tempDeleteFileList.putAll(HWActivity.mTempUploadFileList);
        if (SDActivity != null) {
            tempDeleteFileList.putAll(SDActivity.mTempUploadFileList);
        }

        Iterator<String> iterator;
        File file;
        for (iterator = tempDeleteFileList.keySet().iterator(); iterator.hasNext();) {

            file = new File(iterator.next());
            if (file.isFile()) {
                number++;
            }

        }

        if (mMenuButton != null) {
            // The plural resource picks its form from number and also formats number into the
            // text, so a count of 1 and a count of 3 read differently.
            mMenuButton.setText(String.format(getResources().getQuantityString(R.plurals.common_selected_file_number_plural, number,
                    number)));
        }
        // Stored for the Upload item check in onActionItemClicked.
        uploadNumbers = number;

    }

    public void setHWActivity(UploadHWFileListActivity filelistActivity) {
        HWActivity = filelistActivity;
    }

    public void setSDActivity(UploadSDFileListActivity filelistActivity) {
        SDActivity = filelistActivity;
    }

}
