/*
 * Keeps one process-wide Context and a set of device-type flags in static fields, so other code
 * can reach them through static getters and setters without holding an Application reference. The
 * flags start false and change only through their setters, and isTablet combines them. When the
 * process starts, onCreate stores the application context and registers for SD card, Wi-Fi and
 * locale state changes, and onTerminate unregisters the same three.
 */
package com.huawei.android.dlna.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.huawei.android.dlna.util.DLNAServiceManager;
import com.huawei.android.dlna.util.SDCardManager;

public class DlnaApplication extends Application {

    public static final String PROTOCOL_TAG = "DlnaProtocol";
    public static final boolean PROTOCOL_DEBUG = false;

    public final static String TAG = "DlnaApplication";

    /**
     * Shared by getsContext and getDlnaApplicationContext; it is null until the constructor runs
     * and is reassigned in onCreate.
     */
    private static Context sContext;

    private static boolean sIsS10 = false;

    private static boolean sIsS7 = false;

    private static boolean sIsS7Hdpi = false;

    private static boolean sIsS7Lite = false;

    private static boolean isTablet = false;

    private static boolean sIsS10Link = false;

    /*
     * the switch of print DEBUG log
     */
    public static boolean DEBUG = true;

    /**
     * @return the sIsS10Link
     */
    public static boolean issIsS10Link() {
        return sIsS10Link;
    }

    /**
     * @param sIsS10Link the sIsS10Link to set
     */
    public static void setsIsS10Link(boolean sIsS10Link) {
        DlnaApplication.sIsS10Link = sIsS10Link;
    }

    public static boolean issIsS10() {
        return sIsS10;
    }

    public static void setsIsS10(boolean sIsS10) {
        DlnaApplication.sIsS10 = sIsS10;
    }

    public static boolean issIsS7() {
        return sIsS7;
    }

    public static void setsIsS7(boolean sIsS7) {
        DlnaApplication.sIsS7 = sIsS7;
    }

    public static boolean issIsS7Hdpi() {
        return sIsS7Hdpi;
    }

    public static void setsIsS7Hdpi(boolean sIsS7Hdpi) {
        DlnaApplication.sIsS7Hdpi = sIsS7Hdpi;
    }

    public static boolean issIsS7Lite() {
        return sIsS7Lite;
    }

    public static void setsIsS7Lite(boolean sIsS7Lite) {
        DlnaApplication.sIsS7Lite = sIsS7Lite;
    }


    public static void setTablet(boolean isTablet) {
        DlnaApplication.isTablet = isTablet;
    }


    /**
     * Storing this instance here means sContext is already non-null while the framework is still
     * setting up the Application, before onCreate runs.
     */
    public DlnaApplication() {
        DlnaApplication.setsContext(this);
    }

    public static Context getsContext() {
        return sContext;
    }

    public static void setsContext(Context sContext) {
        DlnaApplication.sContext = sContext;
    }

    /**
     * Returns the same field as getsContext, so both see whichever value the constructor or
     * onCreate stored last.
     */
    public static Context getDlnaApplicationContext() {
        return sContext;
    }

    public static boolean isTablet() {
        // Derived from the isTablet field set through setTablet and from the device flags. True
        // when the isTablet field or any one of the S10, S7, S7 Hdpi, S7 Lite or S10 Link flags is
        // set.
        return isTablet || sIsS10 || sIsS7 || sIsS7Hdpi || sIsS7Lite || sIsS10Link;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the instance stored by the constructor with getApplicationContext(), before the
        // register calls below, which may read the shared context.
        DlnaApplication.setsContext(getApplicationContext());
        SDCardManager.registerForSDCardState();
        DLNAServiceManager.registerForWifiState();
        DLNAServiceManager.registerForLocaleState();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#onConfigurationChanged(android.content.res.
     * Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#onTerminate()
     */
    @Override
    public void onTerminate() {
        // Undoes the three registrations made in onCreate, so no state listeners are left behind.
        super.onTerminate();
        DLNAServiceManager.unregisterForWifiState();
        DLNAServiceManager.unregisterForLocaleState();
        SDCardManager.unregisterForSDCardState();
    }
}
