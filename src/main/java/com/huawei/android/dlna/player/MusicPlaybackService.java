package com.huawei.android.dlna.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.player.localplayermanager.LocalPlayerManager;

import java.util.Timer;
import java.util.TimerTask;

import org.cybergarage.upnp.std.av.renderer.AVTransport;

public class MusicPlaybackService extends Service
{

    /**
     * Public intent action names kept with the service's other constants; the methods shown here
     * neither send nor read them.
     */
    public static final String          PLAYSTATE_CHANGED        = "com.huawei.android.dlna.playstatechanged";

    public static final String          PREVIOUS_ACTION          = "com.huawei.android.dlna.musicservicecommand.previous";

    public static final String          NEXT_ACTION              = "com.huawei.android.dlna.musicservicecommand.next";

    public static final String          PLAY_ACTION              = "com.huawei.android.dlna.musicservicecommand.play";

    public static final String          PAUSE_ACTION             = "com.huawei.android.dlna.musicservicecommand.pause";

    private static final String         TAG                      = "MusicPlaybackService";

    /**
     * Commands in the 1000 range travel from clients to mServerMessenger and are dispatched by
     * CommandMessageHandler; integer parameters such as a seek target ride in arg1.
     */
    public static final int             CMSG_PLAY_MUSIC          = 1001;

    public static final int             CMSG_PAUSE_MUSIC         = 1002;

    public static final int             CMSG_STOP_MUSIC          = 1003;

    public static final int             CMSG_SEEK                = 1004;

    public static final int             CMSG_START_GET_PROGRESS  = 1005;

    public static final int             CMSG_STOP_GET_PROGRESS   = 1006;

    public static final int             CMSG_REGISTER_CLIENT     = 1007;

    public static final int             CMSG_UNREGISTER_CLIENT   = 1008;

    /**
     * Both SETURI commands carry the track in the message Bundle under "MUSICURI" and its display
     * name under "MUSICNAME".
     */
    public static final int             CMSG_SETURI_PLAY_MANUALLY = 1009;

    public static final int             CMSG_ACTIVITY_REENTRY    = 1010;

    public static final int             CMSG_REGISTER_PLAYLIST_MANAGER = 1011;

    public static final int             CMSG_UNREGISTER_PLAYLIST_MANAGER = 1012;

    public static final int             CMSG_PLAYLIST_END        = 1013;

    public static final int             CMSG_SETURI_PLAY_AUTO    = 1014;

    /**
     * Codes in the 2000 range go from the service to the UI client or the playlist manager; any
     * integer payload, such as the duration or a position in milliseconds, is placed in arg1.
     */
    public static final int             SMSG_ASYNC_OPEN_COMPLETE = 2001;
    public static final int             SMSG_PLAYBACK_COMPLETE   = 2002;

    public static final int             SMSG_PLAYBACK_ERROR      = 2003;

    public static final int             SMSG_PLAYBACK_SEEK_COMPLETE = 2004;

    public static final int             SMSG_OPEN_ERROR          = 2005;

    public static final int             SMSG_CLOSE_MUSIC_ACTIVITY = 2006;

    public static final int             SMSG_PLAYBACK_PROGRESS   = 2007;

    public static final int             SMSG_AUTOPLAY_FLAG       = 2008;

    public static final int             SMSG_INITIAL_STATUS      = 2009;

    public static final int             SMSG_PLAY_ISINITIALIZED  = 2010;

    public static final int             SMSG_PLAYING_STATE       = 2011;

    public static final int             SMSG_SECONDARY_PROGRESS  = 2012;

    public static final int             SMSG_SHOW_ACTIVITY_INTERFACE = 2013;

    public static final int             SMSG_FILE_DURATION       = 2014;

    public static final int             SMSG_REQUEST_NEXT_SONG   = 2015;

    /**
     * Status request whose arg1 must be one of the two REQUEST_MEDIA_PLAYER_STATUS_FOR_ kinds; the
     * reply uses the matching SMSG_RETURN_ code with a MEDIA_PLAYER_STATUS_ value in arg1.
     */
    public static final int             CMSG_REQUEST_MEDIA_PLAYER_STATUS = 1015;
    
    public static final int             SMSG_RETURN_MEDIA_PLAYER_STATUS_FOR_BACK_FROM_BEAM = 2016;
    
    public static final int             SMSG_RETURN_MEDIA_PLAYER_STATUS_FOR_GO_TO_BEAM = 2017;
    
