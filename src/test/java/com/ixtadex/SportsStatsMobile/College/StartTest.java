/*
 * Robolectric tests of the app's start. They check that the menu fetched at launch becomes the tab
 * row with the first tab selected. A later start must replace a changed stored menu with the
 * fetched one and delete stored assets that no section holds. A failed menu fetch must show a
 * toast. The tests share StandIn's static server and the default Realm store.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void menuFromServerIsShownAsTabsWithTheFirstSelected() throws Exception {
        MainActivity activity = StandIn.launch();
        // "Archive" has empty data and is left out; "Insider" is not free
        assertEquals(List.of("Basketball", "Latest", "Football", "Events", "\uD83D\uDD12 Insider", "Tickets", "Softball",
                "Podcasts", "\uD83D\uDD0D Search", "\uD83C\uDF1F Saved"), StandIn.tabs(activity));
        // The selected tab is marked by a bold typeface, and the pager must be on item 0.
        TextView first = (TextView) ((LinearLayout) activity.findViewById(R.id.menu)).getChildAt(0);
        assertEquals(Typeface.BOLD, first.getTypeface().getStyle());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void menuThatTheServerChangedIsShownAtTheNextStart() throws Exception {
        StandIn.launch();
        // Removing "Latest" from the stored menu makes the second start begin from a menu that
        // differs from the one the server sends.
        Realm.getDefaultInstance().executeTransaction(r -> r.where(DBMenuItem.class).equalTo("name", "Latest").findAll().deleteAllFromRealm());
        MainActivity activity = StandIn.start(StandIn.launcher());  // the stored menu lacks "Latest"
        // "Latest" back in second place shows that the fetched menu's order replaces the stored
        // one, rather than the missing item being appended at the end.
        StandIn.waitFor(() -> StandIn.tabs(activity).contains("Latest"));
        assertEquals(List.of("Basketball", "Latest"), StandIn.tabs(activity).subList(0, 2));
    }

    @Test
    public void assetsInNoSectionAreDroppedAtTheNextStart() throws Exception {
        StandIn.launch();  // stores Basketball's asset 1002 in its section
        Realm realm = Realm.getDefaultInstance();
        // Asset "0998" is created by its primary key and linked from no section. The next start is
        // expected to delete it and keep "1002", which the first launch stored under Basketball.
        realm.executeTransaction(r -> r.createObject(DBCMSAsset.class, "0998"));
        StandIn.start(StandIn.launcher());
        assertEquals(0, realm.where(DBCMSAsset.class).equalTo("id", "0998").findAll().size());
        assertEquals(1, realm.where(DBCMSAsset.class).equalTo("id", "1002").findAll().size());
    }

    @Test
    public void failedMenuFetchShowsToast() throws Exception {
        // Stopping the server makes the menu fetch fail. Clearing the field means a later
        // StandIn.server() call builds and starts a new server instead of returning the stopped
        // one.
        StandIn.server().stop();
        StandIn.server = null;
        StandIn.start(StandIn.launcher());
        // Waits, up to waitFor's limit, until any toast has been shown.
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Menu retrieval failed"));
    }
}
