/*
 * Coordinates local playback of media that is either picked on this device (MODE_DMP) or pushed by
 * a remote controller and reported back through the renderer's AVTransport service (MODE_DMR).
 * Callers first fill the to-play context through the setters and setListItemInfoList, then call
 * play. play checks whether the controller's IP is authorized and whether playback conflicts; if
 * either needs confirming it opens a dialog, otherwise it reuses the running player or starts a
 * player activity, moving the to-play context into the playing context and clearing it. Renderer
 * commands enter through performOnCommandListener, which filters them by work mode and call state
 * and forwards them to registered video or image listeners. Music goes instead to a bound playback
 * service over Messenger messages, whose replies arrive on a main-looper handler that advances to
 * the next song; one shared instance comes from getInstance.
 */
package com.huawei.android.dlna.player.localplayermanager;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.downloader.DownloadManager;
import com.huawei.android.dlna.downloader.MimeTypeTable;
import com.huawei.android.dlna.player.MusicPlaybackActivity;
import com.huawei.android.dlna.player.MusicPlaybackService;
import com.huawei.android.dlna.player.VideoPlayer;
import com.huawei.android.dlna.player.ViewPhotoActivity;
import com.huawei.android.dlna.player.remoteplayermanager.RemotePlayerManager;
import com.huawei.android.dlna.ui.DMRActivity;
import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.ListItemInfo;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.std.av.renderer.AVTransport;
import org.cybergarage.upnp.std.av.renderer.MediaRenderer;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;

public class LocalPlayerManager {
    private static final String TAG = "LocalPlayerManager";
    /**
     * Shared instance, created lazily by getInstance and dropped by destroyInstance; it is read
     * and written only inside those two synchronized static methods.
     */
    private static LocalPlayerManager mPMR = null;
    /**
     * Messenger to the bound music playback service. It is set in onServiceConnected and set back
     * to null on disconnect or unbind; every send path checks it first, so music messages are
     * dropped silently while no service is bound.
     */
    private Messenger mPlaybackService;

    /**
     * Stop types passed with the stop command.
     * STOP_LOCAL : Stop from local
     * STOP_REMOTE : Stop from remote
     * STOP_REPLAY : Stop for replay a new media
     */
    public static final String STOP_TYPE = "command_stop_type";
    public static final String STOP_LOCAL = "stop_from_local";
    public static final String STOP_REMOTE = "stop_from_remote";
    /**
     * A stop of this type is the only one after which postPerformOnCommand also unbinds the music
     * service.
     */
    public static final String STOP_REPLAY = "stop_replay";

    /**
     * Player types kept in a PlaybackContext; TYPE_NO is what the reset methods store, and
     * runPlayer only logs an error for it.
     */
    public static final int TYPE_NO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_MUSIC = 2;
    public static final int TYPE_IMAGE = 3;

    /**
     * following is for intent's key words in starting activity.
     */

    public static final String KEY_INTENT_MEDIA_URI = "intent_media_uri";
    public static final String KEY_INTENT_MEDIA_POS = "intent_media_pos";
    public static final String KEY_MEDIA_MIMI_TYPE = "media_mime_type";
    public static final String PLAY_REMOTE_MEDIA = "play_remote_media";
    public static final String REQUEST_OTHER_PLAYER_ACTION = "request_other_player";
    /**
     * A DMS UDN of this length or shorter is replaced by "unknown" in continuePlayer and in the
     * DMR image branch of runPlayer, so the empty UDN left by a reset becomes "unknown" there; the
     * DMP image branch passes the UDN unchanged.
     */
    private static final int DMS_NAME_LEN = 2;

    /**
     * Work modes; only MODE_DMR makes the UI notifications reach AVTransport, and outside it pause
     * and seek commands are dropped.
     */
    public static final int MODE_NO = 0;
    public static final int MODE_DMP = 1;
    public static final int MODE_DMR = 2;

    /**
     * Command codes accepted by performOnCommandListener and passed on to
     * OnCommandListener.onCommand; commandToString gives each one's name.
     */
    public static final int COMMAND_SETAVTURI = 0;
    public static final int COMMAND_PLAY = 1;
    public static final int COMMAND_PAUSE = 2;
    public static final int COMMAND_STOP = 3;
    public static final int COMMAND_NEXT = 4;
    public static final int COMMAND_PREV = 5;
    public static final int COMMAND_GETPOSITION = 6;
    public static final int COMMAND_SEEK = 7;
    public static final int COMMAND_SETURI_PLAY = 8;

    /**
     * below three variables stand for three playback contexts
     * mPlayingContext : current the playing player's context
     * mToPlayContext : the next to play player
     * mMusicBgContext : current background playing music's context
     */
    public PlaybackContext mPlayingContext = null;
    /**
     * Filled piecewise by the public setters before play; switchPlaybackContext moves it into
     * mPlayingContext and then resets it.
     */
    public PlaybackContext mToPlayContext = null;
    public PlaybackContext mMusicBgContext = null;