    public static final int             REQUEST_MEDIA_PLAYER_STATUS_FOR_BACK_FROM_BEAM = 1;
    
    public static final int             REQUEST_MEDIA_PLAYER_STATUS_FOR_GO_TO_BEAM = 2;
    
    public static final int             MEDIA_PLAYER_STATUS_PLAYING = 1;
    
    public static final int             MEDIA_PLAYER_STATUS_NOPLAYING = 2;

    /**
     * Message code for the internal mHandler only, used to show the loading-timeout toast on the
     * handler's thread rather than on the timer thread.
     */
    public static final int             SHOW_TOAST               = 1;

    /**
     * Divisor that turns a buffering percentage into milliseconds of buffered media.
     */
    private static final int            PERCENT                  = 100;

    /**
     * Notification id passed to startForeground, so each call replaces the same status bar entry.
     */
    public static final int             MUSIC_PLAYER_NOTIFICATION_ID = 10086;

    /**
     * Prepare timeout in milliseconds, 10 seconds; openFileAsync uses 30 seconds instead when
     * GlobalVariables reports CTT mode.
     */
    public static final long TIMEOUT_DELAY = 10000;
    
    /**
     * Exposed only through its accessors; the command handler and the error paths read the
     * separate mIsAutoPlay field instead.
     */
    private boolean isAutoPlay = false;
    
    private int seekSecondaryProgress;
    
    /**
     * Last position read by getCurrentPosition, in milliseconds, and reset to 0 each time a new
     * file is opened.
     */
    private int palyPosition;
    /**
     * Service-side playing state; setIsPlayingFlag is the route for changing it so the UI client
     * is told at the same time.
     */
    private boolean mIsPlayingFlag = false;
        
    public boolean isAutoPlay()
        {
            return isAutoPlay;
        }

        public void setAutoPlay(boolean isAutoPlay)
        {
            this.isAutoPlay = isAutoPlay;
        }

    /**
     * Timer that runs the prepare-timeout task; openFileAsync cancels any earlier one and creates
     * a new timer for each open.
     */
    private Timer mTimer;
    public Timer getmTimer()
        {
            return mTimer;
        }

    public String getmFileToPlay()
        {
            return mFileToPlay;
        }

        public String getmFileName()
        {
            return mFileName;
        }

        public void setmFileName(String mFileName)
        {
            this.mFileName = mFileName;
        }

        /**
         * URI last passed to openFileAsync; the server-died retry reopens it, and stop() clears it
         * to null.
         */
        private String mFileToPlay;

    /**
     * Track name shown in the status bar notification; set from the SETURI commands and cleared by
     * stop().
     */
    private String mFileName;
    
    /**
     * Loop condition for SendProgressThread; clearing it lets the running thread exit after its
     * current half-second sleep.
     */
    private boolean mShouldSendProgress = false;

    // Define the work thread for sending user this music's progress every half second
    private Thread mProgressThread;

    // Store the Messenger from the UI, which is the target of this service
    // messages
    private Messenger mClientMessenger;
    
    // third control play messenger.
    private Messenger mPlayListMessenger;

    /**
     * Stored only through these accessors; the buffering listener keeps its own value in
     * mSecondaryProgress.
     */
    public int getseekSecondaryProgress()
        {
            return seekSecondaryProgress;
        }

        public void setseekSecondaryProgress(int seekValve)
        {
            this.seekSecondaryProgress = seekValve;
        }

    public int getPalyPosition()
        {
            return palyPosition;
        }

        public void setPalyPosition(int palyPosition)
        {
            this.palyPosition = palyPosition;
        }

    // Define the Messenger which the UI will send message to
    final Messenger               mServerMessenger          = new Messenger(new CommandMessageHandler());


    /**
     * Obtained only when the SDK level is above 7, so it stays null on older platforms.
     */
    private AudioManager          mAudioManager;

    /**
     * Built once in onCreate through getOnAudioFocusChangeListener and passed both when requesting
     * and when abandoning focus.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    private int                   mSDKVersion;


    /**
     * Handles client commands one at a time in arrival order, so the shared fields it changes are
     * never touched concurrently by two commands.
     */
    class CommandMessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case CMSG_PLAY_MUSIC:
                    start();
                    break;

                case CMSG_PAUSE_MUSIC:
                    pause();
                    break;

