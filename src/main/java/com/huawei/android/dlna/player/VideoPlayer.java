/*
 * Plays one video at a time in a VideoView and overlays a control bar. The activity also registers
 * as the LocalPlayerManager command listener, so play, pause, stop, seek, next, previous, position
 * and set-URI requests all pass through onCommand. In onCreate the URI is read from the intent and
 * the bars are built. onResume either hands the URI to playVideo or resumes at
 * mPositionWhenPaused. onPrepared starts playback, records mDuration and starts the updateThread
 * poll, and onPause saves the position and suspends the view. A removed media server is reported
 * through mHandler, which pauses and shows a dialog. Playback errors either open
 * ShowThirdPartPlayerActivity or show an error dialog.
 */
package com.huawei.android.dlna.player;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.downloader.DownloadTask;
import com.huawei.android.dlna.player.localplayermanager.LocalPlayerManager;
import com.huawei.android.dlna.ui.ShowThirdPartPlayerActivity;
import com.huawei.android.dlna.util.ListItemInfo;
import com.huawei.android.dlna.util.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.renderer.AVTransport;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;

public class VideoPlayer extends BaseActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        LocalPlayerManager.OnCommandListener {
    private static final String TAG = "VideoPlayer";

    /**
     * Manager singleton set in onCreate; this activity registers with it there and unregisters in
     * onDestroy, and it also supplies the playing context and the previous, current and next
     * items.
     */
    private LocalPlayerManager mPlayerManager = null;

    private VideoView mMediaPlayer = null;

    /**
     * Raw URI string, taken from the "intent_media_uri" extra in onCreate or from a
     * COMMAND_SETURI_PLAY bundle; mVideoUri is parsed from it.
     */
    private String mURL;

    /**
     * URI that playVideo hands to the VideoView; a null value makes playVideo return
     * VIDEO_URL_ERROR. Previous/next switching and COMMAND_SETURI_PLAY replace it.
     */
    private Uri mVideoUri = null;

    private Uri mOldVideoUri = null;

    private int mMediaPos = -1;

    /**
     * Last buffer percentage (0 to 100) read by updateThread, scaled into the seek bar's secondary
     * progress.
     */
    private int mPercentBuffering = 0;

    private DownloadTask mDownloadTask = null;

    /**
     * True after a pause from the button or COMMAND_PAUSE, false after a play; onResume uses it to
     * show the play button instead of reporting PLAYING.
     */
    private boolean mIsPause = false;

    /**
     * Set only in onPrepared; while it is false, onError can route MEDIA_ERROR_UNKNOWN to the
     * third-party player.
     */
    private boolean mIsPrepared;

    private boolean mPlayingHttp = false;

    private int mVideoIndex = 0;

    /**
     * Set once the error dialog's OK is pressed; after that onPause no longer overwrites
     * mPositionWhenPaused.
     */
    private boolean mShowErrorDialog = false;

    /**
     * Kept so playVideo can dismiss a dialog that is still showing before it loads a new URI.
     */
    private AlertDialog mErrorDialog = null;

    /**
     * Daemon timer created in initializeBars and replaced in onPrepared before the bubble task is
     * scheduled; cancelled in onDestroy.
     */
    private Timer mTimer;

    private TimerTask mTask;

    /**
     * Result codes of playVideo; onResume shows the error dialog for either negative value.
     */
    private static final int VIDEO_PLAY_SUCCESS = 0;

    private static final int VIDEO_URL_ERROR = -1;

    private static final int VIDEO_OTHER_ERROR = -2;

    private static final String CURRENT_ICON_URI = "currentIconUri";

    private static final String CURRENT_RESURI = "resuri";

    private static final String CURRENT_MEDIA_TYPE = "mediatype";

    /**
     * Milliseconds onPrev moves back; PLAY_FAST_NEXT is how far onNext moves forward.
     */
    private static final int PLAY_FAST_PREV = 5000;

    private static final int PLAY_FAST_NEXT = 15000;

    /**
     * 3000 ms, used twice: as the margin before the buffered end within which pause is refused,
     * and as the bubble's display time.
     */
    private static final int END_TO_BUFF_SECOND = 3000;

    /**
     * Message codes handled by mHandler; the timer task sends BUBBLE_DISMISS and
     * COMMAND_SETURI_PLAY sends UPDATE_FILENAME.
     */
    private static final int BUBBLE_DISMISS = 2;

    /**
     * Divisor that turns a buffer percentage into seek bar units, e.g. 40 * 120000 / 100 = 48000.
     */
    private static final int DIVIDE_PERCENT = 100;

    /**
     * Divisor from milliseconds to whole seconds for Util.makeTimeString, e.g. 65400 ms gives 65.
     */
    private static final int DIVIDE_DURATION = 1000;

    /**
     * Delay after the last touch before the control bar hides itself.
     */
    private static final int TOUCH_DELAY = 5000;

    /**
     * Period of the updateThread poll.
     */
    private static final int UPDATE_DELAY = 500;

    private static final int UPDATE_FILENAME = 1;

    private Display mDisplay;

    private LinearLayout mTopBar = null;

    private TextView mFileName = null;

    private LinearLayout mBottomBar = null;

    private TextView mCurrentTime = null;

    private TextView mTotalTime = null;

    private SeekBar mSeekBar = null;

    private ImageView mDownload = null;

    private ImageView mButtonPrev = null;

    private ImageView mButtonPause = null;

    private ImageView mButtonPlay = null;

    private ImageView mButtonNext = null;

    private ImageView mButtonBeam = null;

