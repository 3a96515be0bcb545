/*
 * Shows a five-page swipeable usage guide in a ViewFlipper and, on exit, may open
 * MainActivity_Table. onCreate first sets DlnaApplication's device flags from the exact screen
 * size, then picks a landscape layout wired by initTablet or the portrait usedguide_ics layout
 * wired by init. Horizontal flings reach onFling through a GestureDetector, which moves the
 * flipper, steps mNowPage and swaps the page-indicator dots. Every exit path (back key, home,
 * skip/start buttons, help and start buttons, a last-page fling on the portrait layout) checks
 * firstReadFlag, loaded from default SharedPreferences, to decide whether to launch
 * MainActivity_Table and store false under the guide key.
 */
package com.huawei.android.dlna.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.BaseActivity;

public class UsedGuide_Table extends BaseActivity implements GestureDetector.OnGestureListener {
    /**
     * Page numbers are 1-based; onFling moves mNowPage by one alongside each showNext or
     * showPrevious and never past PAGE_1 or PAGE_5, so PAGE_n tracks the nth flipper child because
     * the flipper starts on its first child.
     */
    private static final int PAGE_1 = 1;
    private static final int PAGE_2 = 2;
    private static final int PAGE_3 = 3;
    private static final int PAGE_4 = 4;
    private static final int PAGE_5 = 5;

    /**
     * Boolean key in the default SharedPreferences; onCreate reads it with default true, so a
     * missing entry counts as a first showing, and the exit paths write false to it.
     */
    public static final String USEDGUIDE_CHECKBOX_SHAREDPREFERENCE_KEY = "UsedGuide_state";

    private ImageButton help_pagePress;
    private Button page5StartButton;

    private GestureDetector detector;
    private ViewFlipper flipper;

    // 页面索引
    private int mNowPage = PAGE_1;

    private ImageView pageOneImageView;
    private ImageView pageOneImageView1_1;
    private ImageView pageTwoImageView;
    private ImageView pageThreeImageView;
    private ImageView pageFourImageView;
    private ImageView pageFiveImageView;

    private LayoutInflater mInflater;

    /**
     * Copy of the stored guide flag taken at the end of onCreate; it is not re-read after an exit
     * path writes false, and each of those paths also finishes the activity.
     */
    private boolean firstReadFlag = false;

    // 滚动指示器淡出时长
    protected final static int sScrollIndicatorFadeOutDuration = 650;

    private TextView contentText2;
    private TextView contentText3;
    private TextView contentText4;
    private TextView contentText5;

    private TextView TitleText1;

    private TextView contentText1_1;
    private TextView contentText1_2;

    private TextView contentText2_1;
    private TextView contentText2_2;
    private TextView contentText2_3;

    private TextView contentText4_1;
    private TextView contentText4_2;
    private TextView contentText4_3;

    private TextView contentText5_1;
    private TextView contentText5_2;
    private TextView contentText5_3;

    /**
     * Set only by initTablet, so both stay null when onCreate takes the portrait path.
     */
    private Button mUsedGuideSkipButton;
    private Button mUsedGuideStartButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device flags must be set before the checks below, which read them to choose the
        // orientation lock and the layout.
        if (isFirst) {
            identifyTablet();
            isFirst = false;
        }

        // Any one of the five flags selects a landscape lock and one of three landscape layouts;
        // with none set the portrait usedguide_ics layout and init are used.
        if (DlnaApplication.issIsS10() || DlnaApplication.issIsS10Link() || DlnaApplication.issIsS7()
                || DlnaApplication.issIsS7Hdpi() || DlnaApplication.issIsS7Lite()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // 设置显示内容
            if (DlnaApplication.issIsS10()) {
                setContentView(R.layout.usedguide_ten);

            } else if (DlnaApplication.issIsS7() || DlnaApplication.issIsS7Hdpi()) {
                // The 7-inch models share the 7-inch layout.
                setContentView(R.layout.usedguide_vogue);

            } else if (DlnaApplication.issIsS7Lite()) {
                setContentView(R.layout.usedguide_vogue);

            } else if (DlnaApplication.issIsS10Link()) {
                setContentView(R.layout.usedguide_ten_link);
            }

            // initTablet looks up the per-page text and scroll views, so it has to run after
            // setContentView has inflated one of the landscape layouts.
            initTablet();

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // 设置显示内容
            setContentView(R.layout.usedguide_ics);
            // 初始化
            init();
        }

        // 设置标题
        setNowTitle();

