/*
 * Robolectric tests of the locked Insider section. Tapping a card on the locked tab is expected to
 * open a login fragment that loads a login URL. The page's PassSAMCheck call must unlock the menu
 * when that page is the one loaded, and be refused after the page moves elsewhere. A pass must
 * expire after an hour and send the next locked card back to the login fragment.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriberTest {
    /**
     * The locked tab's label, a prefix pair of characters before "Insider". Once unlocked, the tab
     * is expected to read "Insider" alone.
     */
    private static final String LOCKED = "\uD83D\uDD12 Insider";

    /**
     * Calls ViewCMSAsset with card id 1009, as the page's script would. It waits only until the
     * page stops being the menu fragment, because the result may be the login fragment or the
     * asset fragment.
     */
    private static void tapCard(MainActivity activity) throws InterruptedException {
        ((MainActivityMenuFragment.WebAppInterface) StandIn.android(activity)).ViewCMSAsset("1009");
        StandIn.waitFor(() -> !(StandIn.page(activity) instanceof MainActivityMenuFragment));
    }

    @Test
    public void passFromTheLoginPageUnlocksTheMenu() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, LOCKED);
        tapCard(activity);
        assertTrue(StandIn.page(activity) instanceof MainActivitySAMFragment);
        // The login fragment is checked by its loaded URL, since it loads a URL and not HTML.
        assertTrue(StandIn.web(activity).getLastLoadedUrl().startsWith("https://login.newspaper.example/PTUC-GUP/authenticate/"));

        ((MainActivitySAMFragment.WebAppInterface) StandIn.android(activity)).PassSAMCheck();
        // After the pass, the menu view must be visible again before the tabs are read, because
        // they are expected to change from the locked label to plain "Insider".
        StandIn.waitFor(() -> activity.findViewById(R.id.menu).getVisibility() == View.VISIBLE);
        assertTrue(StandIn.tabs(activity).contains("Insider"));
        assertFalse(StandIn.tabs(activity).contains(LOCKED));
        StandIn.tap(activity, "Insider");
        tapCard(activity);
        assertTrue(StandIn.page(activity) instanceof MainActivityAssetFragment);
    }

    @Test
    public void passFromAnotherPageIsRefused() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, LOCKED);
        tapCard(activity);
        ((android.webkit.WebView) StandIn.page(activity).getView().findViewById(R.id.web)).loadUrl("https://news.example.net/login");
        ((MainActivitySAMFragment.WebAppInterface) StandIn.android(activity)).PassSAMCheck();
        // waitFor with a condition that is already true skips the loop and only idles the main
        // looper once, so posted work finishes before the asserts. Loading another URL before the
        // call is what makes the pass expected to be refused.
        StandIn.waitFor(() -> true);
        assertTrue(StandIn.page(activity) instanceof MainActivitySAMFragment);
        assertFalse(activity.IsSAMPassed());
    }

    @Test
    public void passIsRecheckedAfterAnHour() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, LOCKED);
        tapCard(activity);
        ((MainActivitySAMFragment.WebAppInterface) StandIn.android(activity)).PassSAMCheck();
        StandIn.waitFor(() -> activity.findViewById(R.id.menu).getVisibility() == View.VISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored value is a recheck deadline. Subtracting now should leave one hour, 3,600,000
        // ms, with up to 10,000 ms allowed for the time spent between the pass and this read.
        long recheck = prefs.getLong("sam_validrecheck", 0) - System.currentTimeMillis();
        assertTrue(recheck > 3590000 && recheck <= 3600000);

        // commit writes synchronously, so the next tap already sees a deadline 1 ms in the past.
        prefs.edit().putLong("sam_validrecheck", System.currentTimeMillis() - 1).commit();  // an hour later
        StandIn.tap(activity, "Insider");
        tapCard(activity);
        // With the deadline past, the unlocked tab's card is expected to ask for login again.
        assertTrue(StandIn.page(activity) instanceof MainActivitySAMFragment);
    }
}
