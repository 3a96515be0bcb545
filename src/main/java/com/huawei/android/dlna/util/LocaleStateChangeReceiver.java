/*
 * Restarts the local media server when this broadcast arrives. Nothing happens unless the
 * MediaServer singleton exists and is running. In that case a named background thread stops the
 * server, destroys the instance, sets the content-directory flag and starts the server again, in
 * that order.
 */
package com.huawei.android.dlna.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cybergarage.upnp.std.av.server.MediaServer;

public class LocaleStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context arg0, Intent arg1) {
        MediaServer dms = MediaServer.getInstance();
        if (dms != null) {
            if (dms.isRunning()) {
                // onReceive runs on the main thread, so the stop and start work is moved to its
                // own thread.
                Thread restartDMSThread = new Thread(new Runnable() {
                    public void run() {
                        DLNAServiceManager.stopDMS();
                        MediaServer.destroyInstance();
                        DLNAServiceManager.setGNContentDirectoriesFlag(true);
                        DLNAServiceManager.startDMS();
                    }
                });
                restartDMSThread.setName("restartDMSThread");
                restartDMSThread.start();
            }
        }
    }

}
