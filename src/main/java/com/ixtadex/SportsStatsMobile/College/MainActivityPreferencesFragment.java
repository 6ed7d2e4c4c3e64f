/*
 * Builds the settings screen in code: a "Sections" category with one checkbox per menu item read
 * from Realm, and a "Miscellaneous" category with font size, push-notification mode, vibrate,
 * ringtone, privacy policy and debug entries. Checkbox and list values are saved by the preference
 * framework into default SharedPreferences under their keys, so renaming a key leaves any saved
 * value behind. onPreferenceTreeClick handles the three plain entries. The ringtone entry opens
 * the system picker, and its result returns through onActivityResult under
 * REQUEST_CODE_ALERT_RINGTONE and is written by hand under the same key. TrackPageView sends a
 * "Settings" screen-view hit through the application's tracker.
 */
package com.ixtadex.SportsStatsMobile.College;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Map;

/**
 * For Settings.
 *
 */

public class MainActivityPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * onActivityResult matches this code to recognise the ringtone picker's result; any other
     * request code goes to super.
     */
    static final int REQUEST_CODE_ALERT_RINGTONE = 1001;

    public MainActivityPreferencesFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        Context context = getActivity();
        // With no attached activity no screen is set and the fragment stays empty.
        if (context == null) return;

        PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(context);
        // The screen must be set before preferences are added, because every category below
        // attaches to this same screen.
        setPreferenceScreen(prefScreen);

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's preferenceTheme attribute to a style resource so the wrapper
        // context gives every preference built from it that styling.
        context.getTheme().resolveAttribute(
                R.attr.preferenceTheme, typedValue, true);
        ContextThemeWrapper wrapper
                = new ContextThemeWrapper(context, typedValue.resourceId);


            //----------------------------------------
            //  Sections
            //----------------------------------------

            PreferenceCategory categorySection = new PreferenceCategory(wrapper);
            categorySection.setTitle("Sections");
            prefScreen.addPreference(categorySection);

            Realm realm = Realm.getDefaultInstance();
            // Only menu items with pos below 1000 are listed, ascending by pos; items at pos 3, 1
            // and 1200 show as 1 then 3.
            RealmResults<DBMenuItem> items = realm.where(DBMenuItem.class).lessThan("pos", 1000).findAll().sort("pos");
            DBMenuItem tableItem;
            for (int ii = 0; ii < items.size(); ii++) {
                tableItem = items.get(ii);

                CheckBoxPreference chkItem = new CheckBoxPreference(wrapper);
                // Two menu items with the same name would share this key and so one stored value.
                chkItem.setKey("showsection|" + tableItem.getName());
                chkItem.setTitle(tableItem.getName());
                // This is the state shown while nothing is stored under the key yet.
                chkItem.setChecked(true);

                categorySection.addPreference(chkItem);
            }

            // The results and their items can't be read after the close, so every name is copied
            // into a preference inside the loop above.
            realm.close();


            //----------------------------------------
            //  Miscellaneous
            //----------------------------------------
            PreferenceCategory categoryMisc = new PreferenceCategory(wrapper);
            categoryMisc.setTitle("Miscellaneous");
            prefScreen.addPreference(categoryMisc);


            ListPreference lstFontSize = new ListPreference(wrapper);
            lstFontSize.setKey("misc_opt_font_size");
            lstFontSize.setTitle("Font size");
            lstFontSize.setEntries(new String[] {"Extra small", "Small", "Medium (Default)", "Large", "Extra large", "Huge"});
            // Values pair with entries by index, so "Medium (Default)" stores "18"; values are
            // kept as strings, so readers must parse them.
            lstFontSize.setEntryValues(new String[] {"12","14","18","20","24","30"});
            lstFontSize.setDefaultValue("18");
            lstFontSize.setSummary("May require exiting the app for changes to take effect.");
            categoryMisc.addPreference(lstFontSize);


            ListPreference lstNotifyMode = new ListPreference(wrapper);
            lstNotifyMode.setKey("push_notify_mode");
            lstNotifyMode.setTitle("Push notifications");
            lstNotifyMode.setEntries(new String[] {"All notifications (Default)", "Enabled sections only", "None"});
            // Stored values are "all", "sections" and "none", matched to the labels by index.
            lstNotifyMode.setEntryValues(new String[] {"all", "sections", "none"});
            lstNotifyMode.setDefaultValue("all");
            lstNotifyMode.setSummary("Deliver select news alerts to your notification center.");
            categoryMisc.addPreference(lstNotifyMode);

            CheckBoxPreference chkNotifyVibrate = new CheckBoxPreference(wrapper);
            chkNotifyVibrate.setKey("push_notify_news_alert_vibrate");
            chkNotifyVibrate.setTitle("Vibrate on notification");
            chkNotifyVibrate.setChecked(true);
            categoryMisc.addPreference(chkNotifyVibrate);

            // Launches a ringtone picker for the notification sound
            Preference prefNotifyRingtone = new Preference(wrapper);
            // A plain Preference saves nothing itself; onActivityResult writes the picked sound
            // under this key.
            prefNotifyRingtone.setKey("push_notify_news_alert_sound");
            prefNotifyRingtone.setTitle("Notification ringtone");
            categoryMisc.addPreference(prefNotifyRingtone);

            // Go to web page for privacy policy
            Preference prefPrivacyPolicy = new Preference(wrapper);
            prefPrivacyPolicy.setKey("privacy_policy");
            prefPrivacyPolicy.setTitle("Privacy policy");
            categoryMisc.addPreference(prefPrivacyPolicy);

            // Display debugging information
            Preference prefDebugInfo = new Preference(wrapper);
            prefDebugInfo.setKey("debug_info");
            prefDebugInfo.setTitle("Debug information");
            categoryMisc.addPreference(prefDebugInfo);

    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference){

        // Sound preference
        if (preference.getKey().equals("push_notify_news_alert_sound")) {

            Intent ringtonePicker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            ringtonePicker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            ringtonePicker.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            ringtonePicker.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            ringtonePicker.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // The stored sound has three states: null when never set, "" for silent and a URI
            // string otherwise.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String strExisting = prefs.getString("push_notify_news_alert_sound", null);

            // Never set preselects the system default notification sound; an empty string
            // preselects Silent, which onActivityResult writes when the picker returns no URI.
            if (strExisting != null) {
                if (strExisting.length() == 0) { // Silent
                    ringtonePicker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                } else {
                    ringtonePicker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(strExisting));
                }
            } else {
                ringtonePicker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            // The picked sound arrives in onActivityResult with this request code.
            startActivityForResult(ringtonePicker, REQUEST_CODE_ALERT_RINGTONE);
            return true;
        }

        // Privacy policy
        if (preference.getKey().equals("privacy_policy")) {

            // The policy address comes from a string resource and opens in whatever app handles
            // ACTION_VIEW.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
            startActivity(browserIntent);

        }

        // Debug information
        if (preference.getKey().equals("debug_info")) {

            FragmentActivity parentActivity = this.getActivity();
            if (parentActivity != null) {

                String debugText;
                MaterialDialog.Builder builder = new MaterialDialog.Builder(parentActivity);
                builder.title("Debug information");

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

                // Text is the version code line followed by one "pref.<key>: <value>" line per
                // stored preference, such as "pref.misc_opt_font_size: 18".
                debugText = "App version code:  " + getAppVersion(getContext()) + "\n";
                for (Map.Entry<String, ?> entry : sharedPref.getAll().entrySet()) {
                    debugText = debugText + "pref." + entry.getKey() + ": " +
                            entry.getValue().toString() + "\n";
                }

                builder.content(debugText);
                builder.show();
                return true;
            }

        }

        // Any click not consumed above goes to the framework's default handling.
        return super.onPreferenceTreeClick(preference);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data, or any other request code, is passed to super.
        if (requestCode == REQUEST_CODE_ALERT_RINGTONE && data != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null URI means Silent and is stored as "", which keeps null free to mean "never
            // set" when the picker is next opened.
            editor.putString("push_notify_news_alert_sound", uri == null ? "" : uri.toString());
            editor.apply();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    // Installed version code, or 0 if it can't be read
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Any failure to read package info gives 0 instead of an exception.
            return 0;
        }
    }


    /**
     * Builds a screen-view hit with fixed custom dimensions and sends it under screen name
     * "Settings"; the application context must be an AppController, or the cast throws.
     */
    public void TrackPageView(Context context) {

        HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
        screenViewBuilder.setCustomDimension(1, "native app");
        screenViewBuilder.setCustomDimension(2, "newspaper.example");
        screenViewBuilder.setCustomDimension(3, "com.ixtadex.SportsStatsMobile.College");
        screenViewBuilder.setCustomDimension(4, "other");
        screenViewBuilder.setCustomDimension(6, "uasportsapp");
        screenViewBuilder.setCustomDimension(7, "settings");
        screenViewBuilder.setCustomDimension(21, "Tucson");
        screenViewBuilder.setCustomDimension(51, "Tucson");
        screenViewBuilder.setCustomDimension(52, "1");

        ((AppController) context.getApplicationContext()).GetTracker().setScreenName("Settings");
        ((AppController) context.getApplicationContext()).GetTracker().send(screenViewBuilder.build());

    }

}
