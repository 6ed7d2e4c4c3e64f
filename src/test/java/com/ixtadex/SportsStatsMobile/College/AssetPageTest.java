/*
 * Robolectric tests of how MainActivity shows a single CMS asset opened through StandIn. Article
 * pages are checked as fragments of the generated HTML. Sponsored articles are checked for a
 * missing ad and a Tracker log line. Collections are checked for numbered child cards, link assets
 * for a direct URL load, and the toolbar share action for the chooser intent it starts. Each test
 * launches its own activity with StandIn.launch and reads the page through StandIn's html or web
 * accessors.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AssetPageTest {
    @Test
    public void articleNotYetStoredIsFetchedAndDrawn() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.open(activity, "1001");
        String html = StandIn.html(activity);
        for (String part : new String[] {
                "<div class=\"masthead\"><img src=\"https://news.example/img/rally.jpg\"></div>",
                "mastheadcarousel = [{\"imageurl\":\"https:\\/\\/news.example\\/img\\/rally.jpg\"",
                "{\"imageurl\":\"https:\\/\\/news.example\\/img\\/crowd.jpg\",\"caption\":\"Fans on the field.\"}];",
                "<h1>Wildcats rally to beat Sun Devils</h1><div class=\"save-for-later\"><span class=\"not-saved\">",
                "<img class=\"avatar\" src=\"https://news.example/img/pat.jpg\">",
                "<p class=\"subhead\">Arizona keeps the Territorial Cup</p>",
                "<p class=\"byline\">Pat Writer</p>",
                "<p class=\"pubdate\">",
                "maps/embed/v1/search?key=YOUR_GOOGLE_MAPS_API_KEY&q=32.2288,-110.9488",
                "drove 80 yards.<div class=\"card\"><iframe src=\"https://api.sportsapp.example/ads/",
                "<p class=\"copyright\">&copy; ",
                "<h1>More Info</h1></div><div class=\"card\"><div class=\"cardtitle\"><h3>Box score</h3>",
                "<h1>Related</h1></div><div class=\"card\" data-type=\"article\" id=\"1002\">",
                "<div id=\"asset_inject_scores\" class=\"inject-extra-asset\"><div class=\"card\" data-type=\"link\" id=\"1004\">"}) {
            // The fragment itself is the assertion message, so a failure names the piece that is
            // missing.
            assertTrue(part, html.contains(part));
        }
    }

    @Test
    public void sponsoredArticleHasNoAdAndItsViewIsTracked() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.open(activity, "1002");
        String html = StandIn.html(activity);
        // A sponsored article gets a Sponsored card header, and the word Advertisement appears
        // nowhere on its page.
        assertTrue(html.contains("<div class=\"cardheader\"><h1>Sponsored</h1></div>"));
        assertFalse(html.contains("Advertisement"));
        // The view is found through Robolectric's captured log under tag Tracker. A single line
        // must carry the asset id, its title and the asset kind together as query parameters.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log ->
                log.msg.contains("&cd12=1002") && log.msg.contains("&cd13=Hoops preview") && log.msg.contains("&cd4=asset")));
    }

    @Test
    public void collectionShowsNumberedChildrenOnceFetched() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, "Football");
        StandIn.open(activity, "1003");
        // The collection's last child only shows once its children are in, so the test waits for
        // that title before splitting the page.
        StandIn.waitFor(() -> StandIn.html(activity).contains("Postgame podcast"));
        // Splitting on the card opening tag leaves the text before the first card at index 0, so
        // cards[1] is the first card. Badges number the children 1 to 3. Card 4 is an ad unit
        // whose path ends in the section path, followed by the Related header. Card 5 is a child
        // drawn without a teaser.
        String[] cards = StandIn.html(activity).split("<div class=\"card\"");
        assertTrue(cards[1].contains("<h2><span class=\"badge\">1</span>Wildcats rally"));
        assertTrue(cards[2].contains("<span class=\"badge\">2</span>Hoops preview"));
        assertTrue(cards[3].contains("<span class=\"badge\">3</span>Highlights"));
        assertTrue(cards[4].contains("adunit=/YOUR_AD_NETWORK_ID/YOUR_AD_UNIT_PATH/sports/arizonawildcats/football&"));
        assertTrue(cards[4].endsWith("<h1>Related</h1></div>"));
        assertTrue(cards[5].contains("<h2 class=\"noteaser\">Postgame podcast</h2>"));
    }

    @Test
    public void collectionForPurchaseSaysSo() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, "Football");
        StandIn.open(activity, "1008");
        // A collection that needs a purchase draws an in-app notice instead of its children.
        StandIn.waitFor(() -> StandIn.html(activity).contains("in-app"));
        assertTrue(StandIn.html(activity).contains("<p>This collection requires in-app purchasing.</p>"));
    }

    @Test
    public void linkAssetLoadsItsPermalink() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, "Latest");
        StandIn.open(activity, "1004");
        // A link asset is not drawn as HTML: the web view loads its permalink, here taken from the
        // Latest tab.
        assertEquals("https://news.example/tickets/bowl/", StandIn.web(activity).getLastLoadedUrl());
    }

    @Test
    public void shareButtonOpensAChooserForTitleAndPermalink() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.open(activity, "1002");
        // Gives the package manager one activity that accepts plain-text ACTION_SEND in the
        // default category, so the share intent has a target to resolve to.
        ComponentName mail = new ComponentName("example.mail", "example.mail.Send");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share).isVisible());

        // Feeds the share item id straight to onOptionsItemSelected instead of tapping the
        // toolbar.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT. Its subject is the asset title
        // and its text is the asset permalink.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hoops preview", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://news.example/sports/arizonawildcats/basketball/article_1002.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
