/*
 * Runs the app's main screen: a horizontal strip of menu tabs above a ViewPager of fragments, plus
 * the callbacks those fragments use. Menu items live in Realm; onCreate makes sure the permanent
 * Search and Saved items exist, deletes assets that no section references, then fetches the server
 * menu with Volley and replaces the removable items. A Realm change listener rebuilds the strip
 * and the root pages through UpdateMenu. Opening an asset, preferences or the login page pushes a
 * page above the root pages and raises trackdepth; root pages to its right are parked in
 * cachedfragments, and onPageSelected pops pushed pages and restores those roots when the user
 * pages back. The class also builds the HTML that the fragments' web views load, sends analytics
 * hits, handles calendar, share and save-for-later actions, and refreshes the current menu page
 * every 15 seconds while resumed.
 */
package com.ixtadex.SportsStatsMobile.College;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for the menu, asset and login fragments, which call back here for HTML
 * pieces, navigation, spinner control and tracking.
 */
public class MainActivity extends AppCompatActivity
    implements MainActivityMenuFragment.MainActivityMenuFragmentListener, MainActivityAssetFragment.MainActivityAssetFragmentListener, MainActivitySAMFragment.MainActivitySAMFragmentListener {
  /**
   * Default shared preferences, read for the device id, per-section visibility
   * ("showsection|<name>"), font size, last search text and the sam_* timestamps.
   */
  private SharedPreferences prefs;
  /**
   * Random UUID made on first launch and then read back from preferences, so it stays the same
   * across launches.
   */
  private String deviceid;
  private MainPagerAdapter pageradapter;
  /**
   * Root pages that sat to the right of the current page when a page was pushed; they are appended
   * back once the pager returns to depth 0, so every root tab has its page again.
   */
  private ArrayList<Fragment> cachedfragments;
  /**
   * One slot per pushed page, in push order, so the last entry belongs to the topmost page; a slot
   * holds null until that page calls SetShareIntent.
   */
  private ArrayList<Intent> shareintents;
  private Realm realm;
  /**
   * Every menu item sorted by pos; its change listener drives menu rebuilds.
   */
  private RealmResults<DBMenuItem> menuitems;
  /**
   * Server-supplied items only: the permanent Search (1000) and Saved (1005) items fall outside
   * pos < 1000, so replacing this set never removes them.
   */
  private RealmResults<DBMenuItem> removeablemenuitems;
  /**
   * Text of the highlighted tab, including any lock prefix; empty until the first selection, which
   * UpdateMenu treats as the first build.
   */
  private String selectedmenuitem = "";
  /**
   * Counts ShowNetworkSpinner calls not yet matched by HideNetworkSpinner.
   */
  private int networkspinnercount = 0;
  /**
   * Number of pages pushed above the root pages; 0 means the tab strip is on screen and the pager
   * holds only root pages.
   */
  private int trackdepth = 0;
  /**
   * Pager position last reported by onPageSelected; the push and back paths compute their targets
   * from it.
   */
  private int currpage = 0;
  /**
   * Pending-rebuild flag; UpdateMenu skips its work when this is false and a tab is already
   * selected.
   */
  private boolean updatemenu = true;
  /**
   * Read by onCreateOptionsMenu, together with showsharebutton, each time the options menu is
   * invalidated.
   */
  private boolean showsettingsbutton = true;
  private boolean showsharebutton = false;

  /**
   * Only this request code produces the toast in onRequestPermissionsResult.
   */
  private static final int REQUEST_CODE_WRITE_CALENDAR = 1000;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Setup database before class construction
    Realm.init(getApplicationContext());
    // With deleteRealmIfMigrationNeeded, a schema change wipes the stored menu items, sections and
    // assets instead of migrating them; onCreate then recreates the permanent items and the menu
    // request refills the rest.
    RealmConfiguration realmConfig = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build();
    Realm.setDefaultConfiguration(realmConfig);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionbar = getSupportActionBar();
    // The layout listener below needs the toolbar's size, so nothing is installed unless both the
    // toolbar and the action bar exist.
    if (actionbar != null && toolbar != null) {
      // Hide title in main content
      actionbar.setDisplayShowTitleEnabled(false);
      // Setup themed toolbar graphic, scaled to the toolbar once it is laid out
      toolbar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          ActionBar actionbar = getSupportActionBar();
          if (actionbar != null) {
            try {
              // Rebuilds the background on every layout change, so it follows toolbar resizes.
              Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
              Bitmap orgmap = Bitmap.createBitmap(toolbar.getWidth(), toolbar.getHeight(), bitmap.getConfig());
              // Scales the logo to the toolbar height and keeps its aspect ratio: for a 400x100
              // logo and a 1080x168 toolbar the width becomes 168*400/100 = 672.
              bitmap = Bitmap.createScaledBitmap(bitmap, toolbar.getHeight() * bitmap.getWidth() / bitmap.getHeight(), toolbar.getHeight(), true);
              Canvas canvas = new Canvas(orgmap);
              // Centres the scaled logo horizontally on a blank bitmap the size of the toolbar; in
              // the example above, x = 540 - 336 = 204.
              canvas.drawBitmap(bitmap, toolbar.getWidth() / 2 - bitmap.getWidth() / 2, 0, null);
              actionbar.setBackgroundDrawable(new BitmapDrawable(getResources(), orgmap));
            } catch (Exception welp) {
              // Keep going
              welp.printStackTrace();
            }
          }
        }
      });
    }

    // Floating action button currently does nothing
    FloatingActionButton fab = findViewById(R.id.fab);
    if (fab != null) {
      fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
      });
    }

    // If database is needed, setup here
    realm = Realm.getDefaultInstance();

    // Create permanent menu items
    if (HasSearch()) {
      // The name is the primary key given to createObject, so this finds the single search item if
      // it has been created before.
      final RealmResults<DBMenuItem> search = realm.where(DBMenuItem.class).equalTo("name", "\uD83D\uDD0D Search").findAll();
      if (search.size() == 0) {
        realm.executeTransaction(new Realm.Transaction() {
          @Override
          public void execute(Realm realm) {
            DBMenuItem menuitem = realm.createObject(DBMenuItem.class, "\uD83D\uDD0D Search");
            // Permanent items use pos 1000 and up, which keeps them out of removeablemenuitems
            // (pos < 1000) and sorts them after every server item.
            menuitem.setPos(1000);  // Above removable items by default
            menuitem.setType("search");
            menuitem.setData("");
            menuitem.setFree(true);
            menuitem.setPush(false);  // Disable push for special menu items by default
            menuitem.setRefresh(15);
            // A section with the ":search:" path is created together with the menu item, with
            // nextstart starting at 0.
            DBCMSSection searchsection = realm.createObject(DBCMSSection.class);
            searchsection.setPath(":search:");
            searchsection.setNextstart(0);
          }
        });
      }
      else {
        realm.executeTransaction(new Realm.Transaction() {
          @Override
          public void execute(Realm realm) {
            // An existing search item gets pos 1000 again on each launch.
            search.get(0).setPos(1000);
          }
        });
      }
    }
    // Same lookup-or-create as the search item; the Saved item is always created, whether or not
    // HasSearch is true.
    final RealmResults<DBMenuItem> saved = realm.where(DBMenuItem.class).equalTo("name", "\ud83c\udf1f Saved").findAll();
    if (saved.size() == 0) {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          DBMenuItem menuitem = realm.createObject(DBMenuItem.class, "\uD83C\uDF1F Saved");
          // 1005 places Saved after Search whenever both exist.
          menuitem.setPos(1005);  // Above removable items by default
          menuitem.setType("saved");
          menuitem.setData("");
          menuitem.setFree(true);
          menuitem.setPush(false);  // Disable push for special menu items by default
          menuitem.setRefresh(15);
          // The ":saved:" section is the asset list that ToggleSaveAssetForLater edits and
          // SavedForLater reads.
          DBCMSSection savedsection = realm.createObject(DBCMSSection.class);
          savedsection.setPath(":saved:");
          savedsection.setNextstart(0);
        }
      });
    }
    else {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          saved.get(0).setPos(1005);
        }
      });
    }

    // Create change listener to trigger updating menu (from background thread)
    menuitems = realm.where(DBMenuItem.class).findAll().sort("pos");
    // Fires after any committed change to menu items, including the server refresh below. While a
    // page is pushed the rebuild is only flagged, and onPageSelected performs it once the pager is
    // back at depth 0.
    menuitems.addChangeListener(new RealmChangeListener<RealmResults<DBMenuItem>>() {
      @Override
      public void onChange(RealmResults<DBMenuItem> results) {
        updatemenu = true;
        if (trackdepth == 0) {
          UpdateMenu();
        }
      }
    });
    // Menu item count at the time of each UpdateMenu call decides whether updatemenu stays set
    // (see UpdateMenu).
    removeablemenuitems = realm.where(DBMenuItem.class).lessThan("pos", 1000).findAll().sort("pos");

    // Find and delete orphaned assets (not referenced by any section)
    final ArrayList<String> orphanedids = new ArrayList<>();
    // Starts with every asset id and removes each id that some section's asset list holds; ids
    // still left are orphans. Example: assets A, B, C with sections listing A and C leave only B.
    final RealmResults<DBCMSAsset> allassets = realm.where(DBCMSAsset.class).findAll();
    for (int i = 0; i < allassets.size(); i++) {
      orphanedids.add(allassets.get(i).getId());
    }
    RealmResults<DBCMSSection> allsections = realm.where(DBCMSSection.class).findAll();
    for (int i = 0; i < allsections.size(); i++) {
      RealmList<DBCMSAsset> sectionassets = allsections.get(i).getAssets();
      for (int a = 0; a < sectionassets.size(); a++) {
        int index = orphanedids.indexOf(sectionassets.get(a).getId());
        if (index > -1) {
          orphanedids.remove(index);
        }
      }
    }
    // Orphans are first marked with type "orphaned" and then deleted by a separate query, so the
    // loop never deletes entries out of allassets while it is still indexing into it.
    realm.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        for (int i = 0; i < allassets.size(); i++) {
          int index = orphanedids.indexOf(allassets.get(i).getId());
          if (index > -1) {
            allassets.get(i).setType("orphaned");
          }
        }
      }
    });
    realm.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        realm.where(DBCMSAsset.class).equalTo("type", "orphaned").findAll().deleteAllFromRealm();
      }
    });

    // Initialize preferences and device info
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The id is read once and cached in the field; GetDeviceID returns this value.
    deviceid = prefs.getString("deviceid", null);
    if (deviceid == null) {
      deviceid = UUID.randomUUID().toString();
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("deviceid", deviceid);
      editor.apply();
    }

    // Create fragment collection and pager adapter
    cachedfragments = new ArrayList<Fragment>();
    shareintents = new ArrayList<Intent>();
    // The adapter starts empty; UpdateMenu fills it with one page per visible menu item.
    pageradapter = new MainPagerAdapter(getSupportFragmentManager(), new ArrayList<Fragment>());

    // Setup view pager
    ViewPager viewpager = findViewById(R.id.viewpager);
    if (viewpager != null) {
      // Keeps up to four pages on each side of the current one alive.
      viewpager.setOffscreenPageLimit(4);
      viewpager.setAdapter(pageradapter);
      viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // currpage is updated first because TrackPageView and the back-navigation checks below
            // read it.
            currpage = position;

            // Manage page views for all visible page fragments
            TrackPageView();

            // When moving back, drop the last page
            if (trackdepth > 0 && position < pageradapter.getCount() - 1) {
              // Pops only the last page and its share slot. Example: root page 2 with an asset
              // pushed at 3; swiping back to 2 removes page 3 and brings trackdepth to 0, and the
              // block below restores the parked root pages.
              --trackdepth;
              pageradapter.removeItem(pageradapter.getCount() - 1);
              shareintents.remove(shareintents.size() - 1);
            }
            // At depth 0 the cached roots are put back, every share slot is cleared, the Up arrow
            // is hidden and the tab strip returns.
            if (trackdepth == 0) {
              if (cachedfragments.size() > 0) {
                pageradapter.appendItems(cachedfragments);
                cachedfragments.clear();
                shareintents.clear();
              }

              ActionBar actionbar = getSupportActionBar();
              if (actionbar != null) {
                actionbar.setDisplayShowHomeEnabled(false);
                actionbar.setDisplayHomeAsUpEnabled(false);
              }

              // At depth 0 the pager position equals the tab index, because UpdateMenu adds
              // exactly one page for each visible tab.
              ShowRootMenu();
              if (updatemenu) {
                // Force reload of main menu since it has changed
                UpdateMenu();
              } else {
                // Only select menu specified
                SelectRootMenu(position);
              }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
      });
    }

    // Starts with the share action hidden; the first UpdateMenu always builds, because nothing is
    // selected yet.
    HideShareButton();
    UpdateMenu();

    // Always force the loading spinner on first load (will be replaced/removed by data retrieval success or failure below)
    ShowNetworkSpinner();

    // Use Volley for network requests
    AppController appcontroller = (AppController)getApplication();
    // The queue comes from the application object, so requests are not tied to this activity.
    RequestQueue queue = appcontroller.GetVolleyQueue();

    // Request app menu to populate initial page
    JsonArrayRequest uasportsappMenu = new JsonArrayRequest(
        Request.Method.GET,
        "https://api.sportsapp.example/menus/uasportsapp.json",
        null,
        new Response.Listener<JSONArray>() {
          @Override
          public void onResponse(JSONArray response) {
            // dblock is held for the whole write, so other code that takes the same lock cannot
            // write menu data at the same time. A separate Realm instance is opened for this
            // transaction and closed afterwards.
            final AppController appcontroller = (AppController) getApplicationContext();
            appcontroller.dblock.lock();
            final Realm realm = Realm.getDefaultInstance();
            HideNetworkSpinner();
            try {
              // Deletes every server item (pos < 1000) and then inserts the response in the same
              // transaction, so listeners see one combined change; Search and Saved are left
              // untouched.
              realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                  // Remove old menu items
                  removeablemenuitems.deleteAllFromRealm();

                  // Add new menu items
                  for (int i = 0; i < response.length(); i++) {
                    try {
                      JSONObject jsonmenu = response.getJSONObject(i);

                      // Entries whose "data" is empty are skipped but still use up their index:
                      // for [a, b(empty), c] only a and c are stored, with pos 0 and 2.
                      if (!jsonmenu.getString("data").isEmpty()) {
                        // The name is the primary key; a name that already exists makes
                        // createObject throw, which cancels the whole transaction, including the
                        // deletion above, and ends in the outer catch.
                        DBMenuItem menuitem = realm.createObject(DBMenuItem.class, jsonmenu.getString("name"));
                        // pos follows the server order, and stays below 1000 as long as the
                        // response has fewer than 1000 entries.
                        menuitem.setPos(i);
                        menuitem.setType(jsonmenu.getString("type"));
                        menuitem.setData(jsonmenu.getString("data"));
                        menuitem.setFree(jsonmenu.getBoolean("free"));
                        // push defaults to true and refresh to 5 when the server leaves them out.
                        menuitem.setPush(!jsonmenu.has("push") || jsonmenu.getBoolean("push"));
                        menuitem.setRefresh(!jsonmenu.has("refresh") ? 5 : jsonmenu.getInt("refresh"));
                        Log.d("UASportsApp", menuitem.getName());
                      }
                    } catch (JSONException e) {
                      // A malformed entry shows a toast and is skipped; the transaction carries on
                      // with the remaining entries.
                      Toast.makeText(MainActivity.this, "Menu update failed.  Error:  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                      e.printStackTrace();
                    }
                  }
                }
              });
            }
            catch (Exception e) {
              // Should not happen, but will crash if does
              e.printStackTrace();
            }
            // The Realm is closed and the lock released after the try/catch, so both happen even
            // when the transaction throws an Exception.
            realm.close();
            appcontroller.dblock.unlock();
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // On failure the spinner count is still decremented, and the menu items already stored
            // stay in place.
            HideNetworkSpinner();
            Toast.makeText(MainActivity.this, "Menu retrieval failed.  Possible network failure.  Error:  " + error.getMessage(), Toast.LENGTH_SHORT).show();
          }
        });
    queue.add(uasportsappMenu);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so that onResume reads the extras of the newest intent, for
    // example a notification tapped while the activity already exists.
    setIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();

    Intent intent = getIntent();
    // Needs both "menu" and "id" extras; "id" is removed afterwards, so a later resume does not
    // open the same asset again.
    if (intent != null && intent.hasExtra("menu") && intent.hasExtra("id")) {
      // At depth 0 the matching root tab is selected first, so the asset page is pushed directly
      // to its right; at any greater depth the asset goes on top of the current stack.
      if (trackdepth == 0) {
        // Ensure view pager is on root menu
        SelectRootMenuView(intent.getStringExtra("menu"));
      }

      // View asset from the notification
      ViewCMSAsset(intent.getStringExtra("id"));

      // Track event in Analytics
      if (intent.getStringExtra("title") != null) {
	      // The event label is the notification title; the value 0 is sent with it.
	      TrackEvent("push_notification", "open", intent.getStringExtra("title"), 0);
      }
      intent.removeExtra("id");
    }

    // Handle refreshing based on active menu
    refreshhandler.postDelayed(refreshrunnable, 2000);

    // Rebuild FCM topic subscriptions for next refresh
    FCMReceiver.UpdatePushNotificationRegistration(getApplicationContext());
  }

  @Override
  protected void onPause() {
    // Stops the refresh loop that onResume starts after 2 seconds; because onResume posts a fresh
    // callback each time, removing it here keeps only one loop running.
    super.onPause();

    // Stop refresh handler
    refreshhandler.removeCallbacks(refreshrunnable);
  }

  @Override
  protected void onDestroy() {
    // Clearing the adapter list and the parked pages before closing the Realm leaves no page
    // holding on to this activity's Realm data.
    pageradapter.clearItems();
    cachedfragments.clear();
    realm.close();

    super.onDestroy();
  }

  @Override
  public void ShowNetworkSpinner() {
    // Calls are counted. Example: two requests call Show, so the count is 2; the first Hide leaves
    // 1 and the spinner stays; the second brings it to 0 and hides it.
    ++networkspinnercount;
    ProgressBar progressbar = findViewById(R.id.progress_spinner);
    if (progressbar != null) {
      progressbar.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void HideNetworkSpinner() {
    --networkspinnercount;
    // Extra Hide calls clamp the count at 0, so the next Show starts again from 1.
    if (networkspinnercount < 1) {
      networkspinnercount = 0;
      ProgressBar progressbar = findViewById(R.id.progress_spinner);
      if (progressbar != null) {
        progressbar.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void StartFullscreen() {
    // Dropping fitsSystemWindows lets content draw under the system bars; the app bar wrapper is
    // hidden as well.
    View coordinatorlayout = findViewById(R.id.appwrapper);
    if (coordinatorlayout != null) {
      ((CoordinatorLayout) coordinatorlayout).setFitsSystemWindows(false);
    }
    View navigationheader = findViewById(R.id.appbarwrapper);
    if (navigationheader != null) {
      navigationheader.setVisibility(View.GONE);
    }
    View decorView = getWindow().getDecorView();
    if (decorView != null) {
      int uiOptions = 0;
      // Before this API level only the hide-navigation flag is set.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
      } else {
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      }
      // The immersive flag keeps the bars hidden until the user swipes them in.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
      }
      decorView.setSystemUiVisibility(uiOptions);
    }
  }

  @Override
  public void EndFullscreen() {
    View decorView = getWindow().getDecorView();
    if (decorView != null) {
      // SYSTEM_UI_FLAG_VISIBLE clears every flag that StartFullscreen set; the views are then
      // restored in the reverse order.
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
    View navigationheader = findViewById(R.id.appbarwrapper);
    if (navigationheader != null) {
      navigationheader.setVisibility(View.VISIBLE);
    }
    View coordinatorlayout = findViewById(R.id.appwrapper);
    if (coordinatorlayout != null) {
      ((CoordinatorLayout)coordinatorlayout).setFitsSystemWindows(true);
    }
  }

  public void ShowSettingsButton() {
    // Each Show/Hide button method sets its flag and invalidates the options menu, so
    // onCreateOptionsMenu runs again and applies the flag.
    showsettingsbutton = true;
    invalidateOptionsMenu();
  }

  public void HideSettingsButton() {
    showsettingsbutton = false;
    invalidateOptionsMenu();
  }

  public void ShowShareButton() {
    showsharebutton = true;
    invalidateOptionsMenu();
  }

  public void HideShareButton() {
    showsharebutton = false;
    invalidateOptionsMenu();
  }

  public void ShowRootMenu() {
    // Used when the pager is back at depth 0: the strip and the settings action come back and the
    // share action goes away.
    LinearLayout mainnavmenu = findViewById(R.id.menu);
    if (mainnavmenu != null) {
      mainnavmenu.setVisibility(View.VISIBLE);
    }
    ShowSettingsButton();
    HideShareButton();
  }

  public void HideRootMenu() {
    // Hides the strip and the settings action only; ViewCMSAsset turns on the share action
    // separately.
    LinearLayout mainnavmenu = findViewById(R.id.menu);
    if (mainnavmenu != null) {
      mainnavmenu.setVisibility(View.GONE);
    }
    HideSettingsButton();
  }

  /**
   * Rebuilds the tab strip and all root pages from menuitems. It returns early when a tab is
   * already selected and no update is pending. A rebuild drops every page, including pushed ones
   * and parked roots, and resets trackdepth and currpage to 0, which is why the callers rebuild
   * only at depth 0.
   */
  public void UpdateMenu() {
    // Skip unless this is the first build or an update is pending
    if (!selectedmenuitem.isEmpty() && !updatemenu) {
      return;
    }

    // Create and populate menu list
    LinearLayout mainnavmenu = findViewById(R.id.menu);
    if (mainnavmenu != null) {
      // Clear out all previous items first
      mainnavmenu.removeAllViews();
      // Clears the adapter and both page stacks together, so trackdepth can safely be reset to 0.
      pageradapter.clearItems();
      cachedfragments.clear();
      shareintents.clear();

      trackdepth = 0;
      currpage = 0;
      // While the server has supplied no items yet, updatemenu stays true, so the next change or
      // page selection rebuilds again.
      updatemenu = removeablemenuitems.size() == 0;  // If there were no menu items, still need to force the update call until they are added
      // Converts 7 dp and 14 dp to pixels with rounding; at density 3.0 these give 21 and 42.
      int panelpadsm = (int)(7.0 * getResources().getDisplayMetrics().density + 0.5);
      int panelpadlg = (int)(14.0 * getResources().getDisplayMetrics().density + 0.5);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      ArrayList<Fragment> menufragments = new ArrayList<>();
      boolean foundselected = false;
      for (int i = 0; i < menuitems.size(); i++) {
        try {
          final DBMenuItem menuitem = menuitems.get(i);
          final String menuname = menuitem.getName();
          // A section hidden in preferences gets neither a tab nor a page, which keeps each tab
          // index equal to its pager position.
          if (prefs.getBoolean("showsection|" + menuname, true)) {
            TextView menuelement = new TextView(this);
            menuelement.setLayoutParams(layoutParams);
            // The first and last menu items get the wider outer padding; the index refers to
            // menuitems, not to the visible tabs.
            menuelement.setPadding(i == 0 ? panelpadlg : panelpadsm, panelpadsm, i == menuitems.size() - 1 ? panelpadlg : panelpadsm, panelpadsm);
            menuelement.setTextColor(ContextCompat.getColor(this, R.color.colorAccent2));
            menuelement.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            // Items that are neither free nor covered by a valid SAM period get the lock prefix in
            // their text. Since selection goes by tab text, a rebuild after SetSAMPassed changes
            // the text, and the old selection may then not be found.
            menuelement.setText((menuitem.isFree() || IsSAMValid() ? "" : "\uD83D\uDD12 ") + menuname);
            menuelement.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                TextView selectedmenu = (TextView) view;
                SelectRootMenuView(selectedmenu.getText().toString());
              }
            });
            mainnavmenu.addView(menuelement);

            // Create matching page so that all are available for swiping between
            Fragment fragment = Fragment.instantiate(this, MainActivityMenuFragment.class.getName());
            Bundle args = new Bundle();
            // The page gets the item's pos as its argument, not the item's name.
            args.putInt("pos", menuitem.getPos());
            fragment.setArguments(args);
            menufragments.add(fragment);
            // Marks that the previously selected tab is still among the rebuilt ones, so it can be
            // selected again below.
            if (selectedmenuitem.equals(menuitem.getName())) {
              foundselected = true;
            }
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      // All root pages are added in one call, so the pager receives a single data-change
      // notification.
      pageradapter.appendItems(menufragments);

      // If previous menu selection was not found, select first menu item
      try {
        // Restores the previous tab if it was found; otherwise selects the first visible tab, but
        // only when server items exist. With only Search and Saved stored, nothing is selected.
        if (foundselected) {
          SelectRootMenuView(selectedmenuitem);
        } else if (removeablemenuitems.size() > 0) {
          SelectRootMenuView(((TextView) mainnavmenu.getChildAt(0)).getText().toString());

          // Track the page view of the first page explicitly
          Fragment fragment = pageradapter.getItem(0);
          if (fragment instanceof MainActivityMenuFragment) {
            ((MainActivityMenuFragment) fragment).TrackPageView(MainActivity.this, realm, menuitems.get(0).getPos());
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Matches a tab by its exact text; unknown text changes nothing. Choosing a tab other than the
   * current one highlights it, restyles the rest and moves the pager there.
   */
  public void SelectRootMenuView(String menutext) {
    LinearLayout mainnavmenu = findViewById(R.id.menu);
    if (mainnavmenu != null) {
      for (int i = 0; i < mainnavmenu.getChildCount(); i++) {
        TextView menuitem = (TextView)mainnavmenu.getChildAt(i);
        String menutitle = menuitem.getText().toString();
        if (menutitle.equals(menutext)) {
          menuitem.setTypeface(null, Typeface.BOLD);
          menuitem.setTextColor(ContextCompat.getColor(this, R.color.colorAccent2));
          menuitem.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryMid));
          menuitem.setPaintFlags(menuitem.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
          // When the text equals the current selection, only this tab's styling is reapplied and
          // the pager is not moved.
          if (!selectedmenuitem.equals(menutitle)) {
            // Simulate page selection flow
            SelectRootMenu(i);
            SelectRootPage(i);
          }
          break;
        }
      }
    }
  }

  public void SelectRootMenu(int position) {
    Log.d("SelectRootMenu()", String.valueOf(position));

    LinearLayout mainnavmenu = findViewById(R.id.menu);
    if (mainnavmenu != null) {
      HorizontalScrollView scrollview = findViewById(R.id.menuscroller);
      // position must be a valid tab index, so callers pass only tab or depth-0 pager indices.
      TextView menuitem = (TextView) mainnavmenu.getChildAt(position);
      menuitem.setTypeface(null, Typeface.BOLD);
      menuitem.setTextColor(ContextCompat.getColor(this, R.color.colorAccent2));
      menuitem.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryMid));
      menuitem.setPaintFlags(menuitem.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      // Stores the full tab text, lock prefix included, which SelectRootMenuView and UpdateMenu
      // later compare with.
      selectedmenuitem = menuitem.getText().toString();
      // Brings the selected tab into view inside the horizontal scroller.
      ScrollToView(scrollview, menuitem);

      // Toggle styles appropriately
      for (int i = 0; i < mainnavmenu.getChildCount(); i++) {
        // Every other tab returns to normal weight, the primary background and no underline.
        if (i != position) {
          menuitem = (TextView) mainnavmenu.getChildAt(i);
          menuitem.setTypeface(null, Typeface.NORMAL);
          menuitem.setTextColor(ContextCompat.getColor(this, R.color.colorAccent2));
          menuitem.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
          menuitem.setPaintFlags(menuitem.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
      }
    }
  }

  public void SelectRootPage(int position) {
    ViewPager viewpager = findViewById(R.id.viewpager);
    if (viewpager != null) {
      // At depth 0 this leads to onPageSelected, which calls SelectRootMenu again for the same
      // position.
      viewpager.setCurrentItem(position);
    }
  }

  /**
   * Sends the tracking call of whichever fragment type sits at currpage; a page of any other type
   * is not tracked.
   */
  public void TrackPageView() {
    // Track a page view for the current page
    Fragment fragment = pageradapter.getItem(currpage);
    if (fragment instanceof MainActivityPreferencesFragment) {
      ((MainActivityPreferencesFragment) fragment).TrackPageView(this);
    }
    if (fragment instanceof MainActivityMenuFragment) {
      ((MainActivityMenuFragment) fragment).TrackPageView(this);
    }
    if (fragment instanceof MainActivityAssetFragment) {
      ((MainActivityAssetFragment) fragment).TrackPageView(this);
    }
    if (fragment instanceof MainActivitySAMFragment) {
      ((MainActivitySAMFragment) fragment).TrackPageView(this);
    }
  }

  public static void ScrollToView(final HorizontalScrollView scrollview, final View view) {
    // View needs a focus
    view.requestFocus();

    // Determine if scroll needs to happen
    final int scrollBounds[] = new int[2];
    // Compares screen positions: if the tab's left edge lies left of the scroller, or its right
    // edge lies past the scroller's right edge, a scroll is posted; otherwise nothing happens.
    scrollview.getLocationOnScreen(scrollBounds);
    final int viewBounds[] = new int[2];
    view.getLocationOnScreen(viewBounds);
    if (viewBounds[0] < scrollBounds[0]) {
      // If need to scroll, smooth scroll to view after it is finished being laid out
      Handler mHandler = new Handler();
      // Posting the scroll lets it run after the current layout pass, aligning the tab's left edge
      // with the scroller's left edge.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          scrollview.smoothScrollTo(view.getLeft(), 0);
        }
      });
    }
    else if (viewBounds[0] + view.getWidth() > scrollBounds[0] + scrollview.getWidth()) {
      // Right-edge case. Example: scroller at screen x 0 and 1080 wide, tab at x 1000 and 200
      // wide; 1200 > 1080, so it scrolls to getRight() - 1080 to align the right edges.
      Handler mHandler = new Handler();
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          scrollview.smoothScrollTo(view.getRight() - scrollview.getWidth(), 0);
        }
      });
    }
  }

  // Collect query parameters of a URL, keyed by name
  public static Map<String, List<String>> getUrlParameters(String url) {
    // Example: "p?x=1&x=2&y" gives {x: ["1", "2"], y: [""]}; repeated keys keep every value in
    // order.
    final Map<String, List<String>> params = new HashMap<String, List<String>>();
    try {
      // Only the text between the first and a second '?' is read; with no '?' the map comes back
      // empty.
      final String[] querySplit = url.split("\\?");
      if (querySplit.length > 1) {
        final String[] pairs = querySplit[1].split("&");
        for (String pair : pairs) {
          // Splitting on '=' keeps only the first two parts, so "k=a=b" yields "a" for k.
          String[] keyValuePair = pair.split("=");
          // If decoding fails, the stack trace is printed and the pairs collected so far are
          // returned.
          final String key = URLDecoder.decode(keyValuePair[0], "UTF-8");
          String value = "";
          if (keyValuePair.length > 1) {
            value = URLDecoder.decode(keyValuePair[1], "UTF-8");
          }

          List<String> values = params.get(key);
          if (values == null) {
            values = new ArrayList<String>();
            params.put(key, values);
          }
          values.add(value);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return params;
  }

  /**
   * Returns the start index of the n-th occurrence (1-based), or -1 when there are fewer. Example:
   * ("a/b/c", "/", 2) returns 3; any n of 1 or less returns the first occurrence.
   */
  public static int NthIndexOf(String haystack, String needle, int n) {
    int index = haystack.indexOf(needle);
    if (index != -1) {
      for (int i = 1; i < n; ++i) {
        // The next search starts one character after the last match, so overlapping matches count:
        // ("aaa", "aa", 2) returns 1.
        index = haystack.indexOf(needle, ++index);
        if (index == -1) {
          break;
        }
      }
    }
    return index;
  }

  /**
   * Reports the full screen width in pixels.
   */
  @Override
  public int GetMaxWidth() {
    // Screen width by default
    return getResources().getDisplayMetrics().widthPixels;
  }

  @Override
  public String GetDeviceID() {
    return deviceid;
  }

  /**
   * Opens an HTML document up to <body>, linking the bundled stylesheet and scripts;
   * GetCloseCardHTML or GetCloseAssetHTML supplies the closing tags.
   */
  private String GetInitBaseHTML(String backgroundcolor) {
    // The stored font size is parsed as an integer; a non-numeric value throws
    // NumberFormatException.
    int fontsize = Integer.parseInt(prefs.getString("misc_opt_font_size", "18"));

    String html = "<!DOCTYPE html>\n";
    html += "<html><head>\n";
    html += "<meta http-equiv=\"Content-type\" content=\"text/html; charset=utf-8\">\n";
    html += "<meta name=\"viewport\" content=\"initial-scale=1.0, maximum-scale=1, user-scalable=0\">\n";
    html += "<link rel=\"stylesheet\" href=\"file:///android_asset/main.css\">\n";
    html += "<script src=\"file:///android_asset/jquery-3.1.1.min.js\"></script>\n";
    html += "<script src=\"file:///android_asset/main.js\"></script>\n";
    html += "<style type=\"text/css\">\n";
    html += "html { background-color: " + backgroundcolor + "; }\n";
    // Each 2 points away from 18 changes the size by 0.05em: 18 gives 1.0em, 22 gives 1.1em and 14
    // gives 0.9em.
    html += "body { font-size: " + ((1.0 + (0.05 * ((((double)fontsize - 18)/2))))) + "em; }\n";
    html += "</style>\n";
    html += "</head>\n";
    html += "<body>\n";
    return html;
  }

  /**
   * Card pages use a grey background and open a cardsection div, which GetCloseCardHTML closes
   * with its extra </div>.
   */
  @Override
  public String GetInitCardHTML() {
    String html = GetInitBaseHTML("#E0E0E0");

    // Open the card section
    html += "<div class=\"cardsection\">";

    return html;
  }

  @Override
  public String GetSearchHTML() {
    // The last search text is HTML-encoded, so quotes or angle brackets in it stay inside the
    // value attribute.
    String html = "<div class=\"searchheader\"><input id=\"search-field\" type=\"text\" placeholder=\"Enter search terms\" value=\"" + TextUtils.htmlEncode(prefs.getString("search_last", "")) + "\">";
    html += "<a href=\"#\" id=\"search-run\">&rarr;</a>";
    html += "</div>";
    return html;
  }

  /**
   * Checks the 24-hour window from SetSAMPassed; this decides which tabs show the lock prefix.
   */
  public boolean IsSAMValid() {
    return prefs.getBoolean("sam_valid", false) && prefs.getLong("sam_validuntil", 0) > System.currentTimeMillis();
  }

  /**
   * Checks the shorter one-hour recheck window. Example: after SetSAMPassed at time T, this is
   * true until T+1h and IsSAMValid until T+24h, so in between tabs stay unlocked but GetSAMHTML
   * returns its scripts again.
   */
  @Override
  public boolean IsSAMPassed() {
    return prefs.getBoolean("sam_valid", false) && prefs.getLong("sam_validrecheck", 0) > System.currentTimeMillis();
  }

  @Override
  public void SetSAMPassed() {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("sam_valid", true);
    editor.putLong("sam_validuntil", System.currentTimeMillis() + (24 * 3600000));  // 24 hours in milliseconds
    editor.putLong("sam_validrecheck", System.currentTimeMillis() + 3600000);
    editor.apply();

    // The tab texts depend on IsSAMValid, so the menu is flagged for a rebuild; at depth greater
    // than 0 the rebuild waits until the pager returns to the root pages.
    updatemenu = true;
    if (trackdepth == 0) {
      // Force reload of main menu since it has changed
      UpdateMenu();
    }
  }

  @Override
  public String GetSAMHTML() {
    // Once passed, the page gets no SAM scripts at all.
    if (IsSAMPassed()) {
      return "";
    }

    String html = "<script type=\"text/javascript\" src=\"file:///android_asset/sam.js\"></script>";
    // The current time in seconds is appended, so each call produces a different script URL.
    html += "<script type=\"text/javascript\" src=\"https://user.sportsapp.example/PTUC-GUP/user/?callback=gSP_local_callback&_ts=" + Long.toString(System.currentTimeMillis() / 1000L) + "\"></script>";
    return html;
  }

  /**
   * Pushes the login page with the same steps as ViewCMSAsset and ManagePreferences: park the
   * roots after currpage, hide the strip, add a share slot, raise trackdepth, show Up, append the
   * page and move to it.
   */
  @Override
  public void ViewSAMLogin() {
    ViewPager viewpager = findViewById(R.id.viewpager);
    if (viewpager != null) {
      // Removes everything after the current page, so the new page sits directly to its right.
      cachedfragments.addAll(pageradapter.removeItems(currpage + 1));

      HideRootMenu();

      // Use empty share intents
      shareintents.add(null);

      // Raised before the page is appended, so the onPageSelected that follows sees a pushed page
      // and does not return to the root menu.
      ++trackdepth;
      ActionBar actionbar = getSupportActionBar();
      if (actionbar != null) {
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
      }

      // Update view pager
      Fragment samfragment = Fragment.instantiate(this, MainActivitySAMFragment.class.getName());
      pageradapter.appendItem(samfragment);
      viewpager.setCurrentItem(currpage + 1);
    }
  }

  @Override
  public void CloseSAMLogin() {
    ViewPager viewpager = findViewById(R.id.viewpager);
    if (viewpager != null) {
      // Stepping back one page lets onPageSelected pop the login page and its share slot.
      viewpager.setCurrentItem(currpage - 1);
    }
  }

  @Override
  public boolean IsSponsored(JSONObject cardasset) {
    try {
      // True only when "flags" holds the string "sponsored"; a missing or non-array "flags" gives
      // false.
      if (!cardasset.has("flags")) {
        return false;
      }
      if (AssetHasFlag(cardasset.getJSONArray("flags"), "sponsored")) {
        return true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return false;
  }

  @Override
  public String GetAdHTML(String adchannel) {
    // Returns an empty string when ads are off; HasAds always returns true here.
    if (!HasAds()) {
      return "";
    }

    // Example: "#sports" becomes "sports", which is appended to GetAdBasePath() to form the ad
    // unit.
    adchannel = adchannel.replace("#", "");  // Remove hashes
    String html = "<div class=\"card\"><iframe src=\"https://api.sportsapp.example/ads/?adunit=" + GetAdBasePath() + adchannel + "&id=fixed-big-ad-top&size=[[300,250]]\" width=\"100%\" height=\"250\" frameborder=\"0\" scrolling=\"no\" marginwidth=\"0\" marginheight=\"0\" style=\"border: 0px none;\"></iframe>";
    html += "<div class=\"cardtitle\"><h3>Advertisement</h3></div>";
    html += "</div>";

    return html;
  }

  /**
   * Checks each element with equals, so only a string element equal to keyword matches; an empty
   * array gives false. AssetHasFlag runs the same check.
   */
  public boolean AssetHasKeyword(JSONArray flags, String keyword) {
    for (int i = 0; i < flags.length(); i++) {
      try {
        if (flags.get(i).equals(keyword)) {
          return true;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return false;
  }

  public boolean AssetHasFlag(JSONArray flags, String flag) {
    for (int i = 0; i < flags.length(); i++) {
      try {
        if (flags.get(i).equals(flag)) {
          return true;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return false;
  }

  /**
   * Builds one card div: an optional picture, banners for YouTube, audio, custom, event and
   * sponsored cards, then a body that depends on the type. "type", "teaser" and "title" are read
   * for every card; a missing one ends the build and returns only the part built so far.
   */
  @Override
  public String GetCardAssetHTML(JSONObject cardasset) {
    String html = "";
    try {
      boolean isimage = cardasset.getString("type").equals("image");
      boolean isevent = cardasset.getString("type").equals("event");
      boolean isaudio = cardasset.getString("type").equals("audio");
      boolean isyoutube = cardasset.getString("type").equals("youtube");

      // Image and audio cards carry no id attribute; YouTube cards carry the video id and the
      // asset id; every other type carries its type and id.
      if (isimage) {
        html += "<div class=\"card\" data-type=\"image\">";
      }
      else if (isyoutube) {
        html += "<div class=\"card\" data-type=\"youtube\" data-youtube=\"" + TextUtils.htmlEncode(cardasset.getString("video_id")) + "\" id=\"" + TextUtils.htmlEncode(cardasset.getString("id")) + "\">";
      }
      else if (isaudio) {
        html += "<div class=\"card\" data-type=\"audio\">";
      }
      else {
        html += "<div class=\"card\" data-type=\"" + TextUtils.htmlEncode(cardasset.getString("type")) + "\" id=\"" + TextUtils.htmlEncode(cardasset.getString("id")) + "\">";
      }

      // Checked on "previewurl", but image cards take "imageurl" instead, so an image card needs
      // both keys for its picture.
      if (cardasset.has("previewurl")) {
        html += "<img src=\"" + TextUtils.htmlEncode(cardasset.getString(isimage ? "imageurl" : "previewurl")) + "\">";
      }
      if (isyoutube) {
        html += "<div class=\"cardtitle\"><h3>Watch now</h3></div>";
      }
      if (isaudio) {
        html += "<div class=\"cardtitle\"><h3>Listen now</h3></div>";
      }
      if (cardasset.has("properties") && cardasset.getJSONObject("properties").has("custom_card_banner")) {
        html += "<div class=\"cardtitle\"><h3>" + TextUtils.htmlEncode(cardasset.getJSONObject("properties").getString("custom_card_banner")) + "</h3></div>";
      }
      if (isevent) {
        // Inject the event data into the DOM for the calendar handler
        html += "<script type=\"text/javascript\">\n";
        html += "var eventinfo = eventinfo || {};\n";
        // The whole asset JSON is written into the script, keyed by asset id, so several event
        // cards on one page share a single eventinfo object.
        html += "eventinfo['" + cardasset.getString("id") + "'] = " + cardasset.toString() + ";\n";
        html += "</script>\n";

        html += "<div class=\"cardtitle\"><h3><img src=\"file:///android_asset/addtocal.png\" height=\"24\"> Add to calendar</h3></div>";
      }
      if (IsSponsored(cardasset)) {
        html += "<div class=\"cardtitle\"><h3>Sponsored</h3></div>";
      }
      html += "<div class=\"cardbody\">";

      // An empty teaser adds the noteaser class to the heading.
      html += "<h2" + (cardasset.getString("teaser").isEmpty() ? " class=\"noteaser\"" : "") + ">" + cardasset.getString("title") + "</h2>";
      // Only the first matching branch runs; an image with a body also gets a byline line when
      // properties.byline exists.
      if (isimage && cardasset.has("body")) {
        html += cardasset.getString("body") + (cardasset.has("properties") && cardasset.getJSONObject("properties").has("byline") ? "<p class=\"byline\">Photo by " + TextUtils.htmlEncode(cardasset.getJSONObject("properties").getString("byline")) + "</p>" : "");
      }
      else if (isevent && (cardasset.has("body") || cardasset.has("description"))) {
        // Events and audio prefer "body" and fall back to "description".
        html += cardasset.has("body") ? cardasset.getString("body") : cardasset.getString("description");
      }
      else if (isaudio&& (cardasset.has("body") || cardasset.has("description"))) {
        html += cardasset.has("body") ? cardasset.getString("body") : cardasset.getString("description");
        // The audio player needs "fileurl"; without it the build stops at this point.
        html += "<audio controls preload=\"metadata\"><source src=\"" + TextUtils.htmlEncode(cardasset.getString("fileurl")) + "\" type=\"audio/mpeg\"></audio>";
      }
      else {
        // Every other card, including image, event or audio cards without body text, shows a
        // publish date made from "starttime" in seconds.
        try {
          long seconds = cardasset.getLong("starttime");
          Date date = new Date(seconds * 1000L);
          // Formats the date with the device's default time zone and US month and day names; a
          // missing starttime just leaves out the date line.
          html += "<p class=\"pubdate\">" + (new SimpleDateFormat("E, MMMM d, yyyy, h:mm a", Locale.US)).format(date) + "</p>\n";
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      html += "</div>";

      html += "</div>";
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return html;
  }

  /**
   * Placeholder card shown while content loads; type is used as given in the heading.
   */
  @Override
  public String GetLoaderCardHTML(final String type) {
    String html = "";
    html += "<div class=\"card loader\">";
    html += "<div class=\"cardbody\">";
    html += "<h2>Loading " + type + "</h2>";
    html += "<p>Please wait...</p>";
    html += "</div>";
    html += "</div>";
    return html;
  }

  @Override
  public String GetCloseCardHTML() {
    String html = "";
    // The first </div> closes the cardsection opened by GetInitCardHTML; asset pages end with
    // GetCloseAssetHTML instead, which has no such div.
    html += "</div>";
    html += "</body>\n";
    html += "</html>";
    return html;
  }

  /**
   * Asset pages use the same head as card pages, with a white background and no cardsection.
   */
  @Override
  public String GetInitAssetHTML() {
    return GetInitBaseHTML("#FFFFFF");
  }

  @Override
  public String GetCloseAssetHTML() {
    String html = "";
    html += "</body>\n";
    html += "</html>";
    return html;
  }

  @Override
  public void ViewCMSAsset(final String assetid) {
    ViewPager viewpager = findViewById(R.id.viewpager);
    if (viewpager != null) {
      // Same push sequence as ViewSAMLogin, with the asset id passed to the new page as the "id"
      // argument.
      cachedfragments.addAll(pageradapter.removeItems(currpage + 1));

      HideRootMenu();
      // The share action is turned on now, but its slot holds null until the asset page calls
      // SetShareIntent, and until then tapping share does nothing.
      ShowShareButton();

      // Use empty share intents
      shareintents.add(null);

      ++trackdepth;
      ActionBar actionbar = getSupportActionBar();
      if (actionbar != null) {
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
      }

      // Update view pager
      Fragment assetfragment = Fragment.instantiate(this, MainActivityAssetFragment.class.getName());
      Bundle args = new Bundle();
      args.putString("id", assetid);
      assetfragment.setArguments(args);
      pageradapter.appendItem(assetfragment);
      viewpager.setCurrentItem(currpage + 1);
    }
  }

  @Override
  public void TrackAssetView(String assetid) {
    // Track an asset view with its custom dimensions
    RealmResults<DBCMSAsset> rsassets = realm.where(DBCMSAsset.class).equalTo("id", assetid).findAll();
    // An id not stored in Realm sends nothing; a missing "permalink", "title", "canonical" or
    // "properties" key also stops the hit through the JSONException catch.
    if (rsassets.size() > 0) {
      final DBCMSAsset dbasset = rsassets.get(0);
      try {
        JSONObject cmsasset = new JSONObject(dbasset.getInfo());

        // Custom dimensions (set constants)
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        // Dimensions 1 to 4 are fixed for every asset hit.
        builder.setCustomDimension(1, "native app");
        builder.setCustomDimension(2, "sportsapp.example");
        builder.setCustomDimension(3, "com.ixtadex.SportsStatsMobile.College");
        builder.setCustomDimension(4, "asset");

        // Custom dimensions (change with context)
        builder.setCustomDimension(5, dbasset.getType());
        // The -1 limit keeps trailing empty parts. Example: a permalink that splits into 8 parts
        // (scheme, empty, host, a, b, c, slug, trailing empty) lets i run from 3 to 5, sending a,
        // b, c to dimensions 6 to 8 and "/a/b/c" as the path.
        String[] sections = cmsasset.getString("permalink").split("/", -1);
        String sectionpath = "";
        // The last two parts are never sent, and at most five levels (dimensions 6 to 10) are
        // used.
        for (int i = 3; i < 8 && i < sections.length - 2; i++) {
          builder.setCustomDimension(i + 3, sections[i]);  // Path levels go to dimensions 6 through 10
          sectionpath += ("/" + sections[i]);
        }
        builder.setCustomDimension(11, sectionpath);  // Full path
        builder.setCustomDimension(12, assetid);
        builder.setCustomDimension(13, cmsasset.getString("title"));
        builder.setCustomDimension(14, cmsasset.getJSONObject("properties").has("byline") ? cmsasset.getJSONObject("properties").getString("byline") : "");
        try {
          // Stored start time in seconds, sent as date and time strings in the device's default
          // time zone.
          int seconds = dbasset.getStarttime();
          Date date = new Date(seconds * 1000L);
          builder.setCustomDimension(15, (new SimpleDateFormat("MM/dd/yyyy", Locale.US)).format(date));
          builder.setCustomDimension(16,(new SimpleDateFormat("HH:mm:ss", Locale.US)).format(date));
        } catch (Exception e) {
          e.printStackTrace();
        }
        String[] levels = cmsasset.getString("canonical").split("/", -1);
        // Part 3 after the scheme, empty part and host is the first path segment of the canonical
        // URL.
        builder.setCustomDimension(17, levels.length > 3 ? levels[3] : "");  // Include section (or empty if missing)
        // Dimensions 21, 51 and 52 are fixed values; 25 carries the full canonical URL.
        builder.setCustomDimension(21, "Tucson");
        builder.setCustomDimension(25, cmsasset.getString("canonical"));
        builder.setCustomDimension(51, "Tucson");
        builder.setCustomDimension(52, "1");

        ((AppController) getApplicationContext()).GetTracker().setScreenName(cmsasset.getString("title"));
        ((AppController) getApplicationContext()).GetTracker().send(builder.build());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void ViewCMSYouTubeAsset(final String assetid, String videoid) {
    // Checks that the YouTube service on the device can play the video; if it cannot, only a toast
    // is shown and no view is tracked.
    YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);
    if (!result.equals(YouTubeInitializationResult.SUCCESS)) {
      Toast.makeText(MainActivity.this, "Error:  Unable to start YouTube video due to outdated YouTube app.  Upgrade YouTube on your device.", Toast.LENGTH_SHORT).show();
    }
    else {
      // Track the view, then open the standalone player
      TrackAssetView(assetid);
      // Starts at 0 ms with autoplay on and lightbox mode off, using the API key from resources.
      Intent intent = YouTubeStandalonePlayer.createVideoIntent(this, getString(R.string.android_console_api_key), videoid, 0, true, false);
      startActivity(intent);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only a granted first permission produces the toast; a denial or any other request code does
    // nothing.
    if (requestCode == REQUEST_CODE_WRITE_CALENDAR && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      Toast.makeText(this, "Now you can add events to your calendar.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Opens the calendar app's insert screen with the chosen schedule; schedule times are in seconds
   * and multiplied to milliseconds.
   */
  public void AddScheduleToCalendar(final JSONObject cmsasset, JSONObject schedule) {
    // Track event in Analytics
    TrackEvent("Button", "Schedule", "added", -1);

    try {
      // Send the selected schedule to the calendar app
      Intent intent = new Intent(Intent.ACTION_INSERT);
      intent.setData(CalendarContract.Events.CONTENT_URI);
      intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, schedule.getLong("start") * 1000L);
      intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, schedule.getLong("stop") * 1000L);
      intent.putExtra(CalendarContract.Events.TITLE, cmsasset.getString("title"));
      // Prefers "body" over "description" and strips the HTML to plain text for the event
      // description.
      intent.putExtra(CalendarContract.Events.DESCRIPTION, Html.fromHtml(cmsasset.has("body") ? cmsasset.getString("body") : cmsasset.getString("description")).toString());
      // A venue must have all five keys; a missing one throws, and no calendar screen opens.
      if (cmsasset.has("venue")) {
        JSONObject venue = cmsasset.getJSONObject("venue");
        List<String> addressparts = new ArrayList<>();
        if (!venue.getString("name").isEmpty()) {
          addressparts.add(venue.getString("name"));
        }
        if (!venue.getString("address").isEmpty()) {
          addressparts.add(venue.getString("address"));
        }
        if (!venue.getString("city").isEmpty()) {
          addressparts.add(venue.getString("city"));
        }
        if (!venue.getString("state").isEmpty()) {
          addressparts.add(venue.getString("state"));
        }
        if (!venue.getString("zip").isEmpty()) {
          addressparts.add(venue.getString("zip"));
        }
        // Only non-empty parts are joined: name "Arena", empty address, city "Town", state "ST"
        // and empty zip give "Arena, Town, ST".
        if (addressparts.size() > 0) {
          intent.putExtra(CalendarContract.Events.EVENT_LOCATION, TextUtils.join(", ", addressparts));
        }
      }
      // Marks the new event as busy time.
      intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
      startActivity(intent);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void AddToCalendar(final String id, final JSONObject cmsasset) {
    // Assets without "schedules" are ignored, and no view is tracked for them.
    if (cmsasset.has("schedules")) {
      TrackAssetView(id);

      try {
        final JSONArray schedules = cmsasset.getJSONArray("schedules");
        // A single schedule goes straight to the calendar; two or more open a picker first.
        if (schedules.length() == 1) {
          AddScheduleToCalendar(cmsasset, schedules.getJSONObject(0));
        }
        else {
          MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
          builder.title("Pick a date and time");

          List<String> items = new ArrayList<String>();
          for (int i = 0; i < schedules.length(); i++) {
            JSONObject schedule = schedules.getJSONObject(i);
            try {
              Date dfstart = new Date(schedule.getLong("start") * 1000L);
              Date dfstop = new Date(schedule.getLong("stop") * 1000L);
              // Each entry shows the date on one line and the start-stop time range on the next.
              items.add(
                (new SimpleDateFormat("E, MMMM d, yyyy", Locale.US)).format(dfstart) + "\n" +
                (new SimpleDateFormat("h:mm a", Locale.US)).format(dfstart) + " - " + (new SimpleDateFormat("h:mm a", Locale.US)).format(dfstop)
              );
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          builder.items(items);

          builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
              try {
                // The tapped index is used as the schedules index.
                JSONObject schedule = schedules.getJSONObject(which);
                AddScheduleToCalendar(cmsasset, schedule);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          });
          builder.show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  // Asks the user before a page in a web view gets the device's location
  public void AskGeolocation(final String origin, final GeolocationPermissions.Callback callback) {
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.title("Location");
    builder.content(origin + " wants to use your location.");
    builder.positiveText("Allow");
    builder.negativeText("Deny");
    // Non-cancelable, so the callback is always called from one of the two buttons.
    builder.cancelable(false);
    builder.onAny(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog dialog, DialogAction which) {
        // Passes allow only for the positive button, with retain false, so the choice is not
        // remembered for later requests.
        callback.invoke(origin, which == DialogAction.POSITIVE, false);
      }
    });
    builder.show();
  }

  public void TrackEvent(String category, String action, String label, int value) {
    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
    builder.setCategory(category);
    builder.setAction(action);
    builder.setLabel(label);
    // Button events from this class pass -1 as the value.
    builder.setValue(value);
    ((AppController) getApplicationContext()).GetTracker().send(builder.build());
  }

  @Override
  public void ToggleSaveAssetForLater(final String assetid) {
    // Add to saved... if already saved, remove
    realm.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        // Without a ":saved:" section nothing happens and no event is sent.
        RealmResults<DBCMSSection> rssaved = realm.where(DBCMSSection.class).equalTo("path", ":saved:").findAll();
        if (rssaved.size() > 0) {
          RealmResults<DBCMSAsset> rsstored = rssaved.get(0).getAssets().where().equalTo("id", assetid).findAll();
          if (rsstored.size() > 0) {
            // Removes the asset from the saved list only, not from Realm; if no other section
            // lists it, the orphan cleanup in onCreate deletes it on a later launch.
            rssaved.get(0).getAssets().remove(rsstored.get(0));

            // Track event in Analytics
            TrackEvent("Button", "Save", "removed", -1);
          }
          else {
            // An id that is neither saved nor stored in Realm is ignored.
            rsstored = realm.where(DBCMSAsset.class).equalTo("id", assetid).findAll();
            if (rsstored.size() > 0) {
              rssaved.get(0).getAssets().add(rsstored.get(0));

              // Track event in Analytics
              TrackEvent("Button", "Save", "added", -1);
            }
          }
        }
      }
    });
  }

  @Override
  public boolean SavedForLater(String assetid) {
    // Returns false when the saved section is missing or does not list the asset.
    RealmResults<DBCMSSection> rssaved = realm.where(DBCMSSection.class).equalTo("path", ":saved:").findAll();
    if (rssaved.size() == 0) {
      return false;
    }
    else {
      RealmResults<DBCMSAsset> rsstored = rssaved.get(0).getAssets().where().equalTo("id", assetid).findAll();
      return rsstored.size() != 0;
    }
  }

  /**
   * Pushes the preferences page like the other push methods, then flags a menu rebuild so that
   * changes to section visibility show up once the user returns to the root pages.
   */
  public void ManagePreferences() {
    ViewPager viewpager = findViewById(R.id.viewpager);
    if (viewpager != null) {
      cachedfragments.addAll(pageradapter.removeItems(currpage + 1));

      HideRootMenu();

      // Use empty share intents
      shareintents.add(null);

      ++trackdepth;
      ActionBar actionbar = getSupportActionBar();
      if (actionbar != null) {
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
      }

      // Update view pager
      Fragment prefsfragment = Fragment.instantiate(this, MainActivityPreferencesFragment.class.getName());
      pageradapter.appendItem(prefsfragment);
      viewpager.setCurrentItem(currpage + 1);

      // View needs updated when subscriptions update
      updatemenu = true;
    }
  }

  /**
   * Store the share intent for the current page
   *
   * @param intent
   */
  @Override
  public void SetShareIntent(Intent intent) {
    // Replaces the top slot, the one belonging to the newest pushed page; with no pushed page the
    // intent is dropped.
    if (shareintents.size() > 0) {
      shareintents.set(shareintents.size() - 1, intent);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    // Applies the two flags each time the menu is rebuilt after invalidateOptionsMenu.
    MenuItem item = menu.findItem(R.id.action_settings);
    item.setVisible(showsettingsbutton);
    item = menu.findItem(R.id.action_share);
    item.setVisible(showsharebutton);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Home/Up moves back one page
    if (id == android.R.id.home) {
      ViewPager viewpager = findViewById(R.id.viewpager);
      if (viewpager != null) {
        // Stepping back lets onPageSelected pop the page; there is no return here, so Home also
        // reaches the super call at the end.
        viewpager.setCurrentItem(currpage - 1);
      }
    }

    if (id == R.id.action_settings) {
      ManagePreferences();
      return true;
    }
    else if (id == R.id.action_share && shareintents.size() > 0) {
      // Only the topmost page's intent is shared; a null slot does nothing, but the tap still
      // counts as handled.
      Intent intent = shareintents.get(shareintents.size() - 1);
      if (intent != null) {
        // Share intent is custom, so created separately in each page
        Intent chooser = Intent.createChooser(intent, "Save/Share to");
        // The chooser is shown only when some app can handle the intent; the share event is
        // labelled with the intent's subject.
        if (intent.resolveActivity(getPackageManager()) != null) {
          startActivity(chooser);

          // Track event in Analytics
          TrackEvent("Button", "Share", intent.getStringExtra(Intent.EXTRA_SUBJECT), -1);
        }
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Lets the current menu or asset page consume Back first; preferences and login pages always
   * return false.
   */
  public boolean BackPressedHandled() {
    Fragment fragment = pageradapter.getItem(currpage);
    if (fragment instanceof MainActivityMenuFragment) {
      return ((MainActivityMenuFragment)fragment).HandleBackPressed(this);
    }
    else if (fragment instanceof MainActivityAssetFragment) {
      return ((MainActivityAssetFragment)fragment).HandleBackPressed(this);
    }

    return false;
  }

  @Override
  public void onBackPressed() {
    // At depth 0 the default Back behaviour applies; otherwise the page gets first chance, then
    // the pager steps back one page, which onPageSelected pops.
    if (trackdepth == 0) {
      super.onBackPressed();
    }
    else if (!BackPressedHandled()) {
      ViewPager viewpager = findViewById(R.id.viewpager);
      if (viewpager != null) {
        viewpager.setCurrentItem(currpage - 1);
      }
    }
  }

  /**
   * Interstitial ads are not shown
   */
  @Override
  public void DisplayInterstitialAd(String adchannel) {
  }

  /**
   * Prefix that GetAdHTML places before the ad channel in the ad unit path.
   */
  public String GetAdBasePath() {
    return "/YOUR_AD_NETWORK_ID/YOUR_AD_UNIT_PATH";
  }

  /**
   * Feature switches: HasAds gates GetAdHTML and HasSearch gates creation of the search menu item
   * in onCreate.
   */
  public boolean HasAds() {
    return true;
  }

  public boolean HasInAppBilling() {
    return false;
  }

  public boolean HasSearch() {
    return true;
  }

  /**
   * Keeps pages in a plain list, with the position in the list as the pager position; every change
   * calls notifyDataSetChanged, so the pager re-reads positions through getItemPosition.
   */
  public class MainPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The list given to the constructor is used directly.
     */
    private ArrayList<Fragment> fragments;

    /**
     * Swaps the page at a position and returns the old one.
     */
    public Fragment replaceItem(int position, Fragment fragment) {
      Fragment oldfragment = fragments.set(position, fragment);  // Set returns removed item
      notifyDataSetChanged();
      return oldfragment;
    }

    public void appendItem(Fragment fragment) {
      fragments.add(fragment);
      notifyDataSetChanged();
    }

    public void appendItems(ArrayList<Fragment> items) {
      fragments.addAll(items);
      notifyDataSetChanged();
    }

    public Fragment removeItem(int position) {
      Fragment fragment = fragments.remove(position);  // Remove returns removed item
      notifyDataSetChanged();
      return fragment;
    }

    /**
     * Removes from startpos to the end and returns the removed pages in their original order.
     * Example: 5 pages with startpos 3 return pages 3 and 4 and leave 3.
     */
    public ArrayList<Fragment> removeItems(int startpos) {
      ArrayList<Fragment> items = new ArrayList<Fragment>();
      while (fragments.size() > startpos) {
        items.add(fragments.remove(startpos));
      }
      notifyDataSetChanged();
      return items;
    }

    /**
     * Used by UpdateMenu and onDestroy to drop every page at once.
     */
    public void clearItems() {
      fragments.clear();
      notifyDataSetChanged();
    }

    public MainPagerAdapter(FragmentManager fragmanager, ArrayList<Fragment> arr) {
      super(fragmanager);
      fragments = arr;
    }

    /**
     * Fragments no longer in the list report POSITION_NONE so the pager drops them when notifyDataSetChanged is called.
     */
    @Override
    public int getItemPosition(Object object){
      // Pages still in the list report their current index, so pages that moved are shown at their
      // new positions.
      int index = fragments.indexOf(object);

      if (index == -1) {
        return POSITION_NONE;
      } else {
        return index;
      }
    }

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override
    public int getCount() {
      return fragments.size();
    }
  }

  /**
   * Created together with the activity on the main thread, so the refresh runs on the UI thread.
   */
  private Handler refreshhandler = new Handler();
  /**
   * First runs 2 seconds after onResume and then every 15 seconds until onPause removes it.
   */
  private Runnable refreshrunnable = new Runnable() {
    @Override
    public void run() {
      if (pageradapter != null) {
        // Only menu pages are refreshed; any other page on top is skipped, but the next run is
        // still scheduled.
        Fragment fragment = pageradapter.getItem(currpage);
        if (fragment instanceof MainActivityMenuFragment) {
          ((MainActivityMenuFragment) fragment).DoRefresh();
        }
      }

      // Reschedule refresh
      refreshhandler.postDelayed(refreshrunnable, 15000);
    }
  };
}
