/*
 * Hosts two tabs, one listing files from internal user data and one from the SD card, and
 * coordinates a shared selection action bar for whichever list is visible. Each tab's content is a
 * child activity started with an intent that carries this activity as a serializable extra. The
 * children then hand themselves back through setHWActivity and setSDActivity. The nowTab field
 * records the visible tab and is kept current by the tab-change listener. The action-mode callback
 * uses it to send "add", "select all" and selection-count queries to the matching child. Ending
 * the action mode closes this activity, and onPause schedules a delayed check that may post a
 * notification.
 */
package com.huawei.android.dlna.localfileshare;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.base.TabBaseActivity;
import com.huawei.android.dlna.util.MemoryManager;
import com.huawei.android.dlna.util.NotificationActivity;
import com.huawei.android.dlna.util.Util;

import java.io.Serializable;

public class LocalFileTab extends TabBaseActivity implements Serializable {

    public static final String HWTab = "HWTab";
    public static final String SDCardTab = "SDCardTab";
    /**
     * Holds either HWTab or SDCardTab. Routing code only tests for SDCardTab, so any other value
     * is treated as the internal-storage tab.
     */
    public String nowTab =HWTab;
    private ActionMode mSelectionMode;
    private SelectionModeCallback mSelectionModeCallback;
    private Button mMenuButton;
    private TabHost mTabHost;
    /**
     * Both child references stay null until the child registers through its setter, which is why
     * most callers test them for null first.
     */
    private HWFileListActivity HWActivity;
    private SDFileListActivity SDActivity;
    /**
     * Same text as the literal key used when the bundle is built in onCreate, so either can be
     * used to read the extra.
     */
    public static final String LOCALFILETAB_FLGA="LocalFileTab_flag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_port);
        setContentView(R.layout.filelist_tab_content);
            mSelectionModeCallback = new SelectionModeCallback();