                case CMSG_STOP_MUSIC:
                    // Goes through mMusicServiceSelf to make it explicit that the service's stop()
                    // runs, which resets the player, clears the file and removes the notification.
                    mMusicServiceSelf.stop();
                    break;

                case CMSG_SEEK:
                    // Seek target in milliseconds, handed straight to MediaPlayer.seekTo; it is
                    // ignored while no file is prepared.
                    int position = msg.arg1;
                    seek(position);
                    break;

                case CMSG_START_GET_PROGRESS:
                    // The null check keeps a second start request from launching a duplicate
                    // reporter thread.
                    if (mProgressThread == null)
                    {
                        mShouldSendProgress = true;
                        mProgressThread = new SendProgressThread();
                        mProgressThread.setName("Progress Reporter");
                        mProgressThread.start();
                    }
                    break;

                case CMSG_STOP_GET_PROGRESS:
                    // Clearing the flag ends the running thread on its next loop check, and
                    // dropping the reference lets a later start request create a fresh thread.
                    mShouldSendProgress = false;
                    mProgressThread = null;
                    break;

                case CMSG_REGISTER_CLIENT:
                    // The client passes its own Messenger as replyTo; only one UI client is kept,
                    // so a new registration replaces the previous one.
                    mClientMessenger = msg.replyTo;
                    // Resends the current playing state right away so a newly bound UI shows the
                    // correct play/pause state.
                    setIsPlayingFlag(mIsPlayingFlag);
                    break;

                case CMSG_UNREGISTER_CLIENT:
                    mClientMessenger = null;
                    break;

                case CMSG_SETURI_PLAY_MANUALLY:
                    // A manual selection sends open and playback errors to the UI instead of
                    // asking the playlist manager for the next song.
                    mIsAutoPlay = false;
                    // Zero duration until onPrepared stores the real one, so buffering updates for
                    // the new track report 0 ms buffered.
                    mDuration = 0;
                    Bundle b = msg.getData();
                    String musicUri = b.getString("MUSICURI");
                    setmFileName(b.getString("MUSICNAME"));
                    // Returns before the media is ready; onPrepared, onError or the timeout task
                    // later reports the result.
                    openFileAsync(musicUri);
                    // The manual path also makes sure progress reporting is running, which the
                    // automatic path below leaves as it is.
                    if (mProgressThread == null)
                    {
                        mShouldSendProgress = true;
                        mProgressThread = new SendProgressThread();
                        mProgressThread.setName("Progress Reporter");
                        mProgressThread.start();
                    }
                    break;

                case CMSG_ACTIVITY_REENTRY:
                    // to update UI Duration, seek value, play status
                    if (isInitialized() && (mMediaPlayer != null))
                    {
                        // update UI duration value
                        sendMessageToClient(SMSG_FILE_DURATION, mMediaPlayer.getDuration());
                        sendMessageToClient(SMSG_SHOW_ACTIVITY_INTERFACE);
                         // update UI secondary progress value
                        sendMessageToClient(SMSG_SECONDARY_PROGRESS, mSecondaryProgress);
                    }else 
                    {
                        // close activity
                        sendMessageToClient(SMSG_CLOSE_MUSIC_ACTIVITY);
                    }

                    break;

                case CMSG_REGISTER_PLAYLIST_MANAGER:
                    // The playlist manager registers separately from the UI and receives
                    // completion and next-song requests through this Messenger.
                    mPlayListMessenger = msg.replyTo;
                    break;

                case CMSG_UNREGISTER_PLAYLIST_MANAGER:
                    mPlayListMessenger = null;
                    break;

                case CMSG_PLAYLIST_END:
                    // The toast needs a looper thread, which this handler provides; after it the
                    // UI is closed and playback is stopped.
                    Toast.makeText(
                            DlnaApplication.getDlnaApplicationContext(),
                            DlnaApplication.getDlnaApplicationContext().getResources().getString(R.string.audio_the_last),
                            Toast.LENGTH_SHORT).show();
                    sendMessageToClient(SMSG_CLOSE_MUSIC_ACTIVITY);
                    mMusicServiceSelf.stop();
                    break;

                case CMSG_SETURI_PLAY_AUTO:
                    // Automatic advance: failures on this track ask the playlist manager for the
                    // next song rather than showing an error.
                    mIsAutoPlay = true;
                    mDuration = 0;
                    b = msg.getData();
                    musicUri = b.getString("MUSICURI");
                    setmFileName(b.getString("MUSICNAME"));
                    openFileAsync(musicUri);
                    break;

