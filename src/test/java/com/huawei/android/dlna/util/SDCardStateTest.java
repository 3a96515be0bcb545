package com.huawei.android.dlna.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.localfileshare.FileManager;
import com.huawei.android.dlna.localfileshare.XMLManager;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/** The SD card leaving and coming back: the share list follows, and the list screens are told. */
@RunWith(RobolectricTestRunner.class)
public class SDCardStateTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final File mInternal = Environment.getExternalStorageDirectory();
    private final File mCard = new File(mInternal.getParentFile(), "sdcard1");

    /** Android changes the card's state and broadcasts it; returns once the app is done. */
    private void card(String state, String action) throws Exception {
        StorageManager storage = (StorageManager) mApp.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated", mInternal, "Internal",
                UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).setIsEmulated(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", mCard, "SD card",
                UserHandle.SYSTEM, state).setIsRemovable(true).build());
        int sent = shadowOf(mApp).getBroadcastIntents().size();
        mApp.sendBroadcast(new Intent(action, Uri.fromFile(mCard)));
        assertTrue(Host.waitFor(5000, () -> shadowOf(mApp).getBroadcastIntents().size() == sent + 3));
        List<String> told = shadowOf(mApp).getBroadcastIntents().subList(sent + 1, sent + 3).stream()
                .map(Intent::getAction).collect(Collectors.toList());
        assertEquals(List.of(SDCardManager.REFRESH_LIST_MOUNT_UNMOUNT_SDCARD_WITH_UI_REFRESH_START,
                SDCardManager.REFRESH_LIST_MOUNT_UNMOUNT_SDCARD_WITH_UI_REFRESH_COMPLETE), told);
    }

    @Test
    public void shareListFollowsTheCard() throws Exception {
        Host.registerMediaProvider();
        mCard.mkdirs();
        card(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
        assertEquals(mCard.getPath(), SDCardManager.getRootPathSDCard());
        String onPhone = new File(mInternal, "a.mp3").getPath();
        String onCard = new File(mCard, "b.mp3").getPath();
        assertTrue(new File(onPhone).createNewFile() && new File(onCard).createNewFile());
        FileManager.gShareFileList.put(onPhone, 1);
        FileManager.gShareFileList.put(onCard, 1);
        new XMLManager().saveShareFileList();

        card(Environment.MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_UNMOUNTED);
        assertTrue(FileManager.gShareFileList.containsKey(onPhone));
        assertFalse(FileManager.gShareFileList.containsKey(onCard));

        card(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
        assertTrue(FileManager.gShareFileList.containsKey(onPhone));
        assertTrue(FileManager.gShareFileList.containsKey(onCard));
    }
}
