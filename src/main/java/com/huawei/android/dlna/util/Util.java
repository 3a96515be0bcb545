package com.huawei.android.dlna.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ProgressBar;

import com.huawei.android.dlna.R;
import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.ui.MainActivity;
import com.huawei.android.dlna.ui.MainActivity_Table;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers used all over the app: network, notifications, bitmaps, time formatting and the
 * tablet check.
 */
public class Util {
    private static final String NOTIFICATION_CHANNEL_ID = "dlna_background";

    private static final String BUBBLE_PREFERENCES = "bubble_identify";

    private static final String CACHE_FILE_PREFIX = "TN_MEDIA_";

    private static final int CACHE_FILE_NAME_MAX = 128;

    /** Longest side, in px, that creatBitmapFromFile decodes to at least. */
    private static final int THUMBNAIL_SIDE = 160;

    /**
     * True when the Wi-Fi network is connected.
     */
    public static boolean checkWifiState() {
        ConnectivityManager cm = (ConnectivityManager) DlnaApplication.getDlnaApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * The Wi-Fi address of this device as "a.b.c.d", or "" when Wi-Fi has no address.
     */
    public static String getWiFiHostAddress() {
        WifiManager wifiManager = (WifiManager) DlnaApplication.getDlnaApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getIpAddress() == 0) {
            return "";
        }
        return intToIp(info.getIpAddress());
    }

