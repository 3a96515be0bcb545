/*
 * Presents a five-page swipeable guide in a ViewPager, with a row of five indicator images marking
 * the selected page. The pages are inflated once into mList, which the adapter hands out directly.
 * Each selected page index is recorded once in mReadPageList, and the whole list is broadcast on
 * every pause. A boolean in the default shared preferences, read in init, decides whether leaving
 * the guide also opens MainActivity; every path that opens MainActivity also stores false under
 * that key.
 */
package com.huawei.android.dlna.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class UsedGuide extends BaseActivity implements ViewPager.OnPageChangeListener{
	private static final int PAGE_1 = 1;
	private static final int PAGE_2 = 2;
	private static final int PAGE_3 = 3;
	private static final int PAGE_4 = 4;
	private static final int PAGE_5 = 5;
	
	 private List<View> mList;
	 private ViewPager mViewPager;
	 private MyPagerAdapter mMyPagerAdapter;
	 /**
	  * Starts at 0; after any page selection it holds the 1-based page number, so it lines up with
	  * the PAGE_n constants.
	  */
	 private int mCurrentPage = 0;
	 /**
	  * Holds 0-based page indices, each at most once, in the order the pages were first selected.
	  */
	 private ArrayList<Integer> mReadPageList = new ArrayList<Integer>();
	
	private ImageView pageOneImageView;
	private ImageView pageTwoImageView;
	private ImageView pageThreeImageView;
	private ImageView pageFourImageView;
	private ImageView pageFiveImageView;
	private Button page5StartButton;
	private LinearLayout help_layoutPress;

	private LayoutInflater mInflater;

	public static final String USEDGUIDE_CHECKBOX_SHAREDPREFERENCE_KEY = "UsedGuide_state";
	
	private boolean firstReadFlag = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usedguide_ics);
		init();
		
		// mCurrentPage is still 0 here, so this records the first page, which the pager shows
		// without a selection callback.
		if(!mReadPageList.contains(mCurrentPage)){
			mReadPageList.add(mCurrentPage);
		}	
	}
	
	private void init()
	{
        mInflater = LayoutInflater.from(this);

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_solid));
	    View view = mInflater.inflate(R.layout.help_actionbar,null);
	    getActionBar().setCustomView(view);
	    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    
		pageOneImageView = (ImageView)findViewById(R.id.userguide_page_1);
		pageTwoImageView = (ImageView)findViewById(R.id.userguide_page_2);
		pageThreeImageView = (ImageView)findViewById(R.id.userguide_page_3);
		pageFourImageView = (ImageView)findViewById(R.id.userguide_page_4);
		pageFiveImageView = (ImageView)findViewById(R.id.userguide_page_5);
		help_layoutPress = (LinearLayout)findViewById(R.id.linearLayout_press);
		help_layoutPress.setOnClickListener(new MyClickListener());
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as true, so until false has been stored the guide opens MainActivity
		// when left.
		firstReadFlag = preference.getBoolean(USEDGUIDE_CHECKBOX_SHAREDPREFERENCE_KEY, true);
		
        mViewPager = (ViewPager) findViewById(R.id.ViewPager01);
        mMyPagerAdapter = new MyPagerAdapter();
        // The adapter is set before mList is built; getCount returns 0 while mList is null, and
        // the adapter is notified once the pages have been added.
        mViewPager.setAdapter(mMyPagerAdapter);
        mViewPager.setPageMargin(0);
        mViewPager.setOnPageChangeListener(this);

        // The five pages are fixed: the adapter count becomes 5, and positions 0 to 4 map to these
        // inflated views.
        mList = new ArrayList<View>();
        mList.add(mInflater.inflate(R.layout.usedguide_ics_item1, null));
        mList.add(mInflater.inflate(R.layout.usedguide_ics_item2, null));
        mList.add(mInflater.inflate(R.layout.usedguide_ics_item3, null));
        mList.add(mInflater.inflate(R.layout.usedguide_ics_item4, null));
        mList.add(mInflater.inflate(R.layout.usedguide_ics_item5, null));
        mMyPagerAdapter.notifyDataSetChanged();

	}
	
	
	private void saveSharedPreferencesMessage(String messageName, boolean messageValue){
		 // commit writes synchronously, so the stored false is on disk before the next screen
		 // reads it.
		 SharedPreferences msp=PreferenceManager. getDefaultSharedPreferences(this ); 
	        SharedPreferences.Editor editor=msp.edit(); 
	           editor.putBoolean(messageName, messageValue); 
	           editor.commit();    	
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				clickBackEvent();
				break;
			default:
				break;
		}
		// Every key-up is consumed, not only back, so other keys get no default handling here.
		return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Report the pages read so far to the help center
		Intent intent = new Intent("com.huawei.android.HelpCenter.read");
		// Sent on each pause, so a receiver can get the same cumulative list several times.
		intent.putExtra("extra_from_package", "com.huawei.android.dlna"); 
		intent.putIntegerArrayListExtra("extra_read_pages", mReadPageList);
		sendBroadcast(intent);
	}

	private void clickBackEvent()
	{
		// When the flag is true, leaving stores false and opens MainActivity; when it is false,
		// the activity only finishes.
		if(firstReadFlag){
		saveSharedPreferencesMessage(USEDGUIDE_CHECKBOX_SHAREDPREFERENCE_KEY, false);
		Intent intent= new Intent(this, MainActivity.class);
		startActivity(intent);
		}
		finish();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    	// mCurrentPage is 1-based, so 4 means the fourth page is selected; dragging from it hides
    	// the button on the fifth page (index 4) when the flag is false.
    	if ((state == ViewPager.SCROLL_STATE_DRAGGING) && (mCurrentPage == 4)) {
            page5StartButton = (Button) mList.get(4).findViewById(R.id.startButton);
            if ((page5StartButton != null) && (!firstReadFlag)) {
            	page5StartButton.setVisibility(View.GONE);
            }
    	}
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
    }
    
    @Override
    public void onPageSelected(int page) {	
		// page is 0-based and is stored before conversion, so read pages are reported as 0 to 4.
		if (!mReadPageList.contains(page)) {
			mReadPageList.add(page);
		}
    	// Example: selecting index 0 gives 1 and runs the PAGE_1 branch; index 4 gives 5 and runs
    	// PAGE_5.
    	mCurrentPage = page + 1;
        switch(mCurrentPage){
        	case UsedGuide.PAGE_1:
    			pageOneImageView.setImageResource(R.drawable.navi_current_1);
    			pageTwoImageView.setImageResource(R.drawable.navi_normal);
    			pageThreeImageView.setImageResource(R.drawable.navi_normal);
    			pageFourImageView.setImageResource(R.drawable.navi_normal);
    			pageFiveImageView.setImageResource(R.drawable.navi_normal);
        		break;
        	case UsedGuide.PAGE_2:
        		pageTwoImageView.setImageResource(R.drawable.navi_current_2);
        		pageOneImageView.setImageResource(R.drawable.navi_normal);
        		pageThreeImageView.setImageResource(R.drawable.navi_normal);
        		pageFourImageView.setImageResource(R.drawable.navi_normal);
        		pageFiveImageView.setImageResource(R.drawable.navi_normal);
        		break;
        	case UsedGuide.PAGE_3:
        		pageThreeImageView.setImageResource(R.drawable.navi_current_3);
        		pageOneImageView.setImageResource(R.drawable.navi_normal);
        		pageTwoImageView.setImageResource(R.drawable.navi_normal);
        		pageFourImageView.setImageResource(R.drawable.navi_normal);
        		pageFiveImageView.setImageResource(R.drawable.navi_normal);
        		break;
        	case UsedGuide.PAGE_4:
        		pageFourImageView.setImageResource(R.drawable.navi_current_4);
        		pageOneImageView.setImageResource(R.drawable.navi_normal);
        		pageTwoImageView.setImageResource(R.drawable.navi_normal);
        		pageThreeImageView.setImageResource(R.drawable.navi_normal);
        		pageFiveImageView.setImageResource(R.drawable.navi_normal);
        		break;
        	case UsedGuide.PAGE_5:
        		pageFiveImageView.setImageResource(R.drawable.navi_current_5);
        		pageOneImageView.setImageResource(R.drawable.navi_normal);
        		pageTwoImageView.setImageResource(R.drawable.navi_normal);
        		pageThreeImageView.setImageResource(R.drawable.navi_normal);
        		pageFourImageView.setImageResource(R.drawable.navi_normal);
        		// page is 4 here, the last view in mList; this sets the field that MyClickListener
        		// compares ids against.
        		page5StartButton = (Button) mList.get(page).findViewById(R.id.startButton);
        		if (page5StartButton != null) {
        			// The button gets a listener only when the flag is true; otherwise it is
        			// hidden and cannot be pressed.
        			if(firstReadFlag){
        				page5StartButton.setOnClickListener(new MyClickListener());
        			}else{
        				page5StartButton.setVisibility(View.GONE);
        			}
        		}
        		break;
        }
    }
	/**
	 * Shared by the press layout and the start button, and dispatched on the clicked view's id.
	 */
	class MyClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The press layout always finishes, but opens MainActivity and stores false only while
			// the flag is true.
			if(v.getId() == help_layoutPress.getId()){
				finish();
				if(firstReadFlag){
				Intent mIntent= new Intent(UsedGuide.this, MainActivity.class);
				startActivity(mIntent);
				saveSharedPreferencesMessage(USEDGUIDE_CHECKBOX_SHAREDPREFERENCE_KEY, false);
				}
			}else if(v.getId() == page5StartButton.getId()){
				finish();
				Intent mIntent= new Intent(UsedGuide.this, MainActivity.class);
				startActivity(mIntent);
				saveSharedPreferencesMessage(USEDGUIDE_CHECKBOX_SHAREDPREFERENCE_KEY, false);
			}
		}
		
	}
    /**
     * Serves the prebuilt views in mList, so no page is ever inflated or recreated while paging.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {    
            return mList != null ? mList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {        
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {           
            ((ViewPager) container).removeView(mList.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(mList.get(position));
            return mList.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores what it is given.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }
    }
}