    /**
     * below three variables stand for three managers
     * mAuthMgr : the class is made to manager the authorization issue
     * mConflictMgr :the class is made to manager the conflict issue
     * mPlayListMgr :the class is made to manager the play list
     */
    public AuthorizationManager mAuthMgr = null;
    /**
     * checkConflict results 1 and 2 both count as a conflict in needConfirmDialogRun, and 0 as
     * none.
     */
    public ConflictManager mConflictMgr = null;

    /**
     * Receives this manager in its constructor, unlike the other two managers.
     */
    public PlayListManager mPlayListMgr = null;

    // bound state of the background music playback service
    private boolean mMusicServiceBound = false;
    // command listeners of the video and image players
    private ArrayList<OnCommandListener> mCommandListeners = new ArrayList<LocalPlayerManager.OnCommandListener>();

    /**
     * Public, so instances beyond the shared one can exist; each owns its own three contexts and
     * three managers.
     */
    public LocalPlayerManager() {
        mPlayingContext = new PlaybackContext();
        mToPlayContext = new PlaybackContext();
        mMusicBgContext = new PlaybackContext();
        mAuthMgr = new AuthorizationManager();
        mConflictMgr = new ConflictManager();
        mPlayListMgr = new PlayListManager(this);
    }

    public static synchronized LocalPlayerManager getInstance() {
        if (mPMR == null) {
            mPMR = new LocalPlayerManager();
        }

        return mPMR;
    }

    /**
     * Unbinds the music service before dropping the reference, so the binding made through the old
     * instance's connection is released.
     */
    public static synchronized void destroyInstance() {
        if (mPMR != null) {
            mPMR.unbindMusicService();
        }

        mPMR = null;
    }

    /**
     * Precondition: index must lie within the list, or get throws; the list's item at index
     * supplies the DMS UDN for the to-play context.
     */
    private void setItemNodeList(List<ListItemInfo> itemNodeList, int index) {
        mToPlayContext.setDmsUdn(itemNodeList.get(index).getDMSUDNSource());
        mToPlayContext.setIndexSelected(index);
        mToPlayContext.setItemNodeList(itemNodeList);
    }

    /**
     * for next player need to run ,switch the playing context from the next
     * playing context
     */
    private void switchPlaybackContext() {
        // Updates the playing context from the to-play one, then clears the to-play context so the
        // next play call needs fresh data.
        mPlayingContext.switchFrom(mToPlayContext);
        // clear the ToPlayContext.
        resetToPlayContext();
    }

    /**
     * clears the context of the media to play
     */
    private void resetToPlayContext() {
        // Empty strings rather than null keep the getDmcIpAddr().equals calls in
        // performOnCommandListener from failing after a reset; the index -1 marks no selection.
        mToPlayContext.setPlayerType(TYPE_NO);
        mToPlayContext.setWorkMode(MODE_NO);
        mToPlayContext.setDmcIpAddr("");
        mToPlayContext.setDmsUdn("");
        mToPlayContext.setIndexSelected(-1);
        mToPlayContext.setItemNodeList(null);
        mToPlayContext.setMetaData("");
        mToPlayContext.setMediaDetails(null);
    }

    /**
     * clears the context of the playing media
     */
    private void resetPlayingContext() {
        // Used when the UI stops with reset set and when an authorization prompt of type 1 is
        // refused.
        mPlayingContext.setPlayerType(TYPE_NO);
        mPlayingContext.setWorkMode(MODE_NO);
        mPlayingContext.setDmcIpAddr("");
        mPlayingContext.setDmsUdn("");
        mPlayingContext.setIndexSelected(-1);
        mPlayingContext.setItemNodeList(null);
        mPlayingContext.setMetaData("");
        mPlayingContext.setMediaDetails(null);
    }

    /**
     * check confilct and authorization
     *
     * @return 0 no confirm needed, 1 conflict, 2 authorization, 3 authorization
     *         and conflict
     */
    private int needConfirmDialogRun() {
        // Example: authorization check returns 1 and checkConflict returns 2, giving 3; authorized
        // with no conflict gives 0. Any conflict value other than 0, 1 or 2 leaves the result at 0
        // on both branches.
        int result = 0;

        // A check result of 0 means the controller needs no authorization prompt; any other value
        // leads to 2 or 3.
        if (mAuthMgr.checkAuthorization(mToPlayContext.getDmcIpAddr()) == 0) {
            int confictType = mConflictMgr.checkConflict();
            switch (confictType) {
            case 0:
                result = 0;
                break;
            case 1:
            case 2:
                // conflict
                result = 1;
                break;
            default:
                break;
            }
        } else {
            int confictType = mConflictMgr.checkConflict();
            switch (confictType) {
            case 0:
                // authorization
                result = 2;
                break;
            case 1:
            case 2:
                // authorization + conflict
                result = 3;
                break;
            default:
                break;
            }
        }

        return result;
    }

