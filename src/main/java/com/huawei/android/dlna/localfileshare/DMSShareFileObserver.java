/*
 * Watches one path with the platform FileObserver and forwards a fixed set of events to a Handler
 * given by the creator. onEvent runs on the observer's own thread. For each matched event it
 * builds a Message whose what is the event code and whose obj is a path string, then sends it so
 * the work happens on the Handler's thread. Child events carry the watched path joined with the
 * child name, while the two self events carry only the watched path.
 */
package com.huawei.android.dlna.localfileshare;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class DMSShareFileObserver extends FileObserver{
    private static final String TAG = "DMSShareFileObserver";
    private String mCurrentPath;
    private Handler mHandler = null;
    /**
     * Matched in onEvent as exact event values, alongside the FileObserver constants.
     */
    public static final int CREATE_DIRECTORY = 1073742080;
    public static final int DELETE_DIRECTORY = 1073742336;
    /**
     * Bit mask of six FileObserver flags; the constructor calls super(path) without it, so the
     * observer gets the superclass's default event mask.
     */
    public static int CHANGES_ONLY = FileObserver.CLOSE_WRITE | FileObserver.CREATE | FileObserver.DELETE
            | FileObserver.MOVE_SELF | FileObserver.MOVED_FROM | FileObserver.MOVED_TO;

    public String getmCurrentPath() {
        return mCurrentPath;
    }

    public DMSShareFileObserver(String path, Handler handler) {
        super(path);
        this.mCurrentPath = path;
        this.mHandler = handler;
    }

    @Override
    public void onEvent(int event, String path) {
        // Joins the watched path and the child name from the event, e.g. watching /sdcard/Music
        // with child a.mp3 gives /sdcard/Music/a.mp3; DELETE_SELF and MOVE_SELF send mCurrentPath
        // instead.
        path = mCurrentPath + "/" + path;
        Message msg = new Message();
        boolean msgFlag = false;//there are some event should not be process
        // The switch compares the whole event value, so any value that equals no case, including
        // one with extra flag bits set, falls to default and sends nothing.
        switch (event) {
        case FileObserver.CLOSE_WRITE:
            msg.what = FileObserver.CLOSE_WRITE;
            msg.obj = path;
            msgFlag = true;
            break;
        case FileObserver.DELETE_SELF:
            msg.what = FileObserver.DELETE_SELF;
            msg.obj = mCurrentPath;
            msgFlag = true;
            break;
        case FileObserver.DELETE:
            msg.what = FileObserver.DELETE;
            msg.obj = path;
            msgFlag = true;
            break;
        case FileObserver.MOVE_SELF:
            msg.what = FileObserver.MOVE_SELF;
            msg.obj = mCurrentPath;
            msgFlag = true;
            break;
        case FileObserver.MOVED_FROM:  
            Log.i(TAG, "MOVED_FROM: " + path);
            msg.what = FileObserver.MOVED_FROM;
            msg.obj = path;
            msgFlag = true;
            break;           
        case FileObserver.MOVED_TO:
            msg.what = FileObserver.MOVED_TO;
            msg.obj = path;
            msgFlag = true;
            break;
        case CREATE_DIRECTORY:
            msg.what = CREATE_DIRECTORY;
            msg.obj = path;
            msgFlag = true;
            break;
        case DELETE_DIRECTORY:
            msg.what = DELETE_DIRECTORY;
            msg.obj = path;
            msgFlag = true;
            break;
        default:
            break;
        }
        
        // Only the handled events are sent; everything else is ignored without a message.
        if(msgFlag){
            mHandler.sendMessage(msg);
        }

    }


}