    private ImageView mButtonStop = null;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; updateThread skips its refresh
     * while it is set, so the poll cannot move the thumb under the user's finger.
     */
    private boolean isDragging;

    /**
     * Limits the first-play bubble to one showing per activity instance, which also keeps mTask
     * from being scheduled twice.
     */
    private boolean mIsFirst = true;

    private View mBubbleLayout;

    /**
     * Lifecycle and play state, set by the lifecycle callbacks and the play/pause paths;
     * showControlBar picks the pause or play button from it.
     */
    private enum PlayerStatus {
        CREATE,
        START,
        RESUME,
        PAUSE,
        STOP,
        DESTROY
    };

    private PlayerStatus mPlayerStatus;

    /**
     * Filled in onPrepared; playback is started only when both width and height are non-zero.
     */
    private int mVideoWidth;

    private int mVideoHeight;

    /**
     * Captured once when the activity object is built. The previous/next switches do not reassign
     * it, and DMSChangeListener compares its device UDN with removed servers.
     */
    private ListItemInfo currentItemInfo = LocalPlayerManager.getInstance()
            .getCurrentPlayingItem(1);

    /**
     * Controller singleton; a DMSChangeListener is added to it in onResume and removed in onPause.
     */
    private MediaController mMediaController = MediaController.getInstance();

    private DMSChangeListener mDeviceChangeListener;

   private AlertDialog mDMSExitDialog = null;

   /**
    * Created with the activity, so it runs on the main thread; the timer thread and device
    * callbacks use it to reach the views.
    */
   final Handler mHandler = new Handler()
   {
       @Override
       public void handleMessage(Message msg)
       {

           switch (msg.what)
           {

           case UPDATE_FILENAME:
               // Re-reads the title from the manager's playing context after COMMAND_SETURI_PLAY
               // has switched the URI.
               mFileName.setText(mPlayerManager.mPlayingContext
                       .getMediaDetails().getTitle());
               break;
           case BUBBLE_DISMISS:
               if ((mBubbleLayout != null) && (mBubbleLayout.isShown()))
               {
                   mBubbleLayout.setVisibility(View.INVISIBLE);
               }
               break;
           case 12: // the media server of the current item was removed
               // Pauses only if not already paused, so a position saved by an earlier pause is not
               // replaced.
               if (!mIsPause)
               {
                   onCommand(LocalPlayerManager.COMMAND_PAUSE, null, null);

               }
               showDMSExitDialog(R.string.DMS_exit_message);
               break;
           }
       }
   };

    /**
     * Posted by scheduleDismissOnScreenControls TOUCH_DELAY after the most recent touch or click.
     */
    private final Runnable mDismissOnScreenControlRunner = new Runnable() {
        public void run() {
            dismissControlBar();
        }
    };