    /**
     * Returns the player type of the top running activity, or TYPE_NO.
     */
    private int getTopMediaPlayerType() {
        // Fully qualified class names of the three player activities, compared with the class name
        // of the activity shown on top.
        String videoPlayer = "com.huawei.android.dlna.player.VideoPlayer";
        String musicPlayer = "com.huawei.android.dlna.player.MusicPlaybackActivity";
        String imagePlayer = "com.huawei.android.dlna.player.ViewPhotoActivity";
        ActivityManager activityManager = (ActivityManager) DlnaApplication.getDlnaApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the front task is requested; its topActivity is the activity on screen.
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
        String name = list.get(0).topActivity.getClassName();
        if (name.equals(videoPlayer) || name.equals(videoPlayer)) {
            return TYPE_VIDEO;
        } else if (name.equals(musicPlayer) || name.equals(musicPlayer)) {
            return TYPE_MUSIC;
        } else if (name.equals(imagePlayer) || name.equals(imagePlayer)) {
            return TYPE_IMAGE;
        } else
            return TYPE_NO;
    }

    private void selectToRunPlayer() {

        /**
         * Continue the current player when the new media has the same player
         * type, the player is music or shown on top, it plays in DMR mode and
         * the new media is not from DMP mode. Otherwise stop the current player
         * and start a new one.
         */
        if (mToPlayContext.getPlayerType() == mPlayingContext.getPlayerType()
            && ((mPlayingContext.getPlayerType() == TYPE_MUSIC) || (getTopMediaPlayerType() != TYPE_NO))
            && (mPlayingContext.getWorkMode() == MODE_DMR) && (mToPlayContext.getWorkMode() != MODE_DMP)) {
            // Example: music playing in DMR mode and new music pushed in DMR mode continues the
            // same player; the same music picked in DMP mode falls to the else branch and starts a
            // fresh activity.
            continuePlayer();
        } else { // stop the current player and start the new one
            // The stop is dispatched before runPlayer switches contexts, so postPerformOnCommand
            // still sees the old player type and reaches the old player; for music this stop also
            // unbinds the service.
            Bundle in = new Bundle();
            in.putString(STOP_TYPE, STOP_REPLAY);
            postPerformOnCommand(LocalPlayerManager.COMMAND_STOP, in, null);
            runPlayer();
        }
    }

    private void continuePlayer() {
        // Switches first, so the commands below are routed by the new player type, which equals
        // the old one on this path.
        switchPlaybackContext();
        // stop the old player and then pass the new media to it
        Bundle in = new Bundle();
        in.putString(STOP_TYPE, STOP_LOCAL);
        postPerformOnCommand(LocalPlayerManager.COMMAND_STOP, in, null);
        // The same Bundle is reused, so it is cleared to drop STOP_TYPE before the URI and image
        // details are added.
        in.clear();
        in.putString(KEY_INTENT_MEDIA_URI, mPlayingContext.getMediaDetails().getURI());
        if (mPlayingContext.getPlayerType() == TYPE_IMAGE) {
            String mimeType = mPlayingContext.getMediaDetails().getMimeType();
            String mediaTitle = mPlayingContext.getMediaDetails().getTitle();
            String fileName = "";
            // Example: title "holiday" with no dot gets the suffix that MimeTypeTable maps to the
            // media's MIME type appended; "holiday.png" is kept as is, and a null title leaves
            // fileName null.
            if (mediaTitle != null && -1 == mediaTitle.lastIndexOf(".")) {
                // If do not have suffix, should add suffix.
                fileName = mediaTitle + MimeTypeTable.mimeTable.get(mimeType);
            } else {
                fileName = mediaTitle;
            }
            String dmsUDN = mPlayingContext.getDmsUdn();
            // Example: the empty UDN left by a reset becomes "unknown"; any UDN longer than
            // DMS_NAME_LEN passes through.
            if (dmsUDN.length() <= DMS_NAME_LEN) {
                dmsUDN = "unknown";
            }
            in.putString("dms_friend_name", dmsUDN);
            in.putString("node_id", mPlayingContext.getMediaDetails().getNodeId());
            in.putString("file_name", fileName);
        }

        // The URI has to be set before play is requested; for music neither command finds a
        // listener, since postPerformOnCommand only dispatches to video and image players.
        postPerformOnCommand(LocalPlayerManager.COMMAND_SETURI_PLAY, in, null);
        postPerformOnCommand(LocalPlayerManager.COMMAND_PLAY, null, null);
    }

