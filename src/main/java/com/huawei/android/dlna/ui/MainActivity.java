/*
 * Runs the home screen as a five-icon carousel. onCreate measures the display, builds icon bitmaps
 * with text labels and faded reflections, then plays an intro animation that spreads the icons
 * into five slots. Touches on the root layout go through a GestureDetector to moveRight or
 * moveLeft, which animate every slot one step and rotate the mIcons array, while position tracks
 * which category sits in the centre and picks its label and overlay. A tap on the centre area
 * opens the screen for that category. The menu and back key either leave the app running in the
 * background or shut it down through a worker thread and a Handler, and the isRun flag blocks
 * gestures while a step animates.
 */
package com.huawei.android.dlna.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.localfileshare.ShareLocalFileActivity;
import com.huawei.android.dlna.util.BitmapUtil;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.Util;
import com.huawei.android.dlna.wifi.WifiStateManager;

import java.io.File;

/**
 * 
 *<p>
 *MainAcivity -> SearchResultActivity
 *<p>:handle listen user intent And define UI.
 * 
 */
public class MainActivity extends BaseActivity implements View.OnTouchListener
{
    
    public static final String TAG = "MainActivity";
    
    /**
     * EXIT_APP and CLOSE_APP are dialog ids for showDialog and onCreateDialog. KILL_PROGRESS is
     * the message code the exit thread posts to handler.
     */
    private static final int EXIT_APP = 934;
    private static final int KILL_PROGRESS = 24053;
    private static final int CLOSE_APP = 35934;
    
    /**
     * Values of position, in carousel order. They index mFonts and mIconsSel and drive the switch
     * in onSingleTapUp; moveLeft and moveRight wrap them from 4 to 0 and back.
     */
    public static final int INDEX_VIDEO = 0;
    
    public static final int INDEX_PHOTO = 1;
    
    public static final int INDEX_SHARE = 2;
    
    public static final int INDEX_DEVICE = 3;
	
    public static final int INDEX_MUSIC = 4;
    
    /**
     * Screen the animation offsets were measured on. getAnimSet divides offsets by DENSITY and
     * compares them with 962.0023, which is WIDTH / DENSITY + 0.5, so an offset keeps the same
     * share of the screen width on other displays.
     */
    public static final float DENSITY = 1.3312501f;
    
    public static final int WIDTH = 1280;
    
    public static final int HEIGHT = 736;
    
    /**
     * Portrait offsets in reference pixels: YPX1 for the far slots and YPX3 for the near slots.
     * XPX2 is the hidden turning point that a wrapping icon passes on its way from one end of the
     * carousel to the other.
     */
    public static final int YPX1 = 340;
    
    public static final int XPX2 = 390;
    
    public static final int YPX2 = 390;
    
    public static final int YPX3 = 215;
    
    /**
     * Intent types and extra value handed to ContentsEntryActivity and DevicesTabActivity when the
     * centre icon is tapped.
     */
    public static final String IMAGE = "image";
    
    public static final String AUDIO = "audio";
    
    public static final String VIDEO = "video";
    
    public static final String NEIGHBOR = "neighbor";
    
    public static final String MAIN_SEARCH = "main_search";
    
    /**
     * Landscape offsets for the far slots (XPX1) and near slots (XPX3), set in onCreate from the
     * density.
     */
    private int XPX1;
    private int XPX3;
    
    private ImageView mVideoView;
    private ImageView mPhotoView;
    private ImageView mMusicView;
    private ImageView mDeviceView;
    private ImageView mShareView;
    /**
     * Overlays drawn over the centre slot. Only the one at index position is visible; the other
     * overlays and the normal view in the centre are held at zero alpha.
     */
    private ImageView mVideoViewSel;
    private ImageView mPhotoViewSel;
    private ImageView mMusicViewSel;
    private ImageView mDeviceViewSel;
    private ImageView mShareViewSel;
    private RelativeLayout mMainLayout;
    private TextView mTextView;
    private MenuItem mHelpItem;
    DisplayMetrics mDisplayMetrics = null;
    
    // Save the small icon picture resource, transition icon
    private int[] mNormals = { 
        R.drawable.bigicon_video,
        R.drawable.bigicon_photos,
        R.drawable.bigicon_mysharedfiles,
        R.drawable.bigicon_peripheraldevices,
        R.drawable.bigicon_music
        };
    
    /**
     * Bitmaps for the centre overlays, in the same index order as mNormals and mFonts.
     */
    private int[] mSels = { 
        R.drawable.mainicon_video,
        R.drawable.mainicon_photos,
        R.drawable.mainicon_sharedfiles,
        R.drawable.mainicon_peripheraldevices,
        R.drawable.mainicon_music
        };
    
    /**
     * Label string per category. createReflectedImages draws it under each normal icon, and
     * mTextView shows it for the centre icon.
     */
    private int[] mFonts = { 
        R.string.video_on_dms,
        R.string.image_on_dms,
        R.string.mainactivity_local,
        R.string.mainactivity_device,
        R.string.audio_on_dms
        };
    
    /**
     * Views by slot, from far left (0) to far right (4), reordered by every move. Slot 5 is
     * scratch space that holds the view wrapping round from one end to the other.
     */
    private ImageView[] mIcons = new ImageView[6];
    
    /**
     * Overlays by category index, not by slot; their order in the array never changes.
     */
    private ImageView[] mIconsSel = new ImageView[5];
    
    /**
     * Category in the centre slot. It starts at 2, the view left in the middle by initWidget, and
     * moves keep it equal to the index of the view now in the centre slot.
     */
    private Integer position = 2;
    
    /**
     * Finished icon bitmaps (icon, label and reflection) built by createReflectedImages and
     * recycled in onDestroy.
     */
    private Bitmap[] mNormalIcons = new Bitmap[ mNormals.length ];
    
    private Bitmap[] mSelIcons = new Bitmap[ mSels.length ];
    
    /**
     * True while a carousel animation runs; onTouch ignores gestures until a step's listener
     * clears it. It starts true, so nothing reacts before the intro animation ends.
     */
    private boolean isRun = true;
    
    /**
     * Display size in pixels and density, read once in onCreate. They feed the animation offsets,
     * the fling distance and the tap boxes.
     */
    public int mWidth;
    
    public int mHeight;
    
    public float mDensity;
    
    /**
     * Result of ScreenOrient, refreshed on every resume. Every animation builder compares it with
     * ORIENTATION_PORTRAIT to choose the portrait or landscape path.
     */
    private int currentScreenOrientation;
    
    /**
     * Created as a field during activity construction, so it is bound to the main thread. It lets
     * the exit thread hand killDLNAProgress back to the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            case KILL_PROGRESS:
                killDLNAProgress();
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Non-cancelable progress dialog shown while closeApp's thread tears down services.
     */
    private ProgressDialog mWaitExitDialog;
    
