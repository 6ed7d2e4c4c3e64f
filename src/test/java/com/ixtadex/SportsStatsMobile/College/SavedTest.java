/*
 * Tests the save-for-later toggle on an asset page through the asset fragment's JavaScript
 * interface. A saved article shows up as a card on the Saved tab, and its star shows the saved
 * state when reopened. Toggling again empties the Saved list.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedTest {
    /**
     * The Saved tab's label exactly as the menu shows it, since StandIn.tap is given the label
     * text.
     */
    private static final String SAVED = "\uD83C\uDF1F Saved";

    /**
     * Presses back and waits for the tab menu to show again, so the next step runs against the
     * list page.
     */
    private static void back(MainActivity activity) throws InterruptedException {
        activity.onBackPressed();
        StandIn.waitFor(() -> activity.findViewById(R.id.menu).getVisibility() == View.VISIBLE);
    }

    @Test
    public void starSavesAndUnsavesTheArticle() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.open(activity, "1002");
        ((MainActivityAssetFragment.WebAppInterface) StandIn.android(activity)).ToggleSaveForLater();
        back(activity);
        StandIn.tap(activity, SAVED);
        // Waits for the saved card to be drawn, because the Saved page fills in after the tap.
        StandIn.waitFor(() -> StandIn.html(activity).contains("id=\"1002\""));
        assertTrue(StandIn.html(activity).contains("<h2>Hoops preview</h2>"));

        StandIn.open(activity, "1002");  // the star shows it is saved
        // In the saved state, the not-saved span is hidden by an inline style and the saved span
        // is shown.
        assertTrue(StandIn.html(activity).contains("<span class=\"not-saved\" style=\"display: none;\">⭐</span><span class=\"saved\">🌟</span>"));
        ((MainActivityAssetFragment.WebAppInterface) StandIn.android(activity)).ToggleSaveForLater();
        back(activity);
        // Unsaving and going back redraws the Saved tab with the empty message instead of card
        // 1002.
        StandIn.waitFor(() -> StandIn.html(activity).contains("No saved items"));
        assertFalse(StandIn.html(activity).contains("id=\"1002\""));
        assertTrue(StandIn.html(activity).contains("<h2>No saved items</h2>"));
    }
}