    /**
     * Polling loop that reposts itself every UPDATE_DELAY whether or not it refreshed anything. It
     * runs until removeCallbacks in onPause, on stop click, on drag start or in onDestroy, and
     * posts from onResume and onPrepared restart it.
     */
    private final Runnable updateThread = new Runnable() {
        public void run() {
            // The integer division equals 1 only once secondary progress has reached max, i.e.
            // fully buffered. With max 60000 and secondary 30000 it gives 0, so the bar keeps
            // refreshing while paused until buffering completes.
            if (mBottomBar.getVisibility() == View.VISIBLE && !isDragging
                    && mMediaPlayer != null
                    && ((mSeekBar.getMax() != 0
                            && (mSeekBar.getSecondaryProgress() / mSeekBar.getMax()) != 1)
                            || mMediaPlayer.isPlaying())) {
                // The seek bar max is the duration in milliseconds, so progress can be set
                // directly to the player position.
                if (mDuration > 0) {
                    mTotalTime.setText(Util.makeTimeString(
                            VideoPlayer.this, mDuration / DIVIDE_DURATION));
                    mSeekBar.setMax(mDuration);
                }

                try {
                    int position = mMediaPlayer.getCurrentPosition();
                    mPercentBuffering = mMediaPlayer
                            .getBufferPercentage();
                    mSeekBar.setSecondaryProgress(mPercentBuffering
                            * mSeekBar.getMax()
                            / DIVIDE_PERCENT);
                    // Progress moves only while playing, so a paused position keeps its thumb
                    // while buffering still updates.
                    if (mMediaPlayer.isPlaying()) {
                        mSeekBar.setProgress(position);
                    }

                    mCurrentTime.setText(Util.makeTimeString(GlobalVariables.getgNowActivity(),
                            position / DIVIDE_DURATION));
                    mFileName.requestFocus();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            mHandler.postDelayed(updateThread, UPDATE_DELAY);
        }
    };

    public void onCreate(Bundle icicle) {
        // Window features have to be requested before setContentView, so these come before the
        // layout is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(icicle);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.av_control_bar_bg));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.video_on_dms);
        setContentView(R.layout.video_view);

        mPlayerManager = LocalPlayerManager.getInstance();
        // From here on manager commands are delivered to onCommand.
        mPlayerManager.addOnCommandListener(this);

        Intent intent = getIntent();
        mURL = intent.getStringExtra("intent_media_uri");
        mMediaPos = intent.getIntExtra("intent_media_pos", -1);
        // A missing extra leaves mVideoUri null, so the first onResume ends in the error dialog
        // via VIDEO_URL_ERROR.
        mVideoUri = mURL == null ? null : Uri.parse(mURL);

        mMediaPlayer = (VideoView) findViewById(R.id.play_view);
        // initializeBars reads mPlayerManager.mPlayingContext, so the manager must already be set;
        // initTouchEvent in turn needs mBottomBar from initializeBars.
        initializeBars();
        initTouchEvent(findViewById(R.id.rootLayout));
        mDisplay = getWindowManager().getDefaultDisplay();

        mPlayerStatus = PlayerStatus.CREATE;
        mIsPause = false;

        // The dialog stays until onPrepared, showPlayErrorDialog or requestOtherPlayer calls
        // closeProgressDialog.
        showProgressDialog();

        mIsPrepared = false;
        // -1 means no saved position, which makes the first onResume go through playVideo.
        mPositionWhenPaused = -1;
    }

    /**
     * Only loads the URI; the VideoView prepares asynchronously and playback actually starts in
     * onPrepared. The listeners are set on each call because onStop clears the prepared listener.
     */
    private int playVideo() {
        int result = VIDEO_OTHER_ERROR;
        if ((mErrorDialog != null) && (mErrorDialog.isShowing())) {
            mErrorDialog.dismiss();
        }
        if (mVideoUri == null) {
            result = VIDEO_URL_ERROR;
        } else if (mMediaPlayer != null) {
            try {
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setVideoURI(mVideoUri);
                result = VIDEO_PLAY_SUCCESS;
            } catch (Exception ex) {
                // reported to the caller as VIDEO_OTHER_ERROR
            }
        }
        return result;
    }

    protected void onStart() {
        super.onStart();
        mMediaPlayer.setOnErrorListener(this);
        mPlayerStatus = PlayerStatus.START;
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            // Releases the player; the field is then nulled so showPlayErrorDialog and
            // requestOtherPlayer return early if called afterwards.
            mMediaPlayer.stopPlayback();
        }

        if (mHandler != null) {
            if (updateThread != null) {
                mHandler.removeCallbacks(updateThread);
            }

            if (mDismissOnScreenControlRunner != null) {
                mHandler.removeCallbacks(mDismissOnScreenControlRunner);
            }
        }

        if (mTimer != null) {
            mTimer.cancel();
        }

        mPlayerManager.removeOnCommandListener(this);
        // The reset flag is false only after a COMMAND_STOP whose stop type is neither remote nor
        // local.
        mPlayerManager.notifyForStopByUI(needResetPlayingContext);

        mMediaPlayer = null;
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Passed to notifyForStopByUI from onDestroy; COMMAND_STOP decides its value.
     */
    boolean needResetPlayingContext = true;

    protected void onResume() {
        super.onResume();

        // A fresh listener per resume; onPause removes this same instance, so registrations do not
        // accumulate.
        mDeviceChangeListener = new DMSChangeListener();
        mMediaController.addDeviceChangeListener(mDeviceChangeListener);

        if (mMediaPlayer != null) {
            // A saved position means the activity is returning from onPause: seek, then resume the
            // suspended view. Otherwise this is the first start and the URI is loaded.
            if (mPositionWhenPaused >= 0) {
                try {
                    mMediaPlayer.seekTo(mPositionWhenPaused);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                try {
                    if (!mIsPause) {
                        // In work mode 2 the renderer transport state is reported as PLAYING
                        // again.
                        if (mPlayerManager.getWorkMode() == 2) {
                            AVTransport
                                    .updateAndNotifyTransportState("PLAYING");
                        }
                    } else {
                        // With the prepared listener detached, the re-preparation after resume
                        // does not reach onPrepared, which would call start and undo the user's
                        // pause.
                        if (mPlayerStatus==PlayerStatus.PAUSE) {
                            mMediaPlayer.setOnPreparedListener(null);
                        }
                        mButtonPause.setVisibility(View.INVISIBLE);
                        mButtonPlay.setVisibility(View.VISIBLE);
                    }
                    mMediaPlayer.resume();
                    mHandler.post(updateThread);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                // No saved position, so the URI is loaded for the first time; an error returns
                // before the status becomes RESUME.
                int ret = playVideo();
                switch (ret) {
                case VIDEO_URL_ERROR:
                case VIDEO_OTHER_ERROR:
                    showPlayErrorDialog(R.string.play_error_dlg_msg);
                    return;
                }
            }
            mPlayerStatus = PlayerStatus.RESUME;
        }
    }

    protected void onPause() {
        super.onPause();
        // The update loop is stopped here and restarted by onResume.
        mMediaController.removeDeviceChangeListener(mDeviceChangeListener);
        mHandler.removeCallbacks(updateThread);
        try {
            if ((mMediaPlayer != null) && (mMediaPlayer.canPause())) {
                // A position of 0 is not saved, so an earlier saved value or -1 survives a pause
                // before playback has advanced.
                if ((!mShowErrorDialog) && (mMediaPlayer.getCurrentPosition() != 0)) {
                    mPositionWhenPaused = mMediaPlayer.getCurrentPosition();
                }
                if (mPlayerManager.getWorkMode() == 2) {
                    mPlayerManager.notifyForPauseByUI();
                }
                // suspend pairs with the resume() call in onResume.
                mMediaPlayer.suspend();
                dismissControlBar();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // The status becomes PAUSE even when the player could not be paused.
        mPlayerStatus = PlayerStatus.PAUSE;
    }

    protected void onStop() {
        super.onStop();
        if (mMediaPlayer != null) {
            // Cleared so errors and preparations after the activity stops are not handled; onStart
            // and playVideo set them again.
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setOnPreparedListener(null);
        }
        mPlayerStatus = PlayerStatus.STOP;
    }

    /**
     * Seeks 5 s back from the current position. From 3000 ms the target is -2000; the SeekBar
     * clamps that progress to 0.
     */
    protected void onPrev() {
        if ((mMediaPlayer != null) && (mMediaPlayer.canSeekBackward())
                && (mMediaPlayer.canSeekForward())) {
            int position = mMediaPlayer.getCurrentPosition();

            int rewindposition = position - PLAY_FAST_PREV;
            try {
                mMediaPlayer.seekTo(rewindposition);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mSeekBar.setProgress(rewindposition);
        }
    }

    /**
     * Seeks 15 s forward from the current position, e.g. 40000 to 55000 ms, and moves the thumb to
     * match.
     */
    protected void onNext() {
        if ((mMediaPlayer != null) && (mMediaPlayer.canSeekBackward())
                && (mMediaPlayer.canSeekForward())) {
            int position = mMediaPlayer.getCurrentPosition();

            int rewindposition = position + PLAY_FAST_NEXT;
            try {
                mMediaPlayer.seekTo(rewindposition);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mSeekBar.setProgress(rewindposition);
        }
    }

    /**
     * Switches to the manager's previous item and returns false when there is none. It pauses the
     * current video or marks the status START, then moves the active flag and loads the item's
     * top-quality resource URL. mPositionWhenPaused is left as it is, so onPrepared seeks the new
     * item to it when it is 0 or more.
     */
    public boolean startThePreVideo() {
        boolean ret = true;
        ListItemInfo prevListItemInfo = mPlayerManager
                .getPrevPlayingItem(1);
        if (prevListItemInfo != null) {
            if ((mMediaPlayer.canPause()) && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            } else {
                mPlayerStatus = PlayerStatus.START;
                mIsPause = false;
            }
            showProgressDialog();
            ListItemInfo currentListItemInfo = mPlayerManager
                    .getCurrentPlayingItem(1);
            if (currentListItemInfo != null) {
                currentListItemInfo.setActiveFlag(false);
            }
            ResourceNode currentresnode = prevListItemInfo.getItemNode()
                    .getTopQualityResourceNode();
            mVideoUri = Uri.parse(currentresnode.getURL());
            mFileName.setText(prevListItemInfo.getItemName());
            playVideo();
            prevListItemInfo.setActiveFlag(true);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Same steps as startThePreVideo, using the manager's next item; returns false at the end of
     * the list.
     */
    protected boolean startTheNextVideo() {
        boolean ret = true;
        ListItemInfo nextListItemInfo = mPlayerManager
                .getNextPlayingItem(1);
        if (nextListItemInfo != null) {
            if ((mMediaPlayer.canPause()) && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            } else {
                mPlayerStatus = PlayerStatus.START;
                mIsPause = false;
            }
            showProgressDialog();
            ListItemInfo currentListItemInfo = mPlayerManager
                    .getCurrentPlayingItem(1);
            if (currentListItemInfo != null) {
                currentListItemInfo.setActiveFlag(false);
            }
            ResourceNode currentresnode = nextListItemInfo.getItemNode()
                    .getTopQualityResourceNode();
            mVideoUri = Uri.parse(currentresnode.getURL());
            mFileName.setText(nextListItemInfo.getItemName());
            playVideo();
            nextListItemInfo.setActiveFlag(true);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Shows the action bar and bottom bar while the top bar stays hidden. In work mode 2 only the
     * stop button is shown and the seek bar is not clickable. Otherwise the pause or play button
     * follows mPlayerStatus, and under START or RESUME with mIsPause set the buttons are left as
     * they are.
     */
    private void showControlBar() {
        getActionBar().show();
        mTopBar.setVisibility(View.INVISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
        mFileName.requestFocus();
        if (mPlayerManager.getWorkMode() == 2) {
            mSeekBar.setClickable(false);
            mDownload.setVisibility(View.INVISIBLE);
            mButtonPrev.setVisibility(View.INVISIBLE);
            mButtonPause.setVisibility(View.INVISIBLE);
            mButtonPlay.setVisibility(View.INVISIBLE);
            mButtonNext.setVisibility(View.INVISIBLE);
            mButtonBeam.setVisibility(View.INVISIBLE);
            mButtonStop.setVisibility(View.VISIBLE);
        } else {
            if ((mPlayerStatus == PlayerStatus.START)
                    || (mPlayerStatus == PlayerStatus.RESUME)) {
                if (!mIsPause) {
                    mButtonPause.setVisibility(View.VISIBLE);
                    mButtonPlay.setVisibility(View.GONE);
                }
            } else if (mPlayerStatus == PlayerStatus.PAUSE) {
                mButtonPause.setVisibility(View.INVISIBLE);
                mButtonPlay.setVisibility(View.VISIBLE);
            }
        }
    }

    private void dismissControlBar() {
        mTopBar.setVisibility(View.INVISIBLE);
        mBottomBar.setVisibility(View.INVISIBLE);
        getActionBar().hide();
    }

    /**
     * Binds the bar views and their listeners. mDuration is still 0 here, so the seek bar max
     * stays 0 until updateThread sets it after onPrepared. A TimerTask can be scheduled only once,
     * which is why mIsFirst guards the single schedule in onPrepared.
     */
    private void initializeBars() {
        mTopBar = (LinearLayout) findViewById(R.id.top_bar);
        mFileName = (TextView) mTopBar.findViewById(R.id.filename);
        mFileName.setText(mPlayerManager.mPlayingContext.getMediaDetails()
                .getTitle());

        mBottomBar = (LinearLayout) findViewById(R.id.media_bottom_control_bar);
        mCurrentTime = (TextView) findViewById(R.id.currenttime);
        mCurrentTime.setText("");
        mTotalTime = (TextView) findViewById(R.id.totaltime);
        mTotalTime.setText("");
        mSeekBar = (SeekBar) findViewById(R.id.seekbar_progress);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mSeekBar.setMax(mDuration);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setProgress(0);
        mDownload = (ImageView) findViewById(R.id.button_control_download);
        mDownload.setOnClickListener(mDownloadOnClickListener);
        mButtonPrev = (ImageView) findViewById(R.id.button_control_prev);
        mButtonPrev.setOnClickListener(mPrevOnClickListener);
        mButtonPause = (ImageView) findViewById(R.id.button_control_pause);
        mButtonPause.setOnClickListener(mPauseOnClickListener);
        mButtonPlay = (ImageView) findViewById(R.id.button_control_play);
        mButtonPlay.setOnClickListener(mPlayOnClickListener);
        mButtonStop = (ImageView) findViewById(R.id.button_control_stop);
        mButtonStop.setOnClickListener(mStopOnClickListener);
        mButtonNext = (ImageView) findViewById(R.id.button_control_next);
        mButtonNext.setOnClickListener(mNextOnClickListener);
        mButtonBeam = (ImageView) findViewById(R.id.button_control_beam);
        mButtonBeam.setOnClickListener(mBeamOnClickListener);

        if (mPlayerManager.getWorkMode() == 2) {
            mDownload.setVisibility(View.INVISIBLE);
            mButtonPrev.setVisibility(View.INVISIBLE);
            mButtonPause.setVisibility(View.INVISIBLE);
            mButtonPlay.setVisibility(View.INVISIBLE);
            mButtonNext.setVisibility(View.INVISIBLE);
            mButtonBeam.setVisibility(View.INVISIBLE);
            mButtonStop.setVisibility(View.VISIBLE);
        }

        mBubbleLayout = findViewById(R.id.button_control_beam_tip);
        mTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = BUBBLE_DISMISS;
                mHandler.sendMessage(message);
            }
        };

        // A daemon timer, so it does not keep the process alive.
        mTimer = new Timer(true);
    }

    /**
     * Touches on the root toggle the bars on ACTION_DOWN and return false so the views still
     * receive them. The bottom bar's listener returns true, so touches landing on the bar itself
     * only extend the hide delay and do not reach the root toggle.
     */
    private void initTouchEvent(View rootView) {
        View.OnTouchListener otListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // user is interacting with the controls, keep them visible
                scheduleDismissOnScreenControls();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mBottomBar.getVisibility() == View.INVISIBLE) {
                        showControlBar();
                    } else {
                        dismissControlBar();
                    }
                }
                return false;
            }
        };

        rootView.setOnTouchListener(otListener);
        mBottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scheduleDismissOnScreenControls();
                return true;
            }
        });
    }

    /**
     * Removing first leaves at most one pending hide, and each touch restarts the 5 s countdown.
     */
    private void scheduleDismissOnScreenControls() {
        mHandler.removeCallbacks(mDismissOnScreenControlRunner);
        mHandler.postDelayed(mDismissOnScreenControlRunner, TOUCH_DELAY);
    }

    View.OnClickListener mBeamOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            scheduleDismissOnScreenControls();
            // Hands the current item to the manager to play on another renderer.
            mPlayerManager.playToOtherDMR();
        }
    };

    View.OnClickListener mDownloadOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            scheduleDismissOnScreenControls();
            mPlayerManager.download();
            // The toast text is a string resource formatted with the current title from the
            // playing context.
            Toast.makeText(DlnaApplication.getDlnaApplicationContext(),
                    String.format(getResources()
                            .getString(R.string.downloading_ticker_emotion),
                            mPlayerManager.mPlayingContext.getMediaDetails()
                                    .getTitle()), Toast.LENGTH_SHORT).show();
        }
    };

