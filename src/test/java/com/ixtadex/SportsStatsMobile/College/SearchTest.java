/*
 * Tests RunSearch on the Search tab's JavaScript interface. Results are drawn as cards below a
 * search field that keeps the terms, and the terms are stored in the search_last preference. Each
 * new search replaces the previous results, and an empty search shows only the field and a
 * no-results message.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void searchShowsMatchingAssetsUnderTheSearchBoxAndBlankTermsNone() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, "\uD83D\uDD0D Search");
        MainActivityMenuFragment.WebAppInterface page = StandIn.android(activity);
        // The terms appear in the reverse order in the title of 1001 and still match it, so the
        // words are not matched as one phrase; 1002 does not match.
        page.RunSearch("rally wildcats");
        StandIn.waitFor(() -> StandIn.html(activity).contains("id=\"1001\""));
        String html = StandIn.html(activity);
        assertTrue(html.contains("<input id=\"search-field\" type=\"text\" placeholder=\"Enter search terms\" value=\"rally wildcats\">"));
        assertTrue(html.contains("Wildcats rally to beat Sun Devils"));
        assertFalse(html.contains("id=\"1002\""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("search_last", "").equals("rally wildcats"));

        page.RunSearch("hoops");  // the old results are cleared
        StandIn.waitFor(() -> StandIn.html(activity).contains("id=\"1002\""));
        assertFalse(StandIn.html(activity).contains("id=\"1001\""));

        page.RunSearch("");  // no terms
        StandIn.waitFor(() -> !StandIn.html(activity).contains("id=\"1002\""));
        assertTrue(StandIn.html(activity).contains("id=\"search-field\""));
        assertTrue(StandIn.html(activity).contains("<h2>No items found</h2>"));
    }
}
