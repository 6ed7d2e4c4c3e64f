/*
 * Tests navigation in MainActivity. A tab tap moves the ViewPager and underlines only the chosen
 * tab. Opening an asset hides the tab menu until back or up returns to page 0. Pages replaced by a
 * rebuild stop redrawing when Realm data changes. Geolocation prompts wait for the user's answer
 * in a dialog, and full-screen video hides the app bars. Assets are opened through the menu
 * fragment's JavaScript interface, and steps that depend on later work are gated by
 * StandIn.waitFor.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void tabTapSelectsItsPageAndStylesIt() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, "Football");
        LinearLayout menu = activity.findViewById(R.id.menu);
        // Football is the third tab, so the pager sits at index 2 and menu child 2 carries the
        // underline flag while child 0 does not. Masking with UNDERLINE_TEXT_FLAG isolates that
        // bit from the other paint flags.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(Paint.UNDERLINE_TEXT_FLAG, ((TextView) menu.getChildAt(2)).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
        assertEquals(0, ((TextView) menu.getChildAt(0)).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
    }

    @Test
    public void backAndUpAtDepthReturnToTheRootMenuAndBackAtRootLeaves() throws Exception {
        MainActivity activity = StandIn.launch();
        View menu = activity.findViewById(R.id.menu);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        ((MainActivityMenuFragment.WebAppInterface) StandIn.android(activity)).ViewCMSAsset("1002");
        // Opening an asset moves the pager to index 1 with a MainActivityAssetFragment there, and
        // the tab menu is hidden meanwhile.
        StandIn.waitFor(() -> pager.getCurrentItem() == 1 && StandIn.page(activity) instanceof MainActivityAssetFragment);
        assertEquals(View.GONE, menu.getVisibility());

        // Back from an asset returns the pager to index 0, shows the menu again and redraws the
        // section page.
        activity.onBackPressed();
        StandIn.waitFor(() -> menu.getVisibility() == View.VISIBLE);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(StandIn.html(activity).contains("Hoops preview"));

        ((MainActivityMenuFragment.WebAppInterface) StandIn.android(activity)).ViewCMSAsset("1002");
        StandIn.waitFor(() -> menu.getVisibility() == View.GONE);
        // A menu item with android.R.id.home is the toolbar's up action, and it takes the same
        // route back as the back button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        StandIn.waitFor(() -> menu.getVisibility() == View.VISIBLE);
        assertEquals(0, pager.getCurrentItem());

        activity.onBackPressed();
        // Back at the root, with the menu showing, finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesThatAreClosedNoLongerRedraw() throws Exception {
        MainActivity activity = StandIn.launch();
        // The section's web view is kept before the article opens, and the article's before going
        // back. This lets the test check later whether either of them received new data.
        ShadowWebView section = StandIn.web(activity);
        StandIn.open(activity, "1002");
        ShadowWebView article = StandIn.web(activity);
        activity.onBackPressed();
        StandIn.waitFor(() -> activity.findViewById(R.id.menu).getVisibility() == View.VISIBLE);
        activity.SetSAMPassed();  // the tabs and their pages are made anew
        StandIn.waitFor(() -> StandIn.html(activity).contains("Hoops preview"));

        // One transaction changes asset 1002's title and bumps its lastupdated. It also adds
        // article 0997, with starttime Integer.MAX_VALUE, to the Basketball section. The rebuilt
        // page must then show both changes.
        Realm.getDefaultInstance().executeTransaction(r -> {
            DBCMSAsset asset = r.where(DBCMSAsset.class).equalTo("id", "1002").findAll().get(0);
            asset.setLastupdated(asset.getLastupdated() + 1);
            asset.setInfo(asset.getInfo().replace("Hoops preview", "Hoops review"));
            DBCMSAsset news = r.createObject(DBCMSAsset.class, "0997");
            news.setType("article");
            news.setStarttime(Integer.MAX_VALUE);
            news.setInfo("{\"id\":\"0997\",\"type\":\"article\",\"title\":\"Breaking\",\"teaser\":\"\",\"starttime\":0}");
            r.where(DBCMSSection.class).equalTo("path", "Basketball").findAll().get(0).getAssets().add(news);
        });
        StandIn.waitFor(() -> StandIn.html(activity).contains("Breaking"));
        assertTrue(StandIn.html(activity).contains("Hoops review"));
        // The web views captured before the rebuild must not have received the new text in their
        // last loadDataWithBaseURL.
        assertFalse(section.getLastLoadDataWithBaseURL().data.contains("Breaking"));
        assertFalse(article.getLastLoadDataWithBaseURL().data.contains("Hoops review"));
    }

    /** Has the shown page ask for the location, and answers the dialog that the app shows. */
    private static void answerLocationRequest(MainActivity activity, boolean allow) {
        // Collects the callback's answers. Each entry is true only when permission was granted,
        // for the same origin, and without being retained.
        List<Boolean> answers = new ArrayList<>();
        StandIn.web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example",
                (origin, allowed, retain) -> answers.add(allowed && origin.equals("https://maps.example") && !retain));
        // Nothing may be answered before the user reacts to the dialog, whose text names the
        // asking origin.
        assertTrue(answers.isEmpty());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getContentView().getText().toString().contains("https://maps.example"));
        dialog.getActionButton(allow ? DialogAction.POSITIVE : DialogAction.NEGATIVE).performClick();
        // The positive or negative button must call back exactly once, with the matching choice.
        assertEquals(List.of(allow), answers);
    }

    @Test
    public void pagesGetTheLocationOnlyWhenTheUserAllows() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.open(activity, "1002");
        answerLocationRequest(activity, true);
        activity.onBackPressed();
        StandIn.waitFor(() -> activity.findViewById(R.id.menu).getVisibility() == View.VISIBLE);
        StandIn.tap(activity, "Tickets");
        answerLocationRequest(activity, false);
        // The same prompt is then answered on the page for asset 1009 under this tab, which must
        // be a MainActivitySAMFragment.
        StandIn.tap(activity, "\uD83D\uDD12 Insider");
        ((MainActivityMenuFragment.WebAppInterface) StandIn.android(activity)).ViewCMSAsset("1009");
        StandIn.waitFor(() -> StandIn.page(activity) instanceof MainActivitySAMFragment);
        answerLocationRequest(activity, false);
    }

    @Test
    public void fullScreenVideoHidesTheBarsUntilItEnds() throws Exception {
        MainActivity activity = StandIn.launch();
        ((MainActivityMenuFragment.WebAppInterface) StandIn.android(activity)).ViewCMSAsset("1002");
        StandIn.waitFor(() -> StandIn.page(activity) instanceof MainActivityAssetFragment);
        WebChromeClient chrome = StandIn.web(activity).getWebChromeClient();
        FrameLayout fullscreen = StandIn.page(activity).getView().findViewById(R.id.fullscreen);
        View bars = activity.findViewById(R.id.appbarwrapper);

        // Passes a no-op callback. Showing a custom view hides R.id.appbarwrapper and reveals the
        // page's R.id.fullscreen frame, and hiding it reverses both.
        chrome.onShowCustomView(new View(activity), () -> { });
        assertEquals(View.GONE, bars.getVisibility());
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, bars.getVisibility());
        assertEquals(View.GONE, fullscreen.getVisibility());
    }
}