    // starts the player activity for the media to play
    private void runPlayer() {

        // get ToPlayContext data to PlayingContext data
        switchPlaybackContext();
        // The application context only builds the intents; each start goes through the foreground
        // activity held in GlobalVariables.
        Context context = DlnaApplication.getDlnaApplicationContext();

        if (mPlayingContext.getPlayerType() == TYPE_VIDEO) {

            Intent intent = new Intent(context, VideoPlayer.class);
            intent.putExtra(KEY_INTENT_MEDIA_URI, mPlayingContext.getMediaDetails().getURI());
            // A video started here begins at position 0.
            intent.putExtra(KEY_INTENT_MEDIA_POS, 0);
            intent.putExtra(KEY_MEDIA_MIMI_TYPE, mPlayingContext.getMediaDetails().getMimeType());

            GlobalVariables.getgNowActivity().startActivity(intent);
        } else if (mPlayingContext.getPlayerType() == TYPE_MUSIC) {
            // Without a URI nothing starts, although the contexts have already been switched.
            if (mPlayingContext.getMediaDetails().getURI() != null) {
                Intent intent = new Intent(context, MusicPlaybackActivity.class);
                intent.setDataAndType(Uri.parse(mPlayingContext.getMediaDetails().getURI().toString()),
                        mPlayingContext.getMediaDetails().getMimeType());
                intent.putExtra("music_file_name", mPlayingContext.getMediaDetails().getTitle());
                GlobalVariables.getgNowActivity().startActivity(intent);
            }

        } else if (mPlayingContext.getPlayerType() == TYPE_IMAGE) {
            Intent intent = new Intent(context, ViewPhotoActivity.class);
            String mimeType = mPlayingContext.getMediaDetails().getMimeType();
            String mediaTitle = mPlayingContext.getMediaDetails().getTitle();
            String fileName = "";
            if (mediaTitle != null && -1 == mediaTitle.lastIndexOf(".")) {
                // If do not have suffix, should add suffix.
                fileName = mediaTitle + MimeTypeTable.mimeTable.get(mimeType);
            } else {
                fileName = mediaTitle;
            }
            intent.putExtra(KEY_INTENT_MEDIA_URI, mPlayingContext.getMediaDetails().getURI());
            // DMP gives play_mode 2 with the raw UDN; DMR gives play_mode 1 with a short UDN
            // replaced; any other mode passes only the URI.
            if (mPlayingContext.getWorkMode() == MODE_DMP) {
                intent.putExtra("dms_friend_name", mPlayingContext.getDmsUdn());
                intent.putExtra("node_id", mPlayingContext.getMediaDetails().getNodeId());
                intent.putExtra("file_name", fileName);
                intent.putExtra("play_mode", 2);
            } else if (mPlayingContext.getWorkMode() == MODE_DMR) {
                String dmsUDN = mPlayingContext.getDmsUdn();
                if (dmsUDN.length() <= DMS_NAME_LEN) {
                    dmsUDN = "unknown";
                }
                intent.putExtra("dms_friend_name", dmsUDN);
                intent.putExtra("node_id", mPlayingContext.getMediaDetails().getNodeId());
                intent.putExtra("file_name", fileName);
                intent.putExtra("play_mode", 1);
            }
            GlobalVariables.getgNowActivity().startActivity(intent);
        } else {
            // Reached when the to-play context carried TYPE_NO; it has still been moved and
            // cleared by the switch above.
            Log.e(TAG, "player TYPE_NO ");
        }
    }

    /**
     * Saves the playing context into the background music slot; restoreFromMusicBgContext runs
     * switchFrom in the opposite direction.
     */
    public void backupToMusicBgContext() {
        mMusicBgContext.switchFrom(mPlayingContext);
    }

    public void restoreFromMusicBgContext() {
        mPlayingContext.switchFrom(mMusicBgContext);
    }

    /**
     * Get the Playing wokemode.
     */
    public int getWorkMode() {
        // Reads the playing context while setWorkMode writes the to-play context, so a mode set
        // before play shows here only once a player is run.
        return mPlayingContext.getWorkMode();
    }

    /**
     * Set the work mode of the media to play.
     */
    public void setWorkMode(int workMode) {
        mToPlayContext.setWorkMode(workMode);
    }

    /**
     * Set the IP of the dmc.
     */
    public void setDmcIpAddr(String ipAddr) {
        mToPlayContext.setDmcIpAddr(ipAddr);
    }

    /**
     * Set the DMS UDN.
     */
    public void setDmsUdn(String udn) {
        mToPlayContext.setDmsUdn(udn);
    }

    /**
     * Set the Metadata in String format.
     */
    public void setMetaData(String metaData) {
        mToPlayContext.setMetaData(metaData);
    }

