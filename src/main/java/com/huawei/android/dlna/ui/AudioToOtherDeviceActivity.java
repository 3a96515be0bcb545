/*
 * Drives a remote UPnP media renderer that plays audio or video items from a play list, and
 * mirrors its state on screen. onCreate looks up the renderer's controller info by the UDN passed
 * in the intent and starts VerifyDmrStatusThread. That thread polls transport state and position
 * every few seconds and posts UI updates through mHandler. Between polls, MyTimerTask advances the
 * shown time by one second per tick. Button listeners start play, pause, seek, stop and track
 * changes on short-lived background threads, and their results come back to the UI thread as
 * mHandler messages. Timing, index and transport-state fields are written from several threads and
 * read on the UI thread. Replaced album bitmaps are parked in mBitmapTrashCan and recycled only
 * after a new image has been set.
 */
package com.huawei.android.dlna.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.downloader.DownloadManager;
import com.huawei.android.dlna.player.MusicPlaybackActivity;
import com.huawei.android.dlna.player.remoteplayermanager.RemotePlayerManager;
import com.huawei.android.dlna.util.ListItemInfo;
import com.huawei.android.dlna.util.Rotate3dAnimation;
import com.huawei.android.dlna.util.Util;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;

/**
 * Registers itself as a MediaController event listener in onCreate and removes itself in
 * onDestroy, but eventNotifyReceived has an empty body, so all renderer state shown here comes
 * from polling.
 */
