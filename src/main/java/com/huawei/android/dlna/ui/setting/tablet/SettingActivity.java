/*
 * A tablet settings screen built on the platform's preference-header mechanism, where one XML
 * resource supplies both the header list shown to the user and the set of fragment classes the
 * activity will agree to load. When the launching intent carries one of two specific actions,
 * onResume jumps straight to the matching header instead of leaving the selection to the user.
 */
package com.huawei.android.dlna.ui.setting.tablet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Menu;
import android.view.ViewGroup;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.PreferenceBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends PreferenceBaseActivity {
    public static final String TAG = "SettingActivity";

    public static final String SERVER_ON_OFF = "server_on_off";

    public static final String WIFI_ROAMING = "wifi_roaming";

    public static final String SERVER_NAME = "server_name";


    public static final String PlAYER_NAME = "player_name";

    public static final String ALLOW_UPLOAD = "allow_upload";


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first child of the content view is the root of the inflated preference layout, so
        // the black background covers the whole screen under the title bar.
        this.setTitle(getString(R.string.mainactivity_setting));
        ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0)
                .setBackgroundColor(Color.BLACK);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // -1 means no jump; 2 and 3 are positions in the order of setting_preference_headers, so
        // reordering that XML changes which screen each action opens.
        int curHeaderIndex = -1;
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null
                && "ACTION_UPLOAD_COM_HUAWEI_ANDROID_DLNA_UPLOADER"
                        .equals(action)) {
            Log.i(TAG, "goto upload manager");
            curHeaderIndex = 2;
        } else if (action != null
                && "ACTION_DOWNLOAD_COM_HUAWEI_ANDROID_DLNA_DOWNLOADER"
                        .equals(action)) {
            Log.i(TAG, "goto download manager");
            curHeaderIndex = 3;
        }
        // An unmatched action leaves the index at -1, and this guard skips the switch; getHeaders
        // returns the list filled by onBuildHeaders, so the chosen position must exist in the XML.
        if (curHeaderIndex > -1 && curHeaderIndex < 5) {
            List<PreferenceActivity.Header> header = this.getHeaders();
            this.switchToHeader(header.get(curHeaderIndex));
        }

    }

    @Override
    public void onBuildHeaders(final List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.setting_preference_headers, target);
    }

    // Android 4.4 and later load a header's fragment only when the activity accepts its name.
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // The headers are rebuilt from the same resource on each call, so only fragment names
        // listed in it are accepted; a null name is rejected.
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        loadHeadersFromResource(R.xml.setting_preference_headers, headers);
        for (PreferenceActivity.Header h : headers) {
            if (fragmentName != null && fragmentName.equals(h.fragment)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.setting_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
