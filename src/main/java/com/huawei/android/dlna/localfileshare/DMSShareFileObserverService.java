/*
 * Bound service that exposes a binder interface for starting and stopping directory watchers and
 * for registering remote callbacks. Each watched path gets one DMSShareFileObserver in a map, and
 * all of them share one Handler created with the service. Observer events are posted to that
 * Handler, which then broadcasts the event code and path to every registered ICallback. Once
 * unbound, the service stops itself; destroying it stops all watchers and ends the process.
 */
package com.huawei.android.dlna.localfileshare;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class DMSShareFileObserverService extends Service {
    private static final String TAG = "DMSShareFileObserverService";
    private RemoteCallbackList<ICallback> mCallbacks = new RemoteCallbackList<ICallback>();
    /**
     * Keyed by the exact path string passed to startFileObserver, so two spellings of one
     * directory give two observers.
     */
    private HashMap<String, DMSShareFileObserver> mFileOb_map = new HashMap<String, DMSShareFileObserver>();

    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the service,
     * and callbacks run there rather than on the observer threads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            callBack(msg.what, (String) msg.obj);
            super.handleMessage(msg);
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When all clients have unbound, the service stops itself, which leads to onDestroy.
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        for (DMSShareFileObserver dfo : mFileOb_map.values()) {
            dfo.stopWatching();
            Log.d(TAG, "stopWatching:" + dfo.getmCurrentPath());
        }
        mFileOb_map = null;
        mCallbacks.kill();
        super.onDestroy();
        // Watchers are stopped and callbacks killed first, because this call ends the process at
        // once.
        Runtime.getRuntime().exit(0);//force process to exit
    }

    private IService.Stub mBinder = new IService.Stub() {
        @Override
        public synchronized void startFileObserver(String fileABSName) throws RemoteException {
            if (!mFileOb_map.containsKey(fileABSName)) {
                File file = new File(fileABSName);
                if (file.exists()) {
                    DMSShareFileObserver dfo = new DMSShareFileObserver(fileABSName, mHandler);
                    dfo.startWatching();
                    mFileOb_map.put(fileABSName, dfo);
                    Log.d(TAG, "startWatch:" + fileABSName);
                }
            }
        }

        @Override
        public synchronized void stopFileObserver(String fileABSName) throws RemoteException {
            // Unknown paths are ignored; a found observer is stopped before removal so no further
            // events arrive from it.
            DMSShareFileObserver dfo = mFileOb_map.get(fileABSName);
            if (dfo != null) {
                dfo.stopWatching();
                mFileOb_map.remove(fileABSName);
            }
        }

        @Override
        public void registerCallback(ICallback cb) throws RemoteException {
            // Null callbacks are ignored; RemoteCallbackList drops a registered callback by itself
            // if its process dies.
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }

        @Override
        public void unregisterCallback(ICallback cb) throws RemoteException {

            if (cb != null) {
                mCallbacks.unregister(cb);
            }
        }
    };

    private void callBack(int optionID, String fileABSName) {
        // beginBroadcast takes a snapshot of the callbacks and must be paired with
        // finishBroadcast. Each RemoteException is caught inside the loop so that finishBroadcast
        // is still reached.
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).showResult(optionID, fileABSName);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }
}
