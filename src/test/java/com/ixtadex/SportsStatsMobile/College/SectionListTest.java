/*
 * Tests how each tab's list page is drawn. CMS sections, keyword tabs and feed tabs each list
 * their own cards, and subscriber scripts appear only on pages that are not free. A later fetch
 * resumes at the section's nextstart and trims the stored assets, and empty or unknown tabs show a
 * message.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class SectionListTest {
    @Test
    public void eachTabShowsTheCardsOfItsFeed() throws Exception {
        MainActivity activity = StandIn.launch();
        String html = StandIn.html(activity);  // Basketball, a cms section
        // The first page is read without a tap. A sponsored article's card is titled Sponsored and
        // shows its title and pubdate.
        assertTrue(html.contains("<div class=\"card\" data-type=\"article\" id=\"1002\"><div class=\"cardtitle\"><h3>Sponsored</h3></div>"
                + "<div class=\"cardbody\"><h2>Hoops preview</h2><p class=\"pubdate\">"));
        StandIn.tap(activity, "Football");  // a keyword
        html = StandIn.html(activity);
        assertTrue(html.contains("<img src=\"https://news.example/img/rally-preview.jpg\">"));
        // Splitting on the card opening tag leaves the text before the first card at index 0. So
        // cards[4] is the fourth card, an ad, and cards[5] is the fifth, collection 1008. Event
        // 3001 appears only on the Events tab, with an add-to-calendar control.
        String[] cards = html.split("<div class=\"card\"");
        assertTrue(cards[4].contains("Advertisement"));
        assertTrue(cards[5].contains("id=\"1008\""));
        assertFalse(html.contains("id=\"3001\""));
        StandIn.tap(activity, "Events");  // a feed of its own
        assertTrue(StandIn.html(activity).contains("id=\"3001\""));
        assertTrue(StandIn.html(activity).contains("Add to calendar"));
    }

    @Test
    public void subscriberScriptOnlyOnPagesThatAreNotFree() throws Exception {
        MainActivity activity = StandIn.launch();
        // The default page has no sam.js reference. The Insider tab loads the local sam.js before
        // the remote user script, which carries a callback parameter.
        assertFalse(StandIn.html(activity).contains("sam.js"));
        StandIn.tap(activity, "\uD83D\uDD12 Insider");
        assertTrue(StandIn.html(activity).contains("id=\"1009\""));
        assertTrue(StandIn.html(activity).contains("<script type=\"text/javascript\" src=\"file:///android_asset/sam.js\"></script>"
                + "<script type=\"text/javascript\" src=\"https://user.sportsapp.example/PTUC-GUP/user/?callback=gSP_local_callback"));
    }

    @Test
    public void laterFetchStartsAtNextstartKeepsNewest25AndDropsDeleted() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, "Latest");
        Realm realm = Realm.getDefaultInstance();
        DBCMSSection section = realm.where(DBCMSSection.class).equalTo("path", "Latest").findAll().get(0);
        // The section is a live Realm object, so the later reads of nextstart and assets show
        // values written after this query. The first fetch leaves nextstart at 25.
        assertEquals(25, section.getNextstart());
        // Adds stored-only asset 0999, with the largest possible starttime, to the section, and
        // the open page redraws to show it.
        realm.executeTransaction(r -> {
            DBCMSAsset old = r.createObject(DBCMSAsset.class, "0999");
            old.setType("article");
            old.setStarttime(Integer.MAX_VALUE);
            old.setInfo("{\"id\":\"0999\",\"type\":\"article\",\"title\":\"Withdrawn\",\"teaser\":\"\",\"starttime\":0}");
            section.getAssets().add(old);
        });
        StandIn.waitFor(() -> StandIn.html(activity).contains("Withdrawn"));
        assertTrue(StandIn.html(activity).contains("Withdrawn"));

        // A fresh launch fetches Latest again. Afterwards nextstart is 29, the section holds 25
        // assets whose oldest by starttime is 2018, and the added asset 0999 is no longer drawn.
        MainActivity restarted = StandIn.launch();  // its new pages fetch again
        StandIn.tap(restarted, "Latest");
        assertEquals(29, section.getNextstart());
        assertEquals(25, section.getAssets().size());
        assertEquals("2018", section.getAssets().sort("starttime", io.realm.Sort.ASCENDING).get(0).getId());
        assertFalse(StandIn.html(restarted).contains("Withdrawn"));
    }

    @Test
    public void emptySectionAndUnknownTypeSaySo() throws Exception {
        MainActivity activity = StandIn.launch();
        // Softball has no items, and Podcasts has a menu item type that the page does not handle,
        // so each shows its message.
        StandIn.tap(activity, "Softball");
        assertTrue(StandIn.html(activity).contains("<h2>No items found</h2>"));
        StandIn.tap(activity, "Podcasts");
        assertTrue(StandIn.html(activity).contains("Menu item type is not known."));
    }
}
