/*
 * Shows a five-page user guide in a ViewPager, either as a swipeable sequence with indicator dots
 * or, when opened from the help center's FAQ or search, as one page on its own. init builds the
 * action bar, the indicator images and the list of inflated page views that the inner adapter
 * serves. onCreate then reads the caller and target page from the intent and either jumps to that
 * page or trims the list to that single view. onPageSelected records each visited index and
 * updates the dots, onPause broadcasts the visited indices, and the back key or bottom bar returns
 * to whichever screen launched the guide.
 */
package com.huawei.android.dlna.help;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This Activity is used to display the help ui
 *
 * 
 */
public class HelpActivity extends Activity implements ViewPager.OnPageChangeListener {
    // Page of user guide
    private static final int PAGE_1 = 1;
    private static final int PAGE_2 = 2;
    private static final int PAGE_3 = 3;
    private static final int PAGE_4 = 4;
    /**
     * Indicator numbers are 1-based, so the code tests the 0-based current index against PAGE_5 -
     * 1, which is 4, to detect the last page.
     */
    private static final int PAGE_5 = 5;
    /**
     * Holds the 0-based indices of pages the user has opened; each add is preceded by a contains
     * check, so no index appears twice.
     */
    private ArrayList<Integer> mReadPageList = new ArrayList<Integer>();
    /**
     * Help center screens that clickBackEvent names by explicit class when returning to a FAQ or
     * search caller.
     */
    public static final String BACK_LIST_CLASS_NAME = "com.huawei.helpcenter.help.HelpListActivity";
    public static final String BACK_SEARCH_CLASS_NAME = "com.huawei.helpcenter.ShowResult";

    /**
     * Possible values of the extra_from_activity extra; they decide both the display mode in
     * onCreate and the back destination in clickBackEvent.
     */
    public static final String FROM_FAQ_ACTIVITY = "faq";
    public static final String FROM_HELPLIST_ACTIVITY = "help_list";
    public static final String FROM_SEARCH_ACTIVITY = "search";

