package com.huawei.android.dlna.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;
import com.huawei.android.dlna.ui.Loading;
import com.huawei.android.dlna.ui.MainActivity;
import com.huawei.android.dlna.ui.StartTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The notification shown while the app runs in the background, and NotificationActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class BackgroundNotificationTest {

    /** Taps the notification: returns what NotificationActivity starts, after it has finished. */
    private static Intent tap(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Activity trampoline = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        assertTrue(trampoline.isFinishing());
        return shadowOf(trampoline).getNextStartedActivity();
    }

    @Test
    public void backgroundNotificationLeadsBackToTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = StartTest.mainScreen(MainActivity.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Moving between the app's screens within 500 ms posts nothing.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Left in the background (Home), the app posts its notification.
        main.pause();
        assertTrue(Host.waitFor(5000, () -> shadowOf(nm).getAllNotifications().size() == 1));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.mainactivity_notification_title),
                shadowOf(notification).getContentTitle().toString());
        // While the main screen lives, the tap only brings the task back; resuming clears it.
        assertNull(tap(notification));
        main.resume();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Once the app's screens are gone, the tap starts the app again from Loading.
        main.pause();
        assertTrue(Host.waitFor(5000, () -> shadowOf(nm).getAllNotifications().size() == 1));
        main.get().finish();
        Intent restart = tap(shadowOf(nm).getAllNotifications().get(0));
        assertEquals(Loading.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
