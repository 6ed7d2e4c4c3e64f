// Stand-in for the YouTube Android player library (see YouTubeInitializationResult.java).
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {
    /** An intent for the YouTube app's player, carrying the video and how to play it. */
    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis,
                                           boolean autoplay, boolean lightboxMode) {
        return new Intent(Intent.ACTION_VIEW)
                .setPackage(YouTubeApiServiceUtil.YOUTUBE_PACKAGE)
                .putExtra("developer_key", developerKey)
                .putExtra("video_id", videoId)
                .putExtra("start_time_millis", timeMillis)
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightboxMode);
    }
}