    /**
     * Inflates the search entry and the main menu into the same Menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.searchview_in_menu, menu);
        inflater.inflate(R.menu.mainactivity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Only the exit item is handled here and everything else goes to the base class. The item is
     * always reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int item_id = item.getItemId();
        
        switch (item_id)
        {
        case R.id.mainactivity_menu_exit:
            
            exitApp();
                    
            break;
        
        default:
            super.onOptionsItemSelected(item);
            break;
        }
        
        return true;
    }
    
    /**
     * Back sends the task to the background instead of finishing, so the carousel and services
     * stay alive. Other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            moveTaskToBack(true);
            break;
        
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        
        return result;
    }
    
    /**
     * Asks for confirmation before quitting. Yes runs closeApp, and No only dismisses the dialog.
     */
    @Override
    public void exitApp()
    {
        AlertDialog mDialog = new AlertDialog.Builder(this).setTitle(R.string.common_dialog_title_text_tip)
                .setMessage(R.string.mainactivity_menu_exit_Content)
                .setPositiveButton(R.string.common_dialog_btn_text_yes, 
                        new  DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        closeApp();
                    }
                    
                }).setNegativeButton(R.string.common_dialog_btn_text_no, 
                        new  DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        return;
                    }
                    
                }).create();
        mDialog.show();
    }
    
    /**
     * Shows the wait dialog, then runs shutdown off the UI thread. The thread saves the current
     * Wi-Fi name under "wifi_bssid", stops all DLNA services through DLNAServiceManager, clears
     * the global current activity and posts KILL_PROGRESS. The process exits on the main thread
     * only when the handler gets that message, so the dialog stays up until the services are down.
     */
    private void closeApp()
    {
        showDialog(CLOSE_APP);
        Thread exitThread = new Thread(new Runnable() {
            
            public void run()
            {
                SharedPreferences mSharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor_isrunning = mSharedPreferences.edit();
                editor_isrunning.putString("wifi_bssid", WifiStateManager.getInstance()
                        .getConnectedWifiNameByBSSID());
                // commit writes synchronously, so the value is stored before the process is ended.
                editor_isrunning.commit();
                
                DLNAServiceManager.destroyAllService();
                GlobalVariables.setgNowActivity(null);
                
                handler.sendEmptyMessage(KILL_PROGRESS);
            }
        });
        exitThread.setName("ExitThread");
        exitThread.start();
    }
    
    /**
     * Cuts the query to at most 40 characters and then trims it. A 50-character query keeps its
     * first 40 before trimming, and "  abc" becomes "abc". The text goes to SearchResultActivity
     * with a fixed search type.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        String queryString = query;
        if (queryString.length() > 40)
        {
            queryString = queryString.substring(0, 40);
        }
        
        Bundle bundle = new Bundle();
        bundle.putString("search_index", queryString.trim());
        bundle.putString("search_type", "entirely_device_entirely_file");
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(MainActivity.this, SearchResultActivity.class);
        startActivity(intent);
        
        return false;
    }
    
    /**
     * Clears the global exit flag and rereads the orientation before the base resume, so
     * animations built after returning use the current layout.
     */
    @Override
    protected void onResume()
    {
        GlobalVariables.setAPP_EXIT_FLAG(false);
        currentScreenOrientation = ScreenOrient(this);
        super.onResume();
        
    }
    
    @Override
    protected void onDestroy()
    {
        // Handle When app Destory free resources
        super.onDestroy();
        recycleBitmap();
        
    }
    
    // Free unused icons
    private void recycleBitmap()
    {
        for (int n = 0; n < mNormalIcons.length; n++)
        {
            Util.recycleBitmap(mNormalIcons[n]);
        }
        for (int k = 0; k < mSelIcons.length; k++)
        {
            Util.recycleBitmap(mSelIcons[k]);
        }
    }
    
    /**
     * EXIT_APP builds a three-way dialog: exit through closeApp, keep running in the background,
     * or cancel. CLOSE_APP returns the progress dialog. The activity caches managed dialogs by id,
     * so each one is built only on the first showDialog for that id.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
        case EXIT_APP:
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.common_dialog_title_text_tip)
                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.mainactivity_menu_exit_Content)
                    .setPositiveButton(R.string.mainactivity_menu_exit, new  DialogInterface.OnClickListener() {
                        @Override
                        
                        public void onClick(DialogInterface dialog, int which)
                        {
                            
                            closeApp();
                            
                        }
                    }).setNeutralButton(R.string.mainactivity_menu_backRun, new  DialogInterface.OnClickListener() {
                        @Override
                        
                        public void onClick(DialogInterface dialog, int which)
                        {
                            
                            moveTaskToBack(true);
                            
                        }
                    }).setNegativeButton(R.string.common_dialog_btn_text_cancel, 
                            new  DialogInterface.OnClickListener() {
                        @Override
                        
                        public void onClick(DialogInterface dialog, int which)
                        {
                            
                        }
                    });
            
            if (builder != null)
            {
                result = builder.create();
            }
            else
            {
                result = null;
            }
            break;
        
        case CLOSE_APP:
            // ProgressDialog.show both creates and shows the dialog, with the indeterminate flag
            // set. It is made non-cancelable so back cannot dismiss it while the exit thread runs.
            mWaitExitDialog = ProgressDialog.show(this, getResources()
                    .getString(R.string.common_dialog_title_text_tip),
                    getResources().getString(R.string.exitApp_tips), true);
            mWaitExitDialog.setCancelable(false);
            result = mWaitExitDialog;
            break;
        
        default:
            result = super.onCreateDialog(id);
            break;
        }
        
        return result;
    }
    
    /**
     * Finishes the activity, then ends the whole process with status 0. It is reached only from
     * the handler, after closeApp's thread has done its work.
     */
    private void killDLNAProgress()
    {
        finish();
        Runtime.getRuntime().exit(0);
    }
    
    /**
     * Reads the display metrics, chooses the landscape slot offsets by density, builds the views
     * and bitmaps, and deletes old cache files. BitmapUtil is given this activity as its context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mDisplayMetrics = new DisplayMetrics();
        
        getWindow().setBackgroundDrawableResource(R.drawable.main_bg);
        
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        mWidth = mDisplayMetrics.widthPixels;
        mHeight = mDisplayMetrics.heightPixels;
        mDensity = mDisplayMetrics.density;
        
        setContentView(R.layout.main_view);
        BitmapUtil.setContext(this);
        // The comparison is exact. Only a density of exactly 1.0 gets the wider 375/223 offsets;
        // every other density, such as 1.5 or 0.75, gets 305/183.
        if ( mDensity == 1f )
        {
            XPX1 = 375;
            XPX3 = 223;
        }
        else
        {
            XPX1 = 305;
            XPX3 = 183;
        }
        
        initWidget();
        
        clearCache();
        
    }
    
    /**
     * Binds the ten views and fills the slot and overlay arrays in category order, then builds the
     * bitmaps and starts the intro. At first every view sits at its layout spot, with the overlay
     * for index 2 on top showing the selected icon and its label.
     */
    private void initWidget()
    {
        
        mMainLayout = (RelativeLayout) findViewById(R.id.main);
        mMainLayout.setOnTouchListener(this);
        
        // five Icons
        mVideoView = (ImageView) findViewById(R.id.video);
        mPhotoView = (ImageView) findViewById(R.id.photo);
        mMusicView = (ImageView) findViewById(R.id.music);
        mDeviceView = (ImageView) findViewById(R.id.device);
        mShareView = (ImageView) findViewById(R.id.myshare);
        
        // five trigger invisible icons
        mVideoViewSel = (ImageView) findViewById(R.id.video_sel);
        mPhotoViewSel = (ImageView) findViewById(R.id.photo_sel);
        mMusicViewSel = (ImageView) findViewById(R.id.music_sel);
        mDeviceViewSel = (ImageView) findViewById(R.id.device_sel);
        mShareViewSel = (ImageView) findViewById(R.id.myshare_sel);
        
        mTextView = (TextView) findViewById(R.id.text_view);

        // Array index equals category index at the start. Later moves keep the centre slot's view
        // index equal to position.
        mIcons[0] = mVideoView;
        mIcons[1] = mPhotoView;
        mIcons[2] = mMusicView;
        mIcons[3] = mDeviceView;
        mIcons[4] = mShareView;
        
        mIconsSel[0] = mVideoViewSel;
        mIconsSel[1] = mPhotoViewSel;
        mIconsSel[2] = mMusicViewSel;
        mIconsSel[3] = mDeviceViewSel;
        mIconsSel[4] = mShareViewSel;
        
        // Must run before the setImageBitmap calls below, which read mNormalIcons and mSelIcons.
        createReflectedImages();
        
        mVideoView.setImageBitmap(mNormalIcons[0]);
        mPhotoView.setImageBitmap(mNormalIcons[1]);
        // Slot 2 starts selected, so only its overlay gets a bitmap now. The other overlays and
        // mMusicView's normal bitmap are filled when the intro animation ends.
        mMusicViewSel.setImageBitmap(mSelIcons[2]);
        mDeviceView.setImageBitmap(mNormalIcons[3]);
        mShareView.setImageBitmap(mNormalIcons[4]);
        
        // Attaching the listener right after startAnimation still works, because the animation
        // only starts running on the next frame. Its end starts the carousel layout in listener.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.hid_scale);
        mMusicViewSel.startAnimation(animation);
        animation.setAnimationListener(listener);
        
        mTextView.setText(mFonts[ position.intValue() ]);
        mMusicViewSel.bringToFront();
    }
    
    /**
     * Runs when the intro scale on the centre overlay ends. It fills in the remaining bitmaps and
     * hides them with a zero-alpha, fill-after animation, so the non-centre overlays and the
     * centre's normal view stay invisible. It then moves slots 0, 1, 3 and 4 from the middle out
     * to far left, near left, near right and far right. The end of slot 0's animation clears
     * isRun, which enables touch.
     */
    private Animation.AnimationListener listener = new Animation.AnimationListener() {
        
        @Override
        public void onAnimationEnd(Animation animation)
        {
        	MainActivity.ScreenOrient(MainActivity.this);
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 0.0f);
            alpha.setFillAfter(true);
            
            mVideoViewSel.setImageBitmap(mSelIcons[0]);
            mPhotoViewSel.setImageBitmap(mSelIcons[1]);
            mMusicView.setImageBitmap(mNormalIcons[2]);
            mDeviceViewSel.setImageBitmap(mSelIcons[3]);
            mShareViewSel.setImageBitmap(mSelIcons[4]);
            
            mVideoViewSel.startAnimation(alpha);
            mPhotoViewSel.startAnimation(alpha);
            mMusicView.startAnimation(alpha);
            mDeviceViewSel.startAnimation(alpha);
            mShareViewSel.startAnimation(alpha);
            
            // Keeps the centre overlay in place at full scale. Its alpha goes through getAnimSet,
            // which multiplies 1 by 1.4.
            animSet = getAnimSet(0, 0, 1, 1, 1, 1, 1, 1, 350);
            mMusicViewSel.startAnimation(animSet);
            
            animSet = leftTwo();
            mPhotoView.startAnimation(animSet);
            // In portrait the far-left icon moves up and to the left: x goes from 0 to -YPX1 and y
            // from 100 to -75, in reference pixels.
            if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
            	animSet = getAnimSetY(0, -YPX1, 100, -75, 1, 0.457f, 1, 0.45f, 0f, 0.8f, 350);
            }else{
            	animSet = getAnimSet(0, -XPX1, 1, 0.457f, 1, 0.45f, 0f, 0.8f, 350);
            }
            mVideoView.startAnimation(animSet);
            // Set on the shared animSet before that field is reassigned below. All intro
            // animations last 350 ms, so this one ending marks the end of the intro and lets
            // onTouch pass gestures on.
            animSet.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation)
                {
                    
                }
                
                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    
                }
                
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    
                    isRun = false;
                    
                }
            });
          // The far-right slot mirrors the far-left one with a positive x offset.
          if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
            	animSet = getAnimSetY(0, YPX1, 100, -75, 1, 0.457f, 1, 0.45f, 0f, 0.8f, 350);
            }else{
            	animSet = getAnimSet(0, XPX1, 1, 0.457f, 1, 0.45f, 0f, 0.8f, 350);
            }
            mShareView.startAnimation(animSet);
            
            animSet = rightTwo();
            mDeviceView.startAnimation(animSet);
            
            // Raises the near-right icon and then the centre overlay, so they draw over the icons
            // beside them.
            mDeviceView.bringToFront();
            mMusicViewSel.bringToFront();
            
        }
        
        @Override
        public void onAnimationRepeat(Animation animation)
        {
            
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
            
        }
    };
    
    /**
     * Ends a single step by clearing isRun, so the next gesture is accepted.
     */
    private Animation.AnimationListener oneSetpListener = new Animation.AnimationListener() {
        
        @Override
        public void onAnimationStart(Animation animation)
        {
            
        }
        
        @Override
        public void onAnimationRepeat(Animation animation)
        {
            
        }
        
        @Override
        public void onAnimationEnd(Animation animation)
        {
            
            isRun = false;
        }
    };
    
    /**
     * Used for a tap on the far-left icon. After the first step it starts a second moveRight, so
     * that icon reaches the centre. isRun is cleared only for a moment, because moveRight sets it
     * again at once.
     */
    private Animation.AnimationListener rightTwoListener = new Animation.AnimationListener() {
        
        @Override
        public void onAnimationStart(Animation animation)
        {
            
        }
        
        @Override
        public void onAnimationRepeat(Animation animation)
        {
            
        }
        
        @Override
        public void onAnimationEnd(Animation animation)
        {
            
            isRun = false;
            moveRight(oneSetpListener);
        }
    };
    
    /**
     * Used for a tap on the far-right icon. It adds a second moveLeft step, so that icon reaches
     * the centre.
     */
    private Animation.AnimationListener leftTwoListener = new Animation.AnimationListener() {
        
        @Override
        public void onAnimationStart(Animation animation)
        {
            
        }
        
        @Override
        public void onAnimationRepeat(Animation animation)
        {
            
        }
        
        @Override
        public void onAnimationEnd(Animation animation)
        {
            
            isRun = false;
            moveLeft(oneSetpListener);
            
        }
    };
    
    /**
     * Turns touches on the layout into moves. onDown stores the x where the finger went down,
     * onFling compares the lift point with it, and onSingleTapUp hit-tests fixed boxes sized as
     * fractions of the screen.
     */
    private GestureDetector mDetector = new GestureDetector(null, new GestureDetector.OnGestureListener() {
        
        // x of the last down event, shared between onDown and onFling.
        float getX = 0.0f;
        
        @Override
        public boolean onDown(MotionEvent e)
        {
            
            if (e != null)
            {
                getX = e.getX();
            }
            else
            {
                return false;
            }
            
            return true;
        }
        
        @Override
        public void onShowPress(MotionEvent e)
        {
            
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY)
        {
            
            return true;
        }
        
        @Override
        public void onLongPress(MotionEvent e)
        {
            
        }
        
        // A swipe must travel more than 0.0390625 of the screen width, which is 50 px on a
        // 1280-wide screen. A lift at x 700 after a down at x 600 calls moveRight, and the reverse
        // calls moveLeft. Shorter flings do nothing but are still consumed.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY)
        {
            if (e1 != null && e2 != null)
            {
                if ((e2.getX() - getX) > mWidth * 0.0390625)
                {
                    moveRight(oneSetpListener);
                }
                else if ((getX - e2.getX()) > mWidth * 0.0390625)
                {
                    moveLeft(oneSetpListener);
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        
        // Hit-tests five boxes per orientation in this order: far left, near left, near right, far
        // right, then centre. Side boxes step the carousel, and a tap in the centre opens the
        // screen for position. Bounds are strict, so a tap exactly on an edge falls through, and
        // taps outside every box do nothing.
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            if (e == null)
            {
                return false;
            }
			float x = e.getX();
            float y = e.getY();
			
            if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
				if (x > mWidth*0.036667
                        && x < mWidth*0.184583
                        && y > mHeight*0.269167
                        && y < mHeight*0.393333)
				{
					moveRight(rightTwoListener);
				}
				else if (x > mWidth*0.1975
                        && x < mWidth*0.330417
                        && y > mHeight*0.30875
                        && y < mHeight*0.442083)
				{
					
					moveRight(oneSetpListener);
				}
				else if (x > mWidth*0.6705
                        && x < mWidth*0.810417
                        && y > mHeight*0.30875
                        && y < mHeight*0.442083)
				{
					moveLeft(oneSetpListener);
				}
				else if (x > mWidth*0.823333
                        && x < mWidth*0.97125
                        && y > mHeight*0.269167
                        && y < mHeight*0.393333)
				{
					
					moveLeft(leftTwoListener);
				}
				else if (x > mWidth*0.350417
                        && x < mWidth*0.6505
                        && y > mHeight*0.32875
                        && y < mHeight*0.602083)
				{
					// Opens the category now in the centre. Video, image and audio go to
					// ContentsEntryActivity with a type and the MAIN_SEARCH key, shared files go
					// to ShareLocalFileActivity, and devices go to DevicesTabActivity with the
					// NEIGHBOR type.
					switch (position)
					{
					case INDEX_VIDEO:
						Intent intent_video = new Intent();
						intent_video.putExtra("activity_key", MAIN_SEARCH);
						intent_video.setType(VIDEO);
						intent_video.setClass(MainActivity.this, ContentsEntryActivity.class);
						startActivity(intent_video);
						break;
					case INDEX_PHOTO:
						Intent intent_image = new Intent();
						intent_image.putExtra("activity_key", MAIN_SEARCH);
						intent_image.setType(IMAGE);
						intent_image.setClass(MainActivity.this, ContentsEntryActivity.class);
						startActivity(intent_image);
						break;
					case INDEX_SHARE:
						Intent mIntent_LocalFileShare = new Intent(MainActivity.this,
								ShareLocalFileActivity.class);
						MainActivity.this.startActivity(mIntent_LocalFileShare);
						break;
					case INDEX_DEVICE:
						Intent intent_Devices = new Intent();
						intent_Devices.setType(NEIGHBOR);
						intent_Devices.setClass(MainActivity.this, DevicesTabActivity.class);
						startActivity(intent_Devices);
						break;
					case INDEX_MUSIC:
						Intent intent_music = new Intent();
						intent_music.putExtra("activity_key", MAIN_SEARCH);
						intent_music.setType( AUDIO );
						intent_music.setClass(MainActivity.this, ContentsEntryActivity.class);
						startActivity(intent_music);
						break;
					default:
						break;
					}
				}
			}else{
				// Landscape boxes. On a 1280 by 736 screen the far-left box spans x 149 to 275 and
				// y 251 to 371, and the centre box spans x 487 to 790 and y 151 to 442.
				if (x > mWidth*0.116667
                        && x < mWidth*0.214583
                        && y > mHeight*0.340707
                        && y < mHeight*0.503704)
				{
					moveRight(rightTwoListener);
				}
				else if (x > mWidth*0.2375
                        && x < mWidth*0.360417
                        && y > mHeight*0.304511
                        && y < mHeight*0.550326)
				{
					
					moveRight(oneSetpListener);
				}
				else if (x > mWidth*0.6375
                        && x < mWidth*0.760417
                        && y > mHeight*0.304511
                        && y < mHeight*0.550326)
				{
					moveLeft(oneSetpListener);
				}
				else if (x > mWidth*0.783333
                        && x < mWidth*0.88125
                        && y > mHeight*0.340707
                        && y < mHeight*0.503704)
				{
					
					moveLeft(leftTwoListener);
				}
				else if (x > mWidth*0.380417
                        && x < mWidth*0.6175
                        && y > mHeight*0.204511
                        && y < mHeight*0.600326)
				{
					// Same dispatch by position as the portrait branch.
					switch (position)
					{
					case INDEX_VIDEO:
						Intent intent_video = new Intent();
						intent_video.putExtra("activity_key", MAIN_SEARCH);
						intent_video.setType(VIDEO);
						intent_video.setClass(MainActivity.this, ContentsEntryActivity.class);
						startActivity(intent_video);
						break;
					case INDEX_PHOTO:
						Intent intent_image = new Intent();
						intent_image.putExtra("activity_key", MAIN_SEARCH);
						intent_image.setType(IMAGE);
						intent_image.setClass(MainActivity.this, ContentsEntryActivity.class);
						startActivity(intent_image);
						break;
					case INDEX_SHARE:
						Intent mIntent_LocalFileShare = new Intent(MainActivity.this,
								ShareLocalFileActivity.class);
						MainActivity.this.startActivity(mIntent_LocalFileShare);
						break;
					case INDEX_DEVICE:
						Intent intent_Devices = new Intent();
						intent_Devices.setType(NEIGHBOR);
						intent_Devices.setClass(MainActivity.this, DevicesTabActivity.class);
						startActivity(intent_Devices);
						break;
					case INDEX_MUSIC:
						Intent intent_music = new Intent();
						intent_music.putExtra("activity_key", MAIN_SEARCH);
						intent_music.setType( AUDIO );
						intent_music.setClass(MainActivity.this, ContentsEntryActivity.class);
						startActivity(intent_music);
						break;
					default:
						break;
					}
				}
			}
            
            return true;
        }
    });
    
    /**
     * Decodes the resource and copies it through an identity matrix. For an immutable full-size
     * source with an identity matrix, createBitmap can return the source itself, so the source is
     * recycled only when a new bitmap came back. The caller owns and recycles the result.
     */
    public Bitmap getBitmapById(int imageId)
    {
        
        Bitmap image = BitmapFactory.decodeResource(getResources(), imageId);
        
        Matrix mDensityMatrix = new Matrix();
        
        mDensityMatrix.postScale(1.0f, 1.0f);
        
        Log.e(TAG," getBitmapById  mDisplayMetrics.density = " + mDisplayMetrics.density);
        // Use bitmap.createBitmap to create image
        Bitmap returnImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image
                .getHeight(), mDensityMatrix, true);
        if (returnImage != image) {
            Util.recycleBitmap(image);
        }

        return returnImage;
        
    }
    
    /**
     * Builds both bitmap sets. Each normal icon is copied with its label drawn on it, then a
     * flipped strip of its lower third is added below and faded with a gradient; overlay icons get
     * the same reflection without a label. Every result is one third taller than its source, so a
     * 300 px high icon yields a 400 px bitmap with the reflection starting at row 300.
     */
    private void createReflectedImages()
    {
        // The gap we want between the reflection and the original image
        final int reflectionGap = 0;
        int index = 0;
        int selIndex = 0;
        for (int imageId : mNormals)
        {
            Bitmap originalImage = getBitmapById(imageId);
            int width = originalImage.getWidth();
            int height = originalImage.getHeight();
            
            // This will not scale but will flip on the Y axis
            Matrix matrix = new Matrix();
            matrix.preScale(1, -1);
            
            // Same-size ARGB copy of the icon that receives the label, so the decoded bitmap can
            // be recycled right after drawing.
            Bitmap originalImageTxt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvasTxt = new Canvas(originalImageTxt);
            // On devices whose smallest width is exactly 480 dp, the icon is drawn with a paint
            // carrying the small-title colour, and that colour's alpha applies to the bitmap.
            if (480 == getResources().getConfiguration().smallestScreenWidthDp)
            {
                Paint textPaint = new Paint();
                textPaint.setColor(getResources().getColor(
                        R.color.mainacitivy_small_title_text));
                canvasTxt.drawBitmap(originalImage, 0, 0, textPaint);
            }
            else
            {
                canvasTxt.drawBitmap(originalImage, 0, 0, null);
            }
            
            // Draw text
            
            Util.recycleBitmap(originalImage);
            
            Paint deafaultPaint = new Paint();
            deafaultPaint.setTextSize(getResources().getIntArray(
                    R.array.mainacitivy_text_size)[0]);
            if (480 == getResources().getConfiguration().smallestScreenWidthDp)
            {
                deafaultPaint.setColor(getResources().getColor(
                        R.color.mainacitivy_small_title_text));
            }
            else
            {
                deafaultPaint.setColor(Color.WHITE);
            }

            String text = getResources().getString(mFonts[ index ]);
            
            // Adds up glyph widths into an int; the compound assignment truncates after each add,
            // so widths 10.6 and 10.6 give 20, not 21. The label is then centred, so an icon 200
            // wide and text 120 wide give startx 40, and the baseline sits at 6/7 of the height.
            float[] widths = new float[ text.length() ];
            deafaultPaint.getTextWidths(text, widths);
            int textWidth = 0;
            for (int i = 0; i < text.length(); i++)
            {
                textWidth += widths[i];
            }
            int startx = (width - textWidth) / 2;
            int starty = height * 6 / 7;
            canvasTxt.drawText(text, startx, starty, deafaultPaint);

            // Flipped copy of the bottom third of the image
            Bitmap reflectionImage = Bitmap.createBitmap(originalImageTxt, 0, height * 2 / 3,
                    width, height / 3 - 6, matrix, false);
            
            // Create a new bitmap with same width but taller to fit reflection
            Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height / 3) + height,
                    Bitmap.Config.ARGB_8888);

            // Create a new Canvas with the bitmap that's big enough for
            // the image plus gap plus reflection
            Canvas canvas = new Canvas(bitmapWithReflection);
            // Draw in the original image
            canvas.drawBitmap(originalImageTxt, 0, 0, null);
            // Draw in the gap
            deafaultPaint.setAntiAlias(true);
            // reflectionGap is 0, so this rectangle has zero height and paints nothing, and the
            // reflection starts right at the icon's bottom edge. The normal strip is height / 3 -
            // 6 rows, so a 300 px icon gets 94 reflected rows, and the remaining rows below them
            // stay transparent.
            canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);
            // Draw in the reflection
            canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
            Util.recycleBitmap(reflectionImage);

            // Create a shader that is a linear gradient that covers the
            // reflection
            Paint paint = new Paint();
            // The gradient runs from the top of the reflection to the bottom of the bitmap, with
            // alpha going from 0x20 to 0. Drawn with DST_IN, it multiplies the alpha of the pixels
            // already there, so the reflection fades out. The icon above lies outside the
            // rectangle and is untouched.
            LinearGradient shader = new LinearGradient(0, originalImageTxt.getHeight(), 0,
                    bitmapWithReflection.getHeight() + reflectionGap, 0x20ffffff, 0x00000000,
                    Shader.TileMode.CLAMP);
            // Recycled once the shader has its height, because the copy is already drawn onto the
            // canvas.
            Util.recycleBitmap(originalImageTxt);
            
            // Set the Paint to use this shader (linear gradient)
            paint.setAntiAlias(true);
            paint.setShader(shader);
            // Set the Transfer mode to be porter duff and destination in
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Draw a rectangle using the paint with our linear gradient
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));
            canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap,
                    paint);
            
            // index walks mNormals, so each result lines up with mFonts and with the view order.
            mNormalIcons[ index++ ] = bitmapWithReflection;
        }
        
        // for sel icon
        for (int imageId : mSels)
        {
            Bitmap originalImage = getBitmapById(imageId);
            int width = originalImage.getWidth();
            int height = originalImage.getHeight();
            
            // This will not scale but will flip on the Y axis
            Matrix matrix = new Matrix();
            matrix.preScale(1, -1);
            
            // Create a Bitmap with the flip matrix applied to it.
            // We only want the bottom third of the image.
            Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height * 2 / 3, width,
                    height / 3, matrix, false);
            // Create a new bitmap with same width but taller to fit reflection
            Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height / 3) + height,
                    Bitmap.Config.ARGB_8888);
            
            // Create a new Canvas with the bitmap that's big enough for
            // the image plus gap plus reflection
            Canvas canvas = new Canvas(bitmapWithReflection);
            // Draw in the original image
            canvas.drawBitmap(originalImage, 0, 0, null);
            
            // Draw in the gap
            Paint deafaultPaint = new Paint();
            deafaultPaint.setAntiAlias(true);
            // Fully transparent paint for the zero-height gap.
            deafaultPaint.setARGB(0, 255, 255, 255);
            canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);
            // Draw in the reflection
            canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
            Util.recycleBitmap(reflectionImage);
            
            // Create a shader that is a linear gradient that covers the
            // reflection
            Paint paint = new Paint();
            // Same fade as the normal icons but starting at alpha 0x30. This strip is the full
            // lower third, height / 3 rows.
            LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0,
                    bitmapWithReflection.getHeight() + reflectionGap, 0x30ffffff, 0x00000000,
                    Shader.TileMode.CLAMP);
            Util.recycleBitmap(originalImage);
            // Set the Paint to use this shader (linear gradient)
            paint.setAntiAlias(true);
            paint.setShader(shader);
            // Set the Transfer mode to be porter duff and destination in
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Draw a rectangle using the paint with our linear gradient
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));
            
            canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap,
                    paint);
            
            // selIndex follows mSels, so each overlay bitmap keeps its category index.
            mSelIcons[selIndex++] = bitmapWithReflection;
        }
        
    }
    
    /**
     * Returns the requested orientation if it is fixed portrait or landscape. Otherwise it
     * measures the default display: taller than wide gives Configuration.ORIENTATION_PORTRAIT, and
     * anything else, square included, gives SCREEN_ORIENTATION_LANDSCAPE. Callers only test the
     * result against ORIENTATION_PORTRAIT, whose value 1 it shares with
     * SCREEN_ORIENTATION_PORTRAIT, so every other result takes the landscape path.
     */
    public static int ScreenOrient(Activity activity){
    	int orient = activity.getRequestedOrientation();
    	if (orient != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && orient != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
    		WindowManager windowManager = activity.getWindowManager();
    		Display display = windowManager.getDefaultDisplay();
    		int screenWidth  = display.getWidth();
    		int screenHeight = display.getHeight();
    		orient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    		if (screenWidth < screenHeight) {
    			orient = Configuration.ORIENTATION_PORTRAIT;
    		}
    	}
    	return orient;
    }
    
    /**
     * Holder reused by the intro listener for the sets it starts in turn.
     */
    private AnimationSet animSet;
    
    /**
     * Slot animations, each built for the current orientation. In landscape the slots sit at x 0
     * (centre, scale 1), ±XPX3 (near, about 0.57), ±XPX1 (far, about 0.45) and ±XPX2 (hidden,
     * about 0.36, alpha 0). leftMin carries the wrapping icon from XPX2 on the right into the
     * far-right slot, fading in to 0.8 before the 1.4 factor.
     */
    public AnimationSet leftMin()
    {
    	if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
    		return getAnimSetY(XPX2, YPX1, -130, -75, 0.366f, 0.457f, 0.360f, 0.451f, 0f, 0.8f, 350);
    	}else{
    		return getAnimSet(XPX2, XPX1, 0.366f, 0.457f, 0.360f, 0.451f, 0f, 0.8f, 350);
    	}
    }
    
    /**
     * Carries the wrapping icon from -XPX2 on the left into the far-left slot.
     */
    public AnimationSet rightMin()
    {
    	if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
    		return getAnimSetY(-XPX2, -YPX1, -130, -75, 0.366f, 0.457f, 0.360f, 0.451f, 0f, 0.8f, 350);
    	}else{
    		return getAnimSet(-XPX2, -XPX1, 0.366f, 0.457f, 0.360f, 0.451f, 0f, 0.8f, 350);
    	}
    }
    
    /**
     * The Zero to Four builders move the view in slot 0 to 4 by one step; left ones shift towards
     * the left and right ones towards the right. leftZero sends the far-left icon out to -XPX2 and
     * fades it to 0. moveLeft replaces it with leftMin on the same view as soon as leftFour
     * starts.
     */
    public AnimationSet leftZero()
    {
    	if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){  
    		return getAnimSetY(-YPX1, -XPX2, -75, 0, 0.457f, 0.366f, 0.451f, 0.360f, 0.8f, 0f, 350);
    	}else{
    		return getAnimSet(-XPX1, -XPX2, 0.457f, 0.366f, 0.451f, 0.360f, 0.8f, 0f, 350);
    	}
    }
    
    /**
     * Moves the far-left icon to the near-left slot, growing it and raising its alpha from 0.8 to
     * 1 before the 1.4 factor.
     */
    public AnimationSet rightZero()
    {
    	if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
    		return getAnimSetY(-YPX1, -YPX3, -75, 0, 0.457f, 0.567f, 0.451f, 0.580f, 0.8f, 1f, 350);
    	}else{
    		return getAnimSet(-XPX1, -XPX3, 0.457f, 0.567f, 0.451f, 0.580f, 0.8f, 1f, 350);
    	}
    }
    
    /**
     * Moves the near-left icon out to the far-left slot, shrinking it.
     */
    public AnimationSet leftOne()
    {
    	if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
    		return getAnimSetY(-YPX3, -YPX1, 0, -75, 0.567f, 0.457f, 0.580f, 0.451f, 1f, 0.8f, 350);
    	}else{
    		return getAnimSet(-XPX3, -XPX1, 0.567f, 0.457f, 0.580f, 0.451f, 1f, 0.8f, 350);
    	}
    }
    
    /**
     * Moves the near-left icon into the centre at full size and fades it to 0, since the overlay
     * shows the centre. In portrait it also drops to y 255.
     */
    public AnimationSet rightOne()
    {
    	if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
    		return getAnimSetY(-YPX3, 0, 0, 255, 0.567f, 1f, 0.580f, 1f, 1f, 0f, 350);
    	}else{
    		return getAnimSet(-XPX3, 0, 0.567f, 1f, 0.580f, 1f, 1f, 0f, 350);
    	}
    }
    
    /**
     * Moves the centre icon to the near-left slot and fades it in, because it stops being covered
     * by the overlay.
     */
    public AnimationSet leftTwo()
    {
    	if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
    		return getAnimSetY(0, -YPX3, 255, 0, 1f, 0.567f, 1f, 0.580f, 0f, 1f, 350);
    	}else{
    		return getAnimSet(0, -XPX3, 1f, 0.567f, 1f, 0.580f, 0f, 1f, 350);
    	}
    }
    
    /**
     * Moves the centre icon to the near-right slot, fading it in from 0.
     */
    public AnimationSet rightTwo()
    {
    	if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
    		return getAnimSetY(0, YPX3, 255, 0, 1f, 0.567f, 1f, 0.580f, 0f, 1f, 350);
    	}else{
    		return getAnimSet(0, XPX3, 1f, 0.567f, 1f, 0.580f, 0f, 1f, 350);
    	}
    }
    
    /**
     * Moves the near-right icon into the centre and fades it out under the overlay.
     */
    public AnimationSet leftThree()
    {
    	if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
    		return getAnimSetY(YPX3, 0, 0, 255, 0.567f, 1f, 0.580f, 1f, 1f, 0f, 350);
    	}else{
    		return getAnimSet(XPX3, 0, 0.567f, 1f, 0.580f, 1f, 1f, 0f, 350);
    	}
    }
    
    /**
     * Moves the near-right icon out to the far-right slot.
     */
    public AnimationSet rightThree()
    {
    	if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
    		return getAnimSetY(YPX3, YPX1, 0, -75, 0.567f, 0.457f, 0.580f, 0.451f, 1f, 0.8f, 350);
    	}else{
    		return getAnimSet(XPX3, XPX1, 0.567f, 0.457f, 0.580f, 0.451f, 1f, 0.8f, 350);
    	}
    }
    
    /**
     * In landscape it moves the far-right icon out to the hidden spot at XPX2 and fades it to 0.
     * moveRight replaces this on the same view with rightMin as soon as it starts.
     */
    public AnimationSet rightFour()
    {
    	if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
    		return getAnimSetY(YPX1, YPX3, -75, 0, 0.457f, 0.567f, 0.451f, 0.580f, 0.8f, 1f, 350);
    	}else{
    		return getAnimSet(XPX1, XPX2, 0.457f, 0.366f, 0.451f, 0.36f, 0.8f, 0f, 350);
    	}
    }
    
    /**
     * Moves the far-right icon in to the near-right slot, growing it.
     */
    public AnimationSet leftFour()
    {
    	if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
    		return getAnimSetY(YPX1, YPX3, -75, 0, 0.457f, 0.567f, 0.451f, 0.580f, 0.8f, 1f, 350);
    	}else{
    		return getAnimSet(XPX1, XPX3, 0.457f, 0.567f, 0.451f, 0.580f, 0.8f, 1f, 350);
    	}
    }
    
    /**
     * Builds a horizontal move, scale and fade animation; the offsets are
     * given for the reference layout and scaled to the current screen width.
     */
    private AnimationSet getAnimSet(float fromXDelta, float toXDelta, float fromX, float toX, float fromY, float toY, float fromAlpha, float toAlpha, long duration)
    {
    	// Converts an offset in reference pixels to current pixels. It takes 1.4 * delta / DENSITY
    	// + 0.5 dip as a share of 962.0023, multiplies by the current width in dip (mWidth /
    	// mDensity + 0.5) and by mDensity, then adds 0.5. For delta 183 on a 1280 px screen at
    	// density 1.33125 that gives 192.95 dip, a share of 0.2006 and about 257.4 px; a 1920 px
    	// screen at density 2 gives about 385.8 px. Even a delta of 0 moves about 1.2 px.
    	float X1PadDip = 1.4f * fromXDelta / DENSITY + 0.5f;
    	float X2PadDip = 1.4f * toXDelta / DENSITY + 0.5f;
    	
    	// WIDTH / DENSITY + 0.5
    	float widthOfPadDip = 962.0023f;
    	
    	
    	float widthRate = X1PadDip / widthOfPadDip;
    	
    	
    	float width2Rate = X2PadDip / widthOfPadDip;
    	

    	/*
    	 width OfCurScreenDip
    	 */
    	float widthOfCurScreenDip = ((float) mWidth / mDensity ) + 0.5f;
    	
    	float xPx = ((widthRate * widthOfCurScreenDip) * mDensity) + 0.5f;
    	float x2Px = ((width2Rate * widthOfCurScreenDip) * mDensity ) + 0.5f;
    	TranslateAnimation translateAnim = new TranslateAnimation(xPx, x2Px, 0, 0);
    	
    	// 組合多個動畫到動畫集,可以使用多次
        AnimationSet animSet = new AnimationSet(true);
        
        // Scaling pivots on the view centre, so icons shrink in place; the (float)1.0 factors
        // leave the values unchanged. Alpha is multiplied by 1.4, so 0.8 becomes 1.12 and 1
        // becomes 1.4.
        ScaleAnimation scaleAnim = new ScaleAnimation((float)1.0*fromX, (float)1.0*toX,(float) 1.0*fromY,(float) 1.0*toY,Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        Log.e(TAG," getAnimSet ");
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.4f * fromAlpha, 1.4f * toAlpha);
    	
        animSet.addAnimation(scaleAnim);
        animSet.addAnimation(translateAnim);
        animSet.addAnimation(alphaAnimation);
        // Fill-after holds each view at the animation's end state. Views never move in the layout,
        // so carousel positions exist only as these held transforms, and each builder's
        // from-values must match the to-values of the step before.
        animSet.setFillAfter(true);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.setDuration(duration);
        return animSet;
    }
    
    /**
     * Like getAnimSet, but also moves vertically; the Y offsets are scaled
     * by the screen width as well.
     */
    private AnimationSet getAnimSetY(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, float fromX, float toX, float fromY, float toY, float fromAlpha, float toAlpha, long duration)
    {
    	float X1PadDip = 1.4f * fromXDelta / DENSITY + 0.5f;
    	float X2PadDip = 1.4f * toXDelta / DENSITY + 0.5f;
    	
    	// WIDTH / DENSITY + 0.5
    	float widthOfPadDip = 962.0023f;
    	
    	
    	float widthRate = X1PadDip / widthOfPadDip;
    	
    	
    	float width2Rate = X2PadDip / widthOfPadDip;
    	

    	/*
    	 width OfCurScreenDip
    	 */
    	float widthOfCurScreenDip = ((float) mWidth / mDensity ) + 0.5f;
    	
    	float xPx = ((widthRate * widthOfCurScreenDip) * mDensity) + 0.5f;
    	float x2Px = ((width2Rate * widthOfCurScreenDip) * mDensity ) + 0.5f;
    	
    	// Y offsets go through the same width-based scaling as X. For example, y 255 on the
    	// reference screen becomes about 358 px.
    	float Y1PadDip = 1.4f * fromYDelta / DENSITY + 0.5f;
    	float Y2PadDip = 1.4f * toYDelta / DENSITY + 0.5f;
    	
    	float widthRateY = Y1PadDip / widthOfPadDip;
    	
    	
    	float width2RateY = Y2PadDip / widthOfPadDip;
    	

    	/*
    	 width OfCurScreenDip
    	 */
    	float widthOfCurScreenDipY = ((float) mWidth / mDensity ) + 0.5f;
    	
    	float YPx = ((widthRateY * widthOfCurScreenDipY) * mDensity) + 0.5f;
    	float Y2Px = ((width2RateY * widthOfCurScreenDipY) * mDensity ) + 0.5f;
    	
    	//TranslateAnimation( float fromXDelta,float toXDelta, float fromYDelta,float toYDelta)
    	TranslateAnimation translateAnim = new TranslateAnimation(xPx, x2Px, YPx, Y2Px);
    	
    	// 組合多個動畫到動畫集,可以使用多次
        AnimationSet animSet = new AnimationSet(true);
        
        ScaleAnimation scaleAnim = new ScaleAnimation((float)1.0*fromX, (float)1.0*toX,(float) 1.0*fromY,(float) 1.0*toY,Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        Log.e(TAG," getAnimSetY ");
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.4f * fromAlpha, 1.4f * toAlpha);
    	
        animSet.addAnimation(scaleAnim);
        animSet.addAnimation(translateAnim);
        animSet.addAnimation(alphaAnimation);
        animSet.setFillAfter(true);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.setDuration(duration);
        return animSet;
    }
    
    /**
     * Gestures reach mDetector only while no step is animating. The touch is consumed either way,
     * so taps during an animation are dropped rather than queued, and the layout keeps receiving
     * the event stream.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (!isRun)
        {
            mDetector.onTouchEvent(event);
        }
        return true;
    }
    
    /**
     * Steps the carousel right. Every icon moves one slot right, the far-right one wraps to far
     * left, and the former slot 1 becomes the centre. position drops by one and wraps from 0 to 4,
     * so 2 becomes 1. stepListener runs when the wrapping icon lands: oneSetpListener re-enables
     * touch, and rightTwoListener makes a second step.
     */
    public void moveRight(Animation.AnimationListener stepListener)
    {
        isRun = true;
        AnimationSet rightSel;
        AnimationSet rightUnsel;
        if(currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
        	// In portrait the old overlay shrinks to 0 and fades out while moving up by YPX3, and
        	// the new one grows back from the opposite side.
        	rightSel = getAnimSetY(0, XPX3, 0, -YPX3, 1, 0, 1, 0, 1, 0.0f, 350);
        	rightUnsel = getAnimSetY(-XPX3, 0, -YPX3, 0, 0, 1, 0, 1, 0, 1, 350);
        }else{
        	// In landscape the old overlay shrinks to near-right size and fades out, while the new
        	// one comes from near left to full size.
        	rightSel = getAnimSet(0, XPX3, 1, 0.567f, 1, 0.580f, 1, 0.0f, 350);
        	rightUnsel = getAnimSet(-XPX3, 0, 0.567f, 1, 0.580f, 1, 0, 1, 350);
        }
        // Overlays are indexed by category, so the old one is animated before position changes and
        // the new one after.
        mIconsSel[ position.intValue() ].startAnimation(rightSel);
        position--;        
        if (position < 0)
        {
            position = 4;
        }
        
        mIconsSel[position.intValue()].startAnimation(rightUnsel);
        
        mTextView.setText(mFonts[position.intValue()]);
        
        // Saves the far-right view before the array shifts, because it is the one that wraps.
        mIcons[5] = mIcons[4];
        mIcons[0].startAnimation(rightZero());
        mIcons[1].startAnimation(rightOne());
        mIcons[2].startAnimation(rightTwo());
        mIcons[3].startAnimation(rightThree());
        
        
        AnimationSet animaFourSet = rightFour();
        // When the far-right view starts moving out, the same view in slot 5 is at once given
        // rightMin. That replaces the outgoing animation and brings the view in at far left.
        animaFourSet.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation)
            {
                AnimationSet animaSet = rightMin();
                animaSet.setAnimationListener(stepListener);
                mIcons[5].startAnimation(animaSet);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation)
            {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                
            }
        });
        mIcons[4].startAnimation(animaFourSet);
        // Rotates the slot references to match the new screen positions: slot i takes slot i-1,
        // and slot 0 takes the saved view.
        for (int i = 4; i > 0; i--)
        {
            mIcons[i] = mIcons[i - 1];
        }
        mIcons[0] = mIcons[5];
        
        // Near slots and then the centre overlay are raised, so nearer icons draw over far ones
        // and the overlay stays on top.
        mIcons[1].bringToFront();
        mIcons[3].bringToFront();
        mIconsSel[position.intValue()].bringToFront();
    }
    
    /**
     * Steps the carousel left, mirroring moveRight. position grows by one and wraps from 4 to 0,
     * the far-left icon wraps to far right, and stepListener runs when it lands.
     */
    public void moveLeft(Animation.AnimationListener stepListener)
    {
        isRun = true;
        AnimationSet leftSel;
        AnimationSet leftUnsel;
        if (currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT){
        	leftSel = getAnimSetY(0, -XPX3, 0, -YPX3, 1, 0f, 1, 0f, 1, 0f, 350);
        	leftUnsel = getAnimSetY(XPX3, 0, -YPX3, 0, 0f, 1, 0, 1, 0f, 1f, 350);
        }else{
        	leftSel = getAnimSet(0, -XPX3, 1, 0.567f, 1, 0.580f, 1, 0.0f, 350);
        	leftUnsel = getAnimSet(XPX3, 0, 0.567f, 1, 0.580f, 1, 0, 1, 350);
        }
        // The old overlay is animated before position changes and the new one after, as in
        // moveRight.
        mIconsSel[ position.intValue() ].startAnimation(leftSel);
        position++;
        if (position.intValue() > 4)
        {
            position = 0;
        }
        
        mIconsSel[position.intValue()].startAnimation(leftUnsel);
        
        mTextView.setText(mFonts[position.intValue()]);
        
        // Saves the far-left view, which wraps to far right through leftMin.
        mIcons[5] = mIcons[0];
        mIcons[0].startAnimation(leftZero());
        mIcons[1].startAnimation(leftOne());
        mIcons[2].startAnimation(leftTwo());
        mIcons[3].startAnimation(leftThree());
        
        AnimationSet animaFourSet = leftFour();
        // On start, the far-left view stored in slot 5 switches to leftMin, overriding its
        // leftZero.
        animaFourSet.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation)
            {
                AnimationSet animaSet = leftMin();
                animaSet.setAnimationListener(stepListener);
                mIcons[5].startAnimation(animaSet);
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation)
            {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                
            }
        });
        mIcons[4].startAnimation(animaFourSet);
        // Shifts the references left: slot i takes slot i+1, and the saved view goes to slot 4.
        for (int i = 0; i < 4; i++)
        {
            mIcons[i] = mIcons[i + 1];
        }
        
        mIcons[4] = mIcons[5];
        
        mIcons[1].bringToFront();
        mIcons[3].bringToFront();
        mIconsSel[position.intValue()].bringToFront();
    }
    
    /**
     * Deletes the plain files directly inside the app cache directory. Subdirectories and their
     * contents stay, failures are ignored, and a null listing skips the loop.
     */
    public void clearCache() {
  		
  		File file = getCacheDir();
  		File[] files = file.listFiles();
  		if (files != null) {
  		  for (File file1 : files) {
  		    if (file1.isFile()) {
  		      try {
  		        file1.delete();
  		      } catch (Exception e1) { }
  		    }
  		  }
  		}
  	}
}