            {
                Bundle mBundle = new Bundle();
                mTabHost = getTabHost();
                // One bundle is attached to both tab intents, so each child list receives this
                // same tab host instance.
                mBundle.putSerializable("LocalFileTab_flag", this);

                Intent HWIntent = new Intent(this, HWFileListActivity.class);
                Intent SDIntent = new Intent(this, SDFileListActivity.class);
                HWIntent.putExtras(mBundle);
                SDIntent.putExtras(mBundle);

                TextView textViewHWtab = (TextView) getLayoutInflater().inflate(
                        R.layout.filelist_tab_indicate_style, null);
                textViewHWtab.setText(R.string.HWUserData);
                TextView textViewSDCardTab = (TextView) getLayoutInflater().inflate(
                        R.layout.filelist_tab_indicate_style, null);
                textViewSDCardTab.setText(R.string.SDCard);

                mTabHost.addTab(mTabHost.newTabSpec(HWTab)
                        .setIndicator(textViewHWtab).setContent(HWIntent));
                mTabHost.addTab(mTabHost.newTabSpec(SDCardTab)
                        .setIndicator(textViewSDCardTab).setContent(SDIntent));

                // Tab indexes follow the order of addTab: 0 is HWTab and 1 is SDCardTab. For
                // example, with a mounted card the SD tab (index 1) opens first and nowTab becomes
                // SDCardTab.
                int selectItem = 0;
                if(MemoryManager.isCardMounted()) {
                    selectItem = 1;
                    nowTab = SDCardTab;
                }
                mTabHost.setCurrentTab(selectItem);
                // The listener is attached after the initial setCurrentTab, so it does not handle
                // the first selection; that is why nowTab is set by hand above.
                mTabHost.setOnTabChangedListener(new LoacalFileTabChangedListener());
            }
            getActionBar().setDisplayHomeAsUpEnabled(true);
            // mSelectionMode is only assigned inside onCreateActionMode, so on a fresh create this
            // always starts the selection action bar.
            if (mSelectionMode == null) {
                startActionMode(mSelectionModeCallback);
            }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // After 500 ms, if the global running flag is false, posts a notification that opens
        // NotificationActivity. The check is delayed so it reads the flag after the pause has
        // settled.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable(){
            @Override
        public void run() {
           if (!GlobalVariables.isAPP_RUNNING_FLAG()) {
                Util.showNotification(LocalFileTab.this, NotificationActivity.class,
                        R.drawable.small_dlna_icon, R.string.mainactivity_notification_text,
                        R.string.mainactivity_notification_title,
                        R.string.mainactivity_notification_content);
            }
           }
        }, 500);
    }

    /**
     * Invoked from onDestroyActionMode, so dismissing the selection bar closes the whole tab
     * screen.
     */
    public void cancelActionMode() {
            finish();
    }

    /**
     * The count serves both as the plural quantity and as the format argument. Nothing happens
     * before onCreateActionMode has inflated the button.
     */
    public void showNowSelectedNo(int number) {
        if (mMenuButton != null) {
            mMenuButton.setText((String.format(this.getResources()
                    .getQuantityString(
                            R.plurals.common_selected_file_number_plural,
                            number, Integer.valueOf(number)))));
        }
    }

    /**
     * Drives the action bar: its menu items act on the visible child list, and a custom button
     * shows the selected count and opens a select-all popup.
     */
    private class SelectionModeCallback implements ActionMode.Callback {
        private PopupMenu mPopupMenu;
        private Menu mMenu_select;

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.addLocalFile:
                {
                    // Sends "add" to the SD child when the SD tab is visible and to the
                    // internal-storage child otherwise.
                    if(nowTab.equals(SDCardTab)){
                    SDActivity.saveFileList();
                    }else{
                       HWActivity.saveFileList();
                    }
                }
                break;
            }

            // Returns true for every item id, including ids the switch does not handle.
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mActionMode, Menu menu) {
            // Stored so onCreate's check and onDestroyActionMode can tell whether a selection bar
            // is active.
            mSelectionMode = mActionMode;
            getMenuInflater().inflate(R.menu.localfileshare_selected_add, menu);
            menu.findItem(R.id.cancelLocalFile);
            mActionMode.getCustomView();
            // The inflated custom view replaces the title area, and its pup_btn button anchors the
            // popup that holds select_menu.
            View csView = getLayoutInflater().inflate(R.layout.menu_button, null);
            mMenuButton = (Button) csView.findViewById(R.id.pup_btn);
            mPopupMenu = new PopupMenu(LocalFileTab.this, mMenuButton);
            mMenu_select = mPopupMenu.getMenu();

            mPopupMenu.getMenuInflater().inflate(R.menu.select_menu,
                    mMenu_select);
            mActionMode.setCustomView(csView);

            {
                // The children may not have registered yet when the bar is first created, so the
                // count falls back to 0 when a child or its adapter is still null.
                if(nowTab.equals(SDCardTab)){
                    if (SDActivity!=null&&SDActivity.mFileAdapter!=null) {
                        showNowSelectedNo(SDActivity.mFileAdapter.getSelectCount());
                    }else {
                        showNowSelectedNo(0);
                    }
                }else{
                    if (HWActivity!=null&&HWActivity.mFileAdapter!=null) {
                        showNowSelectedNo(HWActivity.mFileAdapter.getSelectCount());
                    }else {
                        showNowSelectedNo(0);
                    }
                }
            }
            mPopupMenu
                    .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            {
                                // Any popup item triggers selectAllItem on the visible child.
                                // Returning false reports the click as unconsumed.
                                if(nowTab.equals(SDCardTab)){
                                    if (SDActivity!=null) {
                                        SDActivity.selectAllItem();
                                    }
                                }else if(HWActivity!=null){
                                        HWActivity.selectAllItem();
                                  }
                            }
                            return false;
                        }
                    });

            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    {
                    // Reads whether the visible list is fully selected so the popup option is
                    // labelled "deselect all" in that case and "select all" otherwise.
                    boolean selectAllFlag=false;
                        if (nowTab.equals(SDCardTab)) {
                            if (SDActivity != null) {
                                selectAllFlag = SDActivity.isSelectAll();
                            } else if (HWActivity != null) {
                                selectAllFlag=HWActivity.isSelectAll();
                            }
                        }else {
                            selectAllFlag=HWActivity.isSelectAll();
                        }
                        String select_menu_str;
                        if (selectAllFlag) {
                            select_menu_str = getResources().getString(R.string.deselect_all);
                        } else {
                            select_menu_str = getResources().getString(R.string.select_all);
                        }
                        mMenu_select.findItem(R.id.select_menu_option).setTitle(select_menu_str);
                        // Hide the select option when the current list is empty
                        if (nowTab.equals(SDCardTab)) {
                            // Only a non-null, empty list hides the option. A null list leaves it
                            // visible.
                            if(SDActivity.mFileList!=null && SDActivity.mFileList.size() == 0){
                                mMenu_select.findItem(R.id.select_menu_option).setVisible(false);
                            }else{
                                mMenu_select.findItem(R.id.select_menu_option).setVisible(true);
                            }
                        }else{
                            if(HWActivity.mFileList!=null && HWActivity.mFileList.size() == 0){
                                mMenu_select.findItem(R.id.select_menu_option).setVisible(false);
                            }else{
                                mMenu_select.findItem(R.id.select_menu_option).setVisible(true);
                            }
                        }
                        mPopupMenu.show();
                    }
                }
            });
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Cleared before cancelActionMode, which then finishes the activity.
            mSelectionMode = null;
            cancelActionMode();
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

    }


    /**
     * Maps the tab id to nowTab and asks that tab's child, if it has registered, to refresh with
     * the tab id.
     */
    class LoacalFileTabChangedListener implements TabHost.OnTabChangeListener{
        public void onTabChanged(String tabId) {
            if ("HWTab".equals(tabId)) {
                nowTab=HWTab;
                if (HWActivity != null) {
                    HWActivity.refreshList(nowTab);
                }
            } else if ("SDCardTab".equals(tabId)) {
                nowTab=SDCardTab;
                if (SDActivity != null) {
                    SDActivity.refreshList(nowTab);
                }
            }
        }
    }

    /**
     * Called by the child list activity so this tab host can route action-bar commands to it.
     */
    public void setHWActivity(HWFileListActivity filelistActivity) {
        this.HWActivity = filelistActivity;
    }

    public void setSDActivity(SDFileListActivity filelistActivity) {
        this.SDActivity = filelistActivity;
    }

}
