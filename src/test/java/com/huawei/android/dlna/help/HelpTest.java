/*
 * Drives the help screens under Robolectric and checks the results through the shadows' records of
 * started intents and sent broadcasts. The topic list hands a page index to HelpActivity, a search
 * hit opens a one-page pager, and a receiver answers the help center's finish broadcast with the
 * app's title array. Two tests build activities from the intents they inspect, and the third sends
 * a broadcast and reads the reply.
 */
package com.huawei.android.dlna.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.huawei.android.dlna.Host;
import com.huawei.android.dlna.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The help pages the help center opens, and the titles it asks for. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Its shadow keeps every broadcast the app sends, in order, and these tests read them back by
     * index.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void helpListOpensPageAndBackReturnsToList() throws Exception {
        HelpListActivity list = Robolectric.setupActivity(HelpListActivity.class);
        ListView topics = (ListView) list.findViewById(R.id.helplist);
        assertEquals(5, topics.getAdapter().getCount());
        // Position 2 of the five topics must reach the pager unchanged, as its current item below.
        shadowOf(topics).performItemClick(2);
        Intent page = shadowOf(list).getNextStartedActivity();
        // The tag set here is the one the search test replaces with "search"; with it, Back leads
        // to HelpListActivity, as the end of this test shows.
        assertEquals(HelpActivity.FROM_HELPLIST_ACTIVITY, page.getStringExtra("extra_from_activity"));
        assertTrue(list.isFinishing());

        // Built from the list's own recorded intent, so HelpActivity gets exactly the extras the
        // list sent.
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, page).setup();
        ViewPager pager = (ViewPager) help.get().findViewById(R.id.ViewPager01);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // Moving from page 2 to page 3 before pausing makes the read broadcast on pause list both
        // pages, 2 then 3.
        pager.setCurrentItem(3);
        help.pause();
        // Index 0 is the first broadcast of the test, which is the read report sent on pause.
        Intent read = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals("com.huawei.android.HelpCenter.read", read.getAction());
        assertEquals(Arrays.asList(2, 3), read.getIntegerArrayListExtra("extra_read_pages"));
        // onKeyUp is called directly with a null KeyEvent, so Back handling must go by the key
        // code alone.
        help.get().onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertEquals(HelpListActivity.class.getName(),
                shadowOf(help.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchResultShowsOnlyItsPageAndBackReturnsTheQuery() throws Exception {
        // Target page 4 counts from zero: it is the fifth page, whose text is checked below, and
        // the query is what Back must hand back.
        Intent intent = new Intent(mApp, HelpActivity.class).putExtra("extra_from_activity", "search")
                .putExtra("extra_target_page", 4).putExtra("query", "upload");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.ViewPager01);
        // Only the target page is in the pager, and both the page indicator row and the start
        // button are GONE.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.GONE, help.findViewById(R.id.ViewPagerLinearLayout).getVisibility());
        assertEquals(View.GONE, pager.findViewById(R.id.startButton).getVisibility());
        assertTrue(Host.screenText(pager).contains(help.getString(R.string.usedGuide_page5_one)));
        // Back reopens the search screen with ACTION_SEARCH and the same query, "upload".
        help.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        Intent back = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, back.getAction());
        assertEquals(HelpActivity.BACK_SEARCH_CLASS_NAME, back.getComponent().getClassName());
        assertEquals("upload", back.getStringExtra("query"));
    }

    @Test
    public void receiverAnswersHelpCenterWithTitles() {
        mApp.sendBroadcast(new Intent("com.huawei.android.HelpCenter.finish"));
        // The broadcast reaches the receiver through the main looper, so the looper is idled
        // before the reply is looked for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The reply is taken as the last sent broadcast, because the list also holds the finish
        // broadcast this test sent itself.
        Intent update = sent.get(sent.size() - 1);
        assertEquals("com.huawei.android.HelpCenter.update", update.getAction());
        assertEquals("com.huawei.android.dlna", update.getStringExtra("extra_from_package"));
        assertArrayEquals(mApp.getResources().getStringArray(R.array.help_center_title),
                update.getStringArrayExtra("help_titles"));
    }
}