                case CMSG_REQUEST_MEDIA_PLAYER_STATUS:
                    int iKind = msg.arg1;
                    switch (iKind)
                    {
                        case REQUEST_MEDIA_PLAYER_STATUS_FOR_BACK_FROM_BEAM:
                            // isPlaying() is true only when both the service flag and the player
                            // agree, so a paused or unprepared player answers NOPLAYING.
                            if (isPlaying()) {
                                sendMessageToClient(SMSG_RETURN_MEDIA_PLAYER_STATUS_FOR_BACK_FROM_BEAM, MEDIA_PLAYER_STATUS_PLAYING);
                            } else {
                                sendMessageToClient(SMSG_RETURN_MEDIA_PLAYER_STATUS_FOR_BACK_FROM_BEAM, MEDIA_PLAYER_STATUS_NOPLAYING);
                            }
                            
                            break;
                        case REQUEST_MEDIA_PLAYER_STATUS_FOR_GO_TO_BEAM:
                            if (isPlaying()) {
                                sendMessageToClient(SMSG_RETURN_MEDIA_PLAYER_STATUS_FOR_GO_TO_BEAM, MEDIA_PLAYER_STATUS_PLAYING);
                            } else {
                                sendMessageToClient(SMSG_RETURN_MEDIA_PLAYER_STATUS_FOR_GO_TO_BEAM, MEDIA_PLAYER_STATUS_NOPLAYING);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    // Unknown codes fall through to the base Handler, which does nothing with
                    // them.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Single point for changing the playing state, so the UI client is always sent
     * SMSG_PLAYING_STATE with the new value.
     */
    private void setIsPlayingFlag(boolean newState)
    {
        mIsPlayingFlag = newState;
        // sync the play state to the client
        sendIsPlayingToClient();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The player exists from creation on, so later methods call it without null checks; it is
        // replaced when released after a server death or a timeout.
        mMediaPlayer = new MediaPlayer();
        setAllListeners();

        mSDKVersion = android.os.Build.VERSION.SDK_INT;
        // initialize the mAudioManager
        if (mSDKVersion > 7) {
            mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            getOnAudioFocusChangeListener();
        }
    }

    /**
     * Must be called again on every new MediaPlayer instance, because the listeners belong to the
     * instance and not to the service.
     */
    private void setAllListeners()
    {
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        mMediaPlayer.setOnInfoListener(mOnInfoListener);
    }

    @Override
    public void onDestroy()
    {
        // Stops the progress thread first so it does not query a player that is about to be
        // released.
        mShouldSendProgress = false;
        super.onDestroy();
        stop();
        // Cancelling the timer drops a pending timeout task, which would otherwise stop and
        // release the player after the service is gone.
        if (mTimerTask != null && mTimer != null)
        {
            mTimerTask.cancel();
            mTimer.purge();
            mTimer.cancel();
        }
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
        }
        
        // Must name the same receiver component that start() registered, or unregistering would
        // not match it.
        ComponentName mbCN = new ComponentName("com.huawei.android.dlna",MusicButtonIntentReceiver.class.getName());
        if(mAudioManager != null && mbCN != null)
        {
            mAudioManager.unregisterMediaButtonEventReceiver(mbCN);
        }

        if ((mSDKVersion > 7) && (mAudioManager != null)) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    /**
     * Clients communicate only through the returned Messenger binder, so the service exposes no
     * direct method calls over the binding.
     */
    public IBinder onBind(Intent intent)
    {
        return mServerMessenger.getBinder();
    }


    /**
     * Lets inner and anonymous classes call the service's own start() and stop() explicitly.
     */
    private MusicPlaybackService mMusicServiceSelf         = this;

    /**
     * True only between a successful prepare and the next reset, stop, open or player failure;
     * player calls that need a prepared state are skipped while false.
     */
    private boolean               mIsInitialized          = false;



    /**
     * Runs once prepareAsync finishes: marks the player usable, cancels the prepare timeout,
     * starts playback and sends the duration in milliseconds to the UI as
     * SMSG_ASYNC_OPEN_COMPLETE.
     */
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

                                                                public void onPrepared(MediaPlayer mediaplayer)
                                                                {
                                                                    setIsInitialized(true);
                                                                    setIsPlayingFlag(true);
                                                                    // The timeout must be cancelled here, or after
                                                                    // TIMEOUT_DELAY it would stop and release a player
                                                                    // that is already playing.
                                                                    if (mTimerTask != null && mTimer != null)
                                                                    {
                                                                        mTimerTask.cancel();
                                                                        mTimer.purge();
                                                                        mTimer.cancel();
                                                                    }
                                                                    // start() still checks the phone call state, so a
                                                                    // track prepared during a call is loaded but does
                                                                    // not begin playing.
                                                                    mMusicServiceSelf.start();
                                                                    mDuration = mediaplayer.getDuration();
                                                                    sendMessageToClient(SMSG_ASYNC_OPEN_COMPLETE,mDuration);
                                                                }
                                                            };


    /**
     * Returns true so MediaPlayer treats the error as handled and does not also call the
     * completion listener, which would wrongly report the track as finished.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener  = new MediaPlayer.OnErrorListener() {

                                                                public boolean onError(MediaPlayer mediaplayer,
                                                                        int what, int extra)
                                                                {
                                                                    Log.e(TAG, "onError():what="+what+" ,extra="+extra);
                                                                    hideNotificationInStatusBar();
                                                                    setIsPlayingFlag(false);
                                                                    // Stops the prepare timeout so it cannot also fire
                                                                    // and close the activity while the error is being
                                                                    // handled here.
                                                                    if (mTimerTask != null && mTimer != null)
                                                                    {
                                                                        mTimerTask.cancel();
                                                                        mTimer.purge();
                                                                        mTimer.cancel();
                                                                    }
                                                                    // A dead media server leaves this player unusable,
                                                                    // so it is released, replaced with a new
                                                                    // listener-wired instance, and the same URI is
                                                                    // opened again.
                                                                    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                                                                        // try again
                                                                        Log.e("dlnadebug","MediaPlayer.MEDIA_ERROR_SERVER_DIED,openFileAsync again!");
                                                                        mediaplayer.release();
                                                                        setIsInitialized(false);
                                                                        mMediaPlayer = new MediaPlayer();
                                                                        setAllListeners();
                                                                        openFileAsync(mFileToPlay);
                                                                    } else {
                                                                        // For an automatic playlist track the error is
                                                                        // reported as a request to skip ahead; a manually
                                                                        // chosen track shows an error in the UI instead.
                                                                        if(mIsAutoPlay){
                                                                            sendMessageToPlayManager(SMSG_REQUEST_NEXT_SONG);
                                                                        }else {
                                                                            Log.e("dlnadebug","onError other error!, before MSG_PLAYBACK_ERROR: errcode="+what);
                                                                            sendMessageToClient(SMSG_PLAYBACK_ERROR);
                                                                        }
                                                                    }

                                                                    return true;
                                                                }
                                                            };

    /**
     * Fires after seekTo finishes, so the UI can stop showing the seek as pending.
     */
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

                                                                public void onSeekComplete(
                                                                        MediaPlayer mediaplayer)
                                                                {
                                                                    sendMessageToClient(SMSG_PLAYBACK_SEEK_COMPLETE);
                                                                }
                                                            };


