/*
 * Lists the five guide page titles and opens HelpActivity at the tapped entry, or returns to the
 * help center grid on back. init fills a SimpleAdapter with one map per title, under the key that
 * the row layout binds to helplist_items. A row click passes its position as the target page, and
 * both the back key and the bottom bar go through clickBackPage.
 */
package com.huawei.android.dlna.help;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.huawei.android.dlna.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * This Activity is used to display the list
 * of the help documentation
 *
 * 
 */
public class HelpListActivity extends Activity {

    // Back to grid activity click back key
    private static final String BACK_GRID_CLASS_NAME = "com.huawei.helpcenter.help.HelpGridActivity";
    // The title of page
    private final int[] arr = new int[] {
            R.string.Tips1_Title, R.string.Tips2_Title_emotion, R.string.Tips3_Title,
            R.string.Tips4_title04_ics, R.string.usedGuide_page5_one
    };
    private LayoutInflater mInflater;
    private ListView mListView;
    private LinearLayout helplist_layoutPress;
    /**
     * Holds one map per title, keyed by helplist_items; init builds it from arr in order.
     */
    private List<Map<String, Object>> mListItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_list);
        init();
    }

    private void init() {
        mInflater = LayoutInflater.from(this);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayUseLogoEnabled(true);
        getActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.ab_solid));
        View view = mInflater
                .inflate(R.layout.help_actionbar, null);
        getActionBar().setCustomView(view);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        helplist_layoutPress = (LinearLayout) findViewById(R.id.linearLayout_press);
        helplist_layoutPress.setOnClickListener(new MyClickListener());

        mListItems = new ArrayList<Map<String, Object>>();

        // Row order follows arr, so row i stands for guide page i; goHelpPage relies on this when
        // it passes the row position through as the page index.
        for (int i = 0; i < arr.length; i++) {
            Map<String, Object> listitem = new HashMap<String, Object>();
            listitem.put("helplist_items", getResources().getString(arr[i]));
            mListItems.add(listitem);
        }

        SimpleAdapter simpleAdapter = new SimpleAdapter(this, mListItems,
                R.layout.help_list_item, new String[] {
                    "helplist_items"
                }, new int[] {
                    R.id.helplist_items
                });

        mListView = (ListView) findViewById(R.id.helplist);
        mListView.setAdapter(simpleAdapter);
        mListView.setOnItemClickListener(new MyItemClickListener());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // A repeat count of 0 limits handling to the first event of a held back key; any other key
        // keeps its default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            clickBackPage();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /*
     * the bottom layout click event,we hope it return to HelpGridActivity,
     * so we should use the intent to do it
     */
    private void clickBackPage() {
        // Returns to the help center's grid screen and passes this package's name; CLEAR_TOP
        // brings an existing grid instance forward instead of stacking a new one.
        Intent intent = new Intent("com.huawei.android.HelpCenter.help");
        intent.setClassName("com.huawei.helpcenter", BACK_GRID_CLASS_NAME);
        intent.putExtra("extra_from_package", "com.huawei.android.dlna");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // Go to the specified page of help page
    private void goHelpPage(int targetPage) {
        // Marks the caller as help_list, so HelpActivity keeps the full pager and its back action
        // starts a fresh HelpListActivity; that is why this one can finish here.
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("extra_from_activity",
                HelpActivity.FROM_HELPLIST_ACTIVITY);
        intent.putExtra("extra_target_page", targetPage);
        startActivity(intent);
        finish();
    }

    class MyClickListener implements View.OnClickListener {
        public void onClick(View view) {
            clickBackPage();
        }
    }

    class MyItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The position is 0-based; for example, tapping the third title opens guide page index
            // 2.
            goHelpPage(position);
        }
    }
}