public class AudioToOtherDeviceActivity extends BaseActivity implements EventListener 
{
    /**
     * Moves playback to the previous play list entry; on the first entry it only shows a toast
     * chosen by the item's media type.
     */
    class AudioBackButtonClickListener implements View.OnClickListener
    {
        public void onClick(final View view)
        {
            // Index 0 is the lower bound, so the else branch handles the first item.
            if (mCurrentPlayingIndex > 0)
            {

                // Parks the current album bitmap so that displayMediaBasicInfo sees a null bitmap
                // and loads art for the new item.
                clearCurrentValues();
                closeLoadingDialog();
                showLoadingDialog();

                // Remembering the old index lets the status thread's posted runnable see
                // mTempPlayingIndex != mCurrentPlayingIndex and refresh the play/pause buttons
                // even when the transport state string has not changed.
                mTempPlayingIndex = mCurrentPlayingIndex;

                // Posted to the UI-thread handler, so the reset and the play request run after
                // this click handler returns.
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        stopUpdateProgerssBarAccordingNatureTime();
                        // Clears the cached times and progress before the update message so the
                        // screen shows 0:00 and an empty bar instead of the previous track's
                        // values.
                        initPlayTimeAndProgress();
                        mHandler.sendEmptyMessage(MSG_UPDATE_TIME_AND_PROGRESS);

                        //show the buttons before verify dmr status thread updates UI.
                        mHandler.sendEmptyMessage(PLAY_VISIBLE_PAUSE_GONE_BUTTON_STATE);
                        setAudioAllTime(INITIALIZE_TIME);
                        setAudioPlayTime(INITIALIZE_TIME);
                        setProgress(ZERO_NUMBER);
                        // The index is handed to the controller and then read back, so the local
                        // copy always matches what the controller holds.
                        mMediaRemoteController.setCurrentItemNodeIndex(mCurrentPlayingIndex - 1);
                        mCurrentPlayingIndex = mMediaRemoteController.getCurrentItemNodeIndex();
                        playAndDisplayAudioInfo();
                    }
                });
            }
            else
            {
                // Media types other than audio and video produce no toast.
                String mediaType = mMediaRemoteController.getPlayListForDmr().get(mCurrentPlayingIndex).getItemMediaType();
                if (AUDIO.equals(mediaType))
                {
                    Toast.makeText(AudioToOtherDeviceActivity.this, getResources()
                        .getString(R.string.audio_the_first), Toast.LENGTH_SHORT).show();
                }
                else if (VIDEO.equals(mediaType))
                {
                    Toast.makeText(AudioToOtherDeviceActivity.this, getResources()
                        .getString(R.string.video_the_first), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Queues the item currently shown for download. Nothing happens while currentPlayItemInfo is
     * still null, which is the case until the first displayMediaBasicInfo thread has run.
     */
    class AudioDownloadButtonClickListener implements View.OnClickListener
    {
        public void onClick(final View view)
        {
            DownloadManager dm = DownloadManager.getInstance();

            ListItemInfo itemInfo = currentPlayItemInfo;
            if (itemInfo != null)
            {
                dm.addDownloadItem(itemInfo.getDevice(), itemInfo.getItemNode());
                Toast.makeText(AudioToOtherDeviceActivity.this, getResources()
                    .getString(R.string.downloading_ticker_emotion), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mirror of the back button for the next entry. With mPlayListCount = 5, index 3 moves to 4,
     * and index 4 falls to the toast branch. mPlayListCount is 0 until the first IMAGE_ANIMATION
     * message, so until then the test 0 < -1 fails and every click shows the toast.
     */
    class AudioNextButtonClickListener implements View.OnClickListener
    {
        public void onClick(final View view)
        {

            if (mCurrentPlayingIndex < (mPlayListCount - 1))
            {
                clearCurrentValues();
                closeLoadingDialog();
                showLoadingDialog();

                mTempPlayingIndex = mCurrentPlayingIndex;

                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        stopUpdateProgerssBarAccordingNatureTime();
                        initPlayTimeAndProgress();
                        mHandler.sendEmptyMessage(MSG_UPDATE_TIME_AND_PROGRESS);

                        //show the buttons before verify dmr status thread updates UI.
                        mHandler.sendEmptyMessage(PLAY_VISIBLE_PAUSE_GONE_BUTTON_STATE);
                        setAudioAllTime(INITIALIZE_TIME);
                        setAudioPlayTime(INITIALIZE_TIME);
                        setProgress(ZERO_NUMBER);
                        mMediaRemoteController.setCurrentItemNodeIndex(mCurrentPlayingIndex + 1);
                        mCurrentPlayingIndex = mMediaRemoteController.getCurrentItemNodeIndex();
                        playAndDisplayAudioInfo();
                    }
                });
            }
            else
            {
                String mediaType = mMediaRemoteController.getPlayListForDmr().get(mCurrentPlayingIndex).getItemMediaType();

                if (AUDIO.equals(mediaType))
                {
                    Toast.makeText(AudioToOtherDeviceActivity.this, getResources()
                        .getString(R.string.audio_the_last), Toast.LENGTH_SHORT).show();
                }
                else if (VIDEO.equals(mediaType))
                {
                    Toast.makeText(AudioToOtherDeviceActivity.this, getResources()
                        .getString(R.string.video_the_last), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Serializes play/pause clicks: each click adds one pending command, and the worker runs
     * playPauseProcedure once per pending command in order. Two quick clicks therefore toggle
     * twice, one after the other, instead of racing.
     */
    class PlayPauseWorker extends Thread
    {
        /**
         * Pending click count; read and written only while holding mCmdCountLck.
         */
        private int mCmdCount;
        public PlayPauseWorker()
        {
            mCmdCount = 0;
        }

        public void addCmdCount()
        {
            synchronized (mCmdCountLck)
            {
                mCmdCount++;
            }
        }

        /**
         * The count is decremented only after the procedure returns, so a click arriving
         * mid-procedure is counted and handled on the next pass.
         */
        public void run()
        {
            // mCmdCount is read here while holding mCmdCountLck. Once the count reaches 0, the
            // worker clears mPlayPauseWorker so that the next click starts a new worker.
            while (true)
            {
                synchronized (mCmdCountLck)
                {
                    if (mCmdCount <= 0)
                    {
                        // Checking the count and clearing the reference inside the same lock as
                        // the click listener means a click either increments a live worker before
                        // it exits or finds null and starts a new one.
                        mPlayPauseWorker = null;
                        break;
                    }
                }

                // Runs outside the lock because it may block on a renderer query, and clicks must
                // still be able to add commands meanwhile.
                playPauseProcedure();

                synchronized (mCmdCountLck)
                {
                    mCmdCount--;
                }
            }
        }
    }

    /**
     * Shared by the play and the pause button; which action happens is decided later from
     * mIsPlaying inside playPauseProcedure.
     */
    class AudioPlayButtonClickListener implements View.OnClickListener
    {
        public void onClick(final View view)
        {
            synchronized (mCmdCountLck)
            {
                // Worker creation, the first count and start all happen under the lock, so the
                // worker cannot see a zero count and exit before its first command is added.
                if (mPlayPauseWorker == null)
                {
                    mPlayPauseWorker = new PlayPauseWorker();
                    mPlayPauseWorker.setName("play & pause button worker");
                    mPlayPauseWorker.addCmdCount();
                    mPlayPauseWorker.start();
                }
                else
                {
                    mPlayPauseWorker.addCmdCount();
                }
            }
        }
    }

    /**
     * Attached to the beam button. It sends stop on a background thread, drops this renderer from
     * the controlled map and closes the activity without waiting for the stop result.
     */
    class AudioStopButtonClickListener implements View.OnClickListener
    {
        public void onClick(final View view)
        {
            // The stop request is a network call, so it runs off the UI thread.
            new Thread("stop"){
                public void run()
                {
                    mMediaController.stop(mControlledDmr);
                }
            }.start();

            mRemotePMR.removeFromControlledDmrsMap(mControlledDmrUdn);
            AudioToOtherDeviceActivity.this.finish();
        }
    }

    class AudioSeekBarOnChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
        {
        }

        public void onStartTrackingTouch(final SeekBar seekBar)
        {
        }

        /**
         * Converts the drop position from a percentage to seconds. With progress 25 and a
         * 240-second track, the target is 25 * 240 / 100 = 60 seconds, formatted from 60000 ms and
         * sent as a REL_TIME seek.
         */
        public void onStopTrackingTouch(final SeekBar seekBar)
        {
            // mIdentifyTemp makes the next MSG_UPDATE_TIME_AND_PROGRESS show the dragged value
            // once, instead of an mProgressValue computed before the seek.
            mProgressValueTemp = seekBar.getProgress();
            mIdentifyTemp = true;
            // Multiplication happens before division in long arithmetic, so small percentages keep
            // their precision; with an unknown duration of 0 the target is always 0.
            final String targetTimeStr = String.valueOf(seekBar.getProgress() * mTotalDurationInt / 100);
            // Setting the local position to the target lets the one-second timer continue from the
            // new spot before the next poll confirms it.
            mRelativateTimeInt = Integer.valueOf(targetTimeStr).intValue();
            final String targetTimeStr_std = Util.timeMs2TimeStr((int)mRelativateTimeInt * 1000);

            new Thread("seek"){
                public void run()
                {
                    mMediaController.seek(mControlledDmr, "REL_TIME", targetTimeStr_std);
                }
            }.start();
        }
    }

    /**
     * Reacts to devices leaving the network: a removed renderer may end this screen, and a removed
     * media server that hosts the current item triggers the exit dialog.
     */
    private class DeviceChangeListener implements org.cybergarage.upnp.device.DeviceChangeListener
    {

        public void deviceAdded(Device dev)
        {
        }

        public void deviceRemoved(Device dev)
        {
            if (dev.isDeviceType("urn:schemas-upnp-org:device:MediaRenderer:1")) 
            {
                // Only the renderer this screen controls closes the activity, but every removed
                // renderer is dropped from the controlled map.
                if (dev.getUDN().equals(mControlledDmrUdn))
                {
                    finish();
                }
                mRemotePMR.removeFromControlledDmrsMap(dev.getUDN());
            }
            else if (dev.isDeviceType("urn:schemas-upnp-org:device:MediaServer:1"))
            {
                Log.e("hk", "one device is REMOVED!!!!!!,devname=" + dev.getFriendlyName() + dev.getUDN());
                // Each link of the chain is null-checked before the UDNs are compared, because the
                // item or its device may not be known yet.
                if (currentPlayItemInfo != null && currentPlayItemInfo.getDevice() != null
                    && currentPlayItemInfo.getDevice().getUDN() != null && dev.getUDN() != null
                    && currentPlayItemInfo.getDevice().getUDN().equals(dev.getUDN()))
                {
                    // Handled on the UI thread under message 12, which pauses playback if needed
                    // and shows the exit dialog.
                    Message msg = Message.obtain();
                    msg.what = 12;
                    msg.obj = dev;
                    mHandler.sendMessage(msg);
                }
            }

        }
    }

    private static final String AUDIO = "audio";
    private static final String VIDEO = "video";
    /**
     * Set by the status thread on each poll and read by the runnable it posts, to decide whether
     * the buttons need updating.
     */
    private boolean mIsTransportStateChanged;
    private boolean mIsLastTimerTaskCanceled;

    /**
     * Polling thread started in onCreate and interrupted in onDestroy.
     */
    private VerifyDmrStatusThread mVerifyStatusThread;

    /**
     * Duration string from the renderer, later overwritten on the UI thread with the formatted
     * form.
     */
    private String mCurrentTrackDurationStr;

    /**
     * Index into the controller's play list; refreshed from the controller in
     * displayMediaBasicInfo and after back/next.
     */
    private int mCurrentPlayingIndex;
    private int mNextPlayingIndex;
    /**
     * Index seen by the last status refresh; compared with mCurrentPlayingIndex to detect a track
     * change.
     */
    private int mTempPlayingIndex;
    /**
     * Play list size, refreshed each time IMAGE_ANIMATION is handled; the next button uses it as
     * its upper bound.
     */
    private int mPlayListCount;
    /**
     * Local belief about whether the renderer is playing. playPauseProcedure flips it, and the
     * status runnable overwrites it on a state change.
     */
    private boolean mIsPlaying;
    private ImageView mAudioBackBtn, mAudioPlayBtn, mAudioPasueBtn;
    private ImageView mAudioNextBtn;
    private ImageView mAudioDownloadBtn;
    /**
     * Current play/pause worker or null; guarded by mCmdCountLck.
     */
    private PlayPauseWorker mPlayPauseWorker;
    
    private ImageView mCurrentAlbumImage;
    private LinearLayout mAudioImgsLayout;
    private LinearLayout bottomControlLayout;
    static private final float ROTATE_CENTER_PARAMETER = 2.0f;
    private Object mCmdCountLck = new Object();
    private Bitmap mCurrentAlbumImageBitmap = null;
    /**
     * Bitmaps replaced on the UI thread or the image thread wait here until the UI thread recycles
     * them, after a newer image is set or in onDestroy; the concurrent queue allows adds from both
     * threads.
     */
    private ConcurrentLinkedQueue<Bitmap> mBitmapTrashCan = new ConcurrentLinkedQueue<Bitmap>();
    private Camera mCamera = null;
    private Rotate3dAnimation animation3d = null;
    private MediaController  mMediaController = MediaController.getInstance();
    private RemotePlayerManager mRemotePMR = RemotePlayerManager.getInstance();
    Device mControlledDmr;
    private String mControlledDmrUdn;
    /**
     * Per-renderer play list and current index obtained from RemotePlayerManager; when it is null,
     * onCreate finishes the activity.
     */
    private RemotePlayerManager.RemoteControllerInfo mMediaRemoteController;

    private DeviceChangeListener mDeviceChangeListener;

    static private final String AUDIO_NAME = "audio_name";
    static private final String AUDIO_INFO = "audio_info";
    static private final int CLOSE_PROGRESSDIALOG = 1;
    static private final int SHOW_PROGRESSDIALOG = 2;
    static private final int TIME_PRECENT = 100;
    static private final int ZERO_NUMBER = 0;
    static private final int IMAGE_ANIMATION = 3;
    static private final int CURRENT_IMAGE_ROTATE_YDEGRESS = 15;
    private static final int MSG_UPDATE_TIME_AND_PROGRESS = 1000;
    private static final int BUBBLE_DISMISS = 7;
    private static final int PLAY_GONE_PAUSE_VISIBLE_BUTTON_STATE = 4;
    private static final int PLAY_VISIBLE_PAUSE_GONE_BUTTON_STATE = 5;
    private static final int PLAY_REFUSE_STATE = 6;

    private static final String INITIALIZE_TIME = "0:00";
    private static final int UPDATE_PROGESS_BAR_PERIOD = 1000;
    private static final int PROGRESS_MAX = 100;
    private static final String UPDATE_TIMER_NAME = "updateProgerssBarTimer";
    private TextView mAudioName, mAudioInfo;
    private TextView mAudioPlayTime;
    private TextView mAudioAllTime;
    private SeekBar mAudioSeekBar;
    private String mRelativeTimePositionStr;

    /**
     * Current position in seconds, written by the status thread, the timer task and a seek.
     */
    private long mRelativateTimeInt = 0;
    /**
     * Track length in seconds; 0 means unknown, and it stops the timer from ticking and keeps
     * progress at 0.
     */
    private long mTotalDurationInt = 0;
    /**
     * Stays -1 until the first parsed position. It also chooses a 1-second poll delay, instead of
     * 3 seconds, until then.
     */
    private long mLastRelativeTime = -1;
    /**
     * True only when the last poll showed the position moving, so the timer does not run ahead of
     * a stalled or buffering renderer.
     */
    private boolean mReadyGo = true;
    /**
     * Last known UPnP transport state string, such as PLAYING, PAUSED_PLAYBACK or STOPPED.
     */
    private String mTransportState;
    private Timer mTimer;
    private MyTimerTask mTimerTask;

    private static final String TAG = "AudioToOtherDeviceActivity";
    private static final int SET_DEFAULT_AUDIO_BACKGROUND = 0x224;
    private static final int SET_DEFAULT_VEDIO_BACKGROUND = 0x225;
    /**
     * One-shot flag telling the next progress update to use the seek value.
     */
    private boolean mIdentifyTemp = false;
    private String mStyle;
    private ListItemInfo currentPlayItemInfo = null;
    private ImageView mBeamToButton;
    private View mBubbleLayout;
    private AlertDialog mDMSExitDialog = null;
    private static final int VERIFY_INTERVAL 	= 3000;

    /**
     * Created at field initialization on the activity's main thread, so every message and runnable
     * handled here runs on the UI thread.
     */
    final Handler mHandler = new Handler()
    {
        @SuppressWarnings("unchecked")
        public void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
                case CLOSE_PROGRESSDIALOG:
                    closeLoadingDialog();
                    break;

                case SHOW_PROGRESSDIALOG:
                    showLoadingDialog();
                    break;

                // Applies the title and renderer name gathered by displayMediaBasicInfo. Old
                // bitmaps are recycled only after the new one is shown, so no recycled bitmap
                // stays attached to a view.
                case IMAGE_ANIMATION:
                    final String title = msg.getData().getString(AUDIO_NAME);
                    setAudioName(title);

                    final String info = msg.getData().getString(AUDIO_INFO);
                    setAudioInfo(info);

                    // A null bitmap keeps whatever default background the earlier SET_DEFAULT
                    // message installed.
                    if (mCurrentAlbumImageBitmap != null)
                    {
                        if (AUDIO.equals(mStyle))
                        {
                            mAudioImgsLayout.setBackgroundResource(R.drawable.play_music);
                            mCurrentAlbumImage.setImageBitmap(mCurrentAlbumImageBitmap);
                        }
                        else
                        {
                            mAudioImgsLayout.setBackgroundResource(R.drawable.vedio_frame);
                            mCurrentAlbumImage.setImageBitmap(mCurrentAlbumImageBitmap);
                        }
                    }
                    recycleBitmapInList(mBitmapTrashCan);
                    mPlayListCount = mMediaRemoteController.getItemNodeCount();
                    break;
                case SET_DEFAULT_AUDIO_BACKGROUND:
                    mAudioImgsLayout.setBackgroundResource(R.drawable.default_music_image);
                    mCurrentAlbumImage.setImageBitmap(null);
                    break;
                case SET_DEFAULT_VEDIO_BACKGROUND:
                    mAudioImgsLayout.setBackgroundResource(R.drawable.vedio);
                    mCurrentAlbumImage.setImageBitmap(null);
                    break;
                case MSG_UPDATE_TIME_AND_PROGRESS:
                    setAudioPlayTime(mRelativeTimePositionStr);
                    setAudioAllTime(mCurrentTrackDurationStr);

                    // A seek value is shown once, then later updates return to the polled or
                    // ticked progress.
                    if (mIdentifyTemp)
                    {
                        mIdentifyTemp = false;
                        setAudioProgress(mProgressValueTemp);
                    }
                    else
                    {
                        setAudioProgress(mProgressValue);
                    }
                    break;
                // Showing the play button also stops the one-second ticking, and the pause-visible
                // case restarts it, so the time only advances while the UI says playing.
                case PLAY_VISIBLE_PAUSE_GONE_BUTTON_STATE:
                    mAudioPlayBtn.setVisibility(View.VISIBLE);
                    mAudioPasueBtn.setVisibility(View.GONE);
                    stopUpdateProgerssBarAccordingNatureTime();
                    break;
                case PLAY_GONE_PAUSE_VISIBLE_BUTTON_STATE:
                    mAudioPlayBtn.setVisibility(View.GONE);
                    mAudioPasueBtn.setVisibility(View.VISIBLE);
                    startUpdateProgerssBarAccordingNatureTime();
                    break;
                case BUBBLE_DISMISS:
                    if (mBubbleLayout != null
                        && mBubbleLayout.isShown())
                    {
                        mBubbleLayout.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Sent by DeviceChangeListener when the current item's media server disappears;
                // playback is paused first if it is running, then the error dialog is shown.
                case 12:
                    if (mIsPlaying)
                    {
                        playPauseProcedure();
                    }
                    showDMSExitDialog(R.string.DMS_exit_message);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs every 1000 ms on the timer thread. Example: duration 200 and position 50 give progress
     * 25, then the position becomes 51. Progress is computed before the increment, so the bar
     * trails the time label by one second. The position is clamped at the duration.
     */
    private class MyTimerTask extends TimerTask
    {
        public void run()
        {
            if (mTotalDurationInt > 0 && "PLAYING".equals(mTransportState) && mReadyGo )
            {
                mProgressValue = (int)(mRelativateTimeInt * PROGRESS_MAX / mTotalDurationInt);
                mRelativateTimeInt += 1;
                if (mRelativateTimeInt >= mTotalDurationInt)
                {
                    mRelativateTimeInt = mTotalDurationInt;
                }
                mRelativeTimePositionStr = Util.makeTimeString(AudioToOtherDeviceActivity.this, mRelativateTimeInt);
                mHandler.sendEmptyMessage(MSG_UPDATE_TIME_AND_PROGRESS);
            }
        }
    }

    /**
     * The layout must be chosen from the intent extra before initViews, because the views are
     * looked up by id in that layout. When no controller info exists for the UDN, finish() is
     * called and neither the status thread nor the timer is created.
     */
    public void onCreate(final Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.drawable.bg_port);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mStyle = intent.getStringExtra("audio_or_video");
        if (AUDIO.equals(mStyle))
        {
            setContentView(R.layout.audio_to_view);
        }
        else
        {
            setContentView(R.layout.video_to_view);
        }

        // Added before the controller lookup, so onDestroy removes it even when the activity
        // finishes early.
        mMediaController.addEventListener(this);

        mTransportState = "STOPPED";
        
        initViews();

        mIsPlaying = false;

        // Nothing has been loaded yet, so this only ensures the trash queue and the bitmap field
        // start consistent.
        clearCurrentValues();
        // Buttons start in the play-visible state until the first poll reports the real renderer
        // state.
        mHandler.sendEmptyMessage(PLAY_VISIBLE_PAUSE_GONE_BUTTON_STATE);
        //show the buttons before verify dmr status thread updates UI.
        setAudioAllTime(INITIALIZE_TIME);
        setAudioPlayTime(INITIALIZE_TIME);

        mControlledDmrUdn = intent.getStringExtra("extra_controlled_dmr_udn");
        mMediaRemoteController = mRemotePMR.getRemoteControllerInfo(mControlledDmrUdn);
        if (mMediaRemoteController == null)
        {
            finish();
        }
        else
        {
            mControlledDmr = mMediaRemoteController.getRemoteControlDMR();

            mVerifyStatusThread = new VerifyDmrStatusThread();
            mVerifyStatusThread.setName("VerifyDmrStatusThread");
            mVerifyStatusThread.start();
            // A daemon timer is created here, but no task is scheduled until onResume calls
            // startUpdateProgerssBarAccordingNatureTime.
            mTimer = new Timer("updateProgerssBarTimer", true);
            mTimerTask = new MyTimerTask();
        }
    }

    /**
     * The device change listener is active only between onStart and onStop, so device removals are
     * ignored while the screen is not visible.
     */
    protected void onStart()
    {
        super.onStart();
        mDeviceChangeListener = new DeviceChangeListener();
        mMediaController.addDeviceChangeListener(mDeviceChangeListener);
    }
    
    public void onStop()
    {
        super.onStop();
        mMediaController.removeDeviceChangeListener(mDeviceChangeListener);
    }

    /**
     * Interrupting the status thread ends its loop at the next check or sleep. Bitmaps are
     * recycled and the timer is cancelled so no task keeps posting to mHandler.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        closeLoadingDialog();

        if (mVerifyStatusThread != null)
        {
            mVerifyStatusThread.interrupt();
        }

        Util.recycleBitmap(mCurrentAlbumImageBitmap);
        recycleBitmapInList(mBitmapTrashCan);
        mCamera = null;
        animation3d = null;
        if (mMediaController != null)
        {
            mMediaController.removeEventListener(this);
        }

        if (mTimerTask != null)
        {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
    }
    
    private void closeLoadingDialog()
    {
        closeProgressDialog();
    }

    private void showLoadingDialog()
    {
        showProgressDialog();
    }

    /**
     * Called from onCreate and again after each setContentView in onConfigurationChanged, so it
     * must rebind every view field and listener. The beam tip bubble is shown once per media type:
     * its preference flag is cleared on first display, and a one-shot timer hides it after
     * VERIFY_INTERVAL (3000 ms).
     */
    private void initViews()
    {
    	mBeamToButton = (ImageView)findViewById(R.id.remote_button_control_beam);
    	mBeamToButton.setOnClickListener(new AudioStopButtonClickListener());
    	
        mAudioName = (TextView)findViewById(R.id.audio_name);
        mAudioImgsLayout = (LinearLayout)findViewById(R.id.audio_imgs_layout);
        mCurrentAlbumImage = (ImageView)findViewById(R.id.audio_left_image);
        mAudioInfo = (TextView)findViewById(R.id.audio_dev_info);
        mAudioPlayTime = (TextView)findViewById(R.id.remote_playtime);
        mAudioAllTime = (TextView)findViewById(R.id.remote_alltime);
        mAudioSeekBar = (SeekBar)findViewById(R.id.remote_seekbar_progress);
        mAudioPlayBtn = (ImageView)findViewById(R.id.remote_button_control_play);
        // Both play and pause request focus; the one called last ends up holding it.
        mAudioPlayBtn.requestFocus();
        mAudioPlayBtn.setOnClickListener(new AudioPlayButtonClickListener());
        mAudioPasueBtn = (ImageView)findViewById(R.id.remote_button_control_pause);
        mAudioPasueBtn.requestFocus();
        mAudioPasueBtn.setOnClickListener(new AudioPlayButtonClickListener());
        
        mAudioDownloadBtn =
    		(ImageView)findViewById(R.id.remote_button_control_download);
        mAudioBackBtn = (ImageView)findViewById(R.id.remote_button_control_back);
        mAudioNextBtn = (ImageView)findViewById(R.id.remote_button_control_next);
        mAudioDownloadBtn.setOnClickListener(new AudioDownloadButtonClickListener());
        mAudioBackBtn.setOnClickListener(new AudioBackButtonClickListener());
        mAudioNextBtn.setOnClickListener(new AudioNextButtonClickListener());
        bottomControlLayout = (LinearLayout)findViewById(R.id.remote_media_bottom_control_bar);
        bottomControlLayout.setVisibility(View.VISIBLE);

        mCamera = new Camera();
        mAudioSeekBar.setMax(PROGRESS_MAX);
        mAudioSeekBar.setOnSeekBarChangeListener(new AudioSeekBarOnChangeListener());
        boolean identy = false;
        // A null style skips the bubble entirely.
        if (mStyle != null)
        {
        	if (AUDIO.equals(mStyle)
    			&& Util.getBubbleIdentify(getApplicationContext(), "play_audio_control"))
        	{
        		identy = true;
        		Util.setBubbleIdentify(getApplicationContext(),
        				"play_audio_control", false);
        	}
        	
        	if (VIDEO.equals(mStyle)
        		&& Util.getBubbleIdentify(getApplicationContext(), 
        			"play_video_control"))
        	{
        		identy = true;
        		Util.setBubbleIdentify(getApplicationContext(),
        				"play_video_control", false);
        	}
        }
        
        if (identy)
        {
        	mBubbleLayout = findViewById(R.id.remote_button_control_beam_tip);
        	mBubbleLayout.setVisibility(View.VISIBLE);
        	
        	TimerTask task = new TimerTask() {
                @Override
                public void run()
                {
                	Message message = new Message();
                	message.what = BUBBLE_DISMISS;
                	mHandler.sendMessage(message);
                }
            };
            
            // Daemon timer used only for this single dismissal message.
            Timer timer = new Timer(true);
            timer.schedule(task, VERIFY_INTERVAL);
        }
    }

    /**
     * Moving the bitmap to the trash queue instead of recycling it right away keeps it valid while
     * a view may still display it.
     */
    private void clearCurrentValues()
    {
        if (mCurrentAlbumImageBitmap != null)
        {
            mBitmapTrashCan.add(mCurrentAlbumImageBitmap);
            mCurrentAlbumImageBitmap = null;
        }
    }

    /**
     * Gathers display data on a background thread. It reads the current index from the controller
     * and looks up the renderer's friendly name by UDN; the name stays null if the renderer is not
     * in the list. It loads art only when no bitmap is held, trying the cache first and then the
     * icon URL. Finally it posts IMAGE_ANIMATION.
     */
    private void displayMediaBasicInfo()
    {
        new Thread("get image")
        {
            public void run() 
            {
                mCurrentPlayingIndex = mMediaRemoteController.getCurrentItemNodeIndex();

                ListItemInfo currentPlayListItem = mMediaRemoteController.getPlayListForDmr().get(mCurrentPlayingIndex);
                // Published for the download button and the device-removal check.
                currentPlayItemInfo = currentPlayListItem;
                String currentMediaType = currentPlayListItem.getItemMediaType();

                String audioInfo = null;
                DeviceList devList = mMediaController.getRendererDeviceList();
                int size = devList.size();

                for (int i = 0; i < size; i++)
                {
                    if (mControlledDmrUdn.equals((devList.getDevice(i)).getUDN()))
                    {
                        audioInfo = (devList.getDevice(i)).getFriendlyName();
                        break;
                    }
                }

                // Rotation keeps the existing bitmap, so this block runs only after
                // clearCurrentValues or at first display.
                if (mCurrentAlbumImageBitmap == null)
                {
                    String currentBitmapUri = currentPlayListItem.getIconUri();
                    if (mCurrentAlbumImageBitmap != null)
                    {
                        mBitmapTrashCan.add(mCurrentAlbumImageBitmap);
                    }
                    // Cache key built from the server's friendly name, the item name and the item
                    // node id.
                    String filename = Util.setCacheFileName(currentPlayListItem.getDevice().getFriendlyName(),
                            currentPlayListItem.getItemName(),
                            currentPlayListItem.getItemNode().getID());
                    // Video art comes back with a border, with default_vedio passed as the
                    // fallback drawable; audio art is read plainly.
                    if (VIDEO.equals(currentMediaType))
                    {
                        mCurrentAlbumImageBitmap = Util.getBorderBitmapFromCache(AudioToOtherDeviceActivity.this, filename, 
                                                false, R.drawable.default_vedio);
                    }
                    else
                    {
                        mCurrentAlbumImageBitmap = Util.getBitmapFromCache(AudioToOtherDeviceActivity.this, filename, 
                                                false);
                    }

                    if (mCurrentAlbumImageBitmap == null)
                    {
                        mCurrentAlbumImageBitmap = Util.creatReflectionBitmapFromUrl(currentBitmapUri, false);
                    }
                    
                    // When no image was found, a default background matching the media type is
                    // requested instead.
                    if (mCurrentAlbumImageBitmap == null && AUDIO.equals(currentMediaType))
                    {
                    	mHandler.sendEmptyMessage(SET_DEFAULT_AUDIO_BACKGROUND);
                    }
                    if (mCurrentAlbumImageBitmap == null && VIDEO.equals(currentMediaType))
                    {
                    	mHandler.sendEmptyMessage(SET_DEFAULT_VEDIO_BACKGROUND);
                    }
                }

                // Sent whether or not a bitmap was found, so the title and renderer name always
                // refresh.
                Message msg = Message.obtain();
                msg.what = IMAGE_ANIMATION;
                Bundle bundle = new Bundle();
                bundle.putString(AUDIO_NAME, currentPlayListItem.getItemName());
                bundle.putString(AUDIO_INFO, audioInfo);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    //get transport state
    private String getDmrTransportState()
    {
        // Returns null when no renderer is set or the GetTransportInfo call fails; callers keep
        // their previous state in that case. This is a blocking network call.
        if (null != mControlledDmr)
        {
            Action GetTransportInfoAction = mMediaController.getTransportInfo(mControlledDmr);
            if (GetTransportInfoAction != null)
            {
                return GetTransportInfoAction.getArgumentValue("CurrentTransportState");
            }
        }
        return null;
    }

    public void setAudioName(final String audioName)
    {
        mAudioName.setText(audioName);
        setTitle(audioName);
    }

    /**
     * Fills the renderer name into a localized format string; a null name is formatted as the text
     * "null".
     */
    public void setAudioInfo(final String deviceName) 
    {
		String mdevInfo = getResources().getString(R.string.photo_to_info_text);
		
		mAudioInfo.setText(String.format(mdevInfo, deviceName));
    }

    public void setAudioPlayTime(final String playTime)
    {
        mAudioPlayTime.setText(playTime);
    }

    public String getAudioPlayTime(){
        return mAudioPlayTime.getText().toString();
    }

    
    public void setAudioAllTime(final String allTime)
    {
        mAudioAllTime.setText(allTime);
    }

    public String getAudioAllTime()
    {
        return mAudioAllTime.getText().toString();
    }

    public void setAudioProgress(final int percent)
    {
        mAudioSeekBar.setProgress(percent);
    }

    public int getAudioProgress()
    {
        return mAudioSeekBar.getProgress();
    }

    /**
     * The item and its metadata are read on the calling thread, and play is sent on a background
     * thread. On success, displayMediaBasicInfo loads the new item's details. On failure, the
     * buttons revert to play-visible. The loading dialog closes in both cases.
     */
    private void playAndDisplayAudioInfo()
    {
        final ListItemInfo itemInfo = mMediaRemoteController.getPlayListForDmr().get(mCurrentPlayingIndex);
        final ItemNode itemnode = itemInfo.getItemNode();
        final String itemnodemetadata = itemInfo.getItemNodeMetaData();

        new Thread("play")
        {
            public void run() 
            {
                boolean result = mMediaController.play(mControlledDmr, itemnode, itemnodemetadata);

                Message message = Message.obtain();
                message.what = CLOSE_PROGRESSDIALOG;

                if (true == result)
                {
                    displayMediaBasicInfo();
                }
                else
                {
                    mHandler.sendEmptyMessage(PLAY_VISIBLE_PAUSE_GONE_BUTTON_STATE);
                }

                // Sent after the success or failure branch, so the dialog closes only once the
                // play call has returned.
                mHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Toggles playback from mIsPlaying and the cached transport state. When the cached state
     * contradicts the intended toggle, it re-queries the renderer first, because polling runs only
     * every few seconds. The UI is switched before the network result arrives, and a failed
     * request posts the reverse button state. Transport states not handled below leave everything
     * unchanged.
     */
    private void playPauseProcedure()
    {
        if (mIsPlaying)
        {
            //get newer transport state
            if ("PAUSED_PLAYBACK".equals(mTransportState))
            {
                final String tempSaveTransportState = getDmrTransportState();
                if (tempSaveTransportState != null)
                {
                    mTransportState = tempSaveTransportState;
                }
            }
            // Pauses only from PLAYING; any other fresh state leaves mIsPlaying true.
            if ("PLAYING".equals(mTransportState))
            {
                new Thread("pause")
                {
                    public void run()
                    {
                        boolean result = mMediaController.pause(mControlledDmr);
                        if (!result)
                        {
                            mHandler.sendEmptyMessage(PLAY_GONE_PAUSE_VISIBLE_BUTTON_STATE);
                        }
                    }
                }.start();

                // Optimistic update; the background thread reverts the buttons if pause fails.
                mIsPlaying = false;
                mHandler.sendEmptyMessage(PLAY_VISIBLE_PAUSE_GONE_BUTTON_STATE);
            }
        }
        else
        {
            //get newer transport state
            if ("PLAYING".equals(mTransportState))
            {
                final String tempSaveTransportState = getDmrTransportState();
                if (tempSaveTransportState != null)
                {
                    mTransportState = tempSaveTransportState;
                }
            }
            // PAUSED_PLAYBACK resumes with a plain play, while STOPPED or REFUSE_PLAYBACK resend
            // the whole current item with its metadata.
            if ("PAUSED_PLAYBACK".equals(mTransportState))
            {
                new Thread("play")
                {
                    public void run()
                    {
                        boolean result = mMediaController.play(mControlledDmr);
                        if (!result)
                        {
                            mHandler.sendEmptyMessage(PLAY_VISIBLE_PAUSE_GONE_BUTTON_STATE);
                        }
                    }
                }.start();           

                mIsPlaying = true;
                mHandler.sendEmptyMessage(PLAY_GONE_PAUSE_VISIBLE_BUTTON_STATE);          
            }
            else if ("STOPPED".equals(mTransportState) 
                    || "REFUSE_PLAYBACK".equals(mTransportState))
            {
                // Starts a full play of the current item and shows the loading-free play state
                // right away; a failed play posts the play-visible state back.
                playAndDisplayAudioInfo();
                mIsPlaying = true;
                mHandler.sendEmptyMessage(PLAY_GONE_PAUSE_VISIBLE_BUTTON_STATE);
            }
        }
    }

    /**
     * Stops the one-second ticking and closes any loading dialog while hidden; polling continues
     * in the background thread.
     */
    @Override
    protected void onPause()
    {
        MusicPlaybackActivity.isBackFromSendFunction = true;
        super.onPause();
        stopUpdateProgerssBarAccordingNatureTime();
        closeLoadingDialog();
    }

    /**
     * Restarts ticking and reloads item info; the image is reloaded only if no bitmap is held.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
        startUpdateProgerssBarAccordingNatureTime();
        displayMediaBasicInfo();
    }

    /**
     * A TimerTask cannot be scheduled again once cancelled, so a fresh MyTimerTask is created
     * every time. The old task is cancelled and purged first, so only one ticker runs. Ticks start
     * immediately and repeat at a fixed rate every 1000 ms.
     */
    private void startUpdateProgerssBarAccordingNatureTime()
    {
        if (!mIsLastTimerTaskCanceled && mTimerTask != null && mTimer != null)
        {
            mTimerTask.cancel();
            mTimer.purge();
        }

        mTimerTask = new MyTimerTask();
        if (mTimer == null)
        {
            mTimer = new Timer(UPDATE_TIMER_NAME, true);
        }

        mTimer.scheduleAtFixedRate(mTimerTask, 0, UPDATE_PROGESS_BAR_PERIOD);
        mIsLastTimerTaskCanceled = false;
    }

    /**
     * Cancels the ticker and purges it from the timer's queue, but keeps the timer thread alive
     * for the next start.
     */
    private void stopUpdateProgerssBarAccordingNatureTime()
    {
        if (mTimerTask != null)
        {
            mTimerTask.cancel();
        }

        if (mTimer != null)
        {
            mTimer.purge();
        }
    }

    public void eventNotifyReceived(String uuid, long seq, String varName, String value)
    {
    }
    
    /**
     * Resets timing fields to zero before a track change, so the shown time and bar do not carry
     * over from the previous item.
     */
    private void initPlayTimeAndProgress()
    {
        mRelativateTimeInt = 0;
        mTotalDurationInt = 0;
        mRelativeTimePositionStr = INITIALIZE_TIME;
        mCurrentTrackDurationStr = INITIALIZE_TIME;
        mProgressValue = 0;
    }

    /**
     * Reinflates the layout for the new configuration and rebinds views. Because the bitmap field
     * is still set, displayMediaBasicInfo skips reloading and IMAGE_ANIMATION puts the same image
     * into the new views. The button state comes from mIsPlaying, and the times come from the last
     * cached values.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (AUDIO.equals(mStyle))
        {
            setContentView(R.layout.audio_to_view);
        }
        else
        {
            setContentView(R.layout.video_to_view);
        }

        initViews();
        displayMediaBasicInfo();
        if (!mIsPlaying)
        {
            mHandler.sendEmptyMessage(PLAY_VISIBLE_PAUSE_GONE_BUTTON_STATE);
        }
        else
        {
            mHandler.sendEmptyMessage(PLAY_GONE_PAUSE_VISIBLE_BUTTON_STATE);
        }
        mHandler.sendEmptyMessage(MSG_UPDATE_TIME_AND_PROGRESS);
    }

    /**
     * Recycles every queued bitmap and then empties the queue; it runs on the UI thread.
     */
    private void recycleBitmapInList(ConcurrentLinkedQueue<Bitmap> list)
    {
        Iterator<Bitmap> iterator = list.iterator();
        while (iterator.hasNext())
        {
            Bitmap toClean = iterator.next();
            Util.recycleBitmap(toClean);
        }

        list.clear();
    }

    /**
     * Percentage for the seek bar (0 to 100), written by the status thread and the timer task.
     */
    private int mProgressValue;  
    private int mProgressValueTemp;
    
    /**
     * Polling loop. Each pass reads the transport state, then the position. A failed position
     * query waits 200 ms, sets mReadyGo false and retries without updating the UI. Parsed times
     * are turned into seconds and a progress value, and a runnable is posted to apply them on the
     * UI thread. The loop then sleeps 1 s before the first valid position and 3 s after.
     */
    private class VerifyDmrStatusThread extends Thread
    {
        public void run() 
        {
            long beginTime;
            long endTime;

            while (!this.isInterrupted())
            {
                beginTime = System.currentTimeMillis();

                if (mControlledDmr != null)
                {
                    // A null result keeps the old state and counts as no change.
                    final String newTransportState = getDmrTransportState();
                    //update transport state
                    if ((null != newTransportState) && !newTransportState.equals(mTransportState))
                    {
                        mIsTransportStateChanged = true;
                        mTransportState = newTransportState;
                    }
                    else
                    {
                        mIsTransportStateChanged = false;
                    }

                    //update play time position and progress
                    Action GetPositionInfoAction = mMediaController.getPositionInfo(mControlledDmr);
                    if (GetPositionInfoAction == null)
                    {
                        try
                        {
                            Thread.sleep(200);
                        }
                        catch (InterruptedException e)
                        {
                            // Restores the interrupt flag and leaves the loop, which ends the
                            // thread.
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                            break;
                        }

                        mReadyGo = false;
                        continue;
                    }

                    mCurrentTrackDurationStr = GetPositionInfoAction.getArgumentValue("TrackDuration");
                    mRelativeTimePositionStr = GetPositionInfoAction.getArgumentValue("RelTime");
                }

                // NOT_IMPLEMENTED is the UPnP placeholder for an unsupported value; in that case,
                // or on null, the previous duration is kept.
                if (mCurrentTrackDurationStr != null &&
                        !mCurrentTrackDurationStr.equals("NOT_IMPLEMENTED"))
                {
                    mTotalDurationInt =
                                Util.timeStr2TimeSecond(mCurrentTrackDurationStr);
                }

                if (mRelativeTimePositionStr != null 
                    && !mRelativeTimePositionStr.equals("NOT_IMPLEMENTED"))
                {
                    long tmpTime =
                                Util.timeStr2TimeSecond(mRelativeTimePositionStr);
                    // A repeated position means the renderer has not advanced. For example,
                    // 0:01:10 read twice sets mReadyGo false and the timer stops ticking; a later
                    // 0:01:13 sets the position to 73 and ticking resumes.
                    if (tmpTime != mLastRelativeTime)
                    {
                        mRelativateTimeInt = tmpTime;
                        mLastRelativeTime = tmpTime;
                        mReadyGo = true;
                    }
                    else
                    {
                        mReadyGo = false;
                    }
                }

                if (0 != mTotalDurationInt)
                {
                    // Example: position 73 and duration 292 give 73 * 100 / 292 = 25.
                    mProgressValue = (int)(mRelativateTimeInt * PROGRESS_MAX / mTotalDurationInt);
                }
                else
                {
                    mProgressValue = 0;
                }
                
                // Runs later on the UI thread and reads the shared fields as they are at that
                // moment, not as they were when posted.
                mHandler.post(new Runnable() {
                    public void run() 
                    {
                        mCurrentTrackDurationStr = Util.makeTimeString(AudioToOtherDeviceActivity.this, mTotalDurationInt);
                        mRelativeTimePositionStr = Util.makeTimeString(AudioToOtherDeviceActivity.this, mRelativateTimeInt);
                        //update play pause button
                        if (mIsTransportStateChanged || mTempPlayingIndex != mCurrentPlayingIndex)
                        {
                            if ("PLAYING".equals(mTransportState))
                            {
                                mIsPlaying = true;
                                mAudioPasueBtn.setVisibility(View.VISIBLE);
                                mAudioPlayBtn.setVisibility(View.GONE);
                                startUpdateProgerssBarAccordingNatureTime();
                            }
                            else if ("PAUSED_PLAYBACK".equals(mTransportState))
                            {
                                mIsPlaying = false;
                                mAudioPlayBtn.setVisibility(View.VISIBLE);
                                mAudioPasueBtn.setVisibility(View.GONE);
                                stopUpdateProgerssBarAccordingNatureTime();
                            }
                            else if ("STOPPED".equals(mTransportState))
                            {
                                mIsPlaying = false;
                                mAudioPlayBtn.setVisibility(View.VISIBLE);
                                mAudioPasueBtn.setVisibility(View.GONE);
                                setAudioPlayTime(INITIALIZE_TIME);
                                setAudioProgress(ZERO_NUMBER);
                                stopUpdateProgerssBarAccordingNatureTime();
                            }
                            else if ("REFUSE_PLAYBACK".equals(mTransportState))
                            {
                                mIsPlaying = false;
                                mAudioPlayBtn.setVisibility(View.VISIBLE);
                                mAudioPasueBtn.setVisibility(View.GONE);
                                setAudioPlayTime(INITIALIZE_TIME);
                                setAudioProgress(ZERO_NUMBER);
                                // Stored locally as STOPPED, so the play button's STOPPED branch
                                // restarts the item; a later poll that reports REFUSE_PLAYBACK
                                // again counts as a new change.
                                mTransportState = "STOPPED";
                                stopUpdateProgerssBarAccordingNatureTime();
                            }
                        }
                        // Records the index just handled, so the next poll refreshes the buttons
                        // only for a new track change.
                        mTempPlayingIndex = mCurrentPlayingIndex;
                    }
                });

                endTime = System.currentTimeMillis();
                // Sleeps only when the poll took under 3000 ms, and then for the full interval,
                // not the remainder. A 500 ms poll is still followed by a 3000 ms sleep.
                if (endTime - beginTime < VERIFY_INTERVAL)
                {
                    try
                    {
                        if (0 > mLastRelativeTime)
                        {
                            Thread.sleep(1000);
                        }
                        else
                        {
                            Thread.sleep(VERIFY_INTERVAL);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Inflates the shared main menu; no item handling appears in this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainactivity_menu, menu);
        return true;
    }

    /**
     * Shows a non-cancelable error dialog whose only button dismisses it; the activity stays open
     * afterward. The dialog is kept in mDMSExitDialog.
     */
    private void showDMSExitDialog(int id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getResources().getText(R.string.common_dialog_title_text_error));
        builder.setMessage(id);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        mDMSExitDialog = builder.create();
        mDMSExitDialog.show();
    }
	
}