    /**
     * Track completion is reported only to the playlist manager, which decides whether to send the
     * next URI or CMSG_PLAYLIST_END.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

                                                                public void onCompletion(
                                                                        MediaPlayer mediaplayer)
                                                                {

                                                                    if(mPlayListMessenger != null) {
                                                                        sendMessageToPlayManager(SMSG_PLAYBACK_COMPLETE);
                                                                    }
                                                                }
                                                            };


    /**
     * Converts the buffering percentage into milliseconds, for example a 200000 ms track at 35
     * percent gives 200000 * 35 / 100 = 70000; the product stays within int range for durations up
     * to about 21474836 ms.
     */
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

                                                                        public void onBufferingUpdate(
                                                                                MediaPlayer mp,
                                                                                int percent)
                                                                        {

                                                                            // A negative duration, as MediaPlayer returns when
                                                                            // the length is unknown, reports 0 ms buffered
                                                                            // instead of a negative value.
                                                                            if (mDuration >= 0)
                                                                            {
                                                                                // Secondary Progress
                                                                                mSecondaryProgress = (mDuration * percent)
                                                                                        / PERCENT;
                                                                                sendMessageToClient(SMSG_SECONDARY_PROGRESS,
                                                                                        mSecondaryProgress);
                                                                            }
                                                                            else
                                                                            {
                                                                                sendMessageToClient(
                                                                                        SMSG_SECONDARY_PROGRESS,
                                                                                        0);
                                                                            }
                                                                        }
                                                                    };


    /**
     * Returning false marks info events as not handled by this service.
     */
    private MediaPlayer.OnInfoListener mOnInfoListener    = new MediaPlayer.OnInfoListener() {


                                                                public boolean onInfo(MediaPlayer mp,
                                                                        int what, int extra)
                                                                {
                                                                    return false;
                                                                }
                                                            };


    /**
     * Track length in milliseconds from the last successful prepare; set to 0 by both SETURI
     * commands before each open.
     */
    private int                   mDuration;

    /**
     * Last buffered position in milliseconds, resent to the activity when it reenters.
     */
    private int                   mSecondaryProgress;

    private MediaPlayer mMediaPlayer;
    private TimerTask             mTimerTask;

    /**
     * Chooses where open and playback errors go: true asks the playlist manager for the next song,
     * false sends an error to the UI.
     */
    private boolean mIsAutoPlay = false;
    
    /**
     * Created on the service's thread, so the toast sent from the timer thread is shown on a
     * thread with a looper.
     */
    private Handler               mHandler                = new Handler() {

                                                                public void handleMessage(Message msg)
                                                                {
                                                                    super.handleMessage(msg);
                                                                    switch (msg.what)
                                                                    {
                                                                        case SHOW_TOAST:
                                                                            Toast
                                                                                    .makeText(
                                                                                            DlnaApplication
                                                                                                    .getDlnaApplicationContext(),
                                                                                            DlnaApplication
                                                                                                    .getDlnaApplicationContext()
                                                                                                    .getResources()
                                                                                                    .getString(
                                                                                                            R.string.audio_loading_time_out),
                                                                                            Toast.LENGTH_SHORT)
                                                                                    .show();
                                                                            break;
                                                                    }
                                                                }
                                                            };

    /**
     * Precondition: mMediaPlayer holds a live instance with listeners attached; the result arrives
     * later through onPrepared, onError or the timeout task.
     */
    public void openFileAsync(String fileToPlay)
    {

        mFileToPlay = fileToPlay;
        setPalyPosition(0);
        try
        {
            // stop() is only called on a prepared player; reset() below then returns the player to
            // the idle state whatever state it was in, which setDataSource requires.
            if (isInitialized())
            {
                mMediaPlayer.stop();
            }
            setIsInitialized(false);
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(fileToPlay);
            // The stream type has to be chosen before preparing, so the track plays on the music
            // volume stream.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.prepareAsync();
            // give up and close the player if preparing takes too long
            mTimerTask = new TimerTask() {
                
                public void run()
                {
                    mMusicServiceSelf.stop();
                    mMediaPlayer.release();
                    setIsPlayingFlag(false);
                    mMediaPlayer = new MediaPlayer();
                    setAllListeners();
                    sendMessageToClient(SMSG_CLOSE_MUSIC_ACTIVITY);
                    mHandler.sendEmptyMessage(SHOW_TOAST);
                }
            };
            // Cancelling the old timer also discards any timeout still pending from a previous
            // open, so only the newest open can time out.
            if (mTimer != null)
            {
                mTimer.cancel();
                mTimer = null;
            }
            mTimer = new Timer("preparedTimeOut");
            if (GlobalVariables.isCTT_MODE()) {
                mTimer.schedule(mTimerTask, 30 * 1000);
            } else {
                mTimer.schedule(mTimerTask, MusicPlaybackService.TIMEOUT_DELAY);
            }
        }
        catch (Exception e1)
        {
            // Error Occurred Handle here
            if(mIsAutoPlay) {
                sendMessageToPlayManager(SMSG_REQUEST_NEXT_SONG);
            }else {
                Log.e("dlnadebug","in openFileAsync before send MSG_OPEN_ERROR");
                sendMessageToClient(SMSG_OPEN_ERROR);
            }
        }
    }

    /**
     * Returns the position in milliseconds, or -1 when no file is prepared or the player rejects
     * the call; a good value is also cached through setPalyPosition.
     */
    public int getCurrentPosition()
    {
        int result = -1;
        if (isInitialized())
        {
            try
            {
               result = mMediaPlayer.getCurrentPosition();
                setPalyPosition(result);
            }
            catch (Exception e)
            {
                result = -1;
            }
        }
        else
        {
            result = -1;
        }
        return result;
    }

     /**
      * Does nothing while a phone call is ringing or active, or before a file has prepared.
      */
     public void start()
     {
         TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
         if(telManager.getCallState()!= TelephonyManager.CALL_STATE_IDLE)
         {
             Log.e(TAG, "play phone is not idle so not play");
         }
         else if (isInitialized())
         {
            // Requests full audio focus on the music stream so the focus listener receives later
            // loss and gain changes.
            if (mSDKVersion > 7) {
                mAudioManager.requestAudioFocus(mAudioFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN); 
            }
 
            // Registers the receiver component so headset and media buttons are routed to
            // MusicButtonIntentReceiver while this service plays.
            ComponentName mbCN = new ComponentName("com.huawei.android.dlna",MusicButtonIntentReceiver.class.getName());
            mAudioManager.registerMediaButtonEventReceiver(mbCN);
            try{
                mMediaPlayer.start();
                setIsPlayingFlag(true);
            }catch(IllegalStateException e){
                mMediaPlayer.reset();
                setIsInitialized(false);
                return;
            }
            // Reports PLAYING as the UPnP AV transport state so DLNA controllers see that playback
            // started.
            AVTransport.updateAndNotifyTransportState("PLAYING");
            showNotificationInStatusBar();
         }
     }

     /**
      * Puts the service in the foreground with an ongoing notification that cannot be cleared and
      * that opens MusicPlaybackActivity when tapped.
      */
     public void showNotificationInStatusBar()
       {
           // Show Status bar Notification
           RemoteViews rvMusicPlayer = new RemoteViews(getPackageName(),
                   R.layout.audio_player_statusbar);
           rvMusicPlayer.setImageViewResource(R.id.icon, R.drawable.stat_notify_musicplayer);
           rvMusicPlayer.setTextViewText(R.id.artistalbum, mFileName);
           rvMusicPlayer.setTextViewText(R.id.trackname, getResources().getString(
                   R.string.audio_statebar_notification));


           Intent SMR_MusicPlaybackActivity = new Intent(DlnaApplication.getDlnaApplicationContext(),MusicPlaybackActivity.class);

           // CLEAR_TOP reuses an existing MusicPlaybackActivity from the back stack instead of
           // stacking a new copy above it.
           SMR_MusicPlaybackActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           Notification notification = new Notification();
           notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
           notification.icon = R.drawable.stat_notify_musicplayer;

           notification.contentIntent = PendingIntent.getActivity(MusicPlaybackService.this, 0,
                   SMR_MusicPlaybackActivity, 0);
           notification.setLatestEventInfo(MusicPlaybackService.this, getResources().getString(
                   R.string.audio_statebar_notification), mFileName, PendingIntent
                   .getActivity(MusicPlaybackService.this, 0, SMR_MusicPlaybackActivity, 0));
           NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
           // Starting the foreground both shows the notification and keeps the service in the
           // foreground while music plays.
           startForeground(MUSIC_PLAYER_NOTIFICATION_ID,notification);
       }

     /**
      * Leaves the foreground and removes the notification, which pause, stop and the error path
      * all rely on.
      */
     public void hideNotificationInStatusBar()
         {
             stopForeground(true);
         }

     /**
      * Safe to call in any state: it resets a prepared player, then always clears the flags, the
      * file URI and name, and the notification.
      */
     public void stop()
     {
         if (isInitialized())
         {
             // The IllegalStateException is ignored because reset() right after it returns the
             // player to idle whatever its state.
             try
             {
                 mMediaPlayer.stop();
             }
             catch (IllegalStateException e)
             {
             }
             
             mMediaPlayer.reset();
             stopForeground(false);
         }
         setIsInitialized(false);
         setIsPlayingFlag(false);
         // Clearing the URI and name means a later reopen needs a new SETURI command.
         mFileToPlay = null;
         mFileName = null;
         hideNotificationInStatusBar();
     }

     /**
      * Acts only while actually playing; a failed pause resets the player and marks it unprepared.
      */
     public void pause()
     {
         if (isInitialized() && mMediaPlayer.isPlaying())
         {
            try{
                mMediaPlayer.pause();
                setIsPlayingFlag(false);
            }catch(IllegalStateException e){
                mMediaPlayer.reset();
                setIsInitialized(false);
            }
            // Dropping the notification also takes the service out of the foreground while paused.
            hideNotificationInStatusBar();
         }
     }

        /**
         * Checks the service flag before asking the player, so an unprepared or failed player
         * reports false even if its own state says otherwise.
         */
        public boolean isPlaying()
        {
            return mIsPlayingFlag ? mMediaPlayer.isPlaying() : false;
        }

        /**
         * Position in milliseconds; completion arrives asynchronously through onSeekComplete, and
         * a wrong-state failure resets the player.
         */
        public void seek(int pos)
        {
            if (isInitialized())
            {
                try
                {
                    mMediaPlayer.seekTo(pos);
                }
                catch (IllegalStateException e)
                {
                    mMediaPlayer.reset();
                    setIsInitialized(false);
                }
            }
        }

    private boolean isInitialized()
    {
        return mIsInitialized;
    }

    private void setIsInitialized(boolean isInitialized)
    {
        mIsInitialized = isInitialized;
    }

    // A private thread to get player progress every half second
    class SendProgressThread extends Thread
    {

        @Override
        public void run()
        {
            super.run();

            try
            {
                // The flag is read on each pass, so clearing it stops the loop after at most one
                // more 500 ms sleep.
                while (mShouldSendProgress)
                {
                    if (mMediaPlayer != null)
                    {
                        if (isInitialized())
                        {
                            sendMessageToClient(SMSG_PLAYBACK_PROGRESS,
                                    mMediaPlayer.getCurrentPosition());
                        }
                        Thread.sleep(500);
                    }

                }

            }
            catch (IllegalStateException e)
            {
                try
                {
                    mMediaPlayer.reset();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                setIsInitialized(false);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * All client sends are no-ops while no UI is registered; a RemoteException from a client
     * process that has died is only printed.
     */
    private void sendMessageToClient(int what) {
        if (mClientMessenger != null) {
            try {
                Message msg;
                msg = Message.obtain(null, what);
                mClientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Send boolean type message to client
    private void sendMessageToClient(int what, boolean value) {
        if (mClientMessenger != null) {
            try {
                Message msg;
                msg = Message.obtain(null, what);
                Bundle b = new Bundle();
                b.putBoolean("KEY", value);
                msg.setData(b);
                mClientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Send integer type message to client
    private void sendMessageToClient(int what, int value) {
        if (mClientMessenger != null) {
            try {
                Message msg;
                msg = Message.obtain(null, what, value, 0);
                mClientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void sendIsPlayingToClient()
    {
        sendMessageToClient(SMSG_PLAYING_STATE, mIsPlayingFlag);
    }

    private void sendIsInitialToClient()
    {
        sendMessageToClient(SMSG_PLAY_ISINITIALIZED, mIsInitialized);
    }

    /**
     * Same pattern as the client sends, but targets the playlist manager registered with
     * CMSG_REGISTER_PLAYLIST_MANAGER.
     */
    private void sendMessageToPlayManager(int what) {
        if (mPlayListMessenger != null) {
            try {
                Message msg;
                msg = Message.obtain(null, what);
                mPlayListMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the focus listener stored in mAudioFocusListener; onCreate calls it only on SDK
     * levels above 7.
     */
    private void getOnAudioFocusChangeListener() {

        mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {

                // A temporary loss pauses playback and remembers the pause, so a later focus gain
                // resumes it; in work mode 2 the LocalPlayerManager is told before the pause.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying()) {
                        if(LocalPlayerManager.getInstance().getWorkMode() == 2){
                            LocalPlayerManager.getInstance().notifyForPauseByUI();
                        }
                        mPausedByTransientLossOfFocus = true;
                        pause();
                    }
                    break;
                // A permanent loss clears the remembered pause so playback does not resume on a
                // later gain; in work mode 2 the service stops fully and the break leaves the flag
                // as it was.
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (isPlaying()){
                        if(LocalPlayerManager.getInstance().getWorkMode() == 2){
                            mMusicServiceSelf.stop();
                            break;
                        }
                        mPausedByTransientLossOfFocus = false;
                        pause();
                    }
                    break;
                // Resumes only if the service paused itself for a temporary loss; start() still
                // checks call state and the prepared flag.
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (!isPlaying() && mPausedByTransientLossOfFocus) {
                          mPausedByTransientLossOfFocus = false;
                          start();
                    }
                    break;
                default:
                    break;
                }
            }
        };
    }
    /**
     * Set only by the focus listener to tell a pause forced by a temporary focus loss from a pause
     * the user chose.
     */
    private boolean mPausedByTransientLossOfFocus;
}
