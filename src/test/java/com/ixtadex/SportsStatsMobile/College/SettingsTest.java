/*
 * Robolectric tests of MainActivity's settings screen. Each test starts the app with
 * StandIn.launch and opens settings through openSettings. It then clicks or sets a preference and
 * checks the effect: the tabs, the shown page's HTML, a value stored in the default shared
 * preferences, or an intent the activity started.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Picking the settings item is expected to switch the pager's current page to the preferences
     * fragment, so this polls with StandIn.waitFor before the cast. waitFor gives up silently
     * after its time limit, so if the page never changes the cast throws ClassCastException.
     */
    private static MainActivityPreferencesFragment openSettings(MainActivity activity) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        StandIn.waitFor(() -> StandIn.page(activity) instanceof MainActivityPreferencesFragment);
        return (MainActivityPreferencesFragment) StandIn.page(activity);
    }

    @Test
    public void uncheckedSectionIsHiddenAfterBack() throws Exception {
        MainActivity activity = StandIn.launch();
        MainActivityPreferencesFragment settings = openSettings(activity);
        // The key joins a "showsection|" prefix with a section name, and the test expects this
        // click to leave the Football section unchecked.
        settings.findPreference("showsection|Football").performClick();
        activity.onBackPressed();
        // The tabs are read only once the menu view is visible again after Back. Checking "Latest"
        // as well shows that only the unchecked section was dropped, not the whole menu.
        StandIn.waitFor(() -> activity.findViewById(R.id.menu).getVisibility() == View.VISIBLE);
        assertFalse(StandIn.tabs(activity).contains("Football"));
        assertTrue(StandIn.tabs(activity).contains("Latest"));
    }

    @Test
    public void fontSizeChangesThePagesFontSize() throws Exception {
        MainActivity activity = StandIn.launch();
        // Before any change, the page's CSS sets the body at 1.0em. The next line stores "24" with
        // setValue, which persists the value without opening the list's dialog.
        assertTrue(StandIn.html(activity).contains("body { font-size: 1.0em; }"));
        ((ListPreference) openSettings(activity).findPreference("misc_opt_font_size")).setValue("24");
        activity.onBackPressed();
        // Waits until the shown page's HTML holds the card text again, so the scale is read from a
        // page loaded after Back. "1.15" is matched as a prefix, so any longer decimal starting
        // with it also passes.
        StandIn.waitFor(() -> StandIn.html(activity).contains("Hoops preview"));
        assertTrue(StandIn.html(activity).contains("body { font-size: 1.15"));
    }

    @Test
    public void ringtonePickerResultIsStored() throws Exception {
        MainActivity activity = StandIn.launch();
        Preference ringtone = openSettings(activity).findPreference("push_notify_news_alert_sound");
        // Clicking the sound preference is expected to start the system ringtone picker for a
        // result, and the next line takes that pending intent from the activity's shadow.
        ringtone.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // receiveResult hands RESULT_OK and the picked URI to the activity's result handling, as
        // if the user chose that sound. The preference is then expected to hold the URI as a
        // string.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), PreferenceManager.getDefaultSharedPreferences(activity).getString("push_notify_news_alert_sound", null));

        ringtone.performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An OK result without EXTRA_RINGTONE_PICKED_URI is how the picker reports its silent
        // choice. The expected stored value is "", and the null default of getString tells that
        // apart from a removed key.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());  // silent
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("push_notify_news_alert_sound", null));
    }

    @Test
    public void privacyPolicyOpensTheBrowserAndDebugInformationShowsPreferences() throws Exception {
        MainActivity activity = StandIn.launch();
        MainActivityPreferencesFragment settings = openSettings(activity);
        settings.findPreference("privacy_policy").performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent's data must equal the privacy_policy_url string resource exactly.
        assertEquals(activity.getString(R.string.privacy_policy_url), browser.getDataString());

        settings.findPreference("debug_info").performClick();
        // getLatestDialog returns the most recent dialog shown, which the click is expected to
        // open as a MaterialDialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        String text = dialog.getContentView().getText().toString();
        // The text must start with the version code line, with two spaces after the colon, and
        // list preferences as "pref.<key>: <value>", deviceid among them.
        assertTrue(text.startsWith("App version code:  1\n"));
        assertTrue(text.contains("pref.deviceid: "));
    }
}