        // A missing key yields true here, marking this as the guide's first showing.
        SharedPreferences msp = PreferenceManager.getDefaultSharedPreferences(this);
        firstReadFlag = msp.getBoolean(USEDGUIDE_CHECKBOX_SHAREDPREFERENCE_KEY, true);
    }

    private boolean isFirst = true;

    // 判断是否平板
    private void identifyTablet() {
        // 获取屏幕分辨率
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        // Matches the exact pixel size of the default display against fixed width and height
        // pairs, one table for portrait and one for landscape, and sets at most one
        // DlnaApplication flag; any other size leaves the flags as they were.
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        Configuration cfg;
        cfg = this.getResources().getConfiguration();

        int mWidth = mDisplayMetrics.widthPixels;
        int mHeight = mDisplayMetrics.heightPixels;
        // 获取此时手机横竖屏
        int currentScreenOrientation = this.getResources().getConfiguration().orientation;
        // 手机竖屏状态
        if (currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mWidth == 1200 && mHeight == 1848) {
                DlnaApplication.setsIsS10(true);
            } else if (mWidth == 800 && mHeight == 1216) {
                DlnaApplication.setsIsS7(true);
            } else if (mWidth == 800 && mHeight == 1232) {
                // Portrait 800x1232 is shared by two flags, so smallestScreenWidthDp decides: 720
                // or more sets the S10Link flag, anything below sets the S7Hdpi flag.
                if (cfg.smallestScreenWidthDp >= 720) {
                    DlnaApplication.setsIsS10Link(true);
                } else {
                    DlnaApplication.setsIsS7Hdpi(true);
                }
            } else if (mWidth == 600 && mHeight == 976) {
                DlnaApplication.setsIsS7Lite(true);
            }
            // 手机横屏状态
        } else {
            if (mWidth == 1920 && mHeight == 1128) {
                DlnaApplication.setsIsS10(true);
            } else if (mWidth == 1280 && mHeight == 736) {
                DlnaApplication.setsIsS7(true);
            } else if (mWidth == 1280 && mHeight == 752) {
                // Landscape 1280x752 is split the same way, with a threshold of 800 on
                // smallestScreenWidthDp.
                if (cfg.smallestScreenWidthDp >= 800) {
                    DlnaApplication.setsIsS10Link(true);
                } else {
                    DlnaApplication.setsIsS7Hdpi(true);
                }
            } else if (mWidth == 1024 && mHeight == 552) {
                DlnaApplication.setsIsS7Lite(true);
            }
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // Portrait-path setup: replaces the action bar content with the help_actionbar custom
        // view, wires the help and start buttons and formats only page 4's text.
        flipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);
        // The activity is its own gesture listener; on this path touches reach the detector only
        // through onTouchEvent, since no scroll-view listeners are set here.
        detector = new GestureDetector(this, this);
        mInflater = LayoutInflater.from(this);

        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.background_blue));

        View view = mInflater.inflate(R.layout.help_actionbar, null);
        getActionBar().setCustomView(view);
        // setDisplayOptions with only DISPLAY_SHOW_CUSTOM replaces the flags set above, leaving
        // just the custom view shown.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        pageOneImageView = (ImageView) findViewById(R.id.userguide_page_1);
        pageTwoImageView = (ImageView) findViewById(R.id.userguide_page_2);
        pageThreeImageView = (ImageView) findViewById(R.id.userguide_page_3);
        pageFourImageView = (ImageView) findViewById(R.id.userguide_page_4);
        pageFiveImageView = (ImageView) findViewById(R.id.userguide_page_5);

        // The help and start buttons each get a MyClickListener, which tells them apart by view
        // id.
        help_pagePress = (ImageButton) findViewById(R.id.aaa);
        help_pagePress.setOnClickListener(new MyClickListener());

        page5StartButton = (Button) findViewById(R.id.startButton);
        page5StartButton.setOnClickListener(new MyClickListener());

        pageOneImageView1_1 = (ImageView) findViewById(R.id.userguide_page1_1);

        contentText2 = (TextView) findViewById(R.id.usedGuide_content_text_page2);
        contentText3 = (TextView) findViewById(R.id.usedGuide_content_text_page3);
        contentText4 = (TextView) findViewById(R.id.usedGuide_content_text_page4);
        contentText5 = (TextView) findViewById(R.id.usedGuide_content_text_page5);

        // 第4页
        contentText4.setText(Html.fromHtml(String.format(getResources().getString(R.string.usedGuide_content04_ics_emotion),
                getResources().getString(R.string.DMS_send_file))));

    }

    /**
     * 初始化一个布局
     */
    public void initTablet() {

        // Skip and start both close the guide through the same listener; showNowPageImage relabels
        // the skip button with the start text on page 5.
        mUsedGuideSkipButton = (Button) findViewById(R.id.usedGuide_skip_btn);
        mUsedGuideSkipButton.setOnClickListener(new UsedGuideNextOnClickListener());

        mUsedGuideStartButton = (Button) findViewById(R.id.usedGuide_start_btn);
        mUsedGuideStartButton.setOnClickListener(new UsedGuideNextOnClickListener());

        flipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);
        detector = new GestureDetector(this, this);

        // The up arrow sends android.R.id.home to onOptionsItemSelected, which exits through
        // clickBackEvent.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        pageOneImageView = (ImageView) findViewById(R.id.userguide_page_1);
        pageTwoImageView = (ImageView) findViewById(R.id.userguide_page_2);
        pageThreeImageView = (ImageView) findViewById(R.id.userguide_page_3);
        pageFourImageView = (ImageView) findViewById(R.id.userguide_page_4);
        pageFiveImageView = (ImageView) findViewById(R.id.userguide_page_5);

        contentText1_1 = (TextView) findViewById(R.id.usedGuide_content_text_page1_1);
        contentText1_2 = (TextView) findViewById(R.id.usedGuide_content_text_page1_2);

        contentText2_1 = (TextView) findViewById(R.id.usedGuide_content_text_page2_1);
        contentText2_2 = (TextView) findViewById(R.id.usedGuide_content_text_page2_2);
        contentText2_3 = (TextView) findViewById(R.id.usedGuide_content_text_page2_3);

        contentText3 = (TextView) findViewById(R.id.usedGuide_content_text_page3);

        contentText4_1 = (TextView) findViewById(R.id.usedGuide_content_text_page4_1);
        contentText4_2 = (TextView) findViewById(R.id.usedGuide_content_text_page4_2);
        contentText4_3 = (TextView) findViewById(R.id.usedGuide_content_text_page4_3);

        contentText5_1 = (TextView) findViewById(R.id.usedGuide_content_text_page5_1);
        contentText5_2 = (TextView) findViewById(R.id.usedGuide_content_text_page5_2);
        contentText5_3 = (TextView) findViewById(R.id.usedGuide_content_text_page5_3);

        TitleText1 = (TextView) findViewById(R.id.usedGuide_title_text_page1);

        // Title

        TitleText1.setText(Html.fromHtml(String.format(getResources().getString(R.string.usedGuide_title01),
                getResources().getString(R.string.app_name))));

        // Each pattern is filled by String.format with other resource strings (app name, tab
        // labels) and then parsed as HTML, so a pattern with more %s placeholders than supplied
        // arguments would throw.
        contentText1_1.setText(Html.fromHtml(String.format(getResources().getString(R.string.usedGuide_content01_1),
                getResources().getString(R.string.app_name))));
        contentText1_2.setText(getResources().getString(R.string.usedGuide_content01_2));

        // 第2页
        contentText2_1.setText(Html.fromHtml(String.format(getResources().getString(R.string.usedGuide_content02_1),
                getResources().getString(R.string.mainactivity_local), getResources().getString(R.string.app_name))));
        contentText2_2.setText(Html.fromHtml(String.format(getResources().getString(R.string.usedGuide_content02_2),
                getResources().getString(R.string.mainactivity_local))));
        contentText2_3.setText(Html.fromHtml(String.format(getResources().getString(R.string.usedGuide_content02_3),
                getResources().getString(R.string.app_name))));

        // 第3页
        contentText3.setText(Html.fromHtml(String.format(getResources().getString(R.string.usedGuide_content03_1),
                getResources().getString(R.string.mainactivity_video), getResources().getString(R.string.mainactivity_photo),
                getResources().getString(R.string.mainactivity_audio), getResources().getString(R.string.app_name))));

        // 第4页
        contentText4_1.setText(getResources().getString(R.string.usedGuide_content04_1));
        contentText4_2.setText(Html.fromHtml(String.format(getResources().getString(R.string.usedGuide_content04_2),
                getResources().getString(R.string.DMS_send_file))));
        contentText4_3.setText(getResources().getString(R.string.usedGuide_content04_3));

        // 第5页

        contentText5_1.setText(Html.fromHtml(String.format(getResources().getString(R.string.usedGuide_content05_1),
                getResources().getString(R.string.upload_emotion))));
        contentText5_2.setText(getResources().getString(R.string.usedGuide_content05_2));

        contentText5_3.setText(getResources().getString(R.string.usedGuide_content05_3));

        // A ScrollView handles its own touches, so swipes over page content would not reach the
        // activity's onTouchEvent; each listener passes every event to the shared detector, and
        // when it returns false the ScrollView still scrolls normally.
        ScrollView sv1 = (ScrollView) findViewById(R.id.usedGuide_ScrollView_page1);
        ScrollView sv2 = (ScrollView) findViewById(R.id.usedGuide_ScrollView_page2);
        ScrollView sv3 = (ScrollView) findViewById(R.id.usedGuide_ScrollView_page3);
        ScrollView sv4 = (ScrollView) findViewById(R.id.usedGuide_ScrollView_page4);
        ScrollView sv5 = (ScrollView) findViewById(R.id.usedGuide_ScrollView_page5);

        sv1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        sv2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        sv3.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        sv4.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        sv5.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

    }

    /**
     * 记录SharedPreferences信息
     *
     * @param messageName
     * @param messageValue
     */
    private void saveSharedPreferencesMessage(String messageName, boolean messageValue) {
        // commit() writes synchronously and returns only after the value is stored.
        SharedPreferences msp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = msp.edit();
        editor.putBoolean(messageName, messageValue);
        editor.commit();
    }

    // 事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Receives only touches no child view handled; on the portrait layout this is the sole
        // route into the gesture detector.
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false leaves the DOWN unconsumed by the scroll-view listeners, so the
        // ScrollView can still take the gesture.
        return false;
    }

    // 改变
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only the horizontal distance between the down and up events counts, in pixels, and
        // velocities are ignored: a swipe from x=300 to x=250 gives 50 > 40 and moves forward,
        // while 300 to 270 gives 30 and changes no page.
        final int FLING_MIN_DISTANCE = 40;
        if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE) {
            // 从右向左
            flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
            if (mNowPage < PAGE_5) {
                flipper.showNext();
                // Post-increment passes the old page: on page 2 a left fling shows the next child,
                // shrinks dot 2, sets mNowPage to 3, and showNowPageImage below enlarges dot 3.
                cancelLastPageImage(mNowPage++);
            } else if (mNowPage == PAGE_5) {
                // A further left fling on the last page leaves the guide only when no device flag
                // is set, that is on the portrait layout; the landscape layouts stay on page 5.
                if (!DlnaApplication.issIsS10() && !DlnaApplication.issIsS10Link() && !DlnaApplication.issIsS7()
                        && !DlnaApplication.issIsS7Hdpi() && !DlnaApplication.issIsS7Lite()) {
                    clickBackEvent();
                }
            }
        } else if ((e1.getX() - e2.getX()) < -FLING_MIN_DISTANCE) {
            // 从左向右
            flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
            if (mNowPage > PAGE_1) {
                flipper.showPrevious();
                // Post-decrement likewise shrinks the dot of the page being left before
                // showNowPageImage enlarges the new one.
                cancelLastPageImage(mNowPage--);
            }
        }
        // These run for every fling, including ones under the threshold, re-applying the current
        // title and dot without changing page.
        setNowTitle();
        showNowPageImage();
        return true;
    }

    private void setNowTitle() {
        // The title is the same Tips_Title string on every page; mNowPage is not consulted.
        setTitle(getResources().getString(R.string.Tips_Title));
    }

    /**
     * 将之前页的点址标记掉
     * 
     * @param lastPage
     */
    private void cancelLastPageImage(int lastPage) {
        // Turns the dot of the page being left back to the small drawable; a value outside 1 to 5
        // changes nothing.
        switch (lastPage) {
        case PAGE_1:
            pageOneImageView.setImageResource(R.drawable.small_dot);
            break;
        case PAGE_2:
            pageTwoImageView.setImageResource(R.drawable.small_dot);
            break;
        case PAGE_3:
            pageThreeImageView.setImageResource(R.drawable.small_dot);
            break;
        case PAGE_4:
            pageFourImageView.setImageResource(R.drawable.small_dot);
            break;
        case PAGE_5:
            pageFiveImageView.setImageResource(R.drawable.small_dot);
            break;
        }
    }

    /**
     * 将当前页的点址标记出来
     */
    private void showNowPageImage() {
        // Enlarges the current page's dot; paired with cancelLastPageImage, each page move leaves
        // the old dot small and the new one big.
        switch (mNowPage) {
        case PAGE_1:
            pageOneImageView.setImageResource(R.drawable.big_dot);
            break;
        case PAGE_2:
            pageTwoImageView.setImageResource(R.drawable.big_dot);
            break;
        case PAGE_3:
            pageThreeImageView.setImageResource(R.drawable.big_dot);
            break;
        case PAGE_4:
            pageFourImageView.setImageResource(R.drawable.big_dot);
            break;
        case PAGE_5:
            pageFiveImageView.setImageResource(R.drawable.big_dot);
            break;
        }

        // 平板才会显示的 跳过按钮 或者 开始使用 按钮
        if (DlnaApplication.issIsS10() || DlnaApplication.issIsS10Link() || DlnaApplication.issIsS7()
                || DlnaApplication.issIsS7Hdpi() || DlnaApplication.issIsS7Lite()) {
            // 根据当前页，动态的修改按钮文字为“跳过”或“开始使用”
            switch (mNowPage) {
            // Pages 1 to 4 label the button as skip and page 5 switches it to the start text, so
            // flinging back from page 5 restores the skip label.
            case PAGE_1:
            case PAGE_2:
            case PAGE_3:
            case PAGE_4:
                if (null != mUsedGuideSkipButton) {
                    mUsedGuideSkipButton.setText(R.string.usedGuide_pass);
                }
                break;
            case PAGE_5:
                mUsedGuideSkipButton.setText(R.string.usedGuide_start);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back exits through clickBackEvent on key release; every key-up, back or not, returns
        // true and is reported as handled.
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
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items other than home go to the superclass, but this method still returns true for them.
        int item_id = item.getItemId();
        switch (item_id) {
        case android.R.id.home:
            clickBackEvent();
            break;
        default:
            super.onOptionsItemSelected(item);
            break;
        }
        return true;
    }

    /**
     * 返回事件
     */
    private void clickBackEvent() {

        // Only on the first showing does leaving open MainActivity_Table and record false, so
        // later visits simply close; here the flag is saved before the activity starts, while the
        // button listeners save it afterwards.
        if (firstReadFlag) {
            saveSharedPreferencesMessage(USEDGUIDE_CHECKBOX_SHAREDPREFERENCE_KEY, false);
            Intent intent = new Intent(this, MainActivity_Table.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Shared by the skip and start buttons of the landscape layouts; both leave the guide the same
     * way whatever page is showing.
     */
    class UsedGuideNextOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (firstReadFlag) {
                Intent mIntent = new Intent(UsedGuide_Table.this, MainActivity_Table.class);
                startActivity(mIntent);
                saveSharedPreferencesMessage(USEDGUIDE_CHECKBOX_SHAREDPREFERENCE_KEY, false);
            }
            finish();
        }
    }

    class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Tells the two portrait-layout buttons apart by view id; a click from any other id
            // does nothing.
            if (v.getId() == help_pagePress.getId()) {
                // finish() only schedules closing, so the launch and preference write below still
                // run.
                UsedGuide_Table.this.finish();
                if (firstReadFlag) {
                    Intent mIntent = new Intent(UsedGuide_Table.this, MainActivity_Table.class);

                    startActivity(mIntent);
                    saveSharedPreferencesMessage(USEDGUIDE_CHECKBOX_SHAREDPREFERENCE_KEY, false);
                }

            } else if (v.getId() == page5StartButton.getId()) {
                // This runs once finish() has been requested. Like the other exits, it opens
                // MainActivity_Table and stores the flag only on the first read.
                page5StartButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_start_press));
                UsedGuide_Table.this.finish();

                if (firstReadFlag) {
                    Intent mIntent = new Intent(UsedGuide_Table.this, MainActivity_Table.class);

                    startActivity(mIntent);
                    saveSharedPreferencesMessage(USEDGUIDE_CHECKBOX_SHAREDPREFERENCE_KEY, false);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-requests the same orientation lock onCreate chose from the device flags, so the guide
        // stays landscape or portrait after a configuration change delivered here.
        super.onConfigurationChanged(newConfig);

        if (DlnaApplication.issIsS10() || DlnaApplication.issIsS7() || DlnaApplication.issIsS7Hdpi() || DlnaApplication.issIsS7Lite()
                || DlnaApplication.issIsS10Link()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    Handler mHandler = new Handler();
}
