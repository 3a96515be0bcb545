/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * The renderer's AVTransport service. SetAVTransportURI, Play, Pause, Stop, Seek,
 * GetPositionInfo and GetMediaInfo go to the app's LocalPlayerManager in its DMR mode; the app's
 * players report their state back (updateAndNotifyTransportState, notifyFor*), which
 * GetTransportInfo answers and subscribed controllers receive as LastChange events.
 */
package org.cybergarage.upnp.std.av.renderer;

import android.os.Bundle;

import com.huawei.android.dlna.player.localplayermanager.LocalPlayerManager;
import com.huawei.android.dlna.util.Util;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.control.ActionListener;

public class AVTransport implements ActionListener {
    static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:AVTransport:1";

    private static final String STOPPED = "STOPPED";
    private static final String PAUSED_PLAYBACK = "PAUSED_PLAYBACK";
    // not a UPnP state: the app's controller shows it as a refusal by the renderer's user
    private static final String REFUSE_PLAYBACK = "REFUSE_PLAYBACK";

    private static final String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";
    private static final String COUNT_NOT_IMPLEMENTED = "2147483647";

    private MediaRenderer mRenderer;
    private AVTransportInfo mCurrentInfo = null;
    // what the last SetAVTransportURI replaced: a push that the user refuses leaves it current
    private AVTransportInfo mReplacedInfo = null;
    private String mTransportState = STOPPED;

    // the transport last given a URI: while its renderer runs, the app's players play its media
    private static AVTransport sPlaying = null;

