/*
 * Tests FCMReceiver, the Firebase messaging service. It covers token registration with StandIn's
 * server and the backoff after an unreadable answer. It also covers how data messages are routed
 * to a titled notification by section or keyword under the push_notify_mode preference, alert
 * channel settings, repeated push ids and the limit on kept notifications. Messages are built as
 * RemoteMessage data maps and passed directly to onMessageReceived on a newly created service.
 * Results are read from default SharedPreferences and Robolectric's notification shadow.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Gives each message built by push a push_id not used before in this run. The repeat in
     * alertSettingsRepeatsAndTheFiveKept reads the current value to resend one.
     */
    private static int pushCount = 0;

    /** Firebase's delivery of a data message to the app's service. */
    private static void push(String type, String sections, String keywords) {
        push(type, sections, keywords, "1001");
    }

    private static void push(String type, String sections, String keywords, String id) {
        FCMReceiver service = Robolectric.buildService(FCMReceiver.class).create().get();
        // ++pushCount runs before concatenation, so the first message built is push-1.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(Map.of(
                "push_id", "push-" + ++pushCount, "type", type, "id", id, "alert", "Wildcats win",
                "sections", sections, "keywords", keywords)).build());
    }

    private static String lastTitle() {
        Notification[] posted = shadowOf(notifications()).getAllNotifications().toArray(new Notification[0]);
        // Returns the title of the last notification in the shadow's list, or null when nothing
        // was posted.
        return posted.length == 0 ? null : posted[posted.length - 1].extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void newTokenIsRegisteredOnce() throws Exception {
        // The manifest must declare exactly one service for the Firebase messaging event in this
        // package.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.ixtadex.SportsStatsMobile.College"), 0).size() == 1);
        // Clears the server's device map, so only registrations made in this test appear in it.
        StandIn.server().devices.clear();
        FCMReceiver.UpdatePushNotificationRegistration(RuntimeEnvironment.getApplication());  // no token yet
        Robolectric.buildService(FCMReceiver.class).create().get().onNewToken("token-1");
        // Registration is finished once the token is stored under lastPushNotifyId. The server
        // then holds exactly token-1 mapped to news.
        StandIn.waitFor(() -> "token-1".equals(prefs().getString("lastPushNotifyId", "")));
        assertEquals(Map.of("token-1", "news"), StandIn.server().devices);

        StandIn.server().devices.clear();
        StandIn.launch();  // its resume checks the registration again
        // Launching with a token that is already registered sends nothing, so the map stays empty.
        assertTrue(StandIn.server().devices.isEmpty());
    }

    @Test
    public void unreadableAnswerBacksOffOneThenTwoMinutes() throws Exception {
        // Replaces StandIn's server with a local HTTP server on port 80 that counts requests and
        // answers each one with an empty JSON object.
        StandIn.server().stop();
        StandIn.server = null;
        AtomicInteger asked = new AtomicInteger();
        HttpServer unreadable = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        unreadable.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        unreadable.start();
        try {
            Robolectric.buildService(FCMReceiver.class).create().get().onNewToken("token-2");
            StandIn.waitFor(() -> prefs().getLong("lastNotifyUpdateAttempt", 0) != 0);
            // A failed registration stores the attempt time and a backoff of 1.
            assertEquals(1, prefs().getLong("lastNotifyUpdateBackoff", 0));

            // A retry right away sends no request, so the count stays at 1.
            FCMReceiver.UpdatePushNotificationRegistration(RuntimeEnvironment.getApplication());  // within the minute
            StandIn.waitFor(() -> true);
            assertEquals(1, asked.get());

            // Moving the last attempt 61,000 ms into the past clears a one-minute wait. The retry
            // is sent (count 2), fails again, and raises the backoff to 2.
            long minuteAgo = System.currentTimeMillis() - 61000;
            prefs().edit().putLong("lastNotifyUpdateAttempt", minuteAgo).commit();
            FCMReceiver.UpdatePushNotificationRegistration(RuntimeEnvironment.getApplication());
            // Waits until the stored attempt time differs from the value written, which marks the
            // retry as done.
            StandIn.waitFor(() -> prefs().getLong("lastNotifyUpdateAttempt", 0) != minuteAgo);
            assertEquals(2, asked.get());
            assertEquals(2, prefs().getLong("lastNotifyUpdateBackoff", 0));
        } finally {
            // Runs even when an assertion fails, so the port is released for later tests.
            unreadable.stop(0);
        }
    }

    @Test
    public void messageIsRoutedToItsMenuItemAndOpensTheArticle() throws Exception {
        StandIn.launch();
        // Although the keyword is football, a section path under basketball, even with a further
        // recruiting segment, gives the title Basketball. Plain news messages use the
        // wildcaster_notify channel.
        push("news", "[\"sports/arizonawildcats/basketball/recruiting\"]", "[\"football\"]");
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("Basketball", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Wildcats win", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("wildcaster_notify", notification.getChannelId());

        push("news", "[\"sports/elsewhere\"]", "[\"football\"]", "1002");  // another article: another intent
        // Reads the intent saved inside notification 2's PendingIntent and starts MainActivity
        // with it. The article opens on an asset page, and back lands on the Football tab, the
        // item that message was routed to by keyword.
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(2).contentIntent).getSavedIntent();
        MainActivity activity = StandIn.start(tap);
        StandIn.waitFor(() -> StandIn.html(activity).contains("<h1>Hoops preview</h1>"));
        assertTrue(StandIn.page(activity) instanceof MainActivityAssetFragment);
        activity.onBackPressed();
        StandIn.waitFor(() -> StandIn.page(activity) instanceof MainActivityMenuFragment);
        assertEquals(StandIn.tabs(activity).indexOf("Football"), ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void routingRules() throws Exception {
        StandIn.launch();
        // With no matching section, the keyword football picks the Football item. A news_test
        // message with an unmatched keyword falls back to Latest (Test).
        push("news", "[\"sports/elsewhere\"]", "[\"football\"]");
        assertEquals("Football", lastTitle());
        push("news_test", "[\"sports/elsewhere\"]", "[\"golf\"]");
        assertEquals("Latest (Test)", lastTitle());

        // In sections mode with Basketball switched off, a basketball message is not posted, so
        // the count stays at 2. A football-section message is titled Latest.
        prefs().edit().putString("push_notify_mode", "sections").putBoolean("showsection|Basketball", false).commit();
        push("news", "[\"sports/arizonawildcats/basketball\"]", "[]");
        assertEquals(2, shadowOf(notifications()).size());
        push("news", "[\"sports/arizonawildcats/football\"]", "[]");
        assertEquals("Latest", lastTitle());

        // Mode none posts nothing even for a matching keyword, so the count stays at 3.
        prefs().edit().putString("push_notify_mode", "none").commit();
        push("news", "[]", "[\"football\"]");
        assertEquals(3, shadowOf(notifications()).size());
    }

    @Test
    public void alertSettingsRepeatsAndTheFiveKept() throws Exception {
        StandIn.launch();
        // With vibrate off and a chosen sound, the notification goes to the
        // wildcaster_notify_no_vb channel, and that channel's sound is the chosen URI.
        prefs().edit().putBoolean("push_notify_news_alert_vibrate", false)
                .putString("push_notify_news_alert_sound", "content://media/internal/audio/media/7").commit();
        push("news", "[]", "[\"football\"]");
        Notification first = shadowOf(notifications()).getNotification(1);
        assertEquals("wildcaster_notify_no_vb", first.getChannelId());
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), notifications().getNotificationChannel(first.getChannelId()).getSound());

        // A second message reusing the last push_id, built without incrementing pushCount, is
        // dropped, so there is still one notification.
        FCMReceiver service = Robolectric.buildService(FCMReceiver.class).create().get();
        RemoteMessage again = new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(Map.of(
                "push_id", "push-" + pushCount, "type", "news", "id", "1001", "alert", "Again", "sections", "[]", "keywords", "[]")).build();
        service.onMessageReceived(again);
        assertEquals(1, shadowOf(notifications()).size());

        // Five more posts make six in all. Only five are kept, and the oldest one, id 1, is gone.
        for (int i = 0; i < 5; i++) {
            push("news", "[]", "[\"football\"]");
        }
        assertEquals(5, shadowOf(notifications()).size());
        assertNull(shadowOf(notifications()).getNotification(1));
    }
}
