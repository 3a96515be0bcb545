package com.huawei.android.dlna.util;

import android.app.Activity;

import java.util.HashMap;

public class ScreenManager {
    /**
     * Lazy singleton without synchronization, so it is meant to be reached from one thread.
     */
    private static ScreenManager mInstance;

    /**
     * Keyed by local class name, so at most one instance per Activity class is kept; a second
     * instance of the same class is ignored on push.
     */
    private HashMap<String, Activity> mActivityMap;

    private ScreenManager() {
        mActivityMap = new HashMap<String, Activity>();
    }

    public static ScreenManager getScreenManager() {
        if (mInstance == null) {
            mInstance = new ScreenManager();
        }
        return mInstance;
    }

    /**
     * Remove Activity
     * 
     * @param activity
     */
    public void popActivity(Activity activity) {
        if (activity != null && mActivityMap.get(activity.getLocalClassName()) == activity) {
            mActivityMap.remove(activity.getLocalClassName());
        }
    }

    /**
     * Add Activity
     * 
     * @param activity
     */
    public void pushActivity(Activity activity) {
        // Only the first instance per class name is kept; a later one with the same name is
        // ignored.
        if (!mActivityMap.containsKey(activity.getLocalClassName())) {
            mActivityMap.put(activity.getLocalClassName(), activity);
        }
    }

    /**
     * Finish all registered activities
     */
    public void popAllActivityExceptOne() {
        // Finishes every tracked Activity but leaves the map untouched; entries go only when
        // popActivity is called.
        for (Activity act : mActivityMap.values()) {
            act.finish();
        }
    }
}
