package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void menuFromServerIsShownAsTabs() throws Exception {
        MainActivity activity = StandIn.launch();
        assertEquals(List.of("Basketball", "Latest", "Football", "Events", "\uD83D\uDD12 Insider", "Tickets", "Softball",
                "Podcasts", "\uD83D\uDD0D Search", "\uD83C\uDF1F Saved"), StandIn.tabs(activity));
    }
}
