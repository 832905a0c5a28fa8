/*
 * Logs in the seeded account with devices, starts MainActivity and checks that each of the four
 * tabs moves the ViewPager to its page, sets the toolbar title, marks itself selected and has its
 * fragment attached. It then checks that a first Back only shows the quit toast and a second Back
 * kills the process. The tabs and titles arrays are parallel, so index i in one belongs with index
 * i in the other and with page i.
 */
package com.cybelio.tqccloud;

import android.os.Looper;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.cybelio.tqccloud.ui.activity.MainActivity;
import com.cybelio.tqccloud.ui.fragment.FragmentFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: four tabs with their pages and titles, double Back quits. */
public class MainTest extends AppTest {

    @Test
    public void tabsShowTheirPagesAndTitlesAndDoubleBackQuits() throws Exception {
        logIn(PHONE, PASSWORD);
        MainActivity main = start(MainActivity.class, null);
        // MainActivity attaches its pages after a delay, so the main looper clock is advanced by
        // 100 ms before the pager and title are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        TextView title = (TextView) main.findViewById(R.id.toolbar_title);
        int[] tabs = {R.id.tab_recents, R.id.tab_favorites, R.id.tab_tqc, R.id.tab_me};
        int[] titles = {R.string.gamecenter_news, R.string.gamecenter_gamecenter, R.string.gamecenter_tqc, R.string.gamecenter_my};
        // An account with devices starts on the first page, with its tab selected and its title shown.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(string(titles[0]), title.getText().toString());
        assertTrue(main.findViewById(tabs[0]).isSelected());
        // Walking down from the last page means every click moves the pager away from its current
        // item, starting with the move from page 0 to 3, so a tab whose click did nothing would
        // fail an assertion.
        for (int page = 3; page >= 0; page--) {
            click(main, tabs[page]);
            assertEquals(page, pager.getCurrentItem());
            assertEquals(string(titles[page]), title.getText().toString());
            assertTrue(main.findViewById(tabs[page]).isSelected());
            assertTrue(FragmentFactory.getFragment(page).isAdded());
        }

        click(main, R.id.tab_tqc);
        // Forgets kills recorded earlier in this process, so wasKilled below reflects only the two
        // Back presses.
        ShadowProcess.clearKilledProcesses();
        main.onBackPressed();
        assertEquals(string(R.string.gamecenter_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // A few real milliseconds pass between the presses; the first only shows the toast and the
        // second, right after it, kills the process.
        Thread.sleep(5);
        main.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
