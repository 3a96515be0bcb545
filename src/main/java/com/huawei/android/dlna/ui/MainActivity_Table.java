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
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.localfileshare.ShareLocalFileActivity;
import com.huawei.android.dlna.util.BitmapUtil;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.Util;
import com.huawei.android.dlna.wifi.WifiStateManager;

import java.io.File;

/**
 * Holds the carousel state in three parts: mIcons maps slots to base views, mIconsSel maps
 * categories to highlight views, and position is the centred category. No view's layout position
 * ever changes here. Each view is drawn in a slot only because of the fill-after animation last
 * started on it, so mIcons and those animations must always be updated together.
 */
public class MainActivity_Table extends BaseActivity implements View.OnTouchListener {    
    
    /**
     * Sent under the "activity_key" extra when a video, photo or music category is opened, so
     * ContentsEntryActivity gets the same marker for all three types.
     */
    public static final String MAIN_SEARCH = "main_search";
    /**
     * Dialog ids for showDialog and onCreateDialog. CLOSE_APP selects the non-cancelable wait
     * dialog that stays up while closeApp's worker thread runs. EXIT_APP selects the three-button
     * exit dialog.
     */
    private static final int CLOSE_APP = 35934;
    private static final int EXIT_APP = 934;
    /**
     * Message code the exit thread posts to handler, so that finish and the process exit run on
     * the main thread and not on the worker.
     */
    private static final int KILL_PROGRESS = 24053;

    /**
     * Category indices. They also index mNormals, mSels, mFonts and mIconsSel and are the values
     * position takes, so those arrays must keep this order. moveLeft and moveRight wrap position
     * between INDEX_VIDEO and INDEX_SHARE.
     */
    public static final int INDEX_VIDEO = 0;
    public static final int INDEX_PHOTO = 1;
    public static final int INDEX_MUSIC = 2;
    public static final int INDEX_DEVICE = 3;
    public static final int INDEX_SHARE = 4;

    /**
     * DENSITY divides every reference offset in getAnimSet and getAnimSetY before the offset is
     * rescaled to the running screen.
     */
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 736;
    public static final float DENSITY = 1.3312501f;

    /**
     * Filled once in onCreate from the default display. Its width, height and density are then
     * copied into the three fields below.
     */
    DisplayMetrics mDisplayMetrics = null;

    /**
     * Only onCreate assigns these, so the tap rectangles, the fling threshold and every animation
     * offset use the size the activity started with. onResume refreshes the orientation but not
     * these values.
     */
    public int mWidth;
    public int mHeight;
    public float mDensity;

    /**
     * Base icon views, one per category. initWidget also puts them in mIcons, and after a move
     * that slot order, not these names, decides where each view is drawn.
     */
    private ImageView mVideoView;
    private ImageView mPhotoView;
    private ImageView mMusicView;
    private ImageView mDeviceView;
    private ImageView mShareView;


    /**
     * Highlight views, one per category. Only mIconsSel[position] should be visible. The opening
     * listener hides the others with a zero alpha animation, and each move fades the old one out.
     */
    private ImageView mVideoViewSel;
    private ImageView mPhotoViewSel;
    private ImageView mMusicViewSel;
    private ImageView mDeviceViewSel;
    private ImageView mShareViewSel;
    
    /**
     * Caption under the row. It always shows mFonts[position] and is reset whenever position
     * changes.
     */
    private TextView mTextView;
    private RelativeLayout mMainLayout; 


    /**
     * Normal-state drawables in category order. createReflectedImages turns each one into
     * mNormalIcons[i], with the matching mFonts caption drawn in and a fading reflection added
     * below.
     */
    private int[] mNormals = {R.drawable.bigicon_video, R.drawable.bigicon_photos,
            R.drawable.bigicon_music, R.drawable.bigicon_peripheraldevices,
            R.drawable.bigicon_mysharedfiles};
    /**
     * Highlight drawables in category order. createReflectedImages adds a reflection but no
     * caption and stores the results in mSelIcons.
     */
    private int[] mSels = {R.drawable.mainicon_video, R.drawable.mainicon_photos,
            R.drawable.mainicon_music, R.drawable.mainicon_peripheraldevices,
            R.drawable.mainicon_sharedfiles};
    /**
     * Caption resources by category. They are used both for the text drawn into the normal bitmaps
     * and for mTextView.
     */
    private int[] mFonts = {R.string.video_on_dms, R.string.image_on_dms, R.string.audio_on_dms,
            R.string.mainactivity_device, R.string.mainactivity_local,};

    /**
     * Slot table for the base views. Judging by the offsets the slot animations use, slot 0 is the
     * far-left place, slot 2 the centre and slot 4 the far-right place. Element 5 is a spare:
     * moveLeft and moveRight park the wrapping view there while the other entries shift.
     */
    private ImageView[] mIcons = new ImageView[6];
    /**
     * Indexed by category, not by slot, and never rotated, so mIconsSel[position] is always the
     * highlight of the centred category.
     */
    private ImageView[] mIconsSel = new ImageView[5];

    /**
     * Category now in the centre. It starts at INDEX_MUSIC to match initWidget, which gives only
     * the music highlight its bitmap and brings it to the front.
     */
    private Integer position = 2;

    /**
     * Bitmaps built by createReflectedImages and recycled in onDestroy. The image views only
     * reference them, so no view may draw them after recycleBitmap has run.
     */
    private Bitmap[] mNormalIcons = new Bitmap[mNormals.length];
    private Bitmap[]mSelIcons = new Bitmap[mSels.length];

    /**
     * Scratch set reused by the opening listener for each view it starts. Moves build their own
     * local sets instead.
     */
    private AnimationSet animSet;

    /**
     * Assigned when onCreateDialog builds the CLOSE_APP dialog.
     */
    private ProgressDialog mWaitExitDialog = null;

    /**
     * Offsets for the branches of the matching screen flag, passed as translation deltas to
     * getAnimSet and getAnimSetY. Those builders rescale them, so these are not pixels of the
     * running screen.
     */
    public final static int S10XPY1=0;
    public final static int S10XPY2=-6;
    public final static int S10XPY3=0;
    
    public final static int S10XPX1=318;
    public final static int S10XPX2=364;
    public final static int S10XPX3=187;
    
    public final static int S10YPY1=150;
    public final static int S10YPY2=200;
    public final static int S10YPY3=250;
    
    public final static int S10YPX1=330;
    public final static int S10YPX2=390;
    public final static int S10YPX3=210;
    
    public final static int S10LXPX1=369;
    public final static int S10LXPX2=407;
    public final static int S10LXPX3=219;
    public final static int S10LXPX4=260;
    public final static int S10LYPY1=175;
    public final static int S10LYPY2=330;
    public final static int S10LYPY3=245;
    
    public final static int S10LYPX1=360;
    public final static int S10LYPX2=390;
    public final static int S10LYPX3=254;
    
    public final static int S7HXPX1=357;
    public final static int S7HXPX2=395;
    public final static int S7HXPX3=212;
    
    public final static int S7LXPX1=345;
    public final static int S7LXPX2=395;
    public final static int S7LXPX3=195;
    public final static int S7LXPX4=225;
    public final static int S7LYPX1=345;
    public final static int S7LYPX2=390;
    public final static int S7LYPX3=224;
    
    public final static int S7HYPX1=360;
    public final static int S7HYPX2=390;
    public final static int S7HYPX3=254;
    public final static int S7HYPY1=175;
    public final static int S7HYPY2=330;
    public final static int S7HYPY3=245;
    
    public final static int S7XPX1=320;
    public final static int S7XPX2=390;
    public final static int S7XPX3=180;
    public final static int S7YPY1=175;
    public final static int S7YPY2=310;
    public final static int S7YPY3=370;
    
    /**
     * Offsets used when no screen flag is set. The landscape far-left slot uses -YPX1+35, which is
     * -340+35 = -305, the mirror of XPX1, so the landscape row is symmetric about the centre.
     */
    public final static int XPX1=305;
    public final static int XPX2=390;
    public final static int XPX3=183;
    public final static int YPX1=340;
    public final static int YPX2=390;
    public final static int YPX3=215;
    /**
     * Also sets the vertical deltas of the default portrait branches: the outer slots sit at
     * -SpeedX/4 = -75, the centre slot at SpeedX-20 = 280.
     */
    public final static int SpeedX=300;
    
    /**
     * Type strings set on the launch intents. IMAGE, AUDIO and VIDEO go to ContentsEntryActivity,
     * NEIGHBOR goes to DevicesTabActivity.
     */
    public final static String IMAGE = "image";
    public final static String AUDIO = "audio";
    public final static String VIDEO = "video";
    public final static String NEIGHBOR = "neighbor";
    
