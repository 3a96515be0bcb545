/*
 * Static holder for state shared across the app's screens: the current activity, running and exit
 * flags, the open WiFi dialog id, UI and mode flags, and screen metrics. Base activities write the
 * running flag and current activity in onResume and onPause. Delayed runnables and dialog handlers
 * then read those values. Only the service-booted accessors and getIS_PHONE_VERSION are
 * synchronized; the other fields use plain static reads and writes.
 */
package com.huawei.android.dlna.base;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 全局变量类
 *
 * 供整个应用程序访问
 */
public class GlobalVariables {
    // 当前Activity
    private static Activity gNowActivity;

    /**
     * Whether the DLNA service has been booted; it is read and written only through synchronized
     * accessors.
     */
    private static boolean mIsBooted;

    // DMR手机端和Pad端UI风格标志
    private static boolean IS_PHONE_VERSION = false;

    public static boolean isSHAREFILE_MODIFY_FLAG() {
        return SHAREFILE_MODIFY_FLAG;
    }

    public static void setSHAREFILE_MODIFY_FLAG(boolean sHAREFILE_MODIFY_FLAG) {
        SHAREFILE_MODIFY_FLAG = sHAREFILE_MODIFY_FLAG;
    }

    // CTT模式标志
    private static boolean CTT_MODE = false;

    // 服务器配置文件目录是否进行了更改标志
    private static boolean SHAREFILE_MODIFY_FLAG = false;

    // 屏幕分辨率
    private static DisplayMetrics mDisplayMetrics = null;

    // 是否退出应用
    private static boolean APP_EXIT_FLAG = false;

    // 应用是否在运行状态；例如当应用切换到手机桌面或响应其它事件的时候，应用并不在运行状态；
    private static boolean APP_RUNNING_FLAG = false;

    /**
     * Id of the WiFi dialog in use. The dialog handlers in the base activities reset it to 0
     * whenever such a dialog is closed or cancelled.
     */
    private static int WIFI_DIALOG_ID = 0;

    public final static String ACTION_DOWNLOAD = "ACTION_DOWNLOAD_COM_HUAWEI_ANDROID_DLNA_DOWNLOADER";
    public final static String ACTION_UPLOAD = "ACTION_UPLOAD_COM_HUAWEI_ANDROID_DLNA_UPLOADER";

    public final static int MAIN_ACTIVITY_NOTIFICATION_ID = 19890831;

    // 检测应用程序是否在运行状态的时间间隔
    public final static int NOTIFICATION_CHECK_TIME = 500;

    public final static String SEARCH_TYPE = "search_type";
    public final static String SEARCH_INDEX = "search_index";
    public final static String SINGLE_DEVICE_SINGLE_FILE = "single_device_single_file";
    public final static String ENTIRELY_DEVICE_SINGLE_FILE = "entirely_device_single_file";
    public final static String ENTIRELY_DEVICE_ENTIRELY_FILE = "entirely_device_entirely_file";

    /**
     * @param isBooted whether the DLNA service has been booted
     */
    public synchronized static void setDlnaServiceBooted(boolean isBooted) {
        GlobalVariables.mIsBooted = isBooted;
    }

    /**
     * @return the mIsBooted
     */
    public synchronized static boolean getDlnaServiceBooted() {
        return mIsBooted;
    }

    public static boolean isCTT_MODE() {
        return CTT_MODE;
    }

    public static void setCTT_MODE(boolean cTT_MODE) {
        CTT_MODE = cTT_MODE;
    }

    public static boolean isAPP_EXIT_FLAG() {
        return APP_EXIT_FLAG;
    }

    public static void setAPP_EXIT_FLAG(boolean aPP_EXIT_FLAG) {
        APP_EXIT_FLAG = aPP_EXIT_FLAG;
    }

    public static boolean isAPP_RUNNING_FLAG() {
        return APP_RUNNING_FLAG;
    }

    public static void setAPP_RUNNING_FLAG(boolean aPP_RUNNING_FLAG) {
        // Set true in onResume and false in onPause of the base activities. The delayed runnable
        // posted in onPause reads it to decide whether to show the notification.
        APP_RUNNING_FLAG = aPP_RUNNING_FLAG;
    }

    public static int getWIFI_DIALOG_ID() {
        return WIFI_DIALOG_ID;
    }

    public static void setWIFI_DIALOG_ID(int wIFI_DIALOG_ID) {
        WIFI_DIALOG_ID = wIFI_DIALOG_ID;
    }

    /**
     * @return the gNowActivity
     */
    public static Activity getgNowActivity() {
        return gNowActivity;
    }

    /**
     * @param gNowActivity the gNowActivity to set
     */
    public static void setgNowActivity(Activity gNowActivity) {
        // Set from each base activity's onResume and cleared to null by the exit thread, so
        // callers may see null once exit has started.
        GlobalVariables.gNowActivity = gNowActivity;
    }

    /**
     * 设置判断DMR是手机端UI还是Pad端UI的标志
     *
     * @param isPhone
     * @see #IS_PHONE_VERSION
     */
    public static void setIS_PHONE_VERSION(boolean isPhone) {
        IS_PHONE_VERSION = isPhone;
    }

    /**
     * 返回判断DMR是手机端UI还是Pad端UI的标志
     *
     * @return
     * @see #IS_PHONE_VERSION
     */
    public synchronized static boolean getIS_PHONE_VERSION() {
        return IS_PHONE_VERSION;
    }

    /**
     * 获取屏幕分辨率
     */
    public static void setDisplayMetrix(Activity activity) {
        // A fresh DisplayMetrics is allocated on each call and filled from the activity's default
        // display. Until this has run once, getDisplayMetrics returns null.
        mDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return mDisplayMetrics;
    }
}