    // events are sent in order, off the caller's thread (the players report from their UI thread)
    private final ExecutorService mNotifier = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "AVTransport LastChange");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    AVTransport(MediaRenderer renderer) {
        mRenderer = renderer;
        // the first event a new subscriber gets carries the state
        setTransportState(STOPPED);
    }

    private Service getService() {
        return mRenderer.getService(SERVICE_TYPE);
    }

    /**
     * Sets the TransportState of the renderer whose media the app's players play (this phone's
     * renderer unless another running one was given the URI) and sends it to its subscribed
     * controllers.
     */
    public static void updateAndNotifyTransportState(String state) {
        AVTransport playing = sPlaying;
        if (playing == null || !playing.mRenderer.isRunning()) {
            playing = MediaRenderer.getInstance().getAVTransport();
        }
        playing.setTransportState(state);
    }

    public AVTransportInfo getCurrentAvTransInfo() {
        return mCurrentInfo;
    }

    public void notifyForStop() {
        setTransportState(STOPPED);
    }

    public void notifyForPause() {
        setTransportState(PAUSED_PLAYBACK);
    }

    public void notifyForRefuse() {
        mCurrentInfo = mReplacedInfo;
        setTransportState(REFUSE_PLAYBACK);
    }

    private synchronized String getTransportState() {
        return mTransportState;
    }

    private synchronized void setTransportState(String state) {
        mTransportState = state;
        final String lastChange = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\">"
                + "<InstanceID val=\"0\"><TransportState val=\"" + state + "\"/></InstanceID></Event>";
        mNotifier.execute(new Runnable() {
            @Override
            public void run() {
                getService().getStateVariable("LastChange").setValue(lastChange);
            }
        });
    }

    @Override
    public boolean actionControlReceived(Action action) {
        String name = action.getName();
        if ("SetAVTransportURI".equals(name)) {
            mReplacedInfo = mCurrentInfo;
            mCurrentInfo = new AVTransportInfo(action.getArgumentValue("CurrentURI"),
                    action.getArgumentValue("CurrentURIMetaData"));
            sPlaying = this;
            toPlayerManager(LocalPlayerManager.COMMAND_SETAVTURI, new Bundle(), null, true);
            return true;
        } else if ("Play".equals(name)) {
            Bundle in = new Bundle();
            in.putString("TransportState", getTransportState());
            toPlayerManager(LocalPlayerManager.COMMAND_PLAY, in, null, true);
            return true;
        } else if ("Pause".equals(name)) {
            toPlayerManager(LocalPlayerManager.COMMAND_PAUSE, new Bundle(), null, false);
            return true;
        } else if ("Stop".equals(name)) {
            toPlayerManager(LocalPlayerManager.COMMAND_STOP, new Bundle(), null, true);
            return true;
        } else if ("Seek".equals(name)) {
            Bundle in = new Bundle();
            in.putString("Unit", action.getArgumentValue("Unit"));
            in.putString("Target", action.getArgumentValue("Target"));
            toPlayerManager(LocalPlayerManager.COMMAND_SEEK, in, null, false);
            return true;
        } else if ("GetPositionInfo".equals(name)) {
            Bundle out = getPosition();
            AVTransportInfo info = mCurrentInfo;
            action.setArgumentValue("Track", (info == null) ? "0" : "1");
            action.setArgumentValue("TrackDuration", toUPnPTime(out.getString("CurrentTrackDuration")));
            action.setArgumentValue("TrackMetaData", (info == null) ? "" : info.getMetaData());
            action.setArgumentValue("TrackURI", (info == null) ? "" : info.getURI());
            // one track a URI: its position is the position in the whole media
            String position = toUPnPTime(out.getString("RelativeTimePosition"));
            action.setArgumentValue("RelTime", position);
            action.setArgumentValue("AbsTime", position);
            action.setArgumentValue("RelCount", COUNT_NOT_IMPLEMENTED);
            action.setArgumentValue("AbsCount", COUNT_NOT_IMPLEMENTED);
            return true;
        } else if ("GetMediaInfo".equals(name)) {
            AVTransportInfo info = mCurrentInfo;
            action.setArgumentValue("NrTracks", (info == null) ? "0" : "1");
            action.setArgumentValue("MediaDuration", toUPnPTime(getPosition().getString("CurrentTrackDuration")));
            action.setArgumentValue("CurrentURI", (info == null) ? "" : info.getURI());
            action.setArgumentValue("CurrentURIMetaData", (info == null) ? "" : info.getMetaData());
            action.setArgumentValue("NextURI", "");
            action.setArgumentValue("NextURIMetaData", "");
            action.setArgumentValue("PlayMedium", (info == null) ? "NONE" : "NETWORK");
            action.setArgumentValue("RecordMedium", NOT_IMPLEMENTED);
            action.setArgumentValue("WriteStatus", NOT_IMPLEMENTED);
            return true;
        } else if ("GetTransportInfo".equals(name)) {
            action.setArgumentValue("CurrentTransportState", getTransportState());
            action.setArgumentValue("CurrentTransportStatus", "OK");
            action.setArgumentValue("CurrentSpeed", "1");
            return true;
        }
        return false;
    }

    /** What the playing player reports of its position: RelativeTimePosition, CurrentTrackDuration. */
    private Bundle getPosition() {
        Bundle out = new Bundle();
        toPlayerManager(LocalPlayerManager.COMMAND_GETPOSITION, new Bundle(), out, false);
        return out;
    }

    /** A player's time ("M:SS" or "H:MM:SS", as its screen shows it) as UPnP's H+:MM:SS. */
    private static String toUPnPTime(String time) {
        long seconds = (time == null) ? 0 : Util.timeStr2TimeSecond(time);
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Hands a controller's command to the app's player manager. For the commands that start or
     * stop playback the pending context first gets the DMR mode, the controller's address (the
     * manager compares it with the playing one) and the metadata of the current URI.
     */
    private void toPlayerManager(int command, Bundle in, Bundle out, boolean setContext) {
        LocalPlayerManager playerManager = LocalPlayerManager.getInstance();
        if (setContext) {
            playerManager.setWorkMode(LocalPlayerManager.MODE_DMR);
            playerManager.setDmcIpAddr(MediaRenderer.getRequestAddress());
            playerManager.setMetaData((mCurrentInfo == null) ? "" : mCurrentInfo.getMetaData());
        }
        playerManager.performOnCommandListener(command, in, out);
    }
}
