/*
 * Shows the now-playing screen for a music track and drives a separate playback service through
 * Messenger messages. onStart starts and binds the service. When the connection arrives, the
 * activity registers its reply Messenger, hands over a track URI or asks for the current state,
 * and starts position updates. The service answers through CommandMessageHandler with duration,
 * position, buffer level, play state and errors, which refresh the seek bar, labels and buttons.
 * Album art loads on a worker thread and is shown through mHandler, while replaced bitmaps wait in
 * a queue until the new one is on screen. Removal of the media server that owns the current item
 * pauses playback and shows a dialog.
 */
package com.huawei.android.dlna.player;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.BaseActivity;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.downloader.DownloadManager;
import com.huawei.android.dlna.player.localplayermanager.LocalPlayerManager;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.ListItemInfo;
import com.huawei.android.dlna.util.Util;
import com.huawei.android.dlna.wifi.WifiStateManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;

public class MusicPlaybackActivity extends BaseActivity {
    private static final String TAG = "MusicPlaybackActivity";

    private TextView mTrackName;
    private TextView mArtistName;
    private TextView mAlbumName;
    private ImageView mBeamToButton;
    private ImageView mNextButton;
    private ImageView mPrevButton;
    private ImageView mPauseButton;
    private ImageView mDownLoadButton;
    private ImageView mPlayButton;
    private ImageView mCancelButton;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private SeekBar mSeekBar;
    private ImageView mCurrentAlbumImage;
    private LinearLayout bottomControlLayout;
    private LinearLayout music_imgs_layout;

    /**
     * Written by the album-art worker thread in setViewsValues and displayed by the SHOW_IMAGE
     * case of mHandler. clearCurrentValues moves it to mBitmapTrashCan rather than recycling it,
     * because the ImageView may still be drawing it.
     */
    private Bitmap mCurrentAlbumImageBitmap = null;
    /**
     * Holds bitmaps that have been replaced but may still be on screen. They are recycled only
     * after the next SHOW_IMAGE has set a new bitmap, or in onDestroy.
     */
    private ConcurrentLinkedQueue<Bitmap> mBitmapTrashCan = new ConcurrentLinkedQueue<Bitmap>();

    /**
     * Set true whenever the play/pause buttons show a playing state and false when paused or when
     * the loading dialog is cancelled. onDestroy stops the player service only when this is false,
     * so a playing track outlives the activity.
     */
    private boolean mIsNeedKeepService = true;
    /**
     * Set from arg1 of service messages 2001 and 2014, and divided by 1000 before it is formatted
     * as a time string. A value of 0 or less disables seeking and progress refresh.
     */
    private long mDuration;
    /**
     * Updated from message 2007 and after each seek, in the same unit as mDuration. A value of -1
     * stops freshProgressBar, and a value of 0 or less selects the third error message in
     * showErrorDialog.
     */
    private int mCurrPlayPosition;
    private int mBuffPosition;
    private boolean mIsPlaying;
    /**
     * True while the user drags the seek bar, so position updates (2007) don't move the thumb
     * under the finger.
     */
    private boolean mIsTrackingTouch = false;
    /**
     * Work mode captured when the activity is created. setViewsValues and onConfigurationChanged
     * write it back into the playing context if the context later reports mode 0.
     */
    private int wMode;
    /**
     * Static, so it is shared by every instance of this activity. When it is true and
     * mIsPlayingBeforeSend holds, resuming or reconnecting sends message 1015 with arg 1. onCreate
     * and message 2016 with arg 2 clear it.
     */
    static public boolean isBackFromSendFunction = false;

    private int playType;
    /**
     * Last item that had a non-empty name. setViewsValues falls back to it, and DMSChangeListener
     * compares its device UDN against removed servers.
     */
    private ListItemInfo currentItemInfo;
    private AlertDialog alertDialog;
    private MediaController mMediaController;
    private DMSChangeListener mDeviceChangeListener;
    private AlertDialog mDMSExitDialog = null;
    /**
     * Recorded from message 2017. It decides whether message 1015 with arg 1 is resent after
     * returning from the send flow.
     */
    private boolean mIsPlayingBeforeSend = true;
    private View mBubbleLayout;
    private static final int SHOW_IMAGE = 2;
    private static final int BUBBLE_DISMISS = 3;
    /**
     * Snapshot of the global wifi dialog id taken in onResume. Ids 10000 and 10001 stop the error
     * dialog's OK button from finishing the activity, and any non-zero id suppresses the 2003
     * error dialog.
     */
    private int mWifiDialogId;