    /**
     * Holds the page views in guide order for the adapter to serve by position; once onCreate
     * trims it to one view, index 0 is the only valid position.
     */
    private List<View> mList;
    private ViewPager mViewPager;
    private MyPagerAdapter mMyPagerAdapter;
    //background of current page
    private ImageView pageOneImageView, pageTwoImageView, pageThreeImageView,
            pageFourImageView, pageFiveImageView;
    private LayoutInflater mInflater;
    //bottom layout in help activity, which is used to response the click event
    private LinearLayout help_layoutPress;
    //layout hidden when a single help page is shown
    private LinearLayout mLinearLayout;
    //the button is used to quit guide when it shows the last page
    private Button page5StartButton;
    /**
     * Comes from the intent as a 0-based index, and onPageSelected stores the 0-based position,
     * so the field stays 0-based after a page change.
     */
    private int mCurrentPage;
    //the string of search key word
    private String mQueryString;
    //the activity name which call HelpActivity
    private String mFromActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usedguide_ics);
        // init must run after setContentView because it looks up views in that layout, and before
        // the intent handling, which relies on mList and mViewPager.
        init();

        Intent intent = getIntent();
        mFromActivity = intent.getStringExtra("extra_from_activity");
        // The default of 0 opens the first page. The value indexes mList directly, so it has to
        // lie between 0 and 4.
        mCurrentPage = intent.getIntExtra("extra_target_page", 0);
        mQueryString = intent.getStringExtra("query");

        // From the help list, the full five-page pager stays and jumps to the requested page; for
        // example, target 2 shows the third page.
        if (mFromActivity != null && FROM_HELPLIST_ACTIVITY.equals(mFromActivity)) {
            if (!mReadPageList.contains(mCurrentPage)) {
                mReadPageList.add(mCurrentPage);
            }
            mViewPager.setCurrentItem(mCurrentPage);
        } else if (mFromActivity != null && (FROM_FAQ_ACTIVITY.equals(mFromActivity)
                || FROM_SEARCH_ACTIVITY.equals(mFromActivity))) {
            if (!mReadPageList.contains(mCurrentPage)) {
                mReadPageList.add(mCurrentPage);
            }
            // From FAQ or search, the indicator strip is hidden and the list is cut down to the
            // requested view, so the pager shows a single page.
            mLinearLayout = (LinearLayout) findViewById(R.id.ViewPagerLinearLayout);
            mLinearLayout.setVisibility(View.GONE);
            // The view is taken out before the clear so it survives, and it then becomes element
            // 0.
            View view = mList.get(mCurrentPage);
            mList.clear();
            mList.add(view);
            // Index 4 is the last guide page, and its start button is hidden in single-page mode.
            if (mCurrentPage == PAGE_5 - 1) {
                page5StartButton = (Button) view.findViewById(R.id.startButton);
                if (page5StartButton != null) {
                    page5StartButton.setVisibility(View.GONE);
                }
            }
            mViewPager.setCurrentItem(0);
        }
    }

    /**
     * Sets up the custom action bar, the indicator dots, the bottom bar listener and the pager.
     * The adapter is attached before mList exists, which is why getCount treats a null list as
     * zero pages. The five views are inflated in guide order, so each list index equals the
     * 0-based page number.
     */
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

        //the background of current page
        pageOneImageView = (ImageView) findViewById(R.id.userguide_page_1);
        pageTwoImageView = (ImageView) findViewById(R.id.userguide_page_2);
        pageThreeImageView = (ImageView) findViewById(R.id.userguide_page_3);
        pageFourImageView = (ImageView) findViewById(R.id.userguide_page_4);
        pageFiveImageView = (ImageView) findViewById(R.id.userguide_page_5);

        help_layoutPress = (LinearLayout) findViewById(R.id.linearLayout_press);
        help_layoutPress.setOnClickListener(new MyClickListener());

        mViewPager = (ViewPager) findViewById(R.id.ViewPager01);
        mMyPagerAdapter = new MyPagerAdapter();
        mViewPager.setAdapter(mMyPagerAdapter);
        mViewPager.setPageMargin(0);
        mViewPager.setOnPageChangeListener(this);
        mList = new ArrayList<View>();
        mList.add(mInflater.inflate(R.layout.usedguide_ics_item1, null));
        mList.add(mInflater.inflate(R.layout.usedguide_ics_item2, null));
        mList.add(mInflater.inflate(R.layout.usedguide_ics_item3, null));
        mList.add(mInflater.inflate(R.layout.usedguide_ics_item4, null));
        mList.add(mInflater.inflate(R.layout.usedguide_ics_item5, null));

    }

    /**
     * Acts only when a drag begins while on index 4. The start button's view sits at index 4 in
     * the full help-list pager but at index 0 when the list was trimmed to one page, so the lookup
     * branches on the caller.
     */
    public void onPageScrollStateChanged(int state) {

        //hide the start button of the last page once dragging starts
        if (1 == state && mCurrentPage == PAGE_5 - 1) {
            View view;
            if (FROM_HELPLIST_ACTIVITY.equals(mFromActivity)) {
                view = mList.get(PAGE_5 - 1);
            } else {
                view = mList.get(0);
            }
            page5StartButton = (Button) view.findViewById(R.id.startButton);
            if (page5StartButton != null) {
                page5StartButton.setVisibility(View.GONE);
            }
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Receives the 0-based index of the newly selected page, marks it as read, lights the matching
     * indicator and resets the other four to the normal image.
     */
    public void onPageSelected(int page) {
        if (!mReadPageList.contains(page)) {
            mReadPageList.add(page);
        }
        // mCurrentPage keeps the 0-based position; the switch uses the 1-based page number. For
        // example, position 4 gives page 5, which selects the last indicator image.
        mCurrentPage = page;
        switch (page + 1) {
            case 1:
                pageOneImageView.setImageResource(R.drawable.navi_current_1);
                pageTwoImageView.setImageResource(R.drawable.navi_normal);
                pageThreeImageView.setImageResource(R.drawable.navi_normal);
                pageFourImageView.setImageResource(R.drawable.navi_normal);
                pageFiveImageView.setImageResource(R.drawable.navi_normal);
                break;
            case 2:
                pageTwoImageView.setImageResource(R.drawable.navi_current_2);
                pageOneImageView.setImageResource(R.drawable.navi_normal);
                pageThreeImageView.setImageResource(R.drawable.navi_normal);
                pageFourImageView.setImageResource(R.drawable.navi_normal);
                pageFiveImageView.setImageResource(R.drawable.navi_normal);
                break;
            case 3:
                pageThreeImageView.setImageResource(R.drawable.navi_current_3);
                pageOneImageView.setImageResource(R.drawable.navi_normal);
                pageTwoImageView.setImageResource(R.drawable.navi_normal);
                pageFourImageView.setImageResource(R.drawable.navi_normal);
                pageFiveImageView.setImageResource(R.drawable.navi_normal);
                break;
            case 4:
                pageFourImageView.setImageResource(R.drawable.navi_current_4);
                pageOneImageView.setImageResource(R.drawable.navi_normal);
                pageTwoImageView.setImageResource(R.drawable.navi_normal);
                pageThreeImageView.setImageResource(R.drawable.navi_normal);
                pageFiveImageView.setImageResource(R.drawable.navi_normal);
                break;
            case 5:
                pageFiveImageView.setImageResource(R.drawable.navi_current_5);
                pageOneImageView.setImageResource(R.drawable.navi_normal);
                pageTwoImageView.setImageResource(R.drawable.navi_normal);
                pageThreeImageView.setImageResource(R.drawable.navi_normal);
                pageFourImageView.setImageResource(R.drawable.navi_normal);
                // On the last page the start button is also hidden; its view is at index page (4)
                // in the full list, or at index 0 in the single-view list.
                View view;
                if (FROM_HELPLIST_ACTIVITY.equals(mFromActivity)) {
                    view = mList.get(page);

                } else {
                    view = mList.get(0);
                }
                page5StartButton = (Button) view.findViewById(R.id.startButton);
                if (page5StartButton != null) {
                    page5StartButton.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 
     * the adapter of the ViewPager
     *
     */
    private class MyPagerAdapter extends PagerAdapter {
        /**
         * Adds and removes the same View objects from mList. isViewFromObject compares by identity
         * because instantiateItem returns the view itself as the page key.
         */
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mList.get(position));
        }

        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mList.get(position), 0);
            return mList.get(position);
        }

        public int getCount() {
            // Returns 0 while mList is still null, since init sets the adapter before it creates
            // the list.
            return mList == null ? 0 : mList.size();
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Returns true for every key-up, so no key reaches the default handling here; only back
     * triggers navigation.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                clickBackEvent();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the visited-page list is sent each time the guide leaves the
        // foreground, not only when it finishes.
        Intent intent = new Intent("com.huawei.android.HelpCenter.read");
        intent.putExtra("extra_from_package", "com.huawei.android.dlna");
        intent.putIntegerArrayListExtra("extra_read_pages", mReadPageList);
        sendBroadcast(intent);
    }

    /**
     * Chooses the return screen from mFromActivity: the local help list, the help center list with
     * the faq key, or the help center search rerun with the saved query. A missing or unknown
     * value just closes the guide. CLEAR_TOP makes a help center target already on the stack come
     * forward, with the activities above it cleared.
     */
    private void clickBackEvent() {
        if (mFromActivity != null && FROM_HELPLIST_ACTIVITY.equals(mFromActivity)) {
            Intent intent = new Intent(this, HelpListActivity.class);
            startActivity(intent);
            finish();
        } else if (mFromActivity != null && FROM_FAQ_ACTIVITY.equals(mFromActivity)) {
            Intent intent = new Intent("com.huawei.android.HelpCenter.help");
            intent.setClassName("com.huawei.helpcenter", BACK_LIST_CLASS_NAME);
            intent.putExtra("extra_father_key", FROM_FAQ_ACTIVITY);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (mFromActivity != null && FROM_SEARCH_ACTIVITY.equals(mFromActivity)) {
            Intent intent = new Intent(Intent.ACTION_SEARCH);
            intent.setClassName("com.huawei.helpcenter", BACK_SEARCH_CLASS_NAME);
            intent.putExtra("query", mQueryString);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Treats a bottom bar click as back navigation; the bar's id is checked first. A click on the
     * start button instead shows its pressed image, closes the guide and opens MainActivity.
     */
    class MyClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if (view.getId() == help_layoutPress.getId()) {
                clickBackEvent();
            } else if (view.getId() == page5StartButton.getId()) {
                page5StartButton.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.btn_start_press));
                finish();
                Intent mIntent = new Intent(HelpActivity.this, MainActivity.class);
                startActivity(mIntent);
            }
        }
    }
}
