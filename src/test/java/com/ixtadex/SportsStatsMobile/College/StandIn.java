package com.ixtadex.SportsStatsMobile.College;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Test helper: the stand-in server, the app's start from its launcher intent, its pages and tabs. */
final class StandIn {
    static StandInServer server;

    static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(Paths.get("stubs/standin"));
            server.start(Paths.get("target/standin.p12"));
        }
        return server;
    }

    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixtadex.SportsStatsMobile.College");
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the app from its launcher intent with the stand-in server up, and waits for the menu and the first page. */
    static MainActivity launch() throws Exception {
        server();
        MainActivity activity = start(launcher());
        waitFor(() -> tabs(activity).size() > 2 && html(activity).contains("class=\"card\""));
        return activity;
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds, for 10 seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

    /** Taps the tab with this text and waits for its page's fetch. */
    static void tap(MainActivity activity, String tab) throws InterruptedException {
        ((LinearLayout) activity.findViewById(R.id.menu)).getChildAt(tabs(activity).indexOf(tab)).performClick();
        waitFor(() -> activity.findViewById(R.id.progress_spinner).getVisibility() == View.GONE);
    }

    static Fragment page(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        return ((MainActivity.MainPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) page(activity).getView().findViewById(R.id.web));
    }

    /** The HTML that the shown page loaded last, or "" if it loaded a URL. */
    static String html(MainActivity activity) {
        ShadowWebView web = web(activity);
        return web.getLastLoadDataWithBaseURL() == null ? "" : web.getLastLoadDataWithBaseURL().data;
    }

    /** Taps a card on the shown section page (its script calls ViewCMSAsset) and waits for the asset's page. */
    static void open(MainActivity activity, String id) throws InterruptedException {
        ((MainActivityMenuFragment.WebAppInterface) android(activity)).ViewCMSAsset(id);
        waitFor(() -> page(activity) instanceof MainActivityAssetFragment
                && (html(activity).contains("<h1>") || web(activity).getLastLoadedUrl() != null));
    }

    /** The page's "Android" object, on which its scripts call the app. */
    @SuppressWarnings("unchecked")
    static <T> T android(MainActivity activity) {
        return (T) web(activity).getJavascriptInterface("Android");
    }
}