    /**
     * Formats an address as WifiInfo.getIpAddress() gives it (first byte lowest) as "a.b.c.d".
     */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 24) & 0xFF);
    }

    /**
     * True on a tablet, i.e. a screen whose smallest width is 600 dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isRunningService(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service.getClassName().equals(serviceClassName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts the notification that tells the app runs in the background; touching it opens target.
     */
    public static void showNotification(Context context, Class<?> target, int iconRes,
            int tickerRes, int titleRes, int contentRes) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, target);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(titleRes), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(iconRes)
                .setTicker(context.getString(tickerRes))
                .setContentTitle(context.getString(titleRes))
                .setContentText(context.getString(contentRes))
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());
        nm.notify(GlobalVariables.MAIN_ACTIVITY_NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(GlobalVariables.MAIN_ACTIVITY_NOTIFICATION_ID);
    }

    /**
     * Removes the Wi-Fi dialog (GlobalVariables.WIFI_DIALOG_ID) from the current activity and
     * resets the id to 0.
     */
    public static void closeWifiStateDialog() {
        int dialogId = GlobalVariables.getWIFI_DIALOG_ID();
        Activity activity = GlobalVariables.getgNowActivity();
        if (dialogId > 0 && activity != null) {
            activity.removeDialog(dialogId);
        }
        GlobalVariables.setWIFI_DIALOG_ID(0);
    }

    /**
     * Brings the main screen of this device type back to the top, finishing the activities above
     * it.
     */
    public static void jumpToMainActivity() {
        Context context = GlobalVariables.getgNowActivity();
        if (context == null) {
            context = DlnaApplication.getDlnaApplicationContext();
        }
        Intent intent = new Intent(context, isTablet(context) ? MainActivity_Table.class
                : MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The bitmap scaled to size x size. The source is recycled, unless createScaledBitmap gave the
     * source itself (it does when the source already has that size).
     */
    public static Bitmap scaleBitmap(Bitmap src, int size) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, size, size, true);
        if (scaled != src) {
            recycleBitmap(src);
        }
        return scaled;
    }

    /**
     * Decodes an image file, downsampled to thumbnail size; null when it cannot be decoded.
     */
    public static Bitmap creatBitmapFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int side = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (side / (sampleSize * 2) >= THUMBNAIL_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Downloads and decodes an image; null when the URL cannot be read or decoded.
     */
    public static Bitmap getWebPhoto(String url) {
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static Bitmap creatReflectionBitmapFromUrl(String url, boolean reflection) {
        return withReflection(getWebPhoto(url), reflection);
    }

    /**
     * Loads a file of the cache directory by name; null when it is not cached.
     */
    public static Bitmap getBitmapFromCache(Context context, String fileName, boolean reflection) {
        File file = new File(context.getCacheDir(), fileName);
        if (!file.isFile()) {
            return null;
        }
        return withReflection(BitmapFactory.decodeFile(file.getPath()), reflection);
    }

    /**
     * As getBitmapFromCache, with the cached picture drawn inside the frame given by defaultRes.
     */
    public static Bitmap getBorderBitmapFromCache(Context context, String fileName,
            boolean reflection, int defaultRes) {
        Bitmap picture = getBitmapFromCache(context, fileName, false);
        if (picture == null) {
            return null;
        }
        Bitmap frame = BitmapFactory.decodeResource(context.getResources(), defaultRes);
        if (frame == null) {
            return withReflection(picture, reflection);
        }
        Bitmap framed = frame.copy(Bitmap.Config.ARGB_8888, true);
        frame.recycle();
        int border = Math.min(framed.getWidth(), framed.getHeight()) / 12;
        Rect inner = new Rect(border, border, framed.getWidth() - border,
                framed.getHeight() - border);
        new Canvas(framed).drawBitmap(picture, null, inner, null);
        picture.recycle();
        return withReflection(framed, reflection);
    }

    private static Bitmap withReflection(Bitmap bitmap, boolean reflection) {
        if (bitmap == null || !reflection) {
            return bitmap;
        }
        Bitmap result = BitmapUtil.createReflectionImage(bitmap);
        bitmap.recycle();
        return result;
    }

    /**
     * Whether the one-time hint bubble named key still has to be shown.
     */
    public static boolean getBubbleIdentify(Context context, String key) {
        return context.getSharedPreferences(BUBBLE_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(key, true);
    }

    public static void setBubbleIdentify(Context context, String key, boolean show) {
        SharedPreferences.Editor editor = context.getSharedPreferences(BUBBLE_PREFERENCES,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, show);
        editor.commit();
    }

    /**
     * MIME type of a video file as the media store knows it; null when it is not known there.
     */
    public static String getVideosMimetype(Context context, String path) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media.MIME_TYPE },
                MediaStore.Video.Media.DATA + "=?", new String[] { path }, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Formats seconds with R.string.durationformatshort (under an hour) or durationformatlong.
     * The format arguments are: 1 hours, 2 minutes in all, 3 minutes of the hour, 4 seconds in
     * all, 5 seconds of the minute (e.g. "%2$d:%5$02d" and "%1$d:%3$02d:%5$02d").
     */
    public static String makeTimeString(Context context, long seconds) {
        String format = context.getString(seconds < 3600 ? R.string.durationformatshort
                : R.string.durationformatlong);
        return String.format(Locale.US, format, seconds / 3600, seconds / 60,
                (seconds / 60) % 60, seconds, seconds % 60);
    }

    /**
     * Formats milliseconds as the UPnP time "HH:MM:SS".
     */
    public static String timeMs2TimeStr(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60,
                seconds % 60);
    }

    /**
     * Parses "H:MM:SS[.fff]" (or "M:SS") to seconds; 0 when the text is no such time.
     */
    public static long timeStr2TimeSecond(String time) {
        long seconds = 0;
        try {
            for (String part : time.trim().split(":")) {
                int dot = part.indexOf('.');
                seconds = seconds * 60 + Long.parseLong(dot < 0 ? part : part.substring(0, dot));
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /**
     * Formats milliseconds as the DIDL-Lite res@duration "H:MM:SS.mmm".
     */
    public static String millisToShortHMS(long ms) {
        return String.format(Locale.US, "%d:%02d:%02d.%03d", ms / 3600000, (ms / 60000) % 60,
                (ms / 1000) % 60, ms % 1000);
    }

    /**
     * Name of the cache file of an item's picture: "TN_MEDIA_<device>_<item>_<object id>", with
     * "/" replaced; names over 128 characters are shortened to a hash of the full name.
     */
    public static String setCacheFileName(String deviceName, String itemName, String objectId) {
        String name = (deviceName + "_" + itemName + "_" + objectId).replace('/', '_');
        if (CACHE_FILE_PREFIX.length() + name.length() > CACHE_FILE_NAME_MAX) {
            name = Integer.toHexString(name.hashCode());
        }
        return CACHE_FILE_PREFIX + name;
    }

    /**
     * Size in bytes as text, e.g. "512 B", "3.4 kB", "1.2 MB", "2.05 GB".
     */
    public static String fileSizeMsg(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f kB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Shows done of total bytes on the bar, both scaled down alike when total does not fit in an
     * int; for example a total of 2048 with 512 done fills a quarter of the bar.
     */
    public static void setProgress(ProgressBar bar, long done, long total) {
        long scale = total / Integer.MAX_VALUE + 1;
        bar.setMax((int) (total / scale));
        bar.setProgress((int) (done / scale));
    }
}
