/*
 * Robolectric tests of video cards on the Football page. Calling ViewYouTubeVideo on the page's
 * script object is expected to start the YouTube app's player when that package is installed, or
 * to show a toast and start nothing when it is not.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    @Test
    public void videoCardStartsTheYouTubePlayer() throws Exception {
        MainActivity activity = StandIn.launch();
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Registering a PackageInfo with only its name makes the package manager report the
        // YouTube package as installed.
        shadowOf(activity.getPackageManager()).installPackage(youtube);
        StandIn.tap(activity, "Football");
        ((MainActivityMenuFragment.WebAppInterface) StandIn.android(activity)).ViewYouTubeVideo("1006", "wildcats-hl-01");
        // waitFor with an already true condition only idles the main looper once, so the click's
        // posted work runs before the started intent is read.
        StandIn.waitFor(() -> true);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.youtube", player.getPackage());
        // The video id travels in the "video_id" extra of an intent aimed at the YouTube package.
        assertEquals("wildcats-hl-01", player.getStringExtra("video_id"));
    }

    @Test
    public void withoutYouTubeSaysItCannotStart() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, "Football");
        ((MainActivityMenuFragment.WebAppInterface) StandIn.android(activity)).ViewYouTubeVideo("1006", "wildcats-hl-01");
        StandIn.waitFor(() -> true);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Unable to start YouTube video"));
        // null means no activity was started at all.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