    View.OnClickListener mStopOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            mHandler.removeCallbacks(updateThread);
            // The manager is told to reset the context here, and onDestroy after finish notifies
            // it again with needResetPlayingContext.
            mPlayerManager.notifyForStopByUI(true);
            finish();
        }
    };

    /**
     * Pauses only when the seek bar has a max and the video is either fully buffered or more than
     * 3 s before the buffered end. With max 100000 and 50% buffered, buffPosition is 50000: at
     * 46000 ms it pauses, at 48000 ms the click is ignored.
     */
    View.OnClickListener mPauseOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            scheduleDismissOnScreenControls();
            int buffPosition = 0;
            try {
                if (mSeekBar.getMax() != 0) {
                    buffPosition = (mMediaPlayer.getBufferPercentage()
                            * mSeekBar.getMax() / DIVIDE_PERCENT);
                }
                if ((mMediaPlayer.canPause()) && (mSeekBar.getMax() != 0)
                        && (((mSeekBar.getSecondaryProgress() / mSeekBar
                                .getMax()) == 1)
                        || (((mSeekBar.getSecondaryProgress() / mSeekBar
                                .getMax()) != 1) && (mMediaPlayer
                                .getCurrentPosition() < (buffPosition - END_TO_BUFF_SECOND))))) {
                    mMediaPlayer.pause();
                    mButtonPause.setVisibility(View.INVISIBLE);
                    mButtonPlay.setVisibility(View.VISIBLE);
                    mPlayerStatus = PlayerStatus.PAUSE;
                    mIsPause = true;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener mPlayOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            scheduleDismissOnScreenControls();
            try {
                // Starts from the current position; unlike COMMAND_PLAY it does not seek to
                // mPositionWhenPaused.
                if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                    mButtonPause.setVisibility(View.VISIBLE);
                    mButtonPlay.setVisibility(View.GONE);
                    mPlayerStatus = PlayerStatus.START;
                    mIsPause = false;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener mPrevOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mMediaPlayer != null) {
                scheduleDismissOnScreenControls();
                // This button changes item through startThePreVideo; the 5 s seek of onPrev is not
                // used here.
                if (!startThePreVideo()) {
                    Toast.makeText(
                            VideoPlayer.this,
                            getResources().getString(R.string.video_the_first),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    View.OnClickListener mNextOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mMediaPlayer != null) {
                scheduleDismissOnScreenControls();
                // Changes to the next item and shows a toast when the list has no next item.
                if (!startTheNextVideo()) {
                    Toast.makeText(
                            VideoPlayer.this,
                            getResources().getString(R.string.video_the_last),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Playback is suspended and polling stopped for the whole drag; onStopTrackingTouch
            // resumes both.
            isDragging = true;
            scheduleDismissOnScreenControls();
            mMediaPlayer.suspend();
            mHandler.removeCallbacks(updateThread);
        }

        // Only in CTT mode. It reads the DLNA org flags of the current item's top-quality resource
        // and parses their first character as hex. If bit 0x02 is set (e.g. first digit 2 or 3,
        // but not 1), it sends a HEAD request with DLNA headers to the video's host.
        private void sendHeaderBeforeSeek() {
            if (GlobalVariables.isCTT_MODE()) {
                boolean lrd_flag = false;
                String org_flags = "";
                ListItemInfo PlayingItem = mPlayerManager.getCurrentPlayingItem(1);
                if (PlayingItem != null) {
                    ItemNode itemNode = PlayingItem.getItemNode();
                    if (itemNode != null) {
                        ResourceNode resourceNode = itemNode.getTopQualityResourceNode();
                        if (resourceNode != null) {
                            org_flags = resourceNode.getDlnaOrgFlags();
                        }
                    }
                }
                if (org_flags != null && !org_flags.isEmpty()) {
                    // Only the first hex digit is examined; an empty or null flag string skips the
                    // check and no request is sent.
                    int inumber = Integer.parseInt(org_flags.substring(0, 1), 16);
                    if ((inumber & 0x02) == 0x02) {
                        lrd_flag = true;
                    }
                }
                // ask the server for the available seek range
                if (lrd_flag) {
                    URI myUri = null;
                    HTTPRequest httpReq = null;
                    try {
                        // The request is built from mVideoUri: the path becomes the request URI and
                        // the host and port are used to post it. A malformed URL skips the request.
                        myUri = new URI(mVideoUri.toString());
                        httpReq = new HTTPRequest();
                        httpReq.setMethod("HEAD");
                        httpReq.setHeader("getAvailableSeekRange.dlna.org", 1);
                        httpReq.setHeader("GetContentFeatures.DLNA.ORG", 1);
                        httpReq.setHeader("TransferMode.DLNA.ORG", "Streaming");
                        httpReq.setURI(myUri.getPath());
                        httpReq.post(myUri.getHost(), myUri.getPort());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int sMax = seekBar.getMax();
            if (sMax != 0) {
                // isDragging is cleared here only when the bar has a max; the else branch clears
                // it for the no-seek case.
                isDragging = false;
            }
            // With a 0 max, for example before onPrepared, or a player that cannot seek, no seek
            // is made and playback is only resumed.
            if ((sMax != 0) && (mMediaPlayer != null) && mMediaPlayer.canSeekBackward()
                    && mMediaPlayer.canSeekForward()) {
                int mlocad = seekBar.getProgress();
                sendHeaderBeforeSeek();
                long mMax = mDuration;
                try {
                    mMediaPlayer.resume();
                    mPositionWhenPaused = (int) (mlocad * mMax / sMax);
                    // play from the new position
                    onCommand(LocalPlayerManager.COMMAND_PLAY, null, null);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else if (mMediaPlayer != null) {
                isDragging = false;
                try {
                    mMediaPlayer.resume();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Ignored when the player is gone or the activity is finishing. On OK, mShowErrorDialog is
     * set. Unless the global WIFI dialog id is 10000 or 10001 the activity finishes; for those two
     * ids isWifiRestart is set, so the next onError reloads the URI instead.
     */
    private void showPlayErrorDialog(int id) {
        if ((mMediaPlayer == null) || (isFinishing())) {
            return;
        }
        closeProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getResources().getText(
                R.string.common_dialog_title_text_error));
        builder.setMessage(id);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        mShowErrorDialog = true;
                        if ((GlobalVariables.getWIFI_DIALOG_ID() != 10000)
                                && ((GlobalVariables.getWIFI_DIALOG_ID() != 10001))) {
                            isWifiRestart = false;
                            finish();
                        } else {
                            isWifiRestart = true;
                        }
                    }
                });
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    /**
     * Passes the mime type and URI from the launching intent, not the current mVideoUri, to
     * ShowThirdPartPlayerActivity and then closes this player.
     */
    private void requestOtherPlayer() {
        if ((mMediaPlayer == null) || (isFinishing())) {
            return;
        }
        closeProgressDialog();
        Context context = DlnaApplication.getDlnaApplicationContext();
        Intent intent = new Intent(context, ShowThirdPartPlayerActivity.class);
        String mimeType = getIntent().getStringExtra(
                "media_mime_type");
        String uri = getIntent().getStringExtra("intent_media_uri");

        intent.putExtra("media_mime_type", mimeType);
        intent.putExtra("intent_media_uri", uri);
        startActivity(intent);
        finish();
    }

    /**
     * Position in ms to restore; -1 means none. It is written by onPause, COMMAND_PAUSE and the
     * seek bar release, set to 0 by COMMAND_SETURI_PLAY, and read by onResume, COMMAND_PLAY and
     * onPrepared.
     */
    private int mPositionWhenPaused = -1;

    /**
     * Duration in ms read in onPrepared after start; 0 until then, which keeps the seek bar max at
     * 0.
     */
    private int mDuration = 0;

    /**
     * Handles manager commands and returns true for every handled case except a failed or
     * unsupported seek; unknown commands return false. Seek reads its parameters from the bundle
     * in, and position writes its strings to the bundle out.
     */
    public boolean onCommand(int command, Bundle in, Bundle out) {
        boolean ret = false;
        String unit = null;
        String target = null;
        int targetPos = 0;
        switch (command) {
        case LocalPlayerManager.COMMAND_PLAY:
            // Without a saved position, COMMAND_PLAY does nothing but still returns true.
            if ((mPositionWhenPaused >= 0) && (mMediaPlayer != null)) {
                if (mMediaPlayer.canSeekBackward()
                        && mMediaPlayer.canSeekForward()) {
                    try {
                        mMediaPlayer.seekTo(mPositionWhenPaused);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    mMediaPlayer.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // PLAYING is reported here regardless of the work mode.
                AVTransport.updateAndNotifyTransportState("PLAYING");
                mPlayerStatus = PlayerStatus.START;
                mIsPause = false;
            }
            ret = true;
            break;
        case LocalPlayerManager.COMMAND_PAUSE:
            try {
                if (mMediaPlayer != null && mMediaPlayer.canPause()) {
                    mPositionWhenPaused = mMediaPlayer.getCurrentPosition();
                    mMediaPlayer.pause();
                    mPlayerStatus = PlayerStatus.PAUSE;
                    mIsPause = true;
                    AVTransport
                            .updateAndNotifyTransportState("PAUSED_PLAYBACK");
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            ret = true;
            break;
        case LocalPlayerManager.COMMAND_STOP:
            needResetPlayingContext = true;
            String stop_type = "";
            if (in != null) {
                stop_type = in.getString("command_stop_type");
            }
            // A remote stop finishes and resets the context; a local stop only pauses and leaves
            // the activity open; any other type finishes without resetting the context.
            if (stop_type.equals("stop_from_remote")) {
                finish();
            } else if (stop_type.equals("stop_from_local")) {
                if (mMediaPlayer != null && mMediaPlayer.canPause()) {
                    try {
                        mMediaPlayer.pause();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                needResetPlayingContext = false;
                finish();
            }
            ret = true;
            break;
        case LocalPlayerManager.COMMAND_NEXT:
            if (!startTheNextVideo()) {
                Log.i(TAG, "The last one");
            }
            ret = true;
            break;
        case LocalPlayerManager.COMMAND_PREV:
            if (!startThePreVideo()) {
                Log.i(TAG, "The first one");
            }
            ret = true;
            break;
        case LocalPlayerManager.COMMAND_GETPOSITION:
            if (mMediaPlayer != null) {
                int pos = mMediaPlayer.getCurrentPosition();
                // Negative positions are reported as 0; both values are whole seconds, e.g. 65400
                // ms gives the string for 65 s.
                pos = pos < 0 ? 0 : pos;
                String timePos = Util.makeTimeString(VideoPlayer.this,
                        pos / DIVIDE_DURATION);
                if (out != null) {
                    out.putString("RelativeTimePosition", timePos);
                    out.putString("CurrentTrackDuration", Util.makeTimeString(
                            VideoPlayer.this, mDuration / DIVIDE_DURATION));
                }
            }
            ret = true;
            break;
        case LocalPlayerManager.COMMAND_SEEK:
            // If the player cannot seek, ret stays false. Only the "REL_TIME" unit is supported,
            // and the target string is converted to seconds and then to milliseconds, e.g. 90 s
            // gives seekTo(90000).
            if ((mMediaPlayer != null) && (mMediaPlayer.canSeekBackward())
                    && (mMediaPlayer.canSeekForward())) {
                if (in != null) {
                    unit = in.getString("Unit");
                    target = in.getString("Target");
                    if (unit.equals("REL_TIME")) {
                        try {
                            targetPos = (int) Util.timeStr2TimeSecond(target);
                            mMediaPlayer.seekTo(targetPos
                                    * DIVIDE_DURATION);
                        } catch (Exception e) {
                            // A conversion or seek failure reports false instead of propagating.
                            Log.i(TAG, "Exception:" + e.toString());
                            ret = false;
                            break;
                        }
                        ret = true;
                    } else {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
            }
            break;
        case LocalPlayerManager.COMMAND_SETURI_PLAY:
            if (in != null) {
                // A bundle without the key sets mURL to null, which playVideo reports as
                // VIDEO_URL_ERROR; a null bundle keeps the previous URL.
                mURL = in.getString("intent_media_uri");
            }
            mVideoUri = mURL == null ? null : Uri.parse(mURL);
            // 0 makes onPrepared seek the new item to its start rather than to an old saved
            // position.
            mPositionWhenPaused = 0;

            playVideo();
            // Sent through mHandler so the title view is updated on the main thread.
            mHandler.sendEmptyMessage(UPDATE_FILENAME);
            ret = true;
            break;
        default:
            break;
        }
        return ret;
    }

    public void onCompletion(MediaPlayer mp) {
        // Finishing runs onDestroy, which notifies the manager with needResetPlayingContext.
        finish();
    }

    /**
     * Set when the error dialog is acknowledged under WIFI dialog id 10000 or 10001; the next
     * onError then reloads the URI once.
     */
    private boolean isWifiRestart = false;

    /**
     * Closes the progress dialog and seeks to mPositionWhenPaused when it is 0 or more. With a
     * non-zero video size it starts playback, reads mDuration, starts polling and shows the bars,
     * and reports PLAYING. The bubble is shown at most once: the old timer is cancelled and
     * replaced because a cancelled Timer cannot schedule, and the bubble flag is stored as false.
     */
    public void onPrepared(MediaPlayer mp) {
        mIsPrepared = true;
        closeProgressDialog();


        if (mMediaPlayer != null) {
            try {
                mVideoWidth = mMediaPlayer.getWidth();
                mVideoHeight = mMediaPlayer.getHeight();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            if (mPositionWhenPaused >= 0) {
                if (mMediaPlayer.canSeekBackward()
                        && mMediaPlayer.canSeekForward()) {
                    try {
                        mMediaPlayer.seekTo(mPositionWhenPaused);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            // If width or height is 0, nothing is started, no polling begins and the transport
            // state is not changed.
            if ((mVideoHeight != 0) && (mVideoWidth != 0)) {
                try {
                    mMediaPlayer.start();
                    mDuration = mMediaPlayer.getDuration();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mHandler.post(updateThread);

                showControlBar();
                if ((mIsFirst)
                        && (Util.getBubbleIdentify(getApplicationContext(),
                                     "play_video"))) {
                    mBubbleLayout.setVisibility(View.VISIBLE);
                    mTimer.cancel();
                    mTimer = new Timer(true);
                    mTimer.schedule(mTask, END_TO_BUFF_SECOND);
                    mIsFirst = false;
                    Util.setBubbleIdentify(getApplicationContext(),
                            "play_video", false);
                }
                scheduleDismissOnScreenControls();

                AVTransport.updateAndNotifyTransportState("PLAYING");
            }
        }
    }

    /**
     * Does not handle any info event; returning false leaves it to default handling.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * By Java precedence the condition is A || (B && C && D).
     * MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK always goes to the third-party player, but
     * MEDIA_ERROR_UNKNOWN goes there only before preparation and outside work mode 2. Returning
     * true marks the error as handled, so the completion listener is not called.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (!isWifiRestart) {
            if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ||
                    what == MediaPlayer.MEDIA_ERROR_UNKNOWN &&
                    !mIsPrepared &&
                    mPlayerManager.getWorkMode() != 2) {
                requestOtherPlayer();
            } else {
                showPlayErrorDialog(R.string.play_error_dlg_msg);
            }
        } else {
            // The flag is cleared first, so an error after this reload takes the normal path.
            isWifiRestart = false;
            playVideo();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides a visible control bar; the next one leaves.
        if (mBottomBar != null && mBottomBar.getVisibility() == View.VISIBLE) {
            dismissControlBar();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Shows the bars again, hides the bubble and restarts the hide countdown on each
        // configuration change.
        showControlBar();
        if ((mBubbleLayout != null) && (mBubbleLayout.isShown())) {
            mBubbleLayout.setVisibility(View.INVISIBLE);
        }
        scheduleDismissOnScreenControls();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainactivity_menu, menu);
        return true;
    }

    /**
     * OK only closes the dialog; playback stays paused, and the user can still press play or
     * leave.
     */
    private void showDMSExitDialog(int id) {

       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setIcon(android.R.drawable.ic_dialog_alert);
       builder.setTitle(getResources().getText(R.string.common_dialog_title_text_error));
       builder.setMessage(id);
       builder.setCancelable(false);
       builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
       mDMSExitDialog = builder.create();
       mDMSExitDialog.show();
    }

    /**
     * Watches MediaController device changes; additions are ignored. A removed MediaServer whose
     * UDN equals that of currentItemInfo's device is posted to mHandler as message 12 with the
     * device attached, so the pause and dialog run on the main thread.
     */
    private class DMSChangeListener implements DeviceChangeListener {
        public DMSChangeListener() {

        }

        public void deviceAdded(Device dev) {
        }

        public void deviceRemoved(Device dev) {
            if ((dev!=null) && (dev.isDeviceType("urn:schemas-upnp-org:device:MediaServer:1"))) {
                Log.e("hk", "one device is REMOVED!!!!!!,devname="
                                + dev.getFriendlyName()+dev.getUDN());
                if (currentItemInfo != null) {
                    // Every UDN is null-checked before equals, so devices without a UDN are
                    // skipped.
                    if ((currentItemInfo.getDevice()!=null)
                            && (currentItemInfo.getDevice().getUDN()!=null)&&
                                (dev.getUDN() != null)) {
                        if (currentItemInfo.getDevice().getUDN()
                                                .equals(dev.getUDN())) {
                            Message msg = Message.obtain();
                            msg.what = 12;
                            msg.obj = dev;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }
    };


    /**
     * Progress dialog whose back press, while showing, dismisses it and also finishes the activity
     * unless the global WIFI dialog id is 10000 or 10001.
     */
    private class MyProgressDialog extends ProgressDialog {

        public MyProgressDialog(Context context) {
            super(context);
        }

        @Override
        public void onBackPressed() {
            if (this.isShowing()) {
                super.onBackPressed();
                if ((GlobalVariables.getWIFI_DIALOG_ID() != 10000)
                    && ((GlobalVariables.getWIFI_DIALOG_ID() != 10001))) {
                    finish();
                }
            }
        }

    }

}
