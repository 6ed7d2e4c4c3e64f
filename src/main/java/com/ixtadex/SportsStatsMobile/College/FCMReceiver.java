/*
 * Keeps the device's push token registered with a remote API and turns incoming data messages into
 * notifications. A new token is stored in default SharedPreferences, then
 * UpdatePushNotificationRegistration sends it through the shared Volley queue, and its response
 * handler records a back-off when the reply cannot be read. Incoming messages are de-duplicated by
 * push_id, then matched to a DBMenuItem by section prefix and then keyword while AppController's
 * lock is held. They are then filtered by the push mode and per-menu preferences, and posted on a
 * channel chosen by the vibrate setting. SharedPreferences carries the state between calls: the
 * token, the last registered token, the back-off, the next notification number and the last push
 * id.
 */
package com.ixtadex.SportsStatsMobile.College;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class FCMReceiver extends FirebaseMessagingService {
	@Override
	public void onNewToken(String token) {
		Log.d("NewsApp", "Refreshed token");
		Context context = getApplicationContext();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// The token is saved before the update call so that the call finds it differs from
		// lastPushNotifyId.
		editor.putString("pushNotifyId", token);
		editor.apply();
		UpdatePushNotificationRegistration(context);
	}

	/**
	 * Sends the stored pushNotifyId to the API unless it equals the last registered id, the
	 * back-off window is still open, or no token is stored. The context is cast to AppController,
	 * so callers must pass the application context.
	 */
	static public void UpdatePushNotificationRegistration(final Context context) {
		// Check if we already have an updated registration
		final SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (globalPrefs.getString("pushNotifyId", "").equals(globalPrefs.getString("lastPushNotifyId", ""))) return;
		// The window lasts backoff minutes after the last attempt: with the attempt at time T and
		// backoff 4, calls before T+240000 ms return. After a success the attempt time is 0, so
		// this check never blocks.
		if (globalPrefs.getLong("lastNotifyUpdateAttempt", 0)+(globalPrefs.getLong("lastNotifyUpdateBackoff", 1)*60*1000) >= System.currentTimeMillis()) return;
		final String newregid = globalPrefs.getString("pushNotifyId", "");
		if (newregid.isEmpty()) return;

		// Update registration
		try {
			RequestQueue queue = ((AppController) context).GetVolleyQueue();
			String newtypes = "news";
			// Both values are URL-encoded so the token survives in the query string; the
			// subscribed types are fixed to news.
			String url = "http://api.example/mobile/push_notify/api.php?action=push_notify_update&appid=YOUR_APP_ID&devicetype=android-fcm&deviceid=" + URLEncoder.encode(newregid, "UTF-8") + "&types=" + URLEncoder.encode(newtypes, "UTF-8");
			JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					String toasttext;
					try {
						SharedPreferences.Editor editor = globalPrefs.edit();

						editor.putLong("lastNotifyUpdateAttempt", 0);  // Set for success

						// Only a true success flag records the token as registered; a false flag
						// leaves lastPushNotifyId unchanged, so the next call retries, and the
						// attempt time of 0 means no back-off applies.
						if (response.getBoolean("success")) {
							editor.putString("lastPushNotifyId", newregid);
							editor.putString("pushNotifyTypes3", "news");
						}

						editor.apply();
						if (response.getBoolean("success")) {
							toasttext = "Updated push notification registration.";
						} else {
							toasttext = "";
						}
					} catch (Exception e) {
						toasttext = "Error:  " + e.getMessage();

						// Back off exponentially before the next attempt
						SharedPreferences.Editor editor = globalPrefs.edit();
						// The earlier editor was never applied, so the stored attempt time is
						// still the previous one. A value of 0 restarts the back-off at 1 minute;
						// otherwise it doubles, giving 1, 2, 4, 8 minutes over consecutive
						// failures.
						if (globalPrefs.getLong("lastNotifyUpdateAttempt", 0) == 0) {
							editor.putLong("lastNotifyUpdateBackoff", 1);
						} else {
							editor.putLong("lastNotifyUpdateBackoff", globalPrefs.getLong("lastNotifyUpdateBackoff", 1)*2);
						}
						// Recording the attempt time opens the window checked at the top of the
						// method.
						editor.putLong("lastNotifyUpdateAttempt", System.currentTimeMillis());
						editor.apply();
					}

					if (!toasttext.isEmpty())
						Toast.makeText(context, toasttext, Toast.LENGTH_SHORT).show();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
			queue.add(jsonObjReq);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only messages with a non-empty data map are handled; any exception in routing or parsing is
	 * printed, and the message is dropped without recording its push_id.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		// Check if message contains a data payload.
		if (message.getData().size() > 0) {
			Log.d("NewsApp", "Message data payload: " + message.getData());

			try {
				// Check if alert is appropriate
				Context context = getApplicationContext();
				SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				// A redelivery whose push_id equals the last handled one is ignored. A missing
				// push_id makes the equals call throw, so the outer catch skips the message.
				if (message.getData().get("push_id").equals(globalPrefs.getString("lastPushId", ""))) return;
				String type = message.getData().get("type");
				String id = message.getData().get("id");
				String titletext = message.getData().get("alert");
				// sections and keywords must be JSON array strings; a missing or malformed value
				// throws and the whole message is dropped.
				JSONArray sections = new JSONArray(message.getData().get("sections"));
				JSONArray keywords = new JSONArray(message.getData().get("keywords"));

				// Figure out relevant menu item
				AppController controller = (AppController) context;
				// Holding dblock serialises this Realm setup and query with other code that takes
				// the same lock; the finally block below closes the Realm and then unlocks.
				controller.dblock.lock();
				Realm.init(controller);
				// With deleteRealmIfMigrationNeeded, a schema change deletes the stored data
				// instead of failing to open.
				RealmConfiguration realmConfig = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build();
				Realm.setDefaultConfiguration(realmConfig);
				Realm realm = Realm.getDefaultInstance();
				try {
				// Only items with pos under 1000 are considered, in ascending pos, so the
				// lowest-positioned match wins within a section.
				RealmResults<DBMenuItem> results = realm.where(DBMenuItem.class).lessThan("pos", 1000).findAll().sort("pos");

				// Priority 1:  Sections
				String destmenu = null;
				// Sections are the outer loop, so an earlier section in the message takes
				// precedence over earlier menu items, and both loops stop once destmenu is set.
				// Example: section "sports/football" matches a push-enabled, not hidden cms item
				// whose data is "sports".
				for (int c=0; c<sections.length() && destmenu==null; c++) {
					String section = sections.getString(c);
					for (int idx=0; idx<results.size() && destmenu==null; idx++) {
						DBMenuItem menuitem = results.get(idx);
						if (menuitem != null) {
							String menuitem_type = menuitem.getType();
							String menuitem_data = menuitem.getData();
							String menuitem_name = menuitem.getName();
							if (menuitem.isPush() && globalPrefs.getBoolean("showsection|" + menuitem_name, true)) {
								if (menuitem_type.equals("cms") && section.startsWith(menuitem_data)) {
									destmenu = menuitem_name;
								}
							}
						}
					}
				}

				// Priority 2:  Keywords
				for (int c=0; c<keywords.length() && destmenu==null; c++) {
					// Keywords are tried only when no section matched, and a keyword must equal
					// the item data exactly.
					String keyword = keywords.getString(c);
					for (int idx=0; idx<results.size() && destmenu==null; idx++) {
						DBMenuItem menuitem = results.get(idx);
						if (menuitem != null) {
							String menuitem_type = menuitem.getType();
							String menuitem_data = menuitem.getData();
							String menuitem_name = menuitem.getName();
							if (menuitem.isPush() && globalPrefs.getBoolean("showsection|" + menuitem_name, true)) {
								if (menuitem_type.equals("keyword") && menuitem_data.equals(keyword)) {
									destmenu = menuitem_name;
								}
							}
						}
					}
				}

				// Check push notification mode
				String pushmode = globalPrefs.getString("push_notify_mode", "all");
				// Mode all sends unmatched messages to the Latest menu, none suppresses every
				// notification, and any other mode keeps only matched messages, then drops them if
				// a hidden push item also matches.
				if (pushmode.equals("all")) {
					if (destmenu == null) destmenu = "Latest";
				} else if (pushmode.equals("none")) {
					destmenu = null;
				} else {
					// Check if the section/keyword is disabled
					// Priority 1: Sections
					for (int c=0; c<sections.length() && destmenu!=null; c++) {
						String section = sections.getString(c);
						for (int idx=0; idx<results.size() && destmenu!=null; idx++) {
							DBMenuItem menuitem = results.get(idx);
							if (menuitem != null) {
								String menuitem_type = menuitem.getType();
								String menuitem_data = menuitem.getData();
								String menuitem_name = menuitem.getName();
								if (menuitem.isPush() && menuitem_type.equals("cms") && !globalPrefs.getBoolean("showsection|" + menuitem_name, true)) {
									if (section.startsWith(menuitem_data)) {
										destmenu = null;
									}
								}
							}
						}
					}

					// Priority 2:  Keywords
					for (int c=0; c<keywords.length() && destmenu!=null; c++) {
						String keyword = keywords.getString(c);
						for (int idx=0; idx<results.size() && destmenu!=null; idx++) {
							DBMenuItem menuitem = results.get(idx);
							if (menuitem != null) {
								String menuitem_type = menuitem.getType();
								String menuitem_data = menuitem.getData();
								String menuitem_name = menuitem.getName();
								if (menuitem.isPush() && menuitem_type.equals("keyword") && !globalPrefs.getBoolean("showsection|" + menuitem_name, true)) {
									if (menuitem_data.equals(keyword)) {
										destmenu = null;
									}
								}
							}
						}
					}
				}

				// Display push notification
				if (destmenu != null) {
					// nextPushNum serves as the notification id; it starts at 1 and grows by one
					// for each notification posted.
					int currentPushNum = globalPrefs.getInt("nextPushNum", 1);
					try {
						NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						if (mgr != null) {
							// Check which channel will be used
							String channel_name = "Wildcaster Notifications";
							String channel_id = "wildcaster_notify";
							// From Android O on, an app cannot change a channel's vibration after
							// creating it, so turning vibrate off switches to a second channel id
							// instead of editing the first.
							if (!globalPrefs.getBoolean("push_notify_news_alert_vibrate", true)) {
								// Use the non-vibrate channel
								channel_name = "Wildcaster Notifications (no VB)";
								channel_id = "wildcaster_notify_no_vb";
							}

							// Create channel if needed
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								NotificationChannel channel = mgr.getNotificationChannel(channel_id);
								// The channel is created only once, so later changes to the sound
								// or vibrate preference do not reach an existing channel.
								if (channel == null) {
									channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);
									channel.setDescription("Push notifications from Wildcaster");
									if (globalPrefs.getBoolean("push_notify_news_alert_vibrate", true))
										channel.enableVibration(true);
									channel.enableLights(true);
									// From Android O on, the channel, not the notification, plays the sound
									String sound = globalPrefs.getString("push_notify_news_alert_sound", "");
									// An empty sound preference leaves the channel silent.
									channel.setSound(sound.equals("") ? null : Uri.parse(sound), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());

									mgr.createNotificationChannel(channel);
								}
							}

							NotificationCompat.Builder b = new NotificationCompat.Builder(context, channel_id);
							Intent cms_intent = new Intent(context, MainActivity.class);
							// Putting the article id in the action makes the intents for different
							// articles differ, so PendingIntent.getActivity with request code 0
							// returns a separate PendingIntent per article rather than one shared
							// intent with stale extras.
							cms_intent.setAction("com.ixtadex.SportsStatsMobile.College.article_guid" + id);
							cms_intent.putExtra("menu", destmenu);
							cms_intent.putExtra("id", id);
							cms_intent.putExtra("title", titletext);
							// Before Lollipop the launcher icon is used; later versions get the
							// status-bar icon and a tint colour.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								b.setSmallIcon(R.mipmap.ic_launcher);
							} else {
								b.setSmallIcon(R.drawable.ic_stat);
								b.setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
							}
							// Types ending in _test add a suffix to the title, so menu Latest
							// shows as "Latest (Test)".
							if (type.endsWith("_test"))
								b.setContentTitle(destmenu + " (Test)");
							else
								b.setContentTitle(destmenu);
							b.setContentText(titletext);
							b.setWhen(System.currentTimeMillis());
							b.setContentIntent(PendingIntent.getActivity(context, 0, cms_intent, 0));
							b.setAutoCancel(true);
							b.setLights(0xff00ff00, 1000, 1000);
							// These builder settings take effect on versions before O; from O on,
							// the channel supplies vibration and sound.
							if (globalPrefs.getBoolean("push_notify_news_alert_vibrate", true))
								b.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
							if (!globalPrefs.getString("push_notify_news_alert_sound", "").equals(""))
								b.setSound(Uri.parse(globalPrefs.getString("push_notify_news_alert_sound", "")));
							b.setOnlyAlertOnce(false);
							// Example: posting id 7 cancels id 2, so at most five of these
							// notifications remain, ids 3 to 7.
							mgr.notify(currentPushNum, b.build());
							if (currentPushNum >= 5) {
								// Cancel older push messages
								mgr.cancel(currentPushNum - 5);
							}
							currentPushNum++;

							// Save updated Push Number
							SharedPreferences.Editor editor = globalPrefs.edit();
							editor.putInt("nextPushNum", currentPushNum);
							editor.apply();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				} finally {
					// This runs even when routing throws, so the Realm instance is closed and the
					// lock released.
					realm.close();
					controller.dblock.unlock();
				}

				// Mark push ID as received
				SharedPreferences.Editor editor = globalPrefs.edit();
				editor.putString("lastPushId", message.getData().get("push_id"));
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
