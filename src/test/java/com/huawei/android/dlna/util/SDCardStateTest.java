package com.huawei.android.dlna.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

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

/** The SD card leaving and coming back: the share list follows, and the list screens are told. */
@RunWith(RobolectricTestRunner.class)
public class SDCardStateTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final File mInternal = Environment.getExternalStorageDirectory();
    private final File mCard = Host.sdCard();

    /** Android changes the card's state and broadcasts it; returns once the app is done. */
    private void card(String state) throws Exception {
        int sent = shadowOf(mApp).getBroadcastIntents().size();
        Host.setCardState(state);
        assertTrue(Host.waitFor(5000, () -> shadowOf(mApp).getBroadcastIntents().size() == sent + 3));
        List<String> told = shadowOf(mApp).getBroadcastIntents().subList(sent + 1, sent + 3).stream()
                .map(Intent::getAction).collect(Collectors.toList());
        assertEquals(List.of(SDCardManager.REFRESH_LIST_MOUNT_UNMOUNT_SDCARD_WITH_UI_REFRESH_START,
                SDCardManager.REFRESH_LIST_MOUNT_UNMOUNT_SDCARD_WITH_UI_REFRESH_COMPLETE), told);
    }

    @Test
    public void shareListFollowsTheCard() throws Exception {
        Host.registerMediaProvider();
        card(Environment.MEDIA_MOUNTED);
        assertEquals(mCard.getPath(), SDCardManager.getRootPathSDCard());
        String onPhone = new File(mInternal, "a.mp3").getPath();
        String onCard = new File(mCard, "b.mp3").getPath();
        assertTrue(new File(onPhone).createNewFile() && new File(onCard).createNewFile());
        FileManager.gShareFileList.put(onPhone, 1);
        FileManager.gShareFileList.put(onCard, 1);
        new XMLManager().saveShareFileList();

        card(Environment.MEDIA_UNMOUNTED);
        assertTrue(FileManager.gShareFileList.containsKey(onPhone));
        assertFalse(FileManager.gShareFileList.containsKey(onCard));

        card(Environment.MEDIA_MOUNTED);
        assertTrue(FileManager.gShareFileList.containsKey(onPhone));
        assertTrue(FileManager.gShareFileList.containsKey(onCard));
    }
}
