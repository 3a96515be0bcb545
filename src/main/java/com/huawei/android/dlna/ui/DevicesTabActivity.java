package com.huawei.android.dlna.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;

/**
 * Phone screen of the devices found on the network: one action-bar tab lists the media servers
 * (DMSFragment), the other the renderers (DMRFragment). Opened with the type NEIGHBOR from the main
 * screen, with a media type from MainActivityAdapter, and with CLEAR_TOP after an upload is queued;
 * the fragments list every device whatever the type. It must be a BaseActivity, because both
 * fragments cast their activity to it for the details dialog.
 */
public class DevicesTabActivity extends BaseActivity {
    private static final String TAG_DMS = "dms";

    private static final String TAG_DMR = "dmr";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_tab_layout);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The mode has to be set before the tabs are added; the first tab added is selected.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText(R.string.All_Servers)
                .setTabListener(new DeviceTabListener(DMSFragment.class, TAG_DMS)));
        actionBar.addTab(actionBar.newTab().setText(R.string.All_players)
                .setTabListener(new DeviceTabListener(DMRFragment.class, TAG_DMR)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.devicestabactivity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh belongs to the fragment of the shown tab. BaseActivity reports every item as
        // handled, which would keep it from the fragments, so false is returned here instead.
        if (item.getItemId() == R.id.devicestabctivity_menu_refresh) {
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the tab's fragment into fragment_content when the tab is selected and detaches it when
     * another tab is, so only the shown list gets the refresh item and the context menus.
     */
    private class DeviceTabListener implements ActionBar.TabListener {
        private final Class<? extends Fragment> mClass;

        private final String mTag;

        private Fragment mFragment;

        public DeviceTabListener(Class<? extends Fragment> clz, String tag) {
            mClass = clz;
            mTag = tag;
            // A fragment the fragment manager restored with the activity is reused. It is
            // detached until its tab is selected.
            mFragment = getFragmentManager().findFragmentByTag(mTag);
            if (mFragment != null && !mFragment.isDetached()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.detach(mFragment);
                ft.commit();
            }
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (mFragment == null) {
                mFragment = Fragment.instantiate(DevicesTabActivity.this, mClass.getName());
                ft.add(R.id.fragment_content, mFragment, mTag);
            } else {
                ft.attach(mFragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (mFragment != null) {
                ft.detach(mFragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
