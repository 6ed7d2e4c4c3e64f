package com.ixtadex.SportsStatsMobile.College;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Test helper: the stand-in server, the app's start from its launcher intent, and waiting for answers. */
final class StandIn {
    static StandInServer server;

    static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(Paths.get("stubs/standin"));
            server.start(Paths.get("target/standin.p12"));
        }
        return server;
    }

    static MainActivity launch() throws Exception {
        server();
        // Robolectric's clock starts in 1970; a device's shows the present
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli()));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixtadex.SportsStatsMobile.College");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        waitFor(() -> tabs(activity).size() > 2);
        return activity;
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> tabs(MainActivity activity) {
        LinearLayout menu = activity.findViewById(R.id.menu);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            tabs.add(((TextView) menu.getChildAt(i)).getText().toString());
        }
        return tabs;
    }
}
