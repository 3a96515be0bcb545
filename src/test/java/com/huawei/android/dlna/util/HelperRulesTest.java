package com.huawei.android.dlna.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the helpers that the jobs rest on: the players' time texts read back as the
 * seconds they show (a renderer's "M:SS" or "H:MM:SS", a controller's UPnP time), the server's
 * res@duration, the Wi-Fi address as WifiInfo gives it, and a 7-inch tablet taking the tablet
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    @Test
    public void timesAddressesAndScreenClassFollowTheirFormats() {
        Context context = RuntimeEnvironment.getApplication();
        for (long seconds : new long[] {0, 59, 61, 3599, 3600, 3725, 360000}) {
            assertEquals(seconds, Util.timeStr2TimeSecond(Util.makeTimeString(context, seconds)));
        }
        assertEquals("1:05", Util.makeTimeString(context, 65));
        assertEquals("1:02:05", Util.makeTimeString(context, 3725));
        assertTrue(Util.timeMs2TimeStr(3725999).matches("0*1:02:05"));
        assertEquals(3725, Util.timeStr2TimeSecond("1:02:05.999"));
        assertEquals(0, Util.timeStr2TimeSecond("NOT_IMPLEMENTED"));
        assertEquals("1:02:05.250", Util.millisToShortHMS(3725250));
        assertEquals("127.0.0.2", Util.intToIp(0x0200007F));

        RuntimeEnvironment.setQualifiers("sw600dp-w600dp-h960dp");
        assertTrue(Util.isTablet(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("sw360dp-w360dp-h640dp");
        assertFalse(Util.isTablet(RuntimeEnvironment.getApplication()));
    }
}
