/*
 * Works out storage paths and card state, choosing a strategy by the SDK level in
 * Loading.mNowSDK_VERSION. Above 13 it queries StorageManager volumes, from 11 to 13 it calls
 * Environment methods by reflection, and below that it relies on fixed folders and the external
 * storage state. The public static fields cache results when the class loads and are computed in
 * declaration order. reloadMemVariable recomputes them in the same order. Several getters read
 * those caches, so their results reflect the last load or reload.
 */
package com.huawei.android.dlna.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.ui.Loading;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 读取各种文件路径的工具类.
 */
public class MemoryManager {
    // 判断是否有内置sd卡的标志的路径
    private static final String EXTERNAL_SDCARD_STATE_FILE = "/dev/hw_extern_sdcard";

    public static final String PATH_STATE_MOUNT = "mounted";
    public static final String PATH_STATE_UNMOUNT = "unmounted";

    /**
     * Order matters: SD and HWUserData are read by getExternalStoragePath and
     * getInternalStoragePath on newer SDKs, so they are set first. getSdcardStoragePath needs
     * DlnaApplication's context to be available when this class first loads.
     */
    public static String SD = getSdcardStoragePath();
    public static String HWUserData = getHwdataStoragePath();
    public static String SDCard_PATH = getExternalStoragePath();
    public static String HWUserData_PATH = getInternalStoragePath();
    /**
     * Computed last; the branch of isHasInternalStorage for older SDKs reads HWUserData_PATH,
     * which is already set by this point.
     */
    public static boolean HAS_INTERNAL_STORAGE = isHasInternalStorage();

    /**
     * 重新加载获取与内存相关的变量
     */
    public static void reloadMemVariable() {
        // Follows the declaration order, so the path values are rebuilt from freshly read SD and
        // HWUserData.
        SD = getSdcardStoragePath();
        HWUserData = getHwdataStoragePath();
        SDCard_PATH = getExternalStoragePath();
        HWUserData_PATH = getInternalStoragePath();
        HAS_INTERNAL_STORAGE = isHasInternalStorage();
    }

    // 内置存储卡的候选路径
    public static final String HWUserData0 = "/sdcard";
    public static final String HWUserData1 = "/HWUserData";
    public static final String HWUserData2 = "/data/HWUserData";

    /**
     * 获取内置存储卡的路径.
     * 
     * @return
     */
    public static String getHWUserData() {
        return getInternalStoragePath();
    }

    /**
     * 获取SD卡的路径.
     * 
     * @return
     */
    public static String getSDCard_PATH() {
        return getExternalStoragePath();
    }

