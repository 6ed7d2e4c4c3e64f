/*
 * Checks how web content hands off URLs. A link-type tab loads its URL into the page's web view.
 * The WebViewClient intercepts tel:, mailto: and plain https links, returning true and starting an
 * outside activity for each.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    @Test
    public void linkTabLoadsItsUrl() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, "Tickets");
        // Tapping a link-type tab loads its URL directly rather than drawing a card list.
        assertEquals("https://news.example/tickets/", StandIn.web(activity).getLastLoadedUrl());
    }

    @Test
    public void telMailtoAndOtherLinksStartTheirApps() throws Exception {
        MainActivity activity = StandIn.launch();
        // Calls the client's shouldOverrideUrlLoading directly with the activity's R.id.web view,
        // so no real navigation takes place.
        WebViewClient client = StandIn.web(activity).getWebViewClient();
        WebView view = activity.findViewById(R.id.web);

        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5205551234"));
        // Each override is followed by taking the next started intent, so the three intents are
        // consumed in the order they were started.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5205551234", dial.getDataString());

        // The mailto query is parsed and decoded, so %20 becomes a space. The address goes into
        // EXTRA_EMAIL as a one-element array, and subject and body become EXTRA_SUBJECT and
        // EXTRA_TEXT on an ACTION_SEND intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:desk@news.example?subject=Game%20day&body=See%20you"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"desk@news.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Game day", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Even an https link returns true and leaves the app as ACTION_VIEW instead of loading in
        // place.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://news.example/scores/"));
        Intent view2 = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view2.getAction());
        assertEquals("https://news.example/scores/", view2.getDataString());
    }
}
