package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void tabTapSelectsItsPageAndStylesIt() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, "Football");
        LinearLayout menu = activity.findViewById(R.id.menu);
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
        StandIn.waitFor(() -> pager.getCurrentItem() == 1 && StandIn.page(activity) instanceof MainActivityAssetFragment);
        assertEquals(View.GONE, menu.getVisibility());

        activity.onBackPressed();
        StandIn.waitFor(() -> menu.getVisibility() == View.VISIBLE);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(StandIn.html(activity).contains("Hoops preview"));

        ((MainActivityMenuFragment.WebAppInterface) StandIn.android(activity)).ViewCMSAsset("1002");
        StandIn.waitFor(() -> menu.getVisibility() == View.GONE);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        StandIn.waitFor(() -> menu.getVisibility() == View.VISIBLE);
        assertEquals(0, pager.getCurrentItem());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoHidesTheBarsUntilItEnds() throws Exception {
        MainActivity activity = StandIn.launch();
        ((MainActivityMenuFragment.WebAppInterface) StandIn.android(activity)).ViewCMSAsset("1002");
        StandIn.waitFor(() -> StandIn.page(activity) instanceof MainActivityAssetFragment);
        WebChromeClient chrome = StandIn.web(activity).getWebChromeClient();
        FrameLayout fullscreen = StandIn.page(activity).getView().findViewById(R.id.fullscreen);
        View bars = activity.findViewById(R.id.appbarwrapper);

        chrome.onShowCustomView(new View(activity), () -> { });
        assertEquals(View.GONE, bars.getVisibility());
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, bars.getVisibility());
        assertEquals(View.GONE, fullscreen.getVisibility());
    }
}