    /**
     * 获取手机默认的内置存储卡的路径.
     * 
     * @return
     */
    public static String getInternalStoragePath() {
        // Above SDK 13 this returns the cached HWUserData. For 11 to 13 it tries the reflective
        // Environment call and returns its result directly. If reflection fails it falls through,
        // as SDK 10 and lower do, to checking whether the HWUserData1 folder exists, and otherwise
        // uses HWUserData2.
        String tmp;
        if (Loading.mNowSDK_VERSION > 13) {
            tmp = HWUserData;
        } else {
            if (Loading.mNowSDK_VERSION > 10 && Loading.mNowSDK_VERSION < 14) {
                try {
                    Class<?> clazz = Class.forName("android.os.Environment");
                    Method method = clazz.getMethod("getEMMCStorageDirectory");
                    return method.invoke("").toString();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            File seekFolder = new File(HWUserData1);
            if (seekFolder.exists()) {
                tmp = HWUserData1;
            } else {
                tmp = HWUserData2;
            }
        }
        return tmp;
    }

    /**
     * 获取真正的手机内置存储卡的路径.
     * 
     * @return
     */
    @Deprecated
    private static String getReallySDCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * 获取手机默认的SD卡的路径.
     * 
     * @return
     */
    public static String getExternalStoragePath() {
        // Above SDK 13, with more than one storage volume, this returns the cached SD path (the
        // first non-emulated volume); otherwise it returns Environment's external directory. For
        // 11 to 13 a successful reflective call returns at once. On failure, and for older SDKs,
        // Environment's external directory path is returned.
        String tmp;
        if (Loading.mNowSDK_VERSION > 13) {
            if (isHasInternalStorage()) {
                tmp = SD;
            } else {
                tmp = Environment.getExternalStorageDirectory().toString();
            }
        } else {
            if (Loading.mNowSDK_VERSION > 10 && Loading.mNowSDK_VERSION < 14) {
                try {
                    Class<?> clazz = Class.forName("android.os.Environment");
                    Method method = clazz.getMethod("getSDCardStorageDirectory");
                    return method.invoke("").toString();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            return Environment.getExternalStorageDirectory().getPath();
        }
        return tmp;
    }

    /**
     * 获取默认的SD卡的路径.
     * 
     * @return
     */
    public static String getSdcardStoragePath() {
        StorageManager sm = (StorageManager) DlnaApplication
                .getDlnaApplicationContext().getSystemService(
                        Context.STORAGE_SERVICE);

        // Fallback when no volume is non-emulated, for example on a device whose only volume is
        // emulated storage.
        String tmp = "/mnt/ext_sdcard";

        StorageVolume[] storageVolumes = sm.getVolumeList();

        // Takes the first non-emulated volume in list order; any later removable volumes are
        // ignored.
        for (StorageVolume storageVolume : storageVolumes) {
            if (!storageVolume.isEmulated()) {
                tmp = storageVolume.getPath();
                break;
            }
        }
        return tmp;
    }

    /**
     * 获取手机默认的HWUserData的路径.
     * 
     * @return
     */
    public static String getHwdataStoragePath() {
        StorageManager sm = (StorageManager) DlnaApplication
                .getDlnaApplicationContext().getSystemService(
                        Context.STORAGE_SERVICE);

        // Returned when no volume reports itself emulated; otherwise the first emulated volume's
        // path wins.
        String tmp = "/mnt/sdcard";

        StorageVolume[] storageVolumes = sm.getVolumeList();

        for (StorageVolume storageVolume : storageVolumes) {
            if (storageVolume.isEmulated()) {
                tmp = storageVolume.getPath();
                break;
            }
        }
        return tmp;
    }

    /**
     * 判断SD卡和HWUserData是否被安装.
     * 
     * @return
     */
    public static boolean isCardMounted() {
        // Every branch below overwrites this start value before returning.
        boolean mounted = true;

        if (Loading.mNowSDK_VERSION > 13) {
            DlnaApplication.getDlnaApplicationContext();
            // With several volumes the result is true only if some non-emulated volume is mounted,
            // so a mounted emulated volume alone gives false. A single-volume device falls back to
            // the primary external storage state.
            if (isHasInternalStorage()) {
                StorageManager sm = (StorageManager) DlnaApplication
                        .getDlnaApplicationContext().getSystemService(
                                Context.STORAGE_SERVICE);
                mounted = false;

                StorageVolume[] storageVolumes = sm.getVolumeList();

                for (StorageVolume storageVolume : storageVolumes) {
                    if (sm.getVolumeState(storageVolume.getPath()).equals(
                            Environment.MEDIA_MOUNTED)
                            && !storageVolume.isEmulated()) {
                        mounted = true;
                        break;
                    }
                }

            } else {
                mounted = Environment.MEDIA_MOUNTED.equals(Environment
                        .getExternalStorageState());
            }
        } else {
            if (Loading.mNowSDK_VERSION > 10 && Loading.mNowSDK_VERSION < 14) {
                try {
                    Class<?> clazz = Class.forName("android.os.Environment");
                    Method method = clazz.getMethod("getSDCardStorageState");
                    // Any state other than removed counts as mounted here. On reflection failure
                    // the primary external storage state decides.
                    return !method.invoke("").toString().equals("removed");
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                mounted = (Environment.MEDIA_MOUNTED.equals(Environment
                        .getExternalStorageState()));
            }

            else if (HAS_INTERNAL_STORAGE) {
                mounted = (Environment.MEDIA_MOUNTED.equals(Environment
                        .getExternalStorageState()) && isHasCard());
            } else {
                mounted = (Environment.MEDIA_MOUNTED.equals(Environment
                        .getExternalStorageState()));
            }
        }

        return mounted;
    }

    /**
     * 查看是否有内置存储卡.
     * 
     * @return
     */
    public static boolean isHasInternalStorage() {
        // Above SDK 13, true means more than one volume: a list of one gives false, and two or
        // more give true. Older SDKs test whether the HWUserData_PATH folder exists.
        boolean bReturn = true;

        if (Loading.mNowSDK_VERSION > 13) {
            StorageManager sm = (StorageManager) DlnaApplication
                    .getDlnaApplicationContext().getSystemService(
                            Context.STORAGE_SERVICE);

            StorageVolume[] storageVolumes = sm.getVolumeList();

            if (storageVolumes.length <= 1)
                bReturn = false;
        } else {
            File file1 = new File(HWUserData_PATH);
            bReturn = file1.exists();
        }

        return bReturn;
    }

    /**
     * Check if one path is in the state of Mounted or UnMounted.
     * 
     * @return true is the state of the PATH is strType; false is not mounted.
     */
    public static boolean isMountedOrUnMounted(String strPath, String strType) {
        // Above SDK 13 the result is true only when a volume's path equals strPath exactly and its
        // state equals strType, as in isMountedOrUnMounted(SDCard_PATH, PATH_STATE_MOUNT). On SDK
        // 13 and lower no check is made and the result is always true.
        boolean bReturn = true;
        if (Loading.mNowSDK_VERSION > 13) {
            StorageManager sm = (StorageManager) DlnaApplication
                    .getDlnaApplicationContext().getSystemService(
                            Context.STORAGE_SERVICE);
            bReturn = false;

            StorageVolume[] storageVolumes = sm.getVolumeList();

            for (StorageVolume storageVolume : storageVolumes) {
                if (sm.getVolumeState(storageVolume.getPath()).equals(strType)
                        && storageVolume.getPath().equals(strPath)) {
                    bReturn = true;
                    break;
                }
            }
        }

        return bReturn;
    }

    /**
     * 判断外置sd卡是否存在.
     * 
     * @return
     */
    public static boolean isHasCard() {
        // With internal storage the card state comes from the device state file. Otherwise any
        // primary storage state except removed and bad_removal counts as present, so shared or
        // unmounted still returns true.
        return HAS_INTERNAL_STORAGE ? readExternalSDCardState() : (!"removed"
                .equals(Environment.getExternalStorageState()) && (!"bad_removal"
                .equals(Environment.getExternalStorageState())));
    }

    /**
     * 读取外置sd卡的状态.
     * 
     * @return
     */
    private static boolean readExternalSDCardState() {
        // Reads up to two bytes and reports true only when the first is the character 1. An empty
        // file gives false. Any exception, such as a missing file, falls back to whether primary
        // external storage is mounted. The stream is closed in finally, including on the early
        // return.
        boolean bReturn = false;
        FileInputStream is = null;

        byte[] buff = new byte[2];

        try {
            is = new FileInputStream(new File(EXTERNAL_SDCARD_STATE_FILE));

            int len = is.read(buff);

            if (len < 0) {
                return bReturn;
            }
            char c = (char) buff[0];

            if ('1' == c) {
                bReturn = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bReturn = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return bReturn;
    }
}