    /**
     * The seek bar always runs from 0 to 1000 whatever the track length, so positions are scaled
     * in both directions. For example, a progress of 250 is a quarter of the duration.
     */
    private static final int PROGRESS_MAX = 1000;

    {
        // This instance initializer runs when the activity object is constructed, before onCreate.
        // wMode, currentItemInfo and playType therefore reflect the player manager's state at
        // launch.
        wMode = LocalPlayerManager.getInstance().getWorkMode();
        currentItemInfo = LocalPlayerManager.getInstance().getCurrentPlayingItem(2);
        playType = LocalPlayerManager.getInstance().mPlayingContext.getPlayerType();
        mMediaController = MediaController.getInstance();
    }

    /**
     * Only turns a duration of -1 into 0 while bound, so the total time formats as zero and
     * freshProgressBar (which needs a duration above 0) stays idle.
     */
    public void setmDuration() {
        if (mPlaybackService != null && mDuration == -1) {
            mDuration = 0;
        }
    }

    /**
     * Created during field initialisation on the main thread, so its messages run where views may
     * be touched. The bubble timer, the art worker thread and the device listener all post here
     * instead of touching views themselves.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Same value as BUBBLE_DISMISS, which the bubble timer sends three seconds after
                // the tip is shown.
                case 3:
                    if (mBubbleLayout != null && mBubbleLayout.isShown()) {
                        mBubbleLayout.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Sent by the art worker once it has finished. With no bitmap the default
                // background is used and the image is cleared. Bitmaps in the trash queue are
                // recycled only after the new image is set, so nothing recycled is still on
                // screen.
                case SHOW_IMAGE:
                    if (mCurrentAlbumImageBitmap == null) {
                        music_imgs_layout.setBackgroundResource(R.drawable.default_music_image);
                        mCurrentAlbumImage.setImageBitmap(null);
                    } else {
                        music_imgs_layout.setBackgroundResource(R.drawable.play_music);

                        mCurrentAlbumImage.setImageBitmap(mCurrentAlbumImageBitmap);
                    }
                    recycleBitmapInList(mBitmapTrashCan);
                    break;
                // Posted by DMSChangeListener when the server of the current item disappears. A
                // playing track is paused first, then the non-cancelable notice is shown.
                case 12:
                    if (mIsPlaying) {
                        doPlayPause();
                    }
                    showDMSExitDialog(R.string.DMS_exit_message);
                    break;
                default:
                    break;

            }

        }
    };

    /**
     * Refreshes the seek bar only when bound, the duration is above 0 (which avoids dividing by
     * zero) and the position is not -1. For example, duration 200000, position 50000 and buffer
     * 100000 give progress 250 and secondary progress 500. A position past the duration shows the
     * duration as the current time.
     */
    private void freshProgressBar() {
        if (mPlaybackService != null && 0 < mDuration && mCurrPlayPosition != -1) {
            if (mCurrPlayPosition > mDuration) {
                mCurrentTime.setText(Util.makeTimeString(this, mDuration / 1000));
            } else {
                mCurrentTime.setText(Util.makeTimeString(this, mCurrPlayPosition / 1000));
            }
            // The division is done in float before scaling. In int arithmetic, 50000/200000 would
            // truncate to 0.
            int progressPosition = (int)((float)mCurrPlayPosition / (float)mDuration * PROGRESS_MAX);
            int secondaryprogressPosition = (int)((float)mBuffPosition / (float)mDuration * PROGRESS_MAX);
            mSeekBar.setSecondaryProgress(secondaryprogressPosition);
            mSeekBar.setProgress(progressPosition);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.getWindow().setBackgroundDrawableResource(R.drawable.bg_port);
        Log.e(TAG, "onCreate");
        mCurrPlayPosition = 0;
        mBuffPosition = 0;
        // Hardware volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.audio_player);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getViewsAndSetListener();
        // Moves any leftover album bitmap to the trash queue, so the first setViewsValues loads
        // fresh art.
        clearCurrentValues();
        hideViewsAccordigWorkMode();
        // Resets the shared flag, so send state left by an earlier instance doesn't trigger
        // message 1015.
        isBackFromSendFunction = false;

    }

    /**
     * Called from onCreate and again from onConfigurationChanged after setContentView. A new
     * layout yields new view objects whose listeners and seek bar range must be set again.
     */
    private void getViewsAndSetListener() {
        mDownLoadButton = (ImageView)findViewById(R.id.button_control_download);
        mDownLoadButton.setOnClickListener(mDownloadButtonListener);

        mBeamToButton = (ImageView)findViewById(R.id.button_control_beam);
        mBeamToButton.setOnClickListener(mBeamButtonListener);

        mPrevButton = (ImageView)findViewById(R.id.button_control_prev);
        mPrevButton.setOnClickListener(mPrevListener);

        mPlayButton = (ImageView)findViewById(R.id.button_control_play);
        mPlayButton.requestFocus();
        mPlayButton.setOnClickListener(mPlayPauseListener);

        mPauseButton = (ImageView)findViewById(R.id.button_control_pause);
        mPauseButton.requestFocus();
        mPauseButton.setOnClickListener(mPlayPauseListener);

        mNextButton = (ImageView)findViewById(R.id.button_control_next);
        mNextButton.setOnClickListener(mNextListener);

        mCancelButton = (ImageView)findViewById(R.id.button_control_stop);
        mCancelButton.setOnClickListener(mCancelListener);

        mCurrentTime = (TextView)findViewById(R.id.currenttime);
        mTotalTime = (TextView)findViewById(R.id.totaltime);
        mTrackName = (TextView)findViewById(R.id.music_name);
        mArtistName = (TextView)findViewById(R.id.music_artist);
        mAlbumName = (TextView)findViewById(R.id.music_special);
        mCurrentAlbumImage = (ImageView)findViewById(R.id.music_left_image);
        bottomControlLayout = (LinearLayout)findViewById(R.id.media_bottom_control_bar);
        bottomControlLayout.setVisibility(View.VISIBLE);
        music_imgs_layout = (LinearLayout)findViewById(R.id.music_imgs_layout);

        mSeekBar = (SeekBar)findViewById(R.id.seekbar_progress);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
        mSeekBar.setMax(PROGRESS_MAX);

        // The tip bubble appears only once, because the stored flag is cleared straight after
        // showing it.
        if (Util.getBubbleIdentify(getApplicationContext(), "play_audio")) {
            mBubbleLayout = findViewById(R.id.button_control_beam_tip);
            mBubbleLayout.setVisibility(View.VISIBLE);
            // Make the bubble dismiss after 3 seconds
            TimerTask task = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = 3;
                    mHandler.sendMessage(message);
                }
            };
            // Passing true makes the timer thread a daemon, so it doesn't keep the process alive.
            Timer timer = new Timer(true);
            timer.schedule(task, 3000);
            Util.setBubbleIdentify(getApplicationContext(), "play_audio", false);
        }

    }

    /**
     * Mode 2 hides every transport button except cancel. Mode 1 makes the time labels, seek bar,
     * previous and next visible. Any other mode leaves the layout's defaults untouched.
     */
    private void hideViewsAccordigWorkMode() {
        if (LocalPlayerManager.getInstance().getWorkMode() == 2)
        {
            mDownLoadButton.setVisibility(View.GONE);
            mBeamToButton.setVisibility(View.GONE);
            mPrevButton.setVisibility(View.GONE);
            mNextButton.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.VISIBLE);
        } else if (LocalPlayerManager.getInstance().getWorkMode() == 1) {
            mCurrentTime.setVisibility(View.VISIBLE);
            mTotalTime.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
            mPrevButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Paired with onStop, which unregisters the receiver and unbinds. The service Messenger is
     * only set later in onServiceConnected, so messages sent before then are dropped by the null
     * checks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        DLNAServiceManager.startPlayerService();
        LocalPlayerManager.getInstance().bindMusicService();
        Intent intent = new Intent();
        intent.setClassName(this.getPackageName(), MusicPlaybackService.class.getName());
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter f = new IntentFilter();
        f.addAction("com.huawei.android.dlna.musicservicecommand.play");
        f.addAction("com.huawei.android.dlna.musicservicecommand.pause");
        registerReceiver(mPlaybackServiceStatusReceiver, f);
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume");
        // A fresh listener is registered on each resume and removed in onPause, so removal always
        // targets the instance that was added.
        mDeviceChangeListener = new DMSChangeListener();
        mMediaController.addDeviceChangeListener(mDeviceChangeListener);
        mWifiDialogId = GlobalVariables.getWIFI_DIALOG_ID();
        // A pending wifi dialog id closes the dialog held by Util and shows it again as this
        // activity's managed dialog, then stores the id back.
        if (GlobalVariables.getWIFI_DIALOG_ID() > 0) {
            Util.closeWifiStateDialog();
            showDialog(mWifiDialogId);
            GlobalVariables.setWIFI_DIALOG_ID(mWifiDialogId);
        }
        super.onResume();
        // After onStop has nulled mPlaybackService this block is skipped, and onServiceConnected
        // does the same refresh once the rebind completes. It runs only when the activity resumes
        // without having been stopped.
        if (mPlaybackService != null) {
            setViewsValues();
            if (isBackFromSendFunction)
            {
                if (mIsPlayingBeforeSend) {
                    sendMessageToService(1015, 1);
                }
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
        // Messages 1006 and 1008 must go out before unbinding and nulling mPlaybackService,
        // because every send is a no-op afterwards.
        sendMessageToService(1006);
        sendMessageToService(1008);
        unregisterReceiver(mPlaybackServiceStatusReceiver);
        unbindService(mServiceConnection);
        mPlaybackService = null;

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Storing the new intent lets onServiceConnected read its URI on the next bind.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");
        super.onPause();
        closeLoadingDialog();
        closeErrorDialog();
        // Dropping the current bitmap here makes setViewsValues reload the art after the activity
        // comes back.
        clearCurrentValues();
        mMediaController.removeDeviceChangeListener(mDeviceChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeLoadingDialog();
        Log.e(TAG, "onDestroy() ");
        // Recycles the displayed bitmap and everything queued for recycling. mCurrentAlbumImage is
        // nulled so a still-running art worker skips posting SHOW_IMAGE.
        Util.recycleBitmap(mCurrentAlbumImageBitmap);
        recycleBitmapInList(mBitmapTrashCan);
        mCurrentAlbumImageBitmap = null;
        mCurrentAlbumImage = null;
        // Only a paused or cancelled session tears down the player service here. While a track
        // plays, the service keeps running after the activity is gone.
        if (!mIsNeedKeepService) {
            LocalPlayerManager.getInstance().unbindMusicService();
            DLNAServiceManager.stopPlayerService();
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder obj) {

            // Message 1007 carries mClientMessenger as replyTo and is sent first, so every later
            // reply reaches CommandMessageHandler.
            mPlaybackService = new Messenger(obj);
            try {
                Message msg = Message.obtain(null, 1007);
                msg.replyTo = mClientMessenger;
                mPlaybackService.send(msg);

                Uri 	mURI = getIntent().getData();
                if (mURI != null) {
                    String name = null;
                    name = getIntent().getStringExtra("music_file_name");
                    // Clearing the data keeps a later rebind (onStart after onStop) from
                    // submitting the same track again.
                    getIntent().setData(null);
                    closeLoadingDialog();
                    showLoadingDialog();
                    Bundle b = new Bundle();
                    // The URI and display name travel in a Bundle under the keys MUSICURI and
                    // MUSICNAME with message 1009, followed by 1005.
                    b.putString("MUSICURI", mURI.toString());
                    b.putString("MUSICNAME", name);
                    sendMessageToService(1009, b);
                    sendMessageToService(1005);
                } else {
                    // Without a new URI the activity sends 1010 and 1005 instead. If it is
                    // returning from the send flow and was playing before, it also sends 1015 with
                    // arg 1.
                    sendMessageToService(1010);
                    sendMessageToService(1005);
                    if (isBackFromSendFunction) {
                        if (mIsPlayingBeforeSend) {
                            sendMessageToService(1015, 1);
                        }
                    }
                }
            } catch (RemoteException e) {
            }

        }

        public void onServiceDisconnected(ComponentName classname) {
            mPlaybackService = null;
        }
    };

    private View.OnClickListener mBeamButtonListener = new View.OnClickListener() {
        public void onClick(View arg0) {

            // Sends message 1015 with arg 2 to the service before the player manager hands
            // playback to another renderer.
            sendMessageToService(1015, 2);

            LocalPlayerManager.getInstance().playToOtherDMR();

        }
    };

    private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPlayPause();
        }
    };

    private View.OnClickListener mDownloadButtonListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            DownloadManager dm = DownloadManager.getInstance();
            // Reads the manager's current item at click time rather than the cached
            // currentItemInfo. If there is no current item, nothing is queued and no toast is
            // shown.
            ListItemInfo itemInfo = LocalPlayerManager.getInstance().getCurrentPlayingItem(2);
            if (itemInfo != null) {
                dm.addDownloadItem(itemInfo.getDevice(), itemInfo.getItemNode());
                Toast.makeText(MusicPlaybackActivity.this,
                        getResources().getString(R.string.downloading_ticker_emotion),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener mPrevListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Ignored until the service is bound. The loading dialog is reopened and the art
            // cleared so the next track reloads it. When the manager reports there is no previous
            // song, the dialog closes and a toast explains why.
            if (mPlaybackService != null) {
                closeLoadingDialog();
                showLoadingDialog();
                clearCurrentValues();
                if (!LocalPlayerManager.getInstance().startThePrevSong()) {
                    closeLoadingDialog();
                    Toast.makeText(
                            DlnaApplication.getDlnaApplicationContext(),
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.audio_the_first), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    };

    private View.OnClickListener mNextListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Mirrors the previous-button flow, passing true to startTheNextSong and showing the
            // "last" toast when there is no next track.
            if (mPlaybackService != null) {
                closeLoadingDialog();
                showLoadingDialog();
                clearCurrentValues();
                if (!LocalPlayerManager.getInstance().startTheNextSong(true)) {
                    closeLoadingDialog();
                    Toast.makeText(
                            DlnaApplication.getDlnaApplicationContext(),
                            DlnaApplication.getDlnaApplicationContext().getResources()
                                    .getString(R.string.audio_the_last), Toast.LENGTH_SHORT).show();
                }
            }

        }
    };

    private View.OnClickListener mCancelListener = new View.OnClickListener() {
        public void onClick(View v) {

        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
        }

        public void onStartTrackingTouch(SeekBar arg0) {
            mIsTrackingTouch = true;
        }

        // Converts the released thumb position back into a track position. For example, progress
        // 250 with a duration of 200000 gives 50000, which is sent as arg1 of message 1004.
        // mCurrPlayPosition is set at once so the bar doesn't jump back before the next 2007
        // arrives.
        public void onStopTrackingTouch(SeekBar arg0) {
            mIsTrackingTouch = false;
            if (mPlaybackService != null && 0 < mDuration) {
                ResourceNode resourceNode = null;
                String org_flags = "";
                // In CTT mode only, the DLNA org flags of the current item's top-quality resource
                // are read. Their first hex digit decides whether a HEAD request goes out before
                // the seek message.
                if (GlobalVariables.isCTT_MODE()) {

                    ListItemInfo PlayingItem = LocalPlayerManager.getInstance()
                            .getCurrentPlayingItem(2);
                    boolean lrd_flag = false;
                    if (PlayingItem != null) {
                        ItemNode itemNode = PlayingItem.getItemNode();
                        if (itemNode != null) {
                            resourceNode = itemNode.getTopQualityResourceNode();
                            if (resourceNode != null) {
                                org_flags = resourceNode.getDlnaOrgFlags();
                            }
                        }
                    }
                    if (org_flags != "") {
                        // For example, flags starting with "3" give 3 & 0x2 = 2, so lrd_flag is
                        // true. Flags starting with "1" leave it false.
                        int inumber = Integer.parseInt(org_flags.substring(0, 1), 16);
                        if ((inumber & 0x2) == 2) {
                            lrd_flag = true;
                        }
                    }

                    // Ask the server for its available seek range before seeking
                    if (lrd_flag) {
                        try {

                            if (resourceNode != null) {
                                URI myUri = new URI(resourceNode.getURL());
                                HTTPRequest httpReq = new HTTPRequest();
                                httpReq.setMethod("HEAD");
                                httpReq.setHeader("getAvailableSeekRange.dlna.org", 1);
                                httpReq.setHeader("GetContentFeatures.DLNA.ORG", 1);
                                httpReq.setHeader("TransferMode.DLNA.ORG", "Streaming");
                                httpReq.setURI(myUri.getPath());
                                // The request goes to the host and port of the resource URL, with
                                // only the URL path as the request URI.
                                httpReq.post(myUri.getHost(), myUri.getPort());
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }

                }

                int positon = (int)(((float)mSeekBar.getProgress() / PROGRESS_MAX) * mDuration);
                sendMessageToService(1004, positon);
                mCurrPlayPosition = positon;
            }
        }
    };

    /**
     * Chooses the message in this order: unbound gives msg_2; a position of 0 or less gives msg_3;
     * no wifi connection gives msg_2; otherwise the generic message. The dialog cannot be
     * cancelled. It is not shown when the activity is already finishing.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (mPlaybackService != null) {
            if (mCurrPlayPosition <= 0) {
                builder.setMessage(getResources().getString(R.string.play_error_dlg_msg_3));
            } else if (!WifiStateManager.getInstance().isWifiConnected()) {
                builder.setMessage(getResources().getString(R.string.play_error_dlg_msg_2));
            } else {
                builder.setMessage(getResources().getString(R.string.play_error_dlg_msg));
            }
        } else {
            builder.setMessage(getResources().getString(R.string.play_error_dlg_msg_2));
        }
        builder.setTitle(getResources().getString(R.string.common_dialog_title_text_error));
        builder.setCancelable(false);
        builder.setNeutralButton(getResources().getString(R.string.common_dialog_btn_text_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        // OK finishes the activity only when neither the snapshot nor the current
                        // global wifi dialog id is 10000 or 10001.
                        if ((mWifiDialogId != 10000)
                                && (mWifiDialogId != 10001)) {
                            if ((GlobalVariables.getWIFI_DIALOG_ID() != 10000)
                                    && (GlobalVariables.getWIFI_DIALOG_ID() != 10001)) {
                                finish();
                            }
                        }
                    }
                });
        alertDialog = builder.create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    private void closeErrorDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Defers recycling to mBitmapTrashCan. This also makes the art worker's null check pass, so
     * setViewsValues loads new art.
     */
    private void clearCurrentValues() {
        if (mCurrentAlbumImageBitmap != null) {
            mBitmapTrashCan.add(mCurrentAlbumImageBitmap);
            mCurrentAlbumImageBitmap = null;
        }
    }

    /**
     * Picks the item to show: the manager's current item, unless its name is empty or it is null,
     * in which case the cached currentItemInfo is used. A usable new item replaces the cache. It
     * also restores playType and wMode into the playing context when the context reports 0, then
     * starts the art worker.
     */
    private void setViewsValues() {
        setmDuration();
        String durationString = Util.makeTimeString(this, mDuration / 1000);
        mTotalTime.setText(durationString);
        ListItemInfo currentListItem = LocalPlayerManager.getInstance().getCurrentPlayingItem(2);
        int play_type = LocalPlayerManager.getInstance().mPlayingContext.getPlayerType();

        if (currentListItem != null) {
            if ("".equals(currentListItem.getItemName())) {
                currentListItem = currentItemInfo;
            } else {
                currentItemInfo = currentListItem;
            }
        } else if (currentItemInfo != null) {
            currentListItem = currentItemInfo;
        }
        // Writes the type captured at launch back only when bound, the context now reports 0, and
        // the launch type was 2.
        if (mPlaybackService != null && play_type == 0
                && 2 == playType) {
            LocalPlayerManager.getInstance().mPlayingContext.setPlayerType(playType);
        }
        if (currentListItem != null) {
            mTrackName.setText(currentListItem.getItemName());
            setTitle(currentListItem.getItemName());
            mArtistName.setText(currentListItem.getItemNode().getArtist());
            mAlbumName.setText(currentListItem.getItemNode().getAlbum());
        }
        int workmode = LocalPlayerManager.getInstance().getWorkMode();
        if (workmode == 0 && wMode != workmode) {
            LocalPlayerManager.getInstance().mPlayingContext.setWorkMode(wMode);
        }
        final ListItemInfo currentListItemInfo = currentListItem;
        // Skips loading when a bitmap is already set. In mode 1 it first tries the cache file
        // named from the device friendly name, item name and node ID, and otherwise builds the
        // bitmap from the item's icon URI. SHOW_IMAGE is posted even when loading failed, so the
        // default artwork is applied.
        new Thread("get Image") {
            @Override
            public void run() {
                if (mCurrentAlbumImageBitmap == null && currentListItemInfo != null) {
                    String filename = "";
                    if (LocalPlayerManager.getInstance().getWorkMode() == 1) {
                        filename = Util.setCacheFileName(currentListItemInfo.getDevice()
                                .getFriendlyName(), currentListItemInfo.getItemName(),
                                currentListItemInfo.getItemNode().getID());
                        mCurrentAlbumImageBitmap = Util.getBitmapFromCache(MusicPlaybackActivity.this,
                                filename, false);
                    }
                    if (mCurrentAlbumImageBitmap == null) {
                        mCurrentAlbumImageBitmap = Util.creatReflectionBitmapFromUrl(
                                currentListItemInfo.getIconUri(), false);
                    }
                }
                if (mCurrentAlbumImage != null) {
                    mHandler.sendEmptyMessage(SHOW_IMAGE);
                }
            }
        }.start();

    }

    /**
     * Cancelling the loading dialog marks the service as not needed and finishes the activity, so
     * onDestroy stops the service. This does not happen while the global wifi dialog id is 10000
     * or 10001.
     */
    private void showLoadingDialog() {
        showProgressDialog();
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface arg0) {
                if ((GlobalVariables.getWIFI_DIALOG_ID() != 10000)
                        && (GlobalVariables.getWIFI_DIALOG_ID() != 10001)) {
                    mIsNeedKeepService = false;
                    finish();
                }
            }
        });
    }

    private void closeLoadingDialog() {
        closeProgressDialog();
    }

    /**
     * Toggles using the current mIsPlaying: playing sends 1002 then 1006, otherwise 1001 then
     * 1005. The buttons are switched in advance, but mIsPlaying itself only changes when message
     * 2011 reports the new state.
     */
    private void doPlayPause() {
        if (mPlaybackService != null) {
            changePlayPauseButtonImage();
            if (mIsPlaying) {
                sendMessageToService(1002);
                sendMessageToService(1006);
            } else {
                sendMessageToService(1001);
                sendMessageToService(1005);
            }
        }
    }

    /**
     * Shows the state that a toggle is about to produce (the opposite of mIsPlaying).
     * showPlayPauseButtonImage shows the state as it currently is.
     */
    private void changePlayPauseButtonImage() {
        if (mPlaybackService != null) {
            if (mIsPlaying) {
                mPauseButton.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.VISIBLE);
                mIsNeedKeepService = false;
            } else {
                mPauseButton.setVisibility(View.VISIBLE);
                mPlayButton.setVisibility(View.GONE);
                mIsNeedKeepService = true;
            }
        }

    }

    private void showPlayPauseButtonImage() {
        if (mPlaybackService != null) {
            if (mIsPlaying) {
                mPauseButton.setVisibility(View.VISIBLE);
                mPlayButton.setVisibility(View.GONE);
                mIsNeedKeepService = true;
            } else {
                mPauseButton.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.VISIBLE);
                mIsNeedKeepService = false;
            }
        }
    }

    /**
     * Re-inflating the layout discards every view value, so labels, seek bar and play/pause
     * buttons are restored from the stored fields while bound.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.audio_player);
        getViewsAndSetListener();
        int workmode = LocalPlayerManager.getInstance().getWorkMode();
        if (workmode == 0 && wMode != workmode) {
            LocalPlayerManager.getInstance().mPlayingContext.setWorkMode(wMode);
        }

        hideViewsAccordigWorkMode();
        if (mPlaybackService != null) {
            setViewsValues();
            freshProgressBar();
            showPlayPauseButtonImage();
        }
    }

    /**
     * Recycles every bitmap then empties the queue, so each bitmap is recycled at most once
     * through this path.
     */
    private void recycleBitmapInList(ConcurrentLinkedQueue<Bitmap> list) {
        for (Bitmap toClean : list) {
            Util.recycleBitmap(toClean);
        }
        list.clear();
    }

    /**
     * Each sendMessageToService overload is a no-op while unbound and only prints a
     * RemoteException. The int variant puts its value in arg1 with arg2 set to 0, the String
     * variant stores it under the bundle key KEY, and the Bundle variant attaches the bundle as
     * the message data.
     */
    private void sendMessageToService(int what) {
        if (mPlaybackService != null) {
            try {
                Message msg = Message.obtain(null, what);
                mPlaybackService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendMessageToService(int what, int value) {
        if (mPlaybackService != null) {
            try {
                Message msg = Message.obtain(null, what, value, 0);
                mPlaybackService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendMessageToService(int what, String value) {
        if (mPlaybackService != null) {
            try {
                Message msg = Message.obtain(null, what);
                Bundle b = new Bundle();
                b.putString("KEY", value);
                msg.setData(b);
                mPlaybackService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendMessageToService(int what, Bundle b) {
        if (mPlaybackService != null) {
            try {
                Message msg = Message.obtain(null, what);
                msg.setData(b);
                mPlaybackService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private BroadcastReceiver mPlaybackServiceStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The play, pause and play-state-changed actions all toggle through doPlayPause. The
            // next and previous actions repeat the button flows but keep the current album bitmap.
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("com.huawei.android.dlna.playstatechanged")
                        || action.equals("com.huawei.android.dlna.musicservicecommand.pause")
                        || action.equals("com.huawei.android.dlna.musicservicecommand.play")) {
                    doPlayPause();
                } else if (action.equals("com.huawei.android.dlna.musicservicecommand.next")) {
                    if (mPlaybackService != null) {

                        closeLoadingDialog();
                        showLoadingDialog();
                        if (!LocalPlayerManager.getInstance().startTheNextSong(true)) {
                            closeLoadingDialog();
                            Toast.makeText(
                                    MusicPlaybackActivity.this,
                                    getResources().getString(R.string.audio_the_last),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                } else if (action.equals("com.huawei.android.dlna.musicservicecommand.previous")) {
                    Log.e("playerdebug", "PREVIOUS_ACTION");
                    if (mPlaybackService != null) {
                        closeLoadingDialog();
                        showLoadingDialog();
                        if (!LocalPlayerManager.getInstance().startThePrevSong()) {
                            closeLoadingDialog();
                            Toast.makeText(
                                    MusicPlaybackActivity.this,
                                    getResources().getString(R.string.audio_the_first),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                }

            }
        }

    };

    /**
     * Handles replies from the service, which reach it through mClientMessenger. It is created
     * during field initialisation on the main thread, so its cases may update views directly.
     */
    class CommandMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2001:
                    mDuration = msg.arg1;
                    Log.e("durationdebug", "Activity Music Duration=" + mDuration);
                    closeLoadingDialog();
                    // Clearing before setViewsValues lets the art worker load the new track's
                    // image, since the worker skips when a bitmap is still set.
                    clearCurrentValues();
                    setViewsValues();
                    showPlayPauseButtonImage();
                    break;
                // This error dialog is suppressed while any wifi dialog id is set. Case 2005 shows
                // its error dialog unconditionally.
                case 2003:
                    closeLoadingDialog();
                    closeErrorDialog();

                    // Don't show the error dialog while a wifi dialog is pending
                    if ((mWifiDialogId == 0) && (GlobalVariables.getWIFI_DIALOG_ID() == 0)) {
                        showErrorDialog();
                    }
                    break;
                case 2005:
                    closeLoadingDialog();
                    closeErrorDialog();
                    showErrorDialog();
                    break;

                case 2006:
                    // The service's finish request is ignored while a wifi dialog is pending.
                    if (GlobalVariables.getWIFI_DIALOG_ID() <= 0) {
                        finish();
                    }
                    break;
                case 2007:
                    mCurrPlayPosition = msg.arg1;
                    if (!mIsTrackingTouch) {
                        freshProgressBar();
                    }
                    break;
                // The play state arrives as a boolean under the bundle key KEY. It is the only
                // place mIsPlaying changes.
                case 2011:
                    Bundle b = msg.getData();
                    mIsPlaying = b.getBoolean("KEY");
                    showPlayPauseButtonImage();
                    break;
                case 2012:
                    mBuffPosition = msg.arg1;

                    freshProgressBar();
                    break;
                case 2013:
                    setViewsValues();
                    break;
                case 2014:
                    // Unlike 2001, this updates the duration without refreshing the views.
                    mDuration = msg.arg1;
                    break;
                case 2016:
                    // Only arg1 value 2 toggles playback and ends the send flow. Other values are
                    // ignored.
                    if (msg.arg1 == 2) {
                        doPlayPause();
                        isBackFromSendFunction = false;
                    }
                    break;
                case 2017:
                    int iStatusGoTo = msg.arg1;
                    // An arg1 of 1 toggles playback and records that it was playing. Any other
                    // value records that it was not.
                    if (1 == iStatusGoTo) {
                        doPlayPause();
                        mIsPlayingBeforeSend = true;
                    } else {
                        mIsPlayingBeforeSend = false;
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    }

    /**
     * Passed as replyTo in message 1007, so the service knows where to send its 2000-range
     * messages.
     */
    final Messenger	mClientMessenger = new Messenger(new CommandMessageHandler());
    private Messenger mPlaybackService;

    /**
     * Reacts only to removals. It forwards them to mHandler, so the pause and dialog run on the
     * main thread.
     */
    private class DMSChangeListener implements DeviceChangeListener {

        public void deviceAdded(Device dev) {
        }

        public void deviceRemoved(Device dev) {

            // Compares the removed media server's UDN against the device of the cached
            // currentItemInfo, with each part null-checked. Removal of any other server is only
            // logged.
            if (dev != null && dev.isDeviceType("urn:schemas-upnp-org:device:MediaServer:1")) {
                Log.e("hk", "one device is REMOVED!!!!!!,devname=" + dev.getFriendlyName()
                        + dev.getUDN());
                if (currentItemInfo != null && currentItemInfo.getDevice() != null
                        && currentItemInfo.getDevice().getUDN() != null && dev.getUDN() != null
                        && currentItemInfo.getDevice().getUDN().equals(dev.getUDN())) {

                    Message msg = Message.obtain();
                    msg.what = 12;
                    msg.obj = dev;
                    mHandler.sendMessage(msg);
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.mainactivity_menu, menu);
        return true;
    }

    /**
     * Cannot be cancelled. OK only dismisses it, so the activity stays open after its server is
     * gone.
     */
    private void showDMSExitDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getResources().getText(R.string.common_dialog_title_text_error));
        builder.setMessage(id);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        mDMSExitDialog = builder.create();
        mDMSExitDialog.show();
    }

}