    /**
     * Sets the item list to play, selecting the active item or else the first
     * one.
     */
    public void setListItemInfoList(List<ListItemInfo> itemnodeinfolist) {
        // A null list is ignored and the previous list stays. Example: active flags false, true,
        // true select index 1; all false select index 0. An empty list reaches setItemNodeList
        // with index 0, and get throws there.
        if (itemnodeinfolist != null) {
            // the active item is selected first.
            boolean bHaveActived = false;
            int size = itemnodeinfolist.size();
            for (int i = 0; i < size; i++) {
                if (itemnodeinfolist.get(i).getActiveFlag() == true) {
                    setItemNodeList(itemnodeinfolist, i);
                    bHaveActived = true;
                    break;
                } else {
                    continue;
                }
            }

            if (bHaveActived == false) {
                // no item is active.
                setItemNodeList(itemnodeinfolist, 0);
            }
        }
    }

    /*
     * callback this to record user has been authorized.
     */
    public void recordIPAuthorized(String ipAddr) {
        // Called from postProcessConfirm when the user accepts an authorization prompt, so the
        // same IP needs no prompt afterwards.
        mAuthMgr.addUserAuthorized(ipAddr);
    }

    public void download() {
        // Uses the item of the current player type; when there is no item or no item node, nothing
        // is queued.
        ListItemInfo listItemInfo = getCurrentPlayingItem(mPlayingContext.getPlayerType());
        if (listItemInfo != null) {
            ItemNode itemNode = listItemInfo.getItemNode();
            if (itemNode != null) {
                DownloadManager.getInstance().addDownloadItem(listItemInfo.getDevice(), itemNode);
            }
        }
    }

    public void playToOtherDMR() {

        // Hands the whole play list of the current type to the remote player manager, then opens
        // DMRActivity with the type string "beamtoplayer" as its marker.
        List<ListItemInfo> playList = getPlayList(mPlayingContext.getPlayerType());
        RemotePlayerManager mRemotePMR = RemotePlayerManager.getInstance();
        mRemotePMR.setToPlayItemsList(playList);

        Intent intent = new Intent(DlnaApplication.getDlnaApplicationContext(), DMRActivity.class);
        intent.setType("beamtoplayer");
        GlobalVariables.getgNowActivity().startActivity(intent);
    }

    public void play() {
        // Does nothing unless the to-play context reports ready. When a prompt is needed the
        // contexts are left unswitched, so postProcessConfirm can still read the controller IP
        // from mToPlayContext.
        if (mToPlayContext.isPlaybackContextReady()) {
            int ret = needConfirmDialogRun();
            if (ret > 0) {
                Intent intent = new Intent(DlnaApplication.getDlnaApplicationContext(), ConfirmDialog.class);
                intent.putExtra("confirm_promote_type", ret);
                GlobalVariables.getgNowActivity().startActivity(intent);
            } else {
                selectToRunPlayer();
            }
        }
    }

    /**
     * Notifies the renderer that playback was stopped from the local UI; when
     * reset is set the playing context is cleared.
     */
    public void notifyForStopByUI(boolean reset) {
        // Only in DMR mode is the renderer told about the stop; reset clears the playing context
        // in any mode.
        if (mPlayingContext.getWorkMode() == MODE_DMR) {

            AVTransport avtService = MediaRenderer.getInstance().getAVTransport();
            avtService.notifyForStop();
        }
        if (reset)
            resetPlayingContext();
    }

    public void notifyForPauseByUI() {
        if (mPlayingContext.getWorkMode() == MODE_DMR) {
            AVTransport avtService = MediaRenderer.getInstance().getAVTransport();
            avtService.notifyForPause();
        }
    }

