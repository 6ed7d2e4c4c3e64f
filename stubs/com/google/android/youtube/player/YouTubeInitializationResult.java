// Stand-in for the YouTube Android player library, which no registry serves: whether the YouTube app
// can play. The YouTube app itself is a program on the device and is not rebuilt.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