    /**
     * Only ever compared with Configuration.ORIENTATION_PORTRAIT. identifyTablet stores a
     * Configuration value here and onResume an ActivityInfo value from screenOrient. Both constant
     * sets use 1 for portrait, so the test holds either way, while their landscape values differ
     * (2 and 0).
     */
    private int currentScreenOrientation; 

    
    /**
     * Created while the activity is constructed on the main thread, so its messages run there.
     * closeApp's worker thread posts KILL_PROGRESS here to end the activity from the main thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) { 
            case KILL_PROGRESS:
                killDLNAProgress();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Decodes a drawable and runs it through createBitmap with an identity matrix and filtering
     * on. The caller owns the result and must recycle it; createReflectedImages does so after
     * copying it.
     */
    public Bitmap getBitmapById(int imageId) {
        Bitmap image = null;
        image = BitmapFactory.decodeResource(getResources(), imageId);
        Matrix mDensityMatrix = new Matrix();
        Bitmap returnImage = Bitmap.createBitmap(image, 
                0, 0, image.getWidth(), image.getHeight(), mDensityMatrix, true);
        // With an identity matrix over the whole image, createBitmap may hand back the source
        // itself. Recycling it then would destroy the returned bitmap, so the source is recycled
        // only when a separate copy came back.
        if (returnImage != image) {
            Util.recycleBitmap(image);
        }
        return returnImage;
    }
    //add screen orientation to adjust the move direction
    public static int screenOrient(Activity activity){
          // Returns an ActivityInfo orientation. A fixed landscape or portrait request is returned
          // as it is; any other request, such as unspecified or sensor, is resolved from the
          // default display size. Callers compare the result with
          // Configuration.ORIENTATION_PORTRAIT, which shares the value 1.
          int orient = activity.getRequestedOrientation();
          if (orient != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && orient != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
              WindowManager windowManager = activity.getWindowManager();
              Display display = windowManager.getDefaultDisplay();
              int screenWidth = display.getWidth();
              int screenHeight = display.getHeight();
              // A width below the height means portrait. A square display, for example 800 by 800,
              // is reported as landscape.
              if(screenWidth < screenHeight){
                  orient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
              }else{
                  orient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
              }
          }
          return orient;
        }    
        /**
         * Builds the set that brings the wrapping view in from beyond the far-right slot during
         * moveLeft, fading it from alpha 0 to 0.8. Like every slot builder here, it checks the
         * orientation first, then tries one branch per screen flag in a fixed order, with a
         * default when no flag matches. Portrait branches use getAnimSetY, landscape ones use
         * getAnimSet.
         */
        public AnimationSet leftMin() {
           AnimationSet animSet = null;
           if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
               if(DlnaApplication.issIsS10()){
                   animSet = getAnimSetY(S10YPX2, S10YPX1, -S10YPY3, -S10YPY2, 0.299f, 0.3f,
                           0.29f, 0.3f, 0f, 0.8f, 300);
               }else if(DlnaApplication.issIsS10Link()){
                   animSet = getAnimSetY(S10LXPX2, S10LXPX1, -S10LYPY3, -S10LYPY2, 0.12f, 0.21f,
                           0.12f, 0.21f, 0f, 0.8f, 500);
               }else if(DlnaApplication.issIsS7()){
                   animSet = getAnimSetY(S7XPX2, S7XPX1, -S7YPY3, -S7YPY2, 0.53f, 0.67f,
                           0.53f, 0.67f, 0f, 0.8f, 500);
               }else if(DlnaApplication.issIsS7Hdpi()){
                   animSet = getAnimSetY(S7LXPX2, S7HXPX1, -S7HYPY3, -S7HYPY2, 0.12f, 0.21f,
                           0.12f, 0.21f, 0f, 0.8f, 500);
               }else if(DlnaApplication.issIsS7Lite()){
                   animSet = getAnimSetY(S7LXPX2, S7LXPX1, -S7HYPY3, -S7HYPY2, 0.12f, 0.21f,
                           0.12f, 0.21f, 0f, 0.8f, 300);
               }else{          
                   // Default portrait values: x moves from 390 to 340 and y from -180 to -75,
                   // while scale grows from about 0.51 to 0.64 after the 1.4 factor, so the icon
                   // settles into the far-right slot slightly larger.
                   animSet = getAnimSetY(XPX2, YPX1, -180, -SpeedX/4, 0.366f, 0.457f, 
                           0.36f, 0.451f, 0f, 0.8f, 500);
               }
        }else{
           // Landscape has no S7 branch, so S7 screens get the default values here. The S10 branch
           // passes y deltas 0 and 6 as the last two getAnimSet arguments; every other branch
           // keeps y at 0.
           if(DlnaApplication.issIsS10()){
               animSet = getAnimSet(S10XPX2, S10XPX1, 0.299f, 0.357f, 0.29f, 
                       0.35f, 0, 0.8f, 300, 0,6);
           }else if(DlnaApplication.issIsS10Link()){
               animSet = getAnimSet(S10LXPX2, S10LXPX1, 0.21f, 0.32f, 0.21f, 
                       0.32f, 0, 0.8f, 500, 0,0);
           }else if(DlnaApplication.issIsS7Hdpi()){
               animSet = getAnimSet(S7LXPX2, S7HXPX1, 0.21f, 0.32f, 0.21f, 
                       0.32f, 0, 0.8f, 500, 0,0);
           }else if(DlnaApplication.issIsS7Lite()){
               animSet = getAnimSet(S7LXPX2, S7LXPX1, 0.21f, 0.32f, 0.21f, 
                       0.32f, 0, 0.8f, 300, 0,0);
           }else{          
               animSet = getAnimSet(XPX2, XPX1, 0.366f, 0.457f, 0.36f, 
                       0.451f, 0, 0.8f, 500, 0,0);
           }    
       }
           return animSet;
    }
        /**
         * Mirror of leftMin for moveRight. Negated x deltas bring the wrapping view in from beyond
         * the far-left slot with the same y, scale and alpha values, so each branch must stay
         * paired with its leftMin counterpart.
         */
        public AnimationSet rightMin() {
            AnimationSet animSet = null;
           if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
               if(DlnaApplication.issIsS10()){
                   animSet = getAnimSetY(-S10YPX2, -S10YPX1, -S10YPY3, -S10YPY2, 0.299f, 0.3f,
                           0.29f, 0.3f, 0f, 0.8f, 300);
               }else if(DlnaApplication.issIsS10Link()){
                   animSet = getAnimSetY(-S10LXPX2, -S10LXPX1, -S10LYPY3, -S10LYPY2, 0.12f, 0.21f,
                           0.12f, 0.21f, 0f, 0.8f, 500);
               }else if(DlnaApplication.issIsS7()){
                   animSet = getAnimSetY(-S7XPX2, -S7XPX1, -S7YPY3, -S7YPY2, 0.53f, 0.67f,
                           0.53f, 0.67f, 0f, 0.8f, 500);
               }else if(DlnaApplication.issIsS7Hdpi()){
                   animSet = getAnimSetY(-S7LXPX2, -S7HXPX1, -S7HYPY3, -S7HYPY2, 0.12f, 0.21f,
                           0.12f, 0.21f, 0f, 0.8f, 500);
               }else if(DlnaApplication.issIsS7Lite()){
                   animSet = getAnimSetY(-S7LXPX2, -S7LXPX1, -S7HYPY3, -S7HYPY2, 0.12f, 0.21f,
                           0.12f, 0.21f, 0f, 0.8f, 300);
               }else{          
                   // Default portrait: x from -390 to -340, y from -180 to -75, alpha from 0 to
                   // 0.8.
                   animSet = getAnimSetY(-XPX2, -YPX1, -180, -SpeedX/4, 0.366f, 0.457f, 
                           0.36f, 0.451f, 0f, 0.8f, 500);
               }
        }else{
           if(DlnaApplication.issIsS10()){
               animSet = getAnimSet(-S10XPX2, -S10XPX1, 0.299f, 0.357f, 0.29f, 
                       0.35f, 0, 0.8f, 300, 0,6);
           }else if(DlnaApplication.issIsS10Link()){
               animSet = getAnimSet(-S10LXPX2, -S10LXPX1, 0.21f, 0.32f, 0.21f, 
                       0.32f, 0, 0.8f, 500, 0,0);
           }else if(DlnaApplication.issIsS7Hdpi()){
               animSet = getAnimSet(-S7LXPX2, -S7HXPX1, 0.21f, 0.32f, 0.21f, 
                       0.32f, 0, 0.8f, 500, 0,0);
           }else if(DlnaApplication.issIsS7Lite()){
               animSet = getAnimSet(-S7LXPX2, -S7LXPX1, 0.21f, 0.32f, 0.21f, 
                       0.32f, 0, 0.8f, 300, 0,0);
           }else{        
               animSet = getAnimSet(-XPX2, -XPX1, 0.366f, 0.457f, 0.36f, 
                       0.451f, 0, 0.8f, 500, 0,0);
               }
           }    
           return animSet; 
    }
    
        /**
         * Takes the far-left view out past the left end of the row, shrinking it and fading it
         * from alpha 0.8 to 0. moveLeft starts this set on the old slot-0 view, but the listener
         * on the far-right set then starts leftMin on that same view, which replaces this set.
         */
        public AnimationSet leftZero() {
            AnimationSet animSet = null;
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                if(DlnaApplication.issIsS10()){
                    animSet = getAnimSetY(-S10YPX1, -S10YPX2, -S10YPY2, -S10YPY3, 0.3f, 0.299f, 0.3f,
                            0.29f, 0.8f, 0f, 300L);        
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSetY(-S10LXPX1, -S10LXPX2, -S10LYPY2, -S10LYPY3, 0.21f, 0.12f, 0.21f,
                            0.12f, 0.8f, 0f, 500L);
                }else if(DlnaApplication.issIsS7()){
                animSet = getAnimSetY(-S7XPX1, -S7XPX2, -S7YPY2, -S7YPY3, 0.67f, 0.53f, 0.67f,
                        0.53f, 0.8f, 0f, 500L);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSetY(-S7HXPX1, -S7HXPX2, -S7HYPY2, -S7HYPY3, 0.21f, 0.12f, 0.21f,
                            0.12f, 0.8f, 0f, 500L);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSetY(-S7LXPX1, -S7LXPX2, -S7HYPY2, -S7HYPY3, 0.21f, 0.12f, 0.21f,
                            0.12f, 0.8f, 0f, 300L);    
                }else{
                // Default portrait: y stays at -180 while x moves from -340 to -390.
                animSet = getAnimSetY(-YPX1, -YPX2, -180, -180, 0.457f, 0.366f, 0.451f,
                    0.36f, 0.8f, 0f, 500L); 
                } 
        }
            else{
                if(DlnaApplication.issIsS10()){
                    animSet = getAnimSet(-S10XPX1, -S10XPX2, 0.357f, 0.299f, 0.35f, 
                        0.29f, 0.8f, 0f,300L, 0,6);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSet(-S10LXPX1, -S10LXPX2, 0.32f, 0.21f, 0.32f, 
                            0.21f, 0.8f, 0f,500L, 0,0);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSet(-S7HXPX1, -S7LXPX2, 0.32f, 0.21f, 0.32f, 
                            0.21f, 0.8f, 0f,500L, 0,0);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSet(-S7LXPX1, -S7LXPX2, 0.32f, 0.21f, 0.32f, 
                            0.21f, 0.8f, 0f,300L, 0,0);
                }else{
                    // The landscape default far-left x is -YPX1+35 = -305, equal to -XPX1, and the
                    // view leaves towards -390.
                    animSet = getAnimSet(-YPX1+35, -YPX2, 0.457f, 0.366f, 0.451f, 
                            0.36f, 0.8f, 0f,500L, 0,0);
                }
            }
            return animSet;
        }
    
        /**
         * Moves the far-left view into the near-left slot during moveRight, growing it and raising
         * alpha from 0.8 to 1.
         */
        public AnimationSet rightZero() {
        AnimationSet   animSet=null;
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                if(DlnaApplication.issIsS10()){
                    animSet = getAnimSetY(-S10YPX1, -S10YPX1+120, -S10YPY2, -S10YPY1, 0.3f, 0.367f, 0.3f,
                            0.36f, 0.8f, 1f, 300L);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSetY(-S10LYPX1, -S10LYPX2+136, -S10LYPY2, -S10LYPY1, 0.21f, 0.32f, 0.21f,
                            0.32f, 0.8f, 1f, 500L);
                }else if(DlnaApplication.issIsS7()){
                    animSet = getAnimSetY(-S7XPX1, -S7XPX3, -S7YPY2, -S7HYPY1, 0.67f, 0.95f, 0.67f,
                            0.95f, 0.8f, 1f, 500L);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSetY(-S7HYPX1, -S7HYPX2+136, -S7HYPY2, -S7HYPY1, 0.21f, 0.32f, 0.21f,
                            0.32f, 0.8f, 1f, 500L);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSetY(-S7LXPX1, -S7LYPX3, -S7HYPY2, -S7HYPY1, 0.21f, 0.32f, 0.21f,
                            0.32f, 0.8f, 1f, 300L);
                }else{      
                    // Default portrait: x from -340 to -215 and y from -75 to 0, with scale from
                    // about 0.64 to 0.79 after the 1.4 factor.
                    animSet = getAnimSetY(-YPX1, -YPX3, -75, 0, 0.457f, 0.567f, 0.451f,
                            0.58f, 0.8f, 1f, 500L);
                }
        }
            else{
                if(DlnaApplication.issIsS10()){
                    animSet = getAnimSet(-S10XPX1, -S10XPX3, 0.357f, 0.467f, 0.35f, 
                        0.46f, 0.8f, 1f,300L, 6,0);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSet(-S10LXPX1, -S10LXPX3, 0.32f, 0.42f, 0.32f, 
                            0.42f, 0.8f, 1f,500L, 0,0);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSet(-S7HXPX1, -S7HXPX3, 0.32f, 0.42f, 0.32f, 
                            0.42f, 0.8f, 1f,500L, 0,0);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSet(-S7LXPX1, -S7LXPX3, 0.32f, 0.42f, 0.32f, 
                            0.42f, 0.8f, 1f,300L, 0,0);
                }else{
                    animSet = getAnimSet(-YPX1+35, -XPX3, 0.457f, 0.567f, 0.451f, 
                        0.58f, 0.8f, 1f, 500L, 0,0);
                }
            }    
        return animSet;
    }
        /**
         * Reverse of rightZero: moves the near-left view out to the far-left slot during moveLeft,
         * with alpha falling from 1 to 0.8.
         */
        public AnimationSet leftOne() {
            AnimationSet animSet = null;
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
               if(DlnaApplication.issIsS10()){
                   animSet = getAnimSetY(-S10YPX3, -S10YPX1, -S10YPY1, -S10YPY2, 0.367f, 0.3f, 0.36f, 0.3f,
                           1f, 0.8f, 300L);
               }else if(DlnaApplication.issIsS10Link()){
                   animSet = getAnimSetY(-S10LXPX3, -S10LXPX1, -S10LYPY1, -S10LYPY2, 0.32f, 0.21f, 0.32f, 0.21f,
                           1f, 0.8f, 500L);
               }else if(DlnaApplication.issIsS7()){
                   animSet = getAnimSetY(-S7XPX3, -S7XPX1, -S7HYPY1, -S7YPY2, 0.95f, 0.67f, 0.95f, 0.67f,
                           1f, 0.8f, 500L);
               }else if(DlnaApplication.issIsS7Hdpi()){
                   animSet = getAnimSetY(-S7HXPX3, -S7HXPX1, -S7HYPY1, -S7HYPY2, 0.32f, 0.21f, 0.32f, 0.21f,
                           1f, 0.8f, 500L);
               }else if(DlnaApplication.issIsS7Lite()){
                   animSet = getAnimSetY(-S7LXPX3, -S7LXPX1, -S7HYPY1, -S7HYPY2, 0.32f, 0.21f, 0.32f, 0.21f,
                           1f, 0.8f, 300L);
               }else{
                   // Default portrait: x from -215 to -340, y from 0 up to -75.
                   animSet = getAnimSetY(-YPX3, -YPX1, 0, -SpeedX/4, 0.567f, 0.457f, 0.58f, 0.451f,
                           1f, 0.8f, 500L);
               }
        }
            else{
               if(DlnaApplication.issIsS10()){
                   animSet = getAnimSet(-S10XPX3, -S10XPX1, 0.467f, 0.357f, 0.46f, 
                       0.35f, 1f, 0.8f,300L, 0,6);
               }else if(DlnaApplication.issIsS10Link()){
                   animSet = getAnimSet(-S10LXPX3, -S10LXPX1, 0.42f, 0.32f, 0.42f, 
                           0.32f, 1f, 0.8f,500L, 0,0);
               }else if(DlnaApplication.issIsS7Hdpi()){
                   animSet = getAnimSet(-S7HXPX3, -S7HXPX1, 0.42f, 0.32f, 0.42f, 
                           0.32f, 1f, 0.8f,500L, 0,0);
               }else if(DlnaApplication.issIsS7Lite()){
                   animSet = getAnimSet(-S7LXPX3, -S7LXPX1, 0.42f, 0.32f, 0.42f, 
                           0.32f, 1f, 0.8f,300L, 0,0);
               }else{
                   animSet = getAnimSet(-XPX3, -XPX1, 0.567f, 0.457f, 0.58f, 
                       0.451f, 1f, 0.8f, 500L, 0,0);
               } 
            }
        return animSet;
    }
        /**
         * Moves the near-left view into the centre during moveRight and fades it from 1 to 0. The
         * centred category is drawn by its highlight view in mIconsSel, so the base view must not
         * show there.
         */
        public AnimationSet rightOne() {
            AnimationSet animSet=null;
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                if(DlnaApplication.issIsS10()){
                    animSet = getAnimSetY(-S10YPX3, 0, -S10YPY1, 0, 0.367f, 0.697f, 0.36f, 0.69f, 1f,
                            0f, 300L);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSetY(-S10LYPX3, 0, -S10LYPY1, 0, 0.32f, 0.51f, 0.32f, 0.51f, 1f,
                            0f, 500L);
                }else if(DlnaApplication.issIsS7()){
                    animSet = getAnimSetY(-S7XPX3, 0, -S7HYPY1, 0, 0.95f, 1.3f, 0.95f, 1.3f, 1f, 0f, 500L);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSetY(-S7HYPX3, 0, -S7HYPY1, 0, 0.32f, 0.51f, 0.32f, 0.51f, 1f, 0f, 500L);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSetY(-S7LYPX3, 0, -S7HYPY1, 0, 0.32f, 0.51f, 0.32f, 0.51f, 1f, 0f, 300L);
                }else{            
                    // Default portrait: the centre slot sits lower, at y = SpeedX-20 = 280, and
                    // the icon reaches full size, 1.0 times 1.4.
                    animSet = getAnimSetY(-YPX3, 0, 0, SpeedX-20, 0.567f, 1.0f, 0.58f, 1.0f, 1f, 0f, 500L);     
                }
        } 
            else{
               if(DlnaApplication.issIsS10()){
                   animSet = getAnimSet(-S10XPX3, 0, 0.467f, 0.697f, 0.46f, 
                       0.69f, 1f, 0.f,300L, 0,0);
               }else if(DlnaApplication.issIsS10Link()){
                   animSet = getAnimSet(-S10LXPX3, 0, 0.42f, 0.69f, 0.42f, 
                           0.69f, 1f, 0.f,500L, 0,0);
               }else if(DlnaApplication.issIsS7Hdpi()){
                   animSet = getAnimSet(-S7HXPX3, 0, 0.42f, 0.69f, 0.42f, 
                           0.69f, 1f, 0.f,500L, 0,0);
               }else if(DlnaApplication.issIsS7Lite()){
                   animSet = getAnimSet(-S7LXPX3, 0, 0.42f, 0.69f, 0.42f, 
                           0.69f, 1f, 0.f,300L, 0,0);
               }else{  
                   animSet = getAnimSet(-XPX3, 0, 0.567f, 1.0f, 0.58f, 1.0f, 1f, 0.f, 
                       500L, 0,0);
               }    
            }
        return animSet;
    }
        /**
         * Takes the centred view out to the near-left slot during moveLeft and fades it in from 0
         * to 1 as the highlight leaves. The opening listener also uses it to place the photo icon.
         */
        public AnimationSet leftTwo() {
            AnimationSet animSet = null;
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                if(DlnaApplication.issIsS10()){
                    animSet = getAnimSetY(0, -S10YPX3, 0, -S10YPY1, 0.697f, 0.367f, 0.69f, 0.36f,
                            0f, 1f, 300L);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSetY(0, -S10LYPX3, 0, -S10LYPY1, 0.51f, 0.32f, 0.51f,
                            0.32f, 0f, 1f, 500L);
                }else if(DlnaApplication.issIsS7()){
                    animSet = getAnimSetY(0, -S7XPX3, 0, -S7HYPY1, 1.3f, 0.95f, 1.3f,
                            0.95f, 0f, 1f, 500L);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSetY(0, -S7HYPX3, 0, -S7HYPY1, 0.51f, 0.32f, 0.51f,
                            0.32f, 0f, 1f, 500L);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSetY(0, -S7LYPX3, 0, -S7HYPY1, 0.51f, 0.32f, 0.51f,
                            0.32f, 0f, 1f, 300L);
                }else{            
                    // Default portrait: x from 0 to -215 and y from the centre height 280 up to 0,
                    // with scale from 1.4 down to about 0.79.
                    animSet = getAnimSetY(0, -YPX3, SpeedX-20, 0, 1.0f, 0.567f, 1.0f,
                            0.58f, 0f, 1f, 500L);
                }
        }
            else{
               if(DlnaApplication.issIsS10()){
                   animSet = getAnimSet(0, -S10XPX3, 0.697f, 0.467f, 0.69f, 
                       0.46f, 0f, 1f,300L, 0,0);
               }else if(DlnaApplication.issIsS10Link()){
                   animSet = getAnimSet(0, -S10LXPX3, 0.69f, 0.42f, 0.69f, 
                           0.42f, 0f, 1f,500L, 0,0);
               }else if(DlnaApplication.issIsS7Hdpi()){
                   animSet = getAnimSet(0, -S7HXPX3, 0.69f, 0.42f, 0.69f, 
                           0.42f, 0f, 1f,500L, 0,0);
               }else if(DlnaApplication.issIsS7Lite()){
                   animSet = getAnimSet(0, -S7LXPX3, 0.69f, 0.42f, 0.69f, 
                           0.42f, 0f, 1f,300L, 0,0);
               }else{  
                   animSet = getAnimSet(0, -XPX3, 1.0f, 0.567f, 1.0f, 0.58f, 0f, 1f, 
                       500L, 0,0);
               }    
         }
        return animSet;
    }
        /**
         * Same as leftTwo with positive x deltas. The centred view goes to the near-right slot
         * during moveRight, and the opening listener uses this set for the device icon.
         */
        public AnimationSet rightTwo() {
        AnimationSet    animSet = null;
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
               if(DlnaApplication.issIsS10()){
                   animSet = getAnimSetY(0, S10YPX3, 0, -S10YPY1, 0.697f, 0.367f, 0.69f, 0.36f,
                           0f, 1f, 300L);
               }else if(DlnaApplication.issIsS10Link()){
                   animSet = getAnimSetY(0, S10LYPX3, 0, -S10LYPY1, 0.51f, 0.32f, 0.51f,
                           0.32f, 0f, 1f, 500L);
               }else if(DlnaApplication.issIsS7()){
                   animSet = getAnimSetY(0, S7XPX3, 0, -S7HYPY1, 1.3f, 0.95f, 1.3f,
                           0.95f, 0f, 1f, 500L);
               }else if(DlnaApplication.issIsS7Hdpi()){
                   animSet = getAnimSetY(0, S7HYPX3, 0, -S7HYPY1, 0.51f, 0.32f, 0.51f,
                           0.32f, 0f, 1f, 500L);
               }else if(DlnaApplication.issIsS7Lite()){
                   animSet = getAnimSetY(0, S7LYPX3, 0, -S7HYPY1, 0.51f, 0.32f, 0.51f,
                           0.32f, 0f, 1f, 300L);
               }else{            
                   animSet = getAnimSetY(0, YPX3, SpeedX-20, 0, 1.0f, 0.567f, 1.0f, 0.58f,
                           0f, 1f, 500L);
               }
            }
            else{
               if(DlnaApplication.issIsS10()){
                   animSet = getAnimSet(0, S10XPX3, 0.697f, 0.467f, 0.69f, 
                       0.46f, 0f, 1f,300L, 0,0);
               }else if(DlnaApplication.issIsS10Link()){
                   animSet = getAnimSet(0, S10LXPX3, 0.69f, 0.42f, 0.69f, 
                           0.42f, 0f, 1f,500L, 0,0);
               }else if(DlnaApplication.issIsS7Hdpi()){
                   animSet = getAnimSet(0, S7HXPX3, 0.69f, 0.42f, 0.69f, 
                           0.42f, 0f, 1f,500L, 0,0);
               }else if(DlnaApplication.issIsS7Lite()){
                   animSet = getAnimSet(0, S7LXPX3, 0.69f, 0.42f, 0.69f, 
                           0.42f, 0f, 1f,300L, 0,0);
               }else{  
                   animSet = getAnimSet(0, XPX3, 1.0f, 0.567f, 1.0f, 0.58f, 0f, 1f, 500L, 0,0);
               }
            }    
        return animSet;
    }
        /**
         * Mirror of rightOne: brings the near-right view into the centre during moveLeft and fades
         * it to alpha 0, since the highlight view takes over there.
         */
        public AnimationSet leftThree() {
            AnimationSet animSet = null;
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                if(DlnaApplication.issIsS10()){
                    animSet = getAnimSetY(S10YPX3, 0, -S10YPY1, 0, 0.367f, 0.697f, 0.36f, 0.69f,
                            1f, 0f, 300L);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSetY(S10LXPX3, 0, -S10LYPY1, 0, 0.32f, 0.51f, 0.32f, 0.51f,
                            1f, 0f, 500L);
                }else if(DlnaApplication.issIsS7()){
                    animSet = getAnimSetY(S7XPX3, 0, -S7HYPY1, 0, 0.95f, 1.3f, 0.95f, 1.3f,
                            1f, 0f, 500L);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSetY(S7HXPX3, 0, -S7HYPY1, 0, 0.32f, 0.51f, 0.32f, 0.51f,
                            1f, 0f, 500L);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSetY(S7LXPX3, 0, -S7HYPY1, 0, 0.32f, 0.51f, 0.32f, 0.51f,
                            1f, 0f, 300L);
                }else{            
                    animSet = getAnimSetY(YPX3, 0, 0, SpeedX-20, 0.567f, 1.0f, 0.58f, 1.0f, 1f, 0f, 500L);       
                }
        }
            else{
               if(DlnaApplication.issIsS10()){
                   animSet = getAnimSet(S10XPX3, 0, 0.467f, 0.697f, 0.46f, 
                       0.69f, 1f, 0.f,300L, 0,0);
               }else if(DlnaApplication.issIsS10Link()){
                   animSet = getAnimSet(S10LXPX3, 0, 0.42f, 0.69f, 0.42f, 
                           0.69f, 1f, 0.f,500L, 0,0);
               }else if(DlnaApplication.issIsS7Hdpi()){
                   animSet = getAnimSet(S7HXPX3, 0, 0.42f, 0.69f, 0.42f, 
                           0.69f, 1f, 0.f,500L, 0,0);
               }else if(DlnaApplication.issIsS7Lite()){
                   animSet = getAnimSet(S7LXPX3, 0, 0.42f, 0.69f, 0.42f, 
                           0.69f, 1f, 0.f,300L, 0,0);
               }else{
                   // Landscape default: x from 183 to 0 while scale grows to the full 1.4 and
                   // alpha drops to 0.
                   animSet = getAnimSet(XPX3, 0, 0.567f, 1.0f, 0.58f, 1.0f, 1f, 0f, 500L, 0,0);
               }
            }    
        return animSet;
    }
        /**
         * Mirror of leftOne: moves the near-right view out to the far-right slot during moveRight.
         */
        public AnimationSet rightThree() {
        AnimationSet    animSet = null;
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
               if(DlnaApplication.issIsS10()){
                   animSet = getAnimSetY(S10YPX3, S10YPX1, -S10YPY1, -S10YPY2, 0.367f, 0.3f, 0.36f, 0.3f,
                           1f, 0.8f, 300L);
               }else if(DlnaApplication.issIsS10Link()){
                   animSet = getAnimSetY(S10LYPX3, S10LYPX1, -S10LYPY1, -S10LYPY2, 0.32f, 0.21f, 0.32f,
                           0.21f, 1f, 0.8f, 500L);
               }else if(DlnaApplication.issIsS7()){
                   animSet = getAnimSetY(S7XPX3, S7XPX1, -S7HYPY1, -S7YPY2, 0.95f, 0.67f, 0.95f,
                           0.67f, 1f, 0.8f, 500L);
               }else if(DlnaApplication.issIsS7Hdpi()){
                   animSet = getAnimSetY(S7HYPX3, S7HYPX1, -S7HYPY1, -S7HYPY2, 0.32f, 0.21f, 0.32f,
                           0.21f, 1f, 0.8f, 500L);
               }else if(DlnaApplication.issIsS7Lite()){
                   animSet = getAnimSetY(S7LYPX3, S7LYPX1, -S7HYPY1, -S7HYPY2, 0.32f, 0.21f, 0.32f,
                           0.21f, 1f, 0.8f, 300L);
               }else{            
                   animSet = getAnimSetY(YPX3, YPX1, 0, -SpeedX/4, 0.567f, 0.457f, 0.58f, 0.451f,
                           1f, 0.8f, 500L);
               }
        }
            else{
               if(DlnaApplication.issIsS10()){
                   animSet = getAnimSet(S10XPX3, S10XPX1, 0.467f, 0.357f, 0.46f, 
                       0.35f, 1f, 0.8f,300L, 0,6);
               }else if(DlnaApplication.issIsS10Link()){
                   animSet = getAnimSet(S10LXPX3, S10LXPX1, 0.42f, 0.32f, 0.42f, 
                           0.32f, 1f, 0.8f,500L, 0,0);
               }else if(DlnaApplication.issIsS7Hdpi()){
                   animSet = getAnimSet(S7HXPX3, S7HXPX1, 0.42f, 0.32f, 0.42f, 
                           0.32f, 1f, 0.8f,500L, 0,0);
               }else if(DlnaApplication.issIsS7Lite()){
                   animSet = getAnimSet(S7LXPX3, S7LXPX1, 0.42f, 0.32f, 0.42f, 
                           0.32f, 1f, 0.8f,300L, 0,0);
               }else{
                   // Landscape default: x from 183 to 305, scale from about 0.79 to 0.64, alpha
                   // from 1 to 0.8.
                   animSet = getAnimSet(XPX3, XPX1, 0.567f, 0.457f, 0.58f, 
                       0.451f, 1f, 0.8f, 500L, 0,0);
               }

            }    
        return animSet;
    }
        /**
         * Started on the far-right view during moveRight. mIcons[5] refers to that same view, and
         * the listener moveRight adds to this set starts rightMin on it as soon as this set
         * starts. So rightMin, not this set, decides where the wrapping view ends up.
         */
        public AnimationSet rightFour() {
        AnimationSet    animSet = null;
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
               if(DlnaApplication.issIsS10()){
                   animSet = getAnimSetY(S10YPX1, S10YPX2, -S10YPY2, -S10YPY3, 0.3f, 0.299f, 0.3f, 0.29f,
                           0.8f, 0f, 300L);
               }else if(DlnaApplication.issIsS10Link()){
                   animSet = getAnimSetY(S10LYPX1, S10LYPX2, -S10LYPY2, -S10LYPY3, 0.21f, 0.12f, 0.21f,
                           0.12f, 0.8f, 0f, 500L);
               }else if(DlnaApplication.issIsS7()){
                   animSet = getAnimSetY(S7XPX1, S7XPX2, -S7YPY2, -S7YPY3, 0.67f, 0.53f, 0.67f,
                           0.53f, 0.8f, 0f, 500L);
               }else if(DlnaApplication.issIsS7Hdpi()){
                   animSet = getAnimSetY(S7HYPX1, S7HYPX2, -S7HYPY2, -S7HYPY3, 0.21f, 0.12f, 0.21f,
                           0.12f, 0.8f, 0f, 500L);
               }else if(DlnaApplication.issIsS7Lite()){
                   animSet = getAnimSetY(S7LYPX1, S7LYPX2, -S7HYPY2, -S7HYPY3, 0.21f, 0.12f, 0.21f,
                           0.12f, 0.8f, 0f, 300L);
               }else{            
                   animSet = getAnimSetY(YPX1, YPX3, -180, 0, 0.457f, 0.567f, 0.451f, 0.58f,
                           0.8f, 1f, 500L);
               }
        }
            else{
          if(DlnaApplication.issIsS10()){
              animSet = getAnimSet(S10XPX1, S10XPX2, 0.357f, 0.299f, 0.35f, 
                    0.29f, 0.8f, 0f,300L, 6,0);
          }else if(DlnaApplication.issIsS10Link()){
              animSet = getAnimSet(S10LXPX1, S10LXPX2, 0.32f, 0.21f, 0.32f, 
                      0.21f, 0.8f, 0f,500L, 0,0);
          }else if(DlnaApplication.issIsS7Hdpi()){
              animSet = getAnimSet(S7HXPX1, S7HXPX2, 0.32f, 0.21f, 0.32f, 
                      0.21f, 0.8f, 0f,500L, 0,0);
          }else if(DlnaApplication.issIsS7Lite()){
              animSet = getAnimSet(S7LXPX1, S7LXPX2, 0.32f, 0.21f, 0.32f, 
                      0.21f, 0.8f, 0f,300L, 0,0);
          }else{  
              // Landscape default: x from 305 to 390, shrinking the view and fading it to alpha 0.
              animSet = getAnimSet(XPX1, XPX2, 0.457f, 0.366f, 0.451f, 0.36f, 0.8f, 0, 
                500L, 0,0);
          }
      }
        return animSet;
    }
        /**
         * Reverse of rightThree: moves the far-right view into the near-right slot during
         * moveLeft, with alpha rising from 0.8 to 1.
         */
        public AnimationSet leftFour() {
            AnimationSet animSet = null;
        if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                if(DlnaApplication.issIsS10()){
                    animSet = getAnimSetY(S10YPX1, S10YPX3, -S10YPY2, -S10YPY1, 0.3f, 0.367f, 0.3f,
                            0.36f, 0.8f, 1f, 300L);
                }
                else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSetY(S10LXPX1, S10LXPX4, -S10LYPY2, -S10LYPY1, 0.21f, 0.32f, 0.21f,
                            0.32f, 0.8f, 1f, 500L);
                }else if(DlnaApplication.issIsS7()){
                    animSet = getAnimSetY(S7XPX1, S7XPX3, -S7YPY2, -S7HYPY1, 0.67f, 0.95f, 0.67f,
                            0.95f, 0.8f, 1f, 500L);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSetY(S7HXPX1, S7HXPX3, -S7HYPY2, -S7HYPY1, 0.21f, 0.32f, 0.21f,
                            0.32f, 0.8f, 1f, 500L);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSetY(S7LXPX1, S7LXPX4, -S7HYPY2, -S7HYPY1, 0.21f, 0.32f, 0.21f,
                            0.32f, 0.8f, 1f, 300L);
                }else{
                    // Default portrait: x from 340 to 215 and y from -75 down to 0.
                    animSet = getAnimSetY(YPX1, YPX3, -SpeedX/4, 0, 0.457f, 0.567f, 0.451f,
                            0.58f, 0.8f, 1f, 500L);
                }
            }else{
                if(DlnaApplication.issIsS10()){
                    animSet = getAnimSet(S10XPX1, S10XPX3, 0.357f, 0.4677f, 0.35f, 
                         0.46f, 0.8f, 1f,300L, 6,0);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSet(S10LXPX1, S10LXPX3, 0.32f, 0.42f, 0.32f, 
                            0.42f, 0.8f, 1f,500L, 0,0);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSet(S7HXPX1, S7HXPX3, 0.32f, 0.42f, 0.32f, 
                            0.42f, 0.8f, 1f,500L, 0,0);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSet(S7LXPX1, S7LXPX3, 0.32f, 0.42f, 0.32f, 
                            0.42f, 0.8f, 1f,300L, 0,0);
                }else{
                    animSet = getAnimSet(XPX1, XPX3, 0.457f, 0.567f, 0.451f, 0.58f, 0.8f, 1f,
                        500L, 0,0);
                }
          }
            return animSet;
    }
 
    /**
     * Order matters here. The metrics must be read before identifyTablet, which compares them with
     * fixed sizes and sets the screen flags and the orientation. The background choice and
     * initWidget both branch on those flags, and the opening animations also need the metrics.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        mWidth = mDisplayMetrics.widthPixels;
        mHeight = mDisplayMetrics.heightPixels;
        mDensity = mDisplayMetrics.density;
        setContentView(R.layout.main_view);
        BitmapUtil.setContext(this);         
        identifyTablet();
        // Only screens flagged S10, S10Link or S7Lite get the portrait background, and only in
        // portrait. Every other screen uses main_bg in either orientation.
        if((DlnaApplication.issIsS10()||DlnaApplication.issIsS10Link()||DlnaApplication.issIsS7Lite())&&currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
            getWindow().setBackgroundDrawableResource(R.drawable.main_bg_port);
        }else{
            getWindow().setBackgroundDrawableResource(R.drawable.main_bg);
        }
        initWidget();
        // Runs after the views are set up. It deletes only plain files in the cache directory.
        clearCache();
    }
    /**
     * Binds the views, makes this activity the touch listener of the root layout, builds the
     * bitmaps and starts the opening sequence. At this point only the music highlight has a
     * bitmap; listener fills in the other views when hid_scale ends.
     */
    private void initWidget() {
        mMainLayout = ((RelativeLayout) findViewById(R.id.main));
        mMainLayout.setOnTouchListener(this);
        mVideoView = (ImageView) findViewById(R.id.video);
        mPhotoView = (ImageView) findViewById(R.id.photo);
        mMusicView = (ImageView) findViewById(R.id.music);
        mDeviceView = (ImageView) findViewById(R.id.device);
        mShareView = (ImageView) findViewById(R.id.myshare);

        mVideoViewSel = (ImageView) findViewById(R.id.video_sel);
        mPhotoViewSel = (ImageView) findViewById(R.id.photo_sel);
        mMusicViewSel = (ImageView) findViewById(R.id.music_sel);
        mDeviceViewSel = (ImageView) findViewById(R.id.device_sel);
        mShareViewSel = (ImageView) findViewById(R.id.myshare_sel);

        mTextView = (TextView) findViewById(R.id.text_view);

        // At first slot k holds category k, so the view for position 2 sits in the centre slot.
        // mIcons[5] stays null until the first move copies a view into it.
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

        // Must run before the setImageBitmap calls below, because they read the arrays it fills.
        createReflectedImages();

        mVideoView.setImageBitmap(mNormalIcons[0]);
        mPhotoView.setImageBitmap(mNormalIcons[1]);
        mMusicViewSel.setImageBitmap(mSelIcons[2]);
        mDeviceView.setImageBitmap(mNormalIcons[3]);
        mShareView.setImageBitmap(mNormalIcons[4]);

        // hid_scale plays on the music highlight first, and all other views wait for its end
        // callback in listener. isRun is still true at this point, so taps are ignored throughout.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.hid_scale);
        mMusicViewSel.startAnimation(animation);
        animation.setAnimationListener(listener);

        // Shows the caption for the starting category; position is unboxed to index mFonts.
        mTextView.setText(mFonts[position.intValue()]);
        // Draws the highlight above the base views, which share the centre with it.
        mMusicViewSel.bringToFront();
    }

    /**
     * Chains a second step. When the first moveRight ends, isRun is cleared and moveRight runs
     * again with oneSetpListener, so a tap on the far-left slot moves the row two places and
     * brings that icon to the centre.
     */
    private Animation.AnimationListener rightTwoListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation) {
            isRun = false;
            moveRight(oneSetpListener);
        }
        public void onAnimationRepeat(Animation animation) {

        }

        public void onAnimationStart(Animation animation) {

        }
    };

    /**
     * Mirror of rightTwoListener for a tap on the far-right slot: two moveLeft steps in a row.
     */
    private Animation.AnimationListener leftTwoListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation) {
            isRun = false;
            moveLeft(oneSetpListener);
        }

        public void onAnimationRepeat(Animation animation) {

        }

        public void onAnimationStart(Animation animation) {

        }
    };

    /**
     * Ends a move. Clearing isRun lets onTouch pass events to mDetector again. It is attached to
     * the last set each move starts, the Min set on the wrapping view.
     */
    private Animation.AnimationListener oneSetpListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation) {
            isRun = false;
        }

        public void onAnimationRepeat(Animation animation) {

        }

        public void onAnimationStart(Animation animation) {

        }
    };

    // Runs the opening animation that spreads the icons out from the centre.
    private Animation.AnimationListener listener = new Animation.AnimationListener() {
        // Assigns the remaining images, hides at once the highlights that are not centred and the
        // base view under the centred one, then starts the spreading sets. The centre highlight,
        // the photo, video, share and device icons each get their own set, chosen by orientation
        // and screen flag.
        public void onAnimationEnd(Animation animation) {


            // One AlphaAnimation is shared by five views. It holds alpha at 0 while running and,
            // because of setFillAfter, afterwards too, until another animation is started on the
            // view.
            AlphaAnimation aa = new AlphaAnimation(0, 0);
            aa.setFillAfter(true);
            mVideoViewSel.setImageBitmap(mSelIcons[0]);
            mPhotoViewSel.setImageBitmap(mSelIcons[1]);
            mMusicView.setImageBitmap(mNormalIcons[2]);
            mDeviceViewSel.setImageBitmap(mSelIcons[3]);
            mShareViewSel.setImageBitmap(mSelIcons[4]);
            mVideoViewSel.startAnimation(aa);
            mPhotoViewSel.startAnimation(aa);
            mMusicView.startAnimation(aa);
            mDeviceViewSel.startAnimation(aa);
            mShareViewSel.startAnimation(aa);
            // The centred highlight stays in place with zero deltas and alpha 1. It scales from
            // 1.4 to 1.4 times the per-screen centre size; landscape S7 keeps 1, like the default.
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                if(DlnaApplication.issIsS10()){
                    animSet = getAnimSet(0, 0, 1, 0.697f, 1, 0.69f, 1,
                            1, 300,0,0);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSet(0, 0, 1, 0.51f, 1, 0.51f, 1,
                            1, 500,0,0);
                }else if(DlnaApplication.issIsS7()){
                    animSet = getAnimSet(0, 0, 1, 1.3f, 1, 1.3f, 1,
                            1, 500,0,0);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSet(0, 0, 1, 0.51f, 1, 0.51f, 1,
                            1, 500,0,0);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSet(0, 0, 1, 0.51f, 1, 0.51f, 1,
                            1, 300,0,0);
                }else{
                    animSet = getAnimSet(0, 0, 1, 1, 1, 1, 1, 1, 500,0,0);
               }
                
           }else{
                if(DlnaApplication.issIsS10()){
                    animSet=getAnimSet(0,0,1,0.697f,1,0.69f,1,1,300,0,0);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSet(0, 0, 1, 0.69f,1, 0.69f,
                        1,1, 500,0,0);
                }else if(DlnaApplication.issIsS7()){
                        animSet = getAnimSet(0, 0, 1, 1,1, 1,
                            1,1, 500,0,0);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSet(0, 0, 1, 0.69f,1, 0.69f,
                        1,1, 500,0,0);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSet(0, 0, 1, 0.69f,1, 0.69f,
                            1,1, 300,0,0);
                }else{
                    animSet = getAnimSet(0, 0, 1, 1,1, 1,1, 1, 500,0,0);
                }
            }
            mMusicViewSel.startAnimation(animSet);

            // The photo icon starts in slot 1, so it gets the centre-to-near-left set.
            animSet = leftTwo();
            mPhotoView.startAnimation(animSet);
            // The video icon, in slot 0, goes straight from the centre to the far-left slot, with
            // alpha rising from 0 to 0.8.
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                if(DlnaApplication.issIsS10()){
                    animSet=getAnimSetY(0,-S10YPX1,0,-S10YPY2,1,0.3f,1,0.3f,0f,1,300);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSetY(0, -S10LYPX1, 0, -S10LYPY2, 
                        0.51f, 0.21f, 0.51f, 0.21f, 0f,0.8f, 500);
                }else if(DlnaApplication.issIsS7()){
                    animSet = getAnimSetY(0, -S7XPX1, 0, -S7YPY2, 
                        1.3f, 0.67f, 1.3f, 0.67f, 0f,0.8f, 500);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSetY(0, -S10LYPX1, 0, -S10LYPY2, 
                        0.51f, 0.21f, 0.51f, 0.21f, 0f,0.8f, 500);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSetY(0, -S7LXPX1, 0, -S10LYPY2, 
                        0.51f, 0.21f, 0.51f, 0.21f, 0f,0.8f, 300);
                }else{
                    animSet = getAnimSetY(0, -YPX1, 100, -SpeedX/4, 
                        1.0f, 0.457f, 1.0f, 0.45f, 0f,0.8f, 500);
                }
            }else{
                if(DlnaApplication.issIsS10()){
                    animSet=getAnimSet(0,-S10XPX1,1,0.357f,1,0.35f,0,0.8f,300,0,6);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSet(0, -S10LXPX1, 0.69f, 0.32f, 0.69f, 
                        0.32f, 0f, 0.8f, 500,0,0);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSet(0, -S7HXPX1, 0.69f, 0.32f, 0.69f, 
                        0.32f, 0f, 0.8f, 500,0,0);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSet(0, -S7LXPX1, 0.69f, 0.32f, 0.69f, 
                        0.32f, 0f, 0.8f, 300,0,0);
                }else{
                    animSet = getAnimSet(0, -YPX1+35, 1.0f, 0.457f, 1.0f, 
                        0.45f, 0, 0.8f, 500,0,0);
                }
            }
        
            mVideoView.startAnimation(animSet);
            // Only this set carries oneSetpListener. Within each branch the intro sets share one
            // duration, so its end marks the end of the intro; clearing isRun then enables touch.
            animSet.setAnimationListener(oneSetpListener);
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                if(DlnaApplication.issIsS10()){
                    animSet = getAnimSetY(0, S10YPX1, 0, -S10YPY2,
                        1, 0.3f, 1f, 0.3f, 0f,0.8f, 300);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSetY(0, S10LYPX1, 0, -S10LYPY2, 
                        0.51f, 0.21f, 0.51f, 0.21f, 0f,0.8f, 500);
                }else if(DlnaApplication.issIsS7()){
                    animSet = getAnimSetY(0, S7XPX1, 0, -S7YPY2, 
                        1.3f, 0.67f, 1.3f, 0.67f, 0f,0.8f, 500);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSetY(0, S10LYPX1, 0, -S10LYPY2, 
                        0.51f, 0.21f, 0.51f, 0.21f, 0f,0.8f, 500);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSetY(0, S7LXPX1, 0, -S10LYPY2, 
                        0.51f, 0.21f, 0.51f, 0.21f, 0f,0.8f, 300);
                }else{
                    animSet = getAnimSetY(0, YPX1, 100, -SpeedX/4, 
                        1.0f, 0.457f, 1.0f, 0.45f, 0f,0.8f, 500);
                }
            }else{
                if(DlnaApplication.issIsS10()){
                    animSet = getAnimSet(0, S10XPX1, 0f, 0.357f, 1f, 
                        0.35f, 0f, 0.8f, 300, 0,6);
                }else if(DlnaApplication.issIsS10Link()){
                    animSet = getAnimSet(0, S10LXPX1, 0f, 0.32f, 0.69f, 
                        0.32f, 0f, 0.8f, 500,0,0);
                }else if(DlnaApplication.issIsS7Hdpi()){
                    animSet = getAnimSet(0, S7HXPX1, 0f, 0.32f, 0.69f, 
                        0.32f, 0f, 0.8f, 500,0,0);
                }else if(DlnaApplication.issIsS7Lite()){
                    animSet = getAnimSet(0, S7LXPX1, 0f, 0.32f, 0.69f, 
                        0.32f, 0f, 0.8f, 300,0,0);
                }else{
                    animSet = getAnimSet(0, XPX1, 0f, 0.457f, 1.0f, 
                        0.45f, 0f, 0.8f, 500,0,0);
                }
            }
            // The share icon, in slot 4, goes from the centre to the far-right slot, mirroring the
            // video icon.
            mShareView.startAnimation(animSet);
            animSet = rightTwo();
            mDeviceView.startAnimation(animSet);
            // Fixes the z-order after the spread: the near-right device icon over its neighbours,
            // and the centred highlight over everything.
            mDeviceView.bringToFront();
            mMusicViewSel.bringToFront();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    };

    /**
     * Builds a portrait slot set: a scale about the view's centre, a translation and a fade, all
     * linear over duration and held at their end values. Both x and y deltas are reference offsets
     * converted as below. Unlike in getAnimSet, the y deltas are scaled by the screen width, not
     * the height.
     */
    private AnimationSet getAnimSetY(float fromXDelta, float toXDelta,float fromYDelta,float toYDelta,
            float fromX, float toX, float fromY, float toY, 
            float fromAlpha, float toAlpha, long duration) {
        // Example: a toXDelta of 390 on a screen 1200 pixels wide with density 1.5 gives
        // 1.4*390/1.3312501+0.5 = 410.6, a rate of 410.6/962.0023 = 0.4269, and
        // 0.4269*(800+0.5)*1.5+0.5, about 513 pixels.
        float x1PadDip = 1.4f * fromXDelta / DENSITY + 0.5f;
        float x2PadDip = 1.4f * toXDelta / DENSITY + 0.5f;
        
        float widthOfCurScreenDip;
        // reference screen width in dip
        float widthOfPadDip = 962.0023f;
        float widthRate = x1PadDip / widthOfPadDip;
        float width2Rate = x2PadDip / widthOfPadDip; 
        // mDensity cancels out: the pixel value equals rate*(mWidth + 0.5*mDensity) + 0.5, so the
        // result follows the pixel width of the running screen. A zero delta still gives about 1
        // pixel, because the 0.5 terms are always added.
        widthOfCurScreenDip = mWidth / mDensity + 0.5f;
        float xPx = widthRate * widthOfCurScreenDip * mDensity + 0.5f;
        float x2Px = width2Rate * widthOfCurScreenDip * mDensity + 0.5f;
        
        // the vertical offset is scaled by the screen width as well
        float y1PadDip = 1.4f * fromYDelta / DENSITY + 0.5f;
        float y2PadDip = 1.4f * toYDelta / DENSITY + 0.5f;
        // Vertical deltas take the same path and are divided by the same reference width. For
        // example, -75 becomes 1.4*(-75)/1.3312501+0.5 = -78.4 before rescaling.
        float widthRateY = y1PadDip / widthOfPadDip;
        float width2RateY = y2PadDip / widthOfPadDip; 
        widthOfCurScreenDip = mWidth / mDensity + 0.5f;
        float YPx = widthRateY * widthOfCurScreenDip * mDensity + 0.5f;
        float Y2Px = width2RateY * widthOfCurScreenDip * mDensity + 0.5f;
        
        // With the four-float constructor, TranslateAnimation treats these values as absolute
        // pixel offsets from the view's laid-out position.
        TranslateAnimation ta = new TranslateAnimation(xPx, x2Px, YPx, Y2Px);
        AnimationSet animSet = new AnimationSet(true);
        // Every scale argument is multiplied by 1.4, so a value of 1.0 means 1.4 times the bitmap
        // size. The pivot at the view's centre keeps the icon centred on its translated position.
        ScaleAnimation sa = new ScaleAnimation(fromX * 1.4f, toX * 1.4f, fromY * 1.4f, toY * 1.4f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation aa = new AlphaAnimation(fromAlpha, toAlpha);
        // The set is built with a shared interpolator, and the set-wide duration applied below
        // replaces the children's durations, so all three parts run in step.
        animSet.addAnimation(sa);
        animSet.addAnimation(ta);
        animSet.addAnimation(aa);
        // Fill-after is what keeps each icon in its slot between moves. Without it, every view
        // would jump back to its layout position when its set ended.
        animSet.setFillAfter(true);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.setDuration(duration);
        return animSet;
    }

    /**
     * Landscape version of getAnimSetY. The y deltas come last, after duration, and are scaled by
     * the screen height and the reference height 553.36383 instead of the width. Most callers pass
     * 0 and 0; the S10 branches pass 0 and 6 or 6 and 0.
     */
    private AnimationSet getAnimSet(float fromXDelta, float toXDelta,
            float fromX, float toX, float fromY, float toY, 
            float fromAlpha, float toAlpha, long duration,float fromYDelta,float toYDelta) {
        float x1PadDip = 1.4f * fromXDelta / DENSITY + 0.5f;
        float x2PadDip = 1.4f * toXDelta / DENSITY + 0.5f;
        
        float widthOfCurScreenDip;
        // reference screen size in dip
        float widthOfPadDip = 962.0023f;
        float heightOfPadDip = 553.36383f;
        float widthRate = x1PadDip / widthOfPadDip;
        float width2Rate = x2PadDip / widthOfPadDip; 
        widthOfCurScreenDip = mWidth / mDensity + 0.5f;
        float xPx = widthRate * widthOfCurScreenDip * mDensity + 0.5f;
        float x2Px = width2Rate * widthOfCurScreenDip * mDensity + 0.5f;
        
        float y1PadDip = 1.4f * fromYDelta / DENSITY + 0.5f;
        float y2PadDip = 1.4f * toYDelta / DENSITY + 0.5f;
        float widthRateY = y1PadDip / heightOfPadDip;
        float width2RateY = y2PadDip / heightOfPadDip; 
        // Reuses the width variable for the height in dip. Example: a y delta of 6 on a screen
        // 1128 pixels high with density 2 gives 6.81/553.36 = 0.0123, times 1129 plus 0.5, about
        // 14 pixels.
        widthOfCurScreenDip = mHeight / mDensity + 0.5f;
        float YPx = widthRateY * widthOfCurScreenDip * mDensity + 0.5f;
        float Y2Px = width2RateY * widthOfCurScreenDip * mDensity + 0.5f;
        
        TranslateAnimation ta = new TranslateAnimation(xPx, x2Px, YPx, Y2Px);
        AnimationSet animSet = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(fromX * 1.4f, toX * 1.4f, fromY * 1.4f, toY * 1.4f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation aa = new AlphaAnimation(fromAlpha, toAlpha);
        animSet.addAnimation(sa);
        animSet.addAnimation(ta);
        animSet.addAnimation(aa);
        animSet.setFillAfter(true);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.setDuration(duration);
        return animSet;
    }

    /**
     * Starts as true so touches are ignored during the intro. moveLeft and moveRight set it and
     * the step listeners clear it, so touch cannot start a move while another is running.
     */
    private boolean isRun = true;

    /**
     * Returns true for every event, so the root layout keeps getting the whole gesture, but events
     * reach mDetector only while no move or intro is running.
     */
    @Override
    public boolean onTouch(android.view.View v, MotionEvent event) {
        if (!isRun) {
            mDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Turns touches on the root layout into taps on icon zones and horizontal flings. All
     * coordinates are relative to that layout, because only its events are passed to the detector.
     */
    private GestureDetector mDetector = new GestureDetector(null,
            new GestureDetector.OnGestureListener() {
                // Set on each down event; onFling uses it as the x where the gesture started.
                float downX;

                @Override
                public boolean onDown(MotionEvent e) {
                    if (e == null) {
                        return false;
                    }
                    // Records the start x for onFling. The return value does not affect onTouch,
                    // which returns true by itself.
                    downX = e.getX();
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                // Tests the tap against five zones in a fixed order: far-left, near-left,
                // near-right, far-right, centre. Each zone is built from rectangles in fractions
                // of mWidth and mHeight. The generic rectangle applies when none of the issIsS10,
                // issIsS7, issIsS7Hdpi and issIsS7Lite flags is set, and each flag adds its own
                // rectangles.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (e == null) {
                        return false;
                    }

                    float x = e.getX();
                    float y = e.getY();
                    // In portrait, most flags describe the outer and near zones as two stacked
                    // rectangles, a wide upper one and a narrower lower one, which together follow
                    // the icon's shape.
                    if (currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT) {

                        // Far-left zone. Generic example on a screen 800 by 1280: x between 29 and
                        // 148 and y between 345 and 504 pixels.
                        if ((x > (0.036667 * mWidth)
                                && x < (0.184583 * mWidth)
                                && y > (0.269167 * mHeight)
                                && y < (0.393333 * mHeight) && !DlnaApplication.issIsS10()
                                && !DlnaApplication.issIsS7() && !DlnaApplication.issIsS7Hdpi() && !DlnaApplication.issIsS7Lite() 
                                ) || (DlnaApplication.issIsS10()
                                        && x > (0.06 * mWidth) && x < (0.211 * mWidth)
                                        && y > (0.328 * mHeight) && y < (0.336 * mHeight) ) 
                                || (DlnaApplication.issIsS10()
                                        && x > (0.06 * mWidth) && x < (0.152 * mWidth)
                                        && y > (0.336 * mHeight) && y < (0.435 * mHeight) )
                                || (DlnaApplication.issIsS10Link()
                                        && x > (0.055 * mWidth) && x < (0.212 * mWidth)
                                        && y > (0.250 * mHeight) && y < (0.311 * mHeight))  
                                || (DlnaApplication.issIsS10Link()
                                        && x > (0.055 * mWidth) && x < (0.095 * mWidth)
                                        && y > (0.311 * mHeight) && y < (0.375 * mHeight))
                                || (DlnaApplication.issIsS7()
                                        && x > (0.083 * mWidth) && x < (0.2425 * mWidth)
                                        && y > (0.217 * mHeight) && y < (0.269 * mHeight))
                                || (DlnaApplication.issIsS7()
                                        && x > (0.083 * mWidth) && x < (0.2 * mWidth)
                                        && y > (0.269 * mHeight) && y < (0.332 * mHeight))  
                                || (DlnaApplication.issIsS7Hdpi()
                                        && x > (0.055 * mWidth) && x < (0.212 * mWidth)
                                        && y > (0.250 * mHeight) && y < (0.311 * mHeight))    
                                || (DlnaApplication.issIsS7Hdpi()
                                        && x > (0.055 * mWidth) && x < (0.095 * mWidth)
                                        && y > (0.311 * mHeight) && y < (0.375 * mHeight))
                                || (DlnaApplication.issIsS7Lite()
                                        && x > (0.015 * mWidth) && x < (0.226 * mWidth)
                                        && y > (0.263 * mHeight) && y < (0.322 * mHeight))
                                || (DlnaApplication.issIsS7Lite()
                                        && x > (0.015 * mWidth) && x < (0.106 * mWidth)
                                        && y > (0.322 * mHeight) && y < (0.391 * mHeight)) ) 
                                {

                            // rightTwoListener runs a second moveRight when this one ends, so the
                            // tapped icon ends up in the centre.
                            moveRight(rightTwoListener);

                        } else if ((x > (0.1975 * mWidth)
                                && x < (0.330417 * mWidth)
                                && y > (0.308750 * mHeight)
                                && y < (0.442083 * mHeight) && !DlnaApplication.issIsS10()
                                && !DlnaApplication.issIsS7() && !DlnaApplication.issIsS7Hdpi() && !DlnaApplication.issIsS7Lite()) 
                                || (DlnaApplication.issIsS10()
                                        && x > (0.177 * mWidth)
                                        && x < (0.359 * mWidth)
                                        && y > (0.344 * mHeight)
                                        && y < (0.362 * mHeight) ) 
                                || (DlnaApplication.issIsS10()
                                        && x > (0.177 * mWidth)
                                        && x < (0.284 * mWidth)
                                        && y > (0.362 * mHeight)
                                        && y < (0.479 * mHeight))  
                                || (DlnaApplication.issIsS10Link()
                                        && x > (0.130 * mWidth)
                                        && x < (0.358 * mWidth)
                                        && y > (0.334 * mHeight)
                                        && y < (0.373 * mHeight))
                                || (DlnaApplication.issIsS10Link()
                                        && x > (0.130 * mWidth)
                                        && x < (0.280 * mWidth)
                                        && y > (0.373 * mHeight)
                                        && y < (0.495 * mHeight)) 
                                || (DlnaApplication.issIsS7()
                                        && x > (0.21 * mWidth)
                                        && x < (0.4287 * mWidth)
                                        && y > (0.282 * mHeight)
                                        && y < (0.357 * mHeight))
                                || (DlnaApplication.issIsS7()
                                        && x > (0.21 * mWidth)
                                        && x < (0.32 * mWidth)
                                        && y > (0.357 * mHeight)
                                        && y < (0.440 * mHeight))   
                                || (DlnaApplication.issIsS7Hdpi()
                                        && x > (0.130 * mWidth)
                                        && x < (0.358 * mWidth)
                                        && y > (0.334 * mHeight)
                                        && y < (0.373 * mHeight))
                                || (DlnaApplication.issIsS7Hdpi()
                                        && x > (0.130 * mWidth)
                                        && x < (0.280 * mWidth)
                                        && y > (0.373 * mHeight)
                                        && y < (0.495 * mHeight))  
                                 || (DlnaApplication.issIsS7Lite()
                                        && x > (0.13 * mWidth)
                                        && x < (0.398 * mWidth)
                                        && y > (0.346 * mHeight)
                                        && y < (0.4 * mHeight))
                                || (DlnaApplication.issIsS7Lite()
                                        && x > (0.13 * mWidth)
                                        && x < (0.313 * mWidth)
                                        && y > (0.4 * mHeight)
                                        && y < (0.512 * mHeight))) {

                            // Near-left zone: one step right, so this icon becomes the centre.
                            moveRight(oneSetpListener);

                        } else if ((x > (0.6705  * mWidth)
                                && x < (0.810417 * mWidth)
                                && y > (0.30875 * mHeight)
                                && y < (0.442083 * mHeight) && !DlnaApplication.issIsS10()
                                && !DlnaApplication.issIsS7() && !DlnaApplication.issIsS7Hdpi() && !DlnaApplication.issIsS7Lite() )
                                || (DlnaApplication.issIsS10()
                                        && x > (0.6375 * mWidth)
                                        && x < (0.829 * mWidth)
                                        && y > (0.34 * mHeight)
                                        && y < (0.376 * mHeight) ) 
                                || (DlnaApplication.issIsS10()
                                        && x > (0.675 * mWidth)
                                        && x < (0.829 * mWidth)
                                        && y > (0.376 * mHeight)
                                        && y < (0.477 * mHeight) ) 
                                || (DlnaApplication.issIsS10Link()
                                        && x > (0.625 * mWidth)
                                        && x < (0.850 * mWidth)
                                        && y > (0.327 * mHeight)
                                        && y < (0.390 * mHeight) ) 
                                || (DlnaApplication.issIsS10Link()
                                        && x > (0.700 * mWidth)
                                        && x < (0.850 * mWidth)
                                        && y > (0.390 * mHeight)
                                        && y < (0.487 * mHeight) ) 
                                || (DlnaApplication.issIsS7()
                                        && x > (0.5825 * mWidth)
                                        && x < (0.82 * mWidth)
                                        && y > (0.269 * mHeight)
                                        && y < (0.356 * mHeight) ) 
                                        || (DlnaApplication.issIsS7()
                                                && x > (0.677 * mWidth)
                                                && x < (0.820 * mWidth)
                                                && y > (0.356 * mHeight)
                                                && y < (0.450 * mHeight) )
                                || (DlnaApplication.issIsS7Hdpi()
                                        && x > (0.625 * mWidth)
                                        && x < (0.850 * mWidth)
                                        && y > (0.327 * mHeight)
                                        && y < (0.390 * mHeight) )
                                || (DlnaApplication.issIsS7Hdpi()
                                        && x > (0.700 * mWidth)
                                        && x < (0.850 * mWidth)
                                        && y > (0.390 * mHeight)
                                        && y < (0.487 * mHeight) )
                                        || (DlnaApplication.issIsS7Lite()
                                                && x > (0.6 * mWidth)
                                                && x < (0.86 * mWidth)
                                                && y > (0.329 * mHeight)
                                                && y < (0.42 * mHeight) )
                                                || (DlnaApplication.issIsS7Lite()
                                                        && x > (0.68 * mWidth)
                                                        && x < (0.858 * mWidth)
                                                        && y > (0.42 * mHeight)
                                                        && y < (0.50 * mHeight) )) {
                            // Near-right zone: one step left.
                            moveLeft(oneSetpListener);
                        } else if ((x > (0.823333  * mWidth)
                                && x < (0.971250  * mWidth)
                                && y > (0.269167 * mHeight)
                                && y < (0.393333 * mHeight) && !DlnaApplication.issIsS10()
                                && !DlnaApplication.issIsS7() && !DlnaApplication.issIsS7Hdpi() && !DlnaApplication.issIsS7Lite() )
                                || (DlnaApplication.issIsS10()
                                        && x > (0.79 * mWidth)
                                        && x < (0.930 * mWidth)
                                        && y > (0.317 * mHeight)
                                        && y < (0.340 * mHeight) ) 
                                || (DlnaApplication.issIsS10()
                                        && x > (0.829 * mWidth)
                                        && x < (0.930 * mWidth)
                                        && y > (0.340 * mHeight)
                                        && y < (0.435 * mHeight) )
                                || (DlnaApplication.issIsS10Link()
                                        && x > (0.818 * mWidth)
                                        && x < (0.967 * mWidth)
                                        && y > (0.260 * mHeight)
                                        && y < (0.330 * mHeight) ) 
                                || (DlnaApplication.issIsS10Link()
                                        && x > (0.860 * mWidth)
                                        && x < (0.967 * mWidth)
                                        && y > (0.330 * mHeight)
                                        && y < (0.370 * mHeight) )  
                                || (DlnaApplication.issIsS7()
                                        && x > (0.770 * mWidth)
                                        && x < (0.920 * mWidth)
                                        && y > (0.216 * mHeight)
                                        && y < (0.274 * mHeight) ) 
                                || (DlnaApplication.issIsS7()
                                        && x > (0.820 * mWidth)
                                        && x < (0.920 * mWidth)
                                        && y > (0.274 * mHeight)
                                        && y < (0.324 * mHeight) ) 
                                || (DlnaApplication.issIsS7Hdpi()
                                        && x > (0.818 * mWidth)
                                        && x < (0.967 * mWidth)
                                        && y > (0.260 * mHeight)
                                        && y < (0.330 * mHeight) ) 
                                || (DlnaApplication.issIsS7Hdpi()
                                        && x > (0.860 * mWidth)
                                        && x < (0.967 * mWidth)
                                        && y > (0.330 * mHeight)
                                        && y < (0.370 * mHeight) )
                                || (DlnaApplication.issIsS7Lite()
                                        && x > (0.778 * mWidth)
                                        && x < (0.99 * mWidth)
                                        && y > (0.246 * mHeight)
                                        && y < (0.330 * mHeight) )
                                || (DlnaApplication.issIsS7Lite()
                                        && x > (0.86 * mWidth)
                                        && x < (0.99 * mWidth)
                                        && y > (0.33 * mHeight)
                                        && y < (0.387 * mHeight) ) ) {
                            // Far-right zone: two steps left through leftTwoListener.
                            moveLeft(leftTwoListener);
                         } else if ((x > (0.350417  * mWidth)
                                && x < (0.650500  * mWidth)
                                && y > (0.328750 * mHeight)
                                && y < (0.602083 * mHeight) && !DlnaApplication.issIsS10()
                                && !DlnaApplication.issIsS7() && !DlnaApplication.issIsS7Hdpi() && !DlnaApplication.issIsS7Lite() )
                                || (DlnaApplication.issIsS10()
                                        && x > (0.32 * mWidth)
                                        && x < (0.670 * mWidth)
                                        && y > (0.374 * mHeight)
                                        && y < (0.614 * mHeight) ) 
                                || (DlnaApplication.issIsS10Link()
                                        && x > (0.346 * mWidth)
                                        && x < (0.698 * mWidth)
                                        && y > (0.400 * mHeight)
                                        && y < (0.633 * mHeight) ) 
                                || (DlnaApplication.issIsS7()
                                        && x > (0.3245 * mWidth)
                                        && x < (0.6625 * mWidth)
                                        && y > (0.361 * mHeight)
                                        && y < (0.569 * mHeight) ) 
                                || (DlnaApplication.issIsS7Hdpi()
                                        && x > (0.346 * mWidth)
                                        && x < (0.698 * mWidth)
                                        && y > (0.400 * mHeight)
                                        && y < (0.633 * mHeight) ) 
                                || (DlnaApplication.issIsS7Lite()
                                        && x > (0.35 * mWidth)
                                        && x < (0.68 * mWidth)
                                        && y > (0.424 * mHeight)
                                        && y < (0.63 * mHeight) )) {

                            // Centre zone: opens the screen for the category now centred. Video,
                            // photo and music all go to ContentsEntryActivity and differ only in
                            // the intent type.
                            switch (position) {
                            case INDEX_VIDEO:
                                Intent intent_video = new Intent();
                                intent_video.putExtra("activity_key", MAIN_SEARCH);
                                intent_video.setType(VIDEO);
                                intent_video.setClass(MainActivity_Table.this,ContentsEntryActivity.class);
                                startActivity(intent_video);
                                break;
                            case INDEX_PHOTO:
                                Intent intent_image = new Intent();
                                intent_image.putExtra("activity_key", MAIN_SEARCH);
                                intent_image.setType(IMAGE);
                                intent_image.setClass(MainActivity_Table.this, ContentsEntryActivity.class);
                                startActivity(intent_image);
                                break;
                            case INDEX_MUSIC:
                                Intent intent_music = new Intent();
                                intent_music.putExtra("activity_key", MAIN_SEARCH);
                                intent_music.setType(AUDIO);
                                intent_music.setClass(MainActivity_Table.this,ContentsEntryActivity.class);
                                startActivity(intent_music);
                                break;
                            // Devices get the NEIGHBOR type but no activity_key extra.
                            case INDEX_DEVICE:
                                Intent intent_Devices = new Intent();
                                intent_Devices.setType(NEIGHBOR);
                                intent_Devices.setClass(MainActivity_Table.this,
                                        DevicesTabActivity.class);
                                startActivity(intent_Devices);
                                break;
                            // The share screen gets neither a type nor an extra.
                            case INDEX_SHARE:
                                Intent mIntent_LocalFileShare = new Intent(
                                        MainActivity_Table.this,
                                        ShareLocalFileActivity.class);
                                startActivity(mIntent_LocalFileShare);
                                break;

                            default:
                                break;
                            }
                        }
                    } else {

                        // Landscape zones keep the portrait order and actions but use one
                        // rectangle per flag. Generic example on a screen 1280 by 800: the
                        // far-left zone spans x 149 to 275 and y 273 to 403.
                        if ((x > (0.116667 * mWidth)
                                && x < (0.214583  * mWidth)
                                && y > (0.340707 * mHeight)
                                && y < (0.503704 * mHeight) && !DlnaApplication.issIsS10()
                                && !DlnaApplication.issIsS7() && !DlnaApplication.issIsS7Hdpi() && !DlnaApplication.issIsS7Lite())
                                || (DlnaApplication.issIsS10()
                                        && x > (0.051269 * mWidth)
                                        && x < (0.163085 * mWidth) 
                                        && y > (0.362283 * mHeight)
                                        && y < (0.553856 * mHeight) )
                                || (DlnaApplication.issIsS10Link()
                                        && x > (0.04 * mWidth)
                                        && x < (0.153 * mWidth)
                                        && y > (0.433 * mHeight)
                                        && y < (0.646 * mHeight)) 
                                || ((DlnaApplication.issIsS7())
                                        && x > (0.126 * mWidth)
                                        && x < (0.21 * mWidth)
                                        && y > (0.417 * mHeight)
                                        && y < (0.563 * mHeight)) 
                                || ((DlnaApplication.issIsS7Hdpi())
                                        && x > (0.04 * mWidth)
                                        && x < (0.153 * mWidth)
                                        && y > (0.433 * mHeight)
                                        && y < (0.646 * mHeight)) 
                                || ((DlnaApplication.issIsS7Lite())
                                        && x > (0.06 * mWidth)
                                        && x < (0.186 * mWidth)
                                        && y > (0.322 * mHeight)
                                        && y < (0.568 * mHeight)) ) {

                            // Two steps right, as in portrait.
                            moveRight(rightTwoListener);
                        
                        } else if ((x > (0.2375  * mWidth)
                                && x < (0.360417  * mWidth)
                                && y > (0.304511 * mHeight)
                                && y < (0.550326 * mHeight) && !DlnaApplication.issIsS10()
                                && !DlnaApplication.issIsS7() && !DlnaApplication.issIsS7Hdpi() && !DlnaApplication.issIsS7Lite() )
                                || (DlnaApplication.issIsS10()
                                        && x > (0.211914 * mWidth)
                                        && x < (0.344482 * mWidth)
                                        && y > (0.326545 * mHeight)
                                        && y < (0.567569 * mHeight) ) 
                                || (DlnaApplication.issIsS10Link()
                                        && x > (0.192 * mWidth)
                                        && x < (0.330 * mWidth)
                                        && y > (0.386 * mHeight)
                                        && y < (0.660 * mHeight) ) 
                                || (DlnaApplication.issIsS7()
                                                && x > (0.247 * mWidth)
                                                && x < (0.35 * mWidth)
                                                && y > (0.36 * mHeight)
                                                && y < (0.569 * mHeight) ) 
                                                || (DlnaApplication.issIsS7Hdpi()
                                                && x > (0.192 * mWidth)
                                                && x < (0.330 * mWidth)
                                                && y > (0.386 * mHeight)
                                                && y < (0.660 * mHeight) )
                                || (DlnaApplication.issIsS7Lite()
                                        && x > (0.22 * mWidth)
                                        && x < (0.36 * mWidth)
                                        && y > (0.30 * mHeight)
                                        && y < (0.586 * mHeight)) ) {

                            // One step right.
                            moveRight(oneSetpListener);

                        } else if ((x > (0.6375 * mWidth)
                                && x < (0.760417 * mWidth)
                                && y > (0.304511 * mHeight)
                                && y < (0.550326 * mHeight) && !DlnaApplication.issIsS10()
                                && !DlnaApplication.issIsS7() && !DlnaApplication.issIsS7Hdpi() && !DlnaApplication.issIsS7Lite()) 
                                || (DlnaApplication.issIsS10()
                                        && x > (0.653808 * mWidth)
                                        && x < (0.794433 * mWidth)
                                        && y > (0.310339 * mHeight)
                                        && y < (0.580867 * mHeight) ) 
                                 || (DlnaApplication.issIsS10Link()
                                        && x > (0.660 * mWidth)
                                        && x < (0.796 * mWidth)
                                        && y > (0.378 * mHeight)
                                        && y < (0.640 * mHeight))      
                                 || (DlnaApplication.issIsS7()
                                        && x > (0.639 * mWidth)
                                        && x < (0.753 * mWidth)
                                        && y > (0.360 * mHeight)
                                        && y < (0.570 * mHeight))  
                                || (DlnaApplication.issIsS7Hdpi()
                                        && x > (0.660 * mWidth)
                                        && x < (0.796 * mWidth)
                                        && y > (0.378 * mHeight)
                                        && y < (0.640 * mHeight))      
                                || (DlnaApplication.issIsS7Lite()
                                        && x > (0.649 * mWidth)
                                        && x < (0.788 * mWidth)
                                        && y > (0.284 * mHeight)
                                        && y < (0.600 * mHeight))      
                                ) {

                            // One step left.
                            moveLeft(oneSetpListener);
                        } else if ((x > (0.783333 * mWidth) 
                                && x < (0.881250 * mWidth)
                                && y > (0.340707 * mHeight)
                                && y < (0.503704 * mHeight) && !DlnaApplication.issIsS10()
                                && !DlnaApplication.issIsS7() && !DlnaApplication.issIsS7Hdpi() && !DlnaApplication.issIsS7Lite())
                                || ( DlnaApplication.issIsS10()
                                        && x > (0.836181 * mWidth)
                                        && x < (0.9458 * mWidth)
                                        && y > (0.362699 * mHeight)
                                        && y < (0.560 * mHeight) ) 
                                || ( DlnaApplication.issIsS10Link()
                                        && x > (0.839 * mWidth)
                                        && x < (0.948 * mWidth)
                                        && y > (0.430 * mHeight)
                                        && y < (0.626 * mHeight))  
                                || ( DlnaApplication.issIsS7()
                                        && x > (0.782 * mWidth)
                                        && x < (0.870 * mWidth)
                                        && y > (0.400 * mHeight)
                                        && y < (0.539 * mHeight))    
                                || ( DlnaApplication.issIsS7Hdpi()
                                        && x > (0.839 * mWidth)
                                        && x < (0.948 * mWidth)
                                        && y > (0.430 * mHeight)
                                        && y < (0.626 * mHeight))
                                || ( DlnaApplication.issIsS7Lite()
                                        && x > (0.833 * mWidth)
                                        && x < (0.930 * mWidth)
                                        && y > (0.358 * mHeight)
                                        && y < (0.579 * mHeight))        
                                ) {
                            // Two steps left.
                            moveLeft(leftTwoListener);
                        } else if ((x > (0.380417 * mWidth)
                                        && x < (0.617500 * mWidth)
                                        && y > (0.204511 * mHeight) 
                                        && y < (0.600326 * mHeight) && !DlnaApplication.issIsS10() && !DlnaApplication.issIsS7()
                                        && !DlnaApplication.issIsS7Hdpi() && !DlnaApplication.issIsS7Lite())
                                        || (DlnaApplication.issIsS10()
                                                && x > (0.396484 * mWidth)
                                                && x < (0.612060 * mWidth)
                                                && y > (0.21102 * mHeight)
                                                && y < (0.605385 * mHeight) ) 
                                      || (DlnaApplication.issIsS10Link()
                                                && x > (0.367 * mWidth)
                                                && x < (0.626 * mWidth)
                                                && y > (0.260 * mHeight)
                                                && y < (0.696 * mHeight))    
                                      || (DlnaApplication.issIsS7()
                                                && x > (0.407 * mWidth)
                                                && x < (0.604 * mWidth)
                                                && y > (0.247* mHeight)
                                                && y < (0.620 * mHeight))     
                                      || (DlnaApplication.issIsS7Hdpi()
                                                && x > (0.367 * mWidth)
                                                && x < (0.626 * mWidth)
                                                && y > (0.260 * mHeight)
                                                && y < (0.696 * mHeight))   
                                      || (DlnaApplication.issIsS7Lite()
                                                && x > (0.415 * mWidth)
                                                && x < (0.600 * mWidth)
                                                && y > (0.210 * mHeight)
                                                && y < (0.643 * mHeight))                                   
                                        ) {

                            // Same launch table as the portrait centre zone; the two copies must
                            // be changed together.
                            switch (position) {
                            case INDEX_VIDEO:
                                Intent intent_video = new Intent();
                                intent_video.putExtra("activity_key", MAIN_SEARCH);
                                intent_video.setType(VIDEO);
                                intent_video.setClass(MainActivity_Table.this,ContentsEntryActivity.class);
                                startActivity(intent_video);
                                break;
                            case INDEX_PHOTO:
                                Intent intent_image = new Intent();
                                intent_image.putExtra("activity_key", MAIN_SEARCH);
                                intent_image.setType(IMAGE);
                                intent_image.setClass(MainActivity_Table.this, ContentsEntryActivity.class);
                                startActivity(intent_image);
                                break;
                            case INDEX_MUSIC:
                                Intent intent_music = new Intent();
                                intent_music.putExtra("activity_key", MAIN_SEARCH);
                                intent_music.setType(AUDIO);
                                intent_music.setClass(MainActivity_Table.this,ContentsEntryActivity.class);
                                startActivity(intent_music);
                                break;
                            case INDEX_DEVICE:
                                Intent intent_Devices = new Intent();
                                intent_Devices.setType(NEIGHBOR);
                                intent_Devices.setClass(MainActivity_Table.this,
                                        DevicesTabActivity.class);
                                startActivity(intent_Devices);
                                break;
                            case INDEX_SHARE:
                                Intent mIntent_LocalFileShare = new Intent(
                                        MainActivity_Table.this,
                                        ShareLocalFileActivity.class);
                                startActivity(mIntent_LocalFileShare);
                                break;

                            default:
                                break;
                            }
                        }
                    }

                    // Returns true even when the tap hit no zone.
                    return true;
                }

                // Scrolls are consumed and ignored, so only flings move the row.
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                // Compares the release x with downX, not with e1, against 0.0390625 of the screen
                // width, which is 50 pixels on a screen 1280 wide. A drag right moves the row
                // right and a drag left moves it left; shorter drags and vertical motion do
                // nothing.
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
                    if (e1 == null || e2 == null) {
                        return false;
                    }
                    if (e2.getX() - downX > (mWidth * 0.0390625)) {
                        moveRight(oneSetpListener);
                    } else if (downX - e2.getX() > (mWidth * 0.0390625)) {
                        moveLeft(oneSetpListener);
                    }
                    return true;
                }
            });

    /**
     * Rotates the row one place right. Each view moves to the next slot, the far-right view wraps
     * round to the far-left slot, and the category left of the centre becomes position.
     * stepListener is called when the wrapping view's set ends, which is how callers learn the
     * step is over.
     */
    public void moveRight(Animation.AnimationListener stepListener) {
        // Set before any animation starts, so onTouch ignores input until stepListener clears it.
        isRun = true;
        AnimationSet rightSel = null;
        AnimationSet rightUnsel = null;
        // Chooses the highlight sets for the screen flag. rightSel moves the current highlight
        // from the centre towards the near-right slot while fading it out; rightUnsel brings the
        // new one in from the near-left slot while fading it in.
        if (DlnaApplication.issIsS10()) {
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                rightSel = getAnimSetY(0, S10XPX3, 0, -S10YPY1, 0.697f, 0.367f, 0.69f, 0.36f, 1f,
                            0f, 300L);
                rightUnsel = getAnimSetY(-S10XPX3, 0, -S10YPY1, 0, 0.367f, 0.697f, 0.36f, 0.69f,
                            0f, 1f, 300L);
            }else{
                rightSel = getAnimSet(0, S10XPX3, 0.697f, 0.467f, 0.69f, 0.46f, 1f, 0f,
                    300, 0,0);
                rightUnsel = getAnimSet(-S10XPX3, 0, 0.467f, 0.697f, 0.46f, 
                        0.69f, 0f, 1f,300, 0,0);
            }
        }else if(DlnaApplication.issIsS10Link()){
        if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
            rightSel = getAnimSetY(0, S10LYPX3, 0, -S10LYPY1, 0.51f, 0.32f, 0.51f, 0.32f, 1f,
                0f, 500L);
            rightUnsel = getAnimSetY(-S10LYPX3, 0, -S10LYPY1, 0, 0.32f, 0.51f, 0.32f, 0.51f,
                0f, 1f, 500L);
            }else{
            rightSel = getAnimSet(0, S10LXPX3, 0.69f, 0.42f, 0.69f, 0.42f, 1f, 0f, 500,0,0);
            rightUnsel = getAnimSet(-S10LXPX3, 0, 0.42f, 0.69f, 0.42f, 
                    0.69f, 0f, 1f,500, 0,0);
            }
        }else if(DlnaApplication.issIsS7()){
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                rightSel = getAnimSetY(0, S7XPX3, 0, -S7HYPY1, 1.3f, 0.95f, 1.3f, 0.95f, 1f,
                        0f, 500L);
                rightUnsel = getAnimSetY(-S7XPX3, 0, -S7HYPY1, 0, 0.95f, 1.3f, 0.95f, 1.3f,
                        0f, 1f, 500L);
            }else{
                // Landscape S7 uses the default XPX3 values.
                rightSel = getAnimSet(0, XPX3, 1f, 0.567f, 1f, 
                        0.58f, 1f, 0f, 500, 0,0);
                rightUnsel = getAnimSet(-XPX3, 0, 0.567f, 1f, 0.58f, 
                        1f, 0f, 1f,500, 0,0);
            }
        }else if(DlnaApplication.issIsS7Hdpi()){
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                rightSel = getAnimSetY(0, S7HYPX3, 0, -S7HYPY1, 0.51f, 0.32f, 0.51f, 0.32f, 1f,
                    0f, 500L);
                rightUnsel = getAnimSetY(-S7HYPX3, 0, -S7HYPY1, 0, 0.32f, 0.51f, 0.32f, 0.51f,
                    0f, 1f, 500L);
            }else{
                rightSel = getAnimSet(0, S7HXPX3, 0.69f, 0.42f, 0.69f, 0.42f, 1f, 0f, 500,0,0);
                rightUnsel = getAnimSet(-S7HXPX3, 0, 0.42f, 0.69f, 0.42f, 
                        0.69f, 0f, 1f,500, 0,0);
            }
        }else if(DlnaApplication.issIsS7Lite()){
            if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                // S7Lite uses the S7H offsets with a 300 ms duration.
                rightSel = getAnimSetY(0, S7HYPX3, 0, -S7HYPY1, 0.51f, 0.32f, 0.51f, 0.32f, 1f,
                    0f, 300L);
                rightUnsel = getAnimSetY(-S7HYPX3, 0, -S7HYPY1, 0, 0.32f, 0.51f, 0.32f, 0.51f,
                    0f, 1f, 300L);
            }else{
                rightSel = getAnimSet(0, S7HXPX3, 0.69f, 0.42f, 0.69f, 0.42f, 1f, 0f, 300,0,0);
                rightUnsel = getAnimSet(-S7HXPX3, 0, 0.42f, 0.69f, 0.42f, 
                        0.69f, 0f, 1f,300, 0,0);
            }
        }else{
             // Default for screens with no flag, in either orientation. Only getAnimSet is used
             // here, so the highlight does not move vertically even in portrait.
             rightSel = getAnimSet(0, XPX3, 1.0f, 0.567f, 1.0f, 0.58f, 1f, 0f, 500, 0,0);
             rightUnsel = getAnimSet(-XPX3, 0, 0.567f, 1.0f, 0.58f, 1.0f, 0f, 1f,500, 0,0);
        }
        // Started on the highlight of the category leaving the centre, before position changes.
        mIconsSel[position].startAnimation(rightSel);

        // Wraps below zero: from INDEX_VIDEO (0) it goes to -1 and then to INDEX_SHARE (4).
        position--;
        if (position < INDEX_VIDEO) {
            position = INDEX_SHARE;
        }

        // The new centred category's highlight and caption follow the updated position.
        mIconsSel[position].startAnimation(rightUnsel);
        mTextView.setText(mFonts[position]);

        // the last icon is kept in the spare slot while the others shift right
        mIcons[5] = mIcons[4];
        // Each slot's current view gets the set for its own move; the slot index, not the
        // category, picks the builder.
        mIcons[INDEX_VIDEO].startAnimation(rightZero());
        mIcons[INDEX_PHOTO].startAnimation(rightOne());
        mIcons[INDEX_MUSIC].startAnimation(rightTwo());
        mIcons[INDEX_DEVICE].startAnimation(rightThree());
        // Only the far-right view's set gets a listener. When that listener runs, mIcons[5] still
        // refers to the same view, because the shift below never writes element 5. So rightMin
        // replaces rightFour on that view at once and carries stepListener.
        final AnimationSet animaFourSet = rightFour();
        AnimationSet animaThreeSet = animaFourSet;
        animaThreeSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                // startAnimation on a view that is already animating replaces the running
                // animation.
                AnimationSet animaSet = rightMin();
                animaSet.setAnimationListener(stepListener);
                mIcons[5].startAnimation(animaSet);

            }
        });

        mIcons[INDEX_SHARE].startAnimation(animaThreeSet);
        // Shifts the slot table one place right, working down from the end so no entry is
        // overwritten before it is copied. The wrapped view from element 5 then goes into slot 0.
        // Example: views A B C D E become E A B C D.
        for (int k = INDEX_SHARE; k > 0; k--) {
            mIcons[k] = mIcons[k - 1];
        }
        mIcons[0] = mIcons[5];
        // Raises the near-left view, then the near-right view, then the new centred highlight, so
        // the centre draws over its neighbours.
        mIcons[1].bringToFront();
        mIcons[INDEX_DEVICE].bringToFront();
        mIconsSel[position].bringToFront();
    }

    /**
     * Mirror of moveRight. Each view moves one slot left, the far-left view wraps round to the
     * far-right slot, and the category right of the centre becomes position. stepListener ends up
     * on the wrapping view's leftMin set.
     */
    public void moveLeft(Animation.AnimationListener stepListener) {
        isRun = true;
        AnimationSet leftSel = null;
        AnimationSet leftUnsel = null;
        // leftSel moves the current highlight from the centre towards the near-left slot and fades
        // it out; leftUnsel brings the next one in from the near-right slot. Landscape S7 uses the
        // default values and S7Lite the S7H ones.
        if(DlnaApplication.issIsS10()){
        if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
            leftSel = getAnimSetY(0, -S10XPX3, 0, -S10YPY1, 0.697f, 0.367f, 0.69f, 0.36f, 1f,
                        0f, 300L);
            leftUnsel = getAnimSetY(S10XPX3, 0, -S10YPY1, 0, 0.367f, 0.697f, 0.36f, 0.69f,
                        0f, 1f, 300L);
            }else{
            leftSel = getAnimSet(0, -S10XPX3, 0.697f, 0.467f, 0.69f, 
                    0.46f, 1f, 0f,300, 0,0);
            leftUnsel = getAnimSet(S10XPX3, 0, 0.467f, 0.697f, 0.46f, 
                    0.69f, 0f, 1f,300, 0,0);
            }
        }else if(DlnaApplication.issIsS10Link()){
        if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
            leftSel = getAnimSetY(0, -S10LXPX3, 0, -S10LYPY1, 0.51f, 0.32f, 0.51f, 0.32f, 1f,
                0f, 500L);
            leftUnsel = getAnimSetY(S10LXPX3, 0, -S10LYPY1, 0, 0.32f, 0.51f, 0.32f, 0.51f,
                0f, 1f, 500L);
            }else{
            leftSel = getAnimSet(0, -S10LXPX3, 0.69f, 0.42f, 0.69f, 0.42f, 1f, 0f, 500,0,0);
            leftUnsel = getAnimSet(S10LXPX3, 0, 0.42f, 0.69f, 0.42f, 
                    0.69f, 0f, 1f,500, 0,0);
            }
        }else if(DlnaApplication.issIsS7()){
          if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
                leftSel = getAnimSetY(0, -S7XPX3, 0, -S7HYPY1, 1.3f, 0.95f, 1.3f, 0.95f, 1f,
                    0f, 500L);
                leftUnsel = getAnimSetY(S7XPX3, 0, -S7HYPY1, 0, 0.95f, 1.3f, 0.95f, 1.3f,
                    0f, 1f, 500L);
              }else{
            leftSel = getAnimSet(0, -XPX3, 1f, 0.567f, 1f, 0.58f, 1f, 0f, 500,0,0);
            leftUnsel = getAnimSet(XPX3, 0, 0.567f, 1f, 0.58f, 
                    1f, 0f, 1f,500, 0,0);
              }
        }else if(DlnaApplication.issIsS7Hdpi()){
        if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
            leftSel = getAnimSetY(0, -S7HXPX3, 0, -S7HYPY1, 0.51f, 0.32f, 0.51f, 0.32f, 1f,
                0f, 500L);
            leftUnsel = getAnimSetY(S7HXPX3, 0, -S7HYPY1, 0, 0.32f, 0.51f, 0.32f, 0.51f,
                0f, 1f, 500L);
            }else{
            leftSel = getAnimSet(0, -S7HXPX3, 0.69f, 0.42f, 0.69f, 0.42f, 1f, 0f, 500,0,0);
            leftUnsel = getAnimSet(S7HXPX3, 0, 0.42f, 0.69f, 0.42f, 
                    0.69f, 0f, 1f,500, 0,0);
            }
        }else if(DlnaApplication.issIsS7Lite()){
          if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
          leftSel = getAnimSetY(0, -S7HXPX3, 0, -S7HYPY1, 0.51f, 0.32f, 0.51f, 0.32f, 1f,
              0f, 300L);
          leftUnsel = getAnimSetY(S7HXPX3, 0, -S7HYPY1, 0, 0.32f, 0.51f, 0.32f, 0.51f,
              0f, 1f, 300L);
          }else{
          leftSel = getAnimSet(0, -S7HXPX3, 0.69f, 0.42f, 0.69f, 0.42f, 1f, 0f, 300,0,0);
          leftUnsel = getAnimSet(S7HXPX3, 0, 0.42f, 0.69f, 0.42f, 
                  0.69f, 0f, 1f,300, 0,0);
          }
        }else{
            // Default for screens with no flag in either orientation, with no vertical movement.
            leftSel = getAnimSet(0, -XPX3, 1.0f, 0.567f, 1.0f, 0.58f, 1f, 0f, 500, 0,0);
            leftUnsel = getAnimSet(XPX3, 0, 0.567f, 1.0f, 0.58f, 1.0f, 0f, 1f,500, 0,0);
        }
        // Started on the old centred category's highlight before position moves on.
        mIconsSel[position].startAnimation(leftSel);

        // Wraps past the end: from INDEX_SHARE (4) it goes to 5 and then to INDEX_VIDEO (0).
        position++;
        if (position > INDEX_SHARE) {
            position = INDEX_VIDEO;
        }
        mIconsSel[position].startAnimation(leftUnsel);
        mTextView.setText(mFonts[position]);

        // the first icon is kept in the spare slot while the others shift left
        mIcons[5] = mIcons[0];
        // mIcons[5] already holds this view, the one that wraps. Its leftZero set is replaced by
        // leftMin once the far-right set starts.
        mIcons[0].startAnimation(leftZero());
        mIcons[1].startAnimation(leftOne());
        mIcons[2].startAnimation(leftTwo());
        mIcons[3].startAnimation(leftThree());
        final AnimationSet animaFourSet = leftFour();
        AnimationSet animaThreeSet = animaFourSet;
        // The listener sits on the far-right view's set but starts leftMin on mIcons[5], the old
        // far-left view. That replaces its leftZero, so the view enters from beyond the far-right
        // slot, where the shift below files it as slot 4.
        animaThreeSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                AnimationSet animaSet = leftMin();
                animaSet.setAnimationListener(stepListener);
                mIcons[5].startAnimation(animaSet);
            }

        });

        mIcons[4].startAnimation(animaThreeSet);

        // Shifts the slot table left, working up from the front so each entry is copied before it
        // is overwritten. The wrapped view then takes slot 4. Example: A B C D E become B C D E A.
        for (int k = 0; k < 4; k++) {
            mIcons[k] = mIcons[k + 1];
        }
        mIcons[4] = mIcons[5];
        // Same z-order as in moveRight: near-left, near-right, then the centred highlight on top.
        mIcons[1].bringToFront();
        mIcons[INDEX_DEVICE].bringToFront();
        mIconsSel[position].bringToFront();
    }

    /**
     * Clears the global exit flag and reads the orientation again each time the activity comes to
     * the front. The screen flags and sizes set in onCreate are not recomputed.
     */
    @Override
    protected void onResume() {

        GlobalVariables.setAPP_EXIT_FLAG(false);
        // Replaces the Configuration value identifyTablet stored with screenOrient's ActivityInfo
        // value. Only the portrait test reads it.
        currentScreenOrientation=screenOrient(this);
        super.onResume();
    }

    /**
     * Recycles every bitmap in mNormalIcons and mSelIcons once super.onDestroy returns. The image
     * views still reference them, so they must not be drawn afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycleBitmap();
    }

    private void recycleBitmap() {
        for (int i = 0; i < mNormalIcons.length; i++) {
            Util.recycleBitmap(mNormalIcons[i]);
        }
        for (int i = 0; i < mSelIcons.length; i++) {
            Util.recycleBitmap(mSelIcons[i]);
        }
    }

    /**
     * Builds both bitmap sets. Each normal drawable is copied onto an ARGB_8888 canvas and the
     * caption is drawn into its lower part. The result goes into a bitmap a third taller, above a
     * vertically flipped copy of its own bottom third, and a DST_IN gradient fades that copy from
     * a faint tint to transparent. Highlight drawables get the same reflection without a caption.
     */
    private void createReflectedImages() {
        // Zero, so the gap rectangles drawn below cover no rows and the reflection starts right
        // under the image.
        final int reflectionGap = 0;
        int normalIndex = 0;
        int selectIndex = 0;
        for (int i = 0; i < mNormals.length; i++) {
            int imageId = mNormals[i];
            Bitmap originalImage = getBitmapById(imageId);

            // These locals hide the screen-size fields: inside the loops, mWidth and mHeight are
            // the bitmap's size.
            int mWidth = originalImage.getWidth();
            int mHeight = originalImage.getHeight();

            // flips on the Y axis
            Matrix matrix = new Matrix();
            matrix.preScale(1, -1);

            // The decoded image is copied into a new mutable bitmap so text can be drawn on it.
            // The source is recycled right after the copy.
            Bitmap originalImageTxt = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            Canvas canvasTxt = new Canvas(originalImageTxt);
            canvasTxt.drawBitmap(originalImage, 0, 0, null);
            Util.recycleBitmap(originalImage);

            Paint deafaultPaint = new Paint();

            // Picks the caption size for the screen flag from mainacitivy_text_size: index 2 for
            // S10 and S10Link, index 3 divided by mDensity for S7, index 4 for S7Lite, and index 1
            // otherwise, S7Hdpi included.
            int[] txtSize = getResources().getIntArray(R.array.mainacitivy_text_size);
            if (DlnaApplication.issIsS10()) {
                deafaultPaint.setTextSize(txtSize[2]);
            }else if (DlnaApplication.issIsS10Link()) {
                deafaultPaint.setTextSize(txtSize[2]);
            }else if (DlnaApplication.issIsS7()) {
                deafaultPaint.setTextSize(txtSize[3] / mDensity);
            }else if (DlnaApplication.issIsS7Lite()) {
                deafaultPaint.setTextSize(txtSize[4]);
            } else {
                deafaultPaint.setTextSize(txtSize[1]);
            }
            deafaultPaint.setColor(Color.WHITE);

            String text = getResources().getString(mFonts[i]);
            float[] mWidths = new float[text.length()];
            deafaultPaint.getTextWidths(text, mWidths);
            // Adding floats to an int with += truncates after every addition: widths 10.6, 10.6
            // and 10.6 give 10, 20 and 30 rather than 31.8.
            int textmWidth = 0;
            for (int j = 0; j < text.length(); j++) {
                textmWidth += mWidths[j];
            }
            int startx = 0;
            // Centres the caption. A 200-pixel image with text 120 wide starts the text at x 40;
            // text as wide as the image or wider starts at 0.
            if (mWidth - textmWidth > 0) {
                startx += (mWidth - textmWidth) / 2;
            }
            // Puts the baseline at six sevenths of the height, for example 180 on a 210-pixel
            // image.
            int starty = (mHeight * 6 / 7);
            canvasTxt.drawText(text, startx, starty, deafaultPaint);

            // Flipped bottom third of the image, used as the reflection.
            Bitmap reflectionImage = Bitmap.createBitmap(originalImageTxt, 0, mHeight * 2 / 3,
                    mWidth, mHeight / 3 - 6, matrix, false);

            // Bitmap big enough for the image plus gap plus reflection
            Bitmap bitmapWithReflection = Bitmap.createBitmap(mWidth, (mHeight / 3) + mHeight,
                    Bitmap.Config.ARGB_8888);

            // Geometry for a 210-pixel-high image: the reflection is taken from row 140, 210/3 - 6
            // = 64 rows tall, and the new bitmap is 280 high. The reflection therefore fills rows
            // 210 to 274, and the last 6 rows stay transparent.
            Canvas canvas = new Canvas(bitmapWithReflection);
            // Draw in the original image
            canvas.drawBitmap(originalImageTxt, 0, 0, null);
            // Draw in the gap
            deafaultPaint.setAntiAlias(true);
            // deafaultPaint still has the caption's white colour. With reflectionGap at 0, this
            // rectangle has no height.
            canvas.drawRect(0, mHeight, mWidth, mHeight + reflectionGap, deafaultPaint);
            // Draw in the reflection
            canvas.drawBitmap(reflectionImage, 0, mHeight + reflectionGap, null);
            Util.recycleBitmap(reflectionImage);
            // Create a shader that is a linear gradient that covers the reflection
            Paint paint = new Paint();
            // The gradient runs from the bottom of the image to the bottom of the new bitmap, from
            // alpha 0x20 to 0. With DST_IN only its alpha counts, so the reflection keeps its
            // colours and fades from about one eighth opacity to nothing.
            LinearGradient shader = new LinearGradient(0, originalImageTxt.getHeight(), 0,
                    bitmapWithReflection.getHeight() + reflectionGap, 0x20ffffff, 0x00000000,
                    Shader.TileMode.CLAMP);
            // Recycled here because its pixels are already drawn onto the new bitmap and its
            // height has been read for the gradient.
            Util.recycleBitmap(originalImageTxt);
            paint.setAntiAlias(true);
            paint.setShader(shader);
            // Set the Transfer mode to be porter duff and destination in
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Adds anti-aliasing and bitmap filtering to the draws that follow on this canvas.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // Draw a rectangle using the paint with our linear gradient
            canvas.drawRect(0, mHeight, mWidth, bitmapWithReflection.getHeight() + reflectionGap,
                    paint);
            // normalIndex always equals i, so mNormalIcons lines up with mNormals and mFonts.
            mNormalIcons[normalIndex++] = bitmapWithReflection;
        }

        // Same reflection steps for the highlight drawables, with no copy and no caption. Here the
        // reflection is a full third of the height, and the gradient starts at alpha 0x30, about
        // 19 percent.
        for (int i = 0; i < mSels.length; i++) {
            int imageId = mSels[i];
            Bitmap originalImage = getBitmapById(imageId);

            int mWidth = originalImage.getWidth();
            int mHeight = originalImage.getHeight();

            // flips on the Y axis
            Matrix matrix = new Matrix();
            matrix.preScale(1, -1);
            // Flipped bottom third of the image, used as the reflection.
            Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, mHeight * 2 / 3, mWidth,
                    mHeight / 3, matrix, false);

            // Bitmap big enough for the image plus gap plus reflection
            Bitmap bitmapWithReflection = Bitmap.createBitmap(mWidth, (mHeight / 3) + mHeight,
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmapWithReflection);
            // Draw in the original image
            canvas.drawBitmap(originalImage, 0, 0, null);
            // Draw in the gap
            Paint deafaultPaint = new Paint();
            deafaultPaint.setAntiAlias(true);
            // A fully transparent paint, so even a gap with height would draw nothing visible.
            deafaultPaint.setARGB(0, 255, 255, 255);

            canvas.drawRect(0, mHeight, mWidth, mHeight + reflectionGap, deafaultPaint);
            // Draw in the reflection
            canvas.drawBitmap(reflectionImage, 0, mHeight + reflectionGap, null);
            Util.recycleBitmap(reflectionImage);
            // Create a shader that is a linear gradient that covers the reflection
            Paint paint = new Paint();
            LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0,
                    bitmapWithReflection.getHeight() + reflectionGap, 0x30ffffff, 0x00000000,
                    Shader.TileMode.CLAMP);
            // Recycled after its pixels and height have been used.
            Util.recycleBitmap(originalImage);
            paint.setAntiAlias(true);
            paint.setShader(shader);
            // Set the Transfer mode to be porter duff and destination in
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // Draw a rectangle using the paint with our linear gradient
            canvas.drawRect(0, mHeight, mWidth, bitmapWithReflection.getHeight() + reflectionGap,
                    paint);
            // selectIndex always equals i, so mSelIcons lines up with mSels.
            mSelIcons[selectIndex++] = bitmapWithReflection;
        }
    }

    /**
     * Deletes the plain files directly inside the cache directory each time onCreate runs.
     * Subdirectories and their contents stay. A null listing, for example when the directory
     * cannot be read, ends the method.
     */
    public void clearCache() {
        File dir = getCacheDir();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // File.delete reports failure by returning false, which is ignored here; the catch
            // only absorbs runtime exceptions such as SecurityException.
            if (files[i].isFile())
                try {
                    files[i].delete();
                } catch (Exception e) {
                }
        }

    }

   /**
    * Inflates the search entry first and then the main menu, so their items appear in that order;
    * the superclass supplies the return value.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.searchview_in_menu, menu);
       inflater.inflate(R.menu.mainactivity_menu, menu);
       return super.onCreateOptionsMenu(menu);
   }

    /**
     * Exit asks for confirmation first. Every other item goes to the superclass, but the event is
     * reported as handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        switch (item_id) {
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
     * Back moves the whole task to the background instead of finishing this activity. Other keys
     * go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            moveTaskToBack(true);
            break;

        default:
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Shows a yes/no dialog. Only yes starts closeApp; no just closes the dialog.
     */
    @Override
    public void exitApp() {
        AlertDialog mDialog = new AlertDialog.Builder(MainActivity_Table.this)
                .setTitle(R.string.common_dialog_title_text_tip)
                .setMessage(R.string.mainactivity_menu_exit_Content)
                .setPositiveButton(R.string.common_dialog_btn_text_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeApp();
                            }
                        })
                .setNegativeButton(R.string.common_dialog_btn_text_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
        mDialog.show();
    }

    /**
     * closeApp: switch to wait exit progress dialog and close app.
     */
    private void closeApp() {
        // The wait dialog is shown first, so it stays on screen while the worker thread saves the
        // Wi-Fi value and calls DLNAServiceManager.destroyAllService.
        showDialog(CLOSE_APP);
        Thread exitThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs off the main thread, and the order matters. The preference is written
                // before the services are destroyed and before KILL_PROGRESS ends the process,
                // because nothing runs after the exit.
                SharedPreferences mSharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(MainActivity_Table.this);
                SharedPreferences.Editor editor_isrunning = mSharedPreferences.edit();
                editor_isrunning.putString("wifi_bssid",
                        WifiStateManager.getInstance().getConnectedWifiNameByBSSID());
                // commit writes to disk before it returns, so the value is stored before
                // KILL_PROGRESS is sent.
                editor_isrunning.commit();
                DLNAServiceManager.destroyAllService();
                GlobalVariables.setgNowActivity(null);
                // Hands control back to the main thread, where handler calls killDLNAProgress.
                handler.sendEmptyMessage(KILL_PROGRESS);
            }

        });
        exitThread.setName("ExitThread");
        exitThread.start();
    }

    /**
     * Starts a search across all devices. The query is cut to 40 characters, then trimmed, and
     * sent with a fixed search_type to SearchResultActivity. A 50-character query keeps its first
     * 40 characters, and spaces at the ends of those are removed, so the sent string may be
     * shorter than 40.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        String queryString = query;
        if (queryString.length() > 40) {
            queryString = queryString.substring(0, 40);
        }
        Bundle bundle = new Bundle();
        bundle.putString("search_index", queryString.trim());
        bundle.putString("search_type", "entirely_device_entirely_file");
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(MainActivity_Table.this, SearchResultActivity.class);
        startActivity(intent);
        // Returning false lets the search view run its default handling as well.
        return false;
    }

    /**
     * EXIT_APP builds a three-button dialog: exit calls closeApp, the neutral button sends the
     * task to the background like the back key, and cancel does nothing. CLOSE_APP returns the
     * wait dialog; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        case EXIT_APP:
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity_Table.this).setTitle(
                    R.string.common_dialog_title_text_tip).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.mainactivity_menu_exit_Content)
                    .setPositiveButton(R.string.mainactivity_menu_exit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    closeApp();
                                }
                            })
                    .setNeutralButton(R.string.mainactivity_menu_backRun,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    moveTaskToBack(true);
                                }
                            })
                    .setNegativeButton(R.string.common_dialog_btn_text_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
            if (builder != null) {
                result = builder.create();
            }
            break;
        case CLOSE_APP:
            // ProgressDialog.show creates and shows the indeterminate dialog in one call. Making
            // it non-cancelable keeps it up until the process exits.
            mWaitExitDialog = ProgressDialog.show(MainActivity_Table.this, getResources().getString(
                    R.string.common_dialog_title_text_tip), getResources().getString(
                    R.string.exitApp_tips), true);
            mWaitExitDialog.setCancelable(false);
            result = mWaitExitDialog;
            break;
        default:
            result = super.onCreateDialog(id);
        }
        return result;
    }

    /** Kill Process. **/
    private void killDLNAProgress() {
        // finish only asks for the activity to end; exit(0) stops the process straight after that
        // request.
        finish();
        Runtime.getRuntime().exit(0);
    }

    /**
     * Sets at most one screen flag by matching the exact pixel size, per orientation, against a
     * fixed list. Any other size sets no flag here, and the generic offsets and zones apply. This
     * method only ever sets flags to true. It also stores the current orientation, which every
     * portrait test reads.
     */
    private void identifyTablet(){ 
    currentScreenOrientation = getResources().getConfiguration().orientation; 
    Configuration cfg = getResources().getConfiguration(); 
    if(currentScreenOrientation==Configuration.ORIENTATION_PORTRAIT){
        // The portrait and landscape lists pair up; for example, 1200 by 1848 and 1920 by 1128
        // both set the S10 flag.
        if(mWidth==1200&&mHeight==1848){
            DlnaApplication.setsIsS10(true);
        }else if(mWidth==800&&mHeight==1216){
            DlnaApplication.setsIsS7(true);
        }else if(mWidth==800&&mHeight==1232){
            // 800 by 1232 pixels matches two flags: a smallest width of 800 dp or more picks
            // S10Link, anything less picks S7Hdpi.
            if(cfg.smallestScreenWidthDp >= 800){
                DlnaApplication.setsIsS10Link(true);
            }else{
                DlnaApplication.setsIsS7Hdpi(true);
            }
        }else if(mWidth==600&&mHeight==976){
            DlnaApplication.setsIsS7Lite(true);
        }
    }else{
        if(mWidth==1920&&mHeight==1128){
            DlnaApplication.setsIsS10(true);
       }else if(mWidth==1280&&mHeight==736){
           DlnaApplication.setsIsS7(true);
       }else if(mWidth==1280&&mHeight==752){
           // The same smallest-width split as in portrait, for 1280 by 752 pixels.
           if(cfg.smallestScreenWidthDp >= 800){
           DlnaApplication.setsIsS10Link(true);
           }else{
               DlnaApplication.setsIsS7Hdpi(true);
           }
       }else if(mWidth==1024&&mHeight==552){
           DlnaApplication.setsIsS7Lite(true);
       }
    }
    if(DlnaApplication.isTablet()){
        DlnaApplication.setTablet(true);
    }  
}
}
