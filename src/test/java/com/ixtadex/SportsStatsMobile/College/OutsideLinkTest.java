/*
 * Tests OutsideLinkHandler, the activity that browsable VIEW intents for the news site resolve to.
 * It finishes right after starting MainActivity, and adds an id extra only when the URL names an
 * article.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutsideLinkTest {
    /**
     * Asserts that the package manager resolves the URL to OutsideLinkHandler, creates the handler
     * with that intent, and returns the intent it started.
     */
    private static Intent follow(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(OutsideLinkHandler.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        OutsideLinkHandler handler = Robolectric.buildActivity(OutsideLinkHandler.class, view).create().get();
        assertTrue(handler.isFinishing());
        return shadowOf(handler).getNextStartedActivity();
    }

    @Test
    public void articleLinkOpensTheArticle() throws Exception {
        Intent started = follow("https://news.example/sports/arizonawildcats/football/article_1001.html");
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Here the URL's article_1001.html gives the id extra 1001.
        assertEquals("1001", started.getStringExtra("id"));
        StandIn.server();
        // Starts MainActivity from the captured intent, then waits for the article text, which
        // must be shown on an asset page.
        MainActivity activity = StandIn.start(started);
        StandIn.waitFor(() -> StandIn.html(activity).contains("Wildcats rally"));
        assertTrue(StandIn.page(activity) instanceof MainActivityAssetFragment);
    }

    @Test
    public void otherLinkOpensTheMainScreen() {
        Intent started = follow("https://news.example/tickets/");
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A URL that is not an article starts MainActivity with no id extra.
        assertFalse(started.hasExtra("id"));
    }
}