    /**
     * Handles the user's answer in the confirm dialog.
     */
    public void postProcessConfirm(int promoteType, int confirmType) {
        // confirmType 0 means accept. Example: promoteType 2 with authorization type 1 accepted
        // records the IP and calls runPlayer directly, skipping the continue check; refused, it
        // notifies refusal and resets the playing context. Combinations not listed, such as
        // promoteType 3 with authorization type 1, do nothing.
        AVTransport avtService = MediaRenderer.getInstance().getAVTransport();
        int authorizationType = mAuthMgr.getAuthorizationType();
        int conflictType = mConflictMgr.getConflictType();

        if (promoteType == 2) {// authorization
            if (authorizationType == 1) {
                if (confirmType == 0) {
                    recordIPAuthorized(mToPlayContext.getDmcIpAddr());
                    runPlayer();
                } else {
                    avtService.notifyForRefuse();
                    resetPlayingContext();
                }
            } else if (authorizationType == 2) {
                if (confirmType == 0) {
                    recordIPAuthorized(mToPlayContext.getDmcIpAddr());
                    selectToRunPlayer();
                } else
                    avtService.notifyForRefuse();
            } else if (authorizationType == 3) {
                if (confirmType == 0) {
                    recordIPAuthorized(mToPlayContext.getDmcIpAddr());
                    selectToRunPlayer();
                } else
                    avtService.notifyForRefuse();
            }
        } else if (promoteType == 1) {// on conflict
            if (conflictType == 1) {
                if (confirmType == 0) {
                    selectToRunPlayer();
                } else
                    avtService.notifyForRefuse();
            } else if (conflictType == 2) {
                if (confirmType == 0) {
                    selectToRunPlayer();
                } else {
                    avtService.notifyForRefuse();
                }
            }
        } else if (promoteType == 3) {// authorization + conflict
            if (authorizationType == 2) {
                if (confirmType == 0) {
                    recordIPAuthorized(mToPlayContext.getDmcIpAddr());
                    selectToRunPlayer();
                } else
                    avtService.notifyForRefuse();
            } else if (authorizationType == 3) {
                if (confirmType == 0) {
                    recordIPAuthorized(mToPlayContext.getDmcIpAddr());
                    selectToRunPlayer();
                } else
                    avtService.notifyForRefuse();
            }
        }
    }

    /**
     * The four play list queries delegate to PlayListManager, keyed by one of the TYPE_ constants.
     */
    public List<ListItemInfo> getPlayList(int mediaType) {
        return mPlayListMgr.getPlayList(mediaType);
    }

    public ListItemInfo getCurrentPlayingItem(int mediaType) {
        return mPlayListMgr.getCurrentPlayingItem(mediaType);
    }

    public ListItemInfo getNextPlayingItem(int mediaType) {
        return mPlayListMgr.getNextPlayingItem(mediaType);
    }

    public ListItemInfo getPrevPlayingItem(int mediaType) {
        return mPlayListMgr.getPrevPlayingItem(mediaType);
    }

    /**
     * perform cmd after check authorization and confict
     *
     * @param command
     *            , command type such as LocalPlayerManager.COMMAND_PAUSE,
     *            COMMAND_SEEK
     * @param in
     *            , command arguments
     * @param out
     *            , command results
     */
    public void performOnCommandListener(int command, Bundle in, Bundle out) {

        // Outside DMR mode, pause and seek are dropped here.
        if (getWorkMode() != MODE_DMR) {
            switch (command) {
            case LocalPlayerManager.COMMAND_PAUSE:
            case LocalPlayerManager.COMMAND_SEEK:
                // only respond play, stop, normal command
                return;
            default:
                break;
            }
        }

        // Requires in to hold "TransportState" for PLAY. During a call the renderer is told to
        // stop instead. Unless the state is PAUSED_PLAYBACK, play() runs the full authorization
        // and conflict path. When paused, MODE_DMP (value 1) returns and other modes fall through
        // to resume through the listeners.
        if (command == LocalPlayerManager.COMMAND_PLAY) {
            TelephonyManager tmr = (TelephonyManager) DlnaApplication.getDlnaApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tmr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                // phone is busy.
                // recall the callback to DMC
                AVTransport avtService = MediaRenderer.getInstance().getAVTransport();
                avtService.notifyForStop();
                return;
            } else {
                // is the same player && paused status
                if (!in.getString("TransportState").equals("PAUSED_PLAYBACK")) {
                    play();
                    return;
                } else {
                    if (1 == getWorkMode()) {
                        return;
                    }
                }
            }
        } else if (command == LocalPlayerManager.COMMAND_STOP) {
            // The stop is forwarded as STOP_REMOTE only when both contexts name the same
            // controller IP, for example both "" after resets; either way this command returns
            // here without the generic dispatch.
            if (mToPlayContext.getDmcIpAddr().equals(mPlayingContext.getDmcIpAddr())) {
                Bundle in_stop = new Bundle();
                in_stop.putString(STOP_TYPE, STOP_REMOTE);
                postPerformOnCommand(LocalPlayerManager.COMMAND_STOP, in_stop, null);
            }
            return;
        } else if (command == LocalPlayerManager.COMMAND_SETAVTURI) {
            // The player service starts only when the controller IP matches the playing one;
            // nothing is dispatched to listeners.
            if (mToPlayContext.getDmcIpAddr().equals(mPlayingContext.getDmcIpAddr())) {
                DLNAServiceManager.startPlayerService();
            }
            return;
        }
        // for normal case
        postPerformOnCommand(command, in, out);
    }

    private void postPerformOnCommand(int command, Bundle in, Bundle out) {
        // Video goes only to VideoPlayer listeners and images only to ViewPhotoActivity listeners;
        // music and TYPE_NO reach no listener. Return values from onCommand are not used, and the
        // lock is held while listeners run.
        synchronized (mCommandListeners) {
            int size = mCommandListeners.size();
            for (int i = 0; i < size; i++) {
                if (mPlayingContext.getPlayerType() == TYPE_VIDEO) {
                    if (mCommandListeners.get(i) instanceof VideoPlayer
                            || mCommandListeners.get(i) instanceof VideoPlayer) {
                        if (!mCommandListeners.get(i).onCommand(command, in, out)) {
                        }
                    }
                } else if (mPlayingContext.getPlayerType() == TYPE_IMAGE) {
                    if (mCommandListeners.get(i) instanceof ViewPhotoActivity) {
                        if (!mCommandListeners.get(i).onCommand(command, in, out)) {
                        }
                    }
                }
            }
        }
        // For music, a stop carries its stop type to the service as message 1003 under "KEY"; in
        // must not be null on this path.
        if (command == LocalPlayerManager.COMMAND_STOP && mPlayingContext.getPlayerType() == TYPE_MUSIC) {
            String stop_type = in.getString(STOP_TYPE);
            sendMessageToService(1003, stop_type);
            // The comparison is by reference; the bundle from selectToRunPlayer holds the
            // STOP_REPLAY constant itself, so that stop unbinds the service.
            if (stop_type == STOP_REPLAY) {
Log.e("PlayerTrace", "in LocalPlayerManager, before unbindMusicService");
                unbindMusicService();
            }
        }
    }

    /**
     * Duplicates are allowed, so a listener added twice gets each command twice; remove deletes
     * one occurrence and reports whether it found one.
     */
    public void addOnCommandListener(OnCommandListener listener) {
        synchronized (mCommandListeners) {
            mCommandListeners.add(listener);
        }
    }

    /*
     * delete one listener
     */
    public boolean removeOnCommandListener(OnCommandListener listener) {
        synchronized (mCommandListeners) {
            return mCommandListeners.remove(listener);
        }
    }

    public int getCommandListenerSize() {
        synchronized (mCommandListeners) {
            return mCommandListeners.size();
        }
    }

    /**
     * Implemented by the video and image player activities that register through
     * addOnCommandListener.
     */
    public static interface OnCommandListener {
        public boolean onCommand(int command, Bundle in, Bundle out);
    }

    public static String commandToString(int command) {
        // Codes outside the COMMAND_ constants give this default string.
        String commandStr = "UNKWON";

        switch (command) {
        case COMMAND_GETPOSITION:
            commandStr = "COMMAND_GETPOSITION";
            break;
        case COMMAND_NEXT:
            commandStr = "COMMAND_NEXT";
            break;
        case COMMAND_PAUSE:
            commandStr = "COMMAND_PAUSE";
            break;
        case COMMAND_PLAY:
            commandStr = "COMMAND_PLAY";
            break;
        case COMMAND_PREV:
            commandStr = "COMMAND_PREV";
            break;
        case COMMAND_SEEK:
            commandStr = "COMMAND_SEEK";
            break;
        case COMMAND_SETAVTURI:
            commandStr = "COMMAND_SETAVTURI";
            break;
        case COMMAND_SETURI_PLAY:
            commandStr = "COMMAND_SETURI_PLAY";
            break;
        case COMMAND_STOP:
            commandStr = "COMMAND_STOP";
            break;
        default:
            break;
        }

        return commandStr;
    }

    /**
     * Binds by explicit package and class name; BIND_AUTO_CREATE creates the service if needed.
     * The Messenger arrives later in onServiceConnected, and until then music messages are
     * dropped.
     */
    public void bindMusicService() {
        Context context = DlnaApplication.getsContext();
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), MusicPlaybackService.class.getName());
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindMusicService() {

        // Sends message 1012 before unbinding; does nothing at all when no Messenger is held. With
        // a Messenger but the bound flag false, only the message is sent.
        if (mPlaybackService != null) {
            Message msg = Message.obtain(null, 1012);
            try {
                mPlaybackService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Context context = DlnaApplication.getsContext();
            if (mMusicServiceBound) {
                context.unbindService(mServiceConnection);
                mPlaybackService = null;
                mMusicServiceBound = false;
Log.e("PlayerTrace", "service is unbound in unbindMusicService ****");
            }
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder mibinder) {
            // Sets the bound flag before sending, so a failed send of 1011 still leaves the
            // connection marked bound; 1011 gives the service mPlayListMessenger for its replies.
            mPlaybackService = new Messenger(mibinder);
            try {
                mMusicServiceBound = true;
Log.e("PlayerTrace", "service is bound!!!!");
                // hand the service our messenger for its replies
                Message msg = Message.obtain(null, 1011);
                msg.replyTo = mPlayListMessenger;
                mPlaybackService.send(msg);
            } catch (RemoteException e) {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Clearing both fields makes the send helpers drop messages and keeps
            // unbindMusicService from calling unbindService.
            mPlaybackService = null;
            mMusicServiceBound = false;
Log.e("PlayerTrace", "service is unbound****");
        }
    };

    /**
     * Reply channel given to the service in message 1011; its handler drives automatic song
     * advance.
     */
    final Messenger mPlayListMessenger = new Messenger(new CommandMessageHandler());

    class CommandMessageHandler extends Handler {
        // The manager may first be made on the renderer's HTTP thread, which has no looper.
        CommandMessageHandler() {
            // Bound to the main looper, so autoNextSong and the sends it makes run on the main
            // thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Replies 2002 and 2015 both advance to the next song; other codes go to the base
            // Handler.
            switch (msg.what) {
            case 2002:
                autoNextSong();
                break;
            case 2015:
                autoNextSong();
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }

    public boolean startTheNextSong(boolean manual) {

        // Returns false when there is no next item, no bound service, or no URL. The current
        // item's active flag is cleared before those checks, so it is cleared even when nothing is
        // sent.
        boolean result = false;
        ListItemInfo nextMusicInfo = LocalPlayerManager.getInstance().getNextPlayingItem(
                LocalPlayerManager.TYPE_MUSIC);
        if (nextMusicInfo != null) {
            ListItemInfo currentMusicInfo = LocalPlayerManager.getInstance().getCurrentPlayingItem(
                    LocalPlayerManager.TYPE_MUSIC);
            if (currentMusicInfo != null)
                currentMusicInfo.setActiveFlag(false);

            // Precondition: the next item must have an item node with a top-quality resource node,
            // as neither is null-checked.
            ResourceNode currentresnode = nextMusicInfo.getItemNode().getTopQualityResourceNode();
            String url = currentresnode.getURL();
            if (null != mPlaybackService && url != null) {
                Bundle b = new Bundle();
                b.putString("MUSICURI", url.toString());
                b.putString("MUSICNAME", nextMusicInfo.getItemName());
                // Manual advance sends 1009 and automatic advance sends 1014, both with MUSICURI
                // and MUSICNAME; the new item is then marked active.
                if (manual) {
                    sendMessageToService(1009, b);
                    nextMusicInfo.setActiveFlag(true);
                } else {
                    sendMessageToService(1014, b);
                    nextMusicInfo.setActiveFlag(true);
                }
                result = true;
            }
        }
        return result;
    }

    public boolean startThePrevSong() {
        // Works like startTheNextSong on the previous item, and it always sends 1009.
        boolean result = false;
        ListItemInfo prevMusicInfo = LocalPlayerManager.getInstance().getPrevPlayingItem(
                LocalPlayerManager.TYPE_MUSIC);
        if (prevMusicInfo != null) {
            ListItemInfo currentMusicInfo = LocalPlayerManager.getInstance().getCurrentPlayingItem(
                    LocalPlayerManager.TYPE_MUSIC);
            if (currentMusicInfo != null)
                currentMusicInfo.setActiveFlag(false);

            ResourceNode currentresnode = prevMusicInfo.getItemNode().getTopQualityResourceNode();
            String url = currentresnode.getURL();
            if (null != mPlaybackService && url != null) {
                Bundle b = new Bundle();
                b.putString("MUSICURI", url.toString());
                b.putString("MUSICNAME", prevMusicInfo.getItemName());
                sendMessageToService(1009, b);
                prevMusicInfo.setActiveFlag(true);
                result = true;
            }
        }
        return result;
    }

    public void autoNextSong() {
        boolean issend = false;
        // Repeats until a send succeeds, or until no next item is returned, in which case 1013 is
        // sent and the loop ends.
        while (!issend) {
            issend = startTheNextSong(false);
            if (!issend) {
                ListItemInfo nextMusicInfo = LocalPlayerManager.getInstance().getNextPlayingItem(
                        LocalPlayerManager.TYPE_MUSIC);
                if (nextMusicInfo == null) {
                    sendMessageToService(1013);
                    break;
                }
            }
        }
    }

    // manullay click the button to play next song.
    public void manualNextSong() {

    }

    /**
     * Each overload does nothing while no service is bound and only prints a RemoteException.
     */
    private void sendMessageToService(int what) {
        if (null != mPlaybackService) {
            try {
                Message msg = Message.obtain(null, what);
                mPlaybackService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The string travels in the message data under the key "KEY".
     */
    private void sendMessageToService(int what, String value) {
        if (null != mPlaybackService) {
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

    /**
     * The caller's Bundle becomes the message data as given.
     */
    private void sendMessageToService(int what, Bundle b) {
        if (null != mPlaybackService) {
            try {
                Message msg = Message.obtain(null, what);
                msg.setData(b);
                mPlaybackService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
