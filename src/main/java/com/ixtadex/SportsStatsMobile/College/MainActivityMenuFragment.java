/*
 * Shows one menu tab, chosen by the "pos" argument, inside a WebView. onCreateView reads the
 * matching DBMenuItem from Realm. It then either loads the item's URL directly or renders cached
 * DBCMSSection assets as HTML cards, built from fragments supplied by the host activity. A Realm
 * change listener redraws the page whenever that section changes. DoRefresh, reached through
 * TrackPageView or a new search, fetches a feed page with Volley and merges its assets into the
 * same section under the app-wide dblock, which fires that listener. Page JavaScript calls back
 * through WebAppInterface, and onDestroy closes the Realm opened in onCreate.
 */
package com.ixtadex.SportsStatsMobile.College;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityMenuFragment extends Fragment {
    /**
     * Host activity, cast in onAttach; every spinner call, SAM gate and card-HTML fragment goes
     * through it, so it must be set before onCreateView runs.
     */
    private MainActivityMenuFragmentListener listener;

    /**
     * Menu position read from the "pos" argument; used to look up the DBMenuItem in onCreateView,
     * UpdateSectionList and TrackPageView.
     */
    private int pagenum;
    /**
     * Copied from the menu item; when true, the WebAppInterface open calls skip the SAM check and
     * UpdateSectionList leaves out the SAM HTML.
     */
    private boolean free = false;
    /**
     * Only set for "link" items; MainWebViewClient lets the WebView load exactly this URL itself
     * and hands other links to intents.
     */
    private String rooturl = "";

    /**
     * Opened in onCreate and closed in onDestroy on the UI thread; the Volley callback opens its
     * own instance for writes.
     */
    private Realm realm;
    /**
     * Live query for this tab's section; only its first row is used. It is assigned only for the
     * search, saved, keyword, cms and feed types.
     */
    private RealmResults<DBCMSSection> section;
    /**
     * Id of the newest asset last drawn; UpdateSectionList skips a redraw while the newest asset
     * is unchanged, and the empty start value lets the first draw through.
     */
    private String lastsectionid;
    private long lastrefresh = 0;           // Will be set to millis for first refresh
    /**
     * Set when DoRefresh runs before the WebView exists, or by RunSearch; it bypasses the refresh
     * interval, and onCreateView replays the refresh once the view is ready.
     */
    private boolean forcerefresh = false;
    /**
     * Multiplied by 60000 in DoRefresh, so the default 5 gives 300000 ms between feed fetches.
     */
    private long nextrefresh = 5;         // Set when opening menu item from DB.  Default is 5 minutes

    private WebView wv;
    /**
     * currname, currdata and currtype come from the menu item in onCreateView. Type selects the
     * load path; data is a URL, keyword, CMS section or feed base URL, depending on the type.
     */
    private String currname;
    private String currdata;
    private String currtype;

    /**
     * Get*HTML results are concatenated into each page, always opened by GetInitCardHTML and
     * closed by GetCloseCardHTML.
     */
    public interface MainActivityMenuFragmentListener {
        void ShowNetworkSpinner();
        void HideNetworkSpinner();
        boolean IsSAMPassed();
        void SetSAMPassed();
        void ViewCMSAsset(String id);
        void ViewCMSYouTubeAsset(String id, String videoid);
        void ViewSAMLogin();
        void AddToCalendar(String eventid, JSONObject asset);
        int GetMaxWidth();
        String GetInitCardHTML();
        String GetCloseCardHTML();
        String GetCardAssetHTML(JSONObject asset);
        String GetLoaderCardHTML(String title);
        String GetAdHTML(String path);
        String GetSAMHTML();
        String GetSearchHTML();
    }

    /**
     * Fails at once with a descriptive ClassCastException if the host lacks the listener, so later
     * calls can assume it is set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (MainActivityMenuFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MainActivityMenuFragment.MainActivityMenuFragmentListener");
        }
    }

    /**
     * The fragment must be created with arguments holding "pos"; without any arguments
     * getArguments returns null and this line throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pagenum = getArguments().getInt("pos");
        lastsectionid="";
        realm = Realm.getDefaultInstance();
    }

    /**
     * Change listeners are removed before the Realm closes so no callback runs against a closed
     * instance.
     */
    @Override
    public void onDestroy() {
        if (section != null) section.removeAllChangeListeners();
        realm.close();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main, container, false);
        try {
            // get(0) throws when no item exists at this position; the catch below then returns the
            // inflated view with nothing loaded.
            RealmResults<DBMenuItem> menuitem = realm.where(DBMenuItem.class).equalTo("pos", pagenum).findAll();
            DBMenuItem menu = menuitem.get(0);
            free = menu.isFree();
            currname = menu.getName();
            currtype = menu.getType();
            currdata = menu.getData();
            nextrefresh = menu.getRefresh();

            wv = view.findViewById(R.id.web);

            if (wv != null) {
                // JavaScript is needed for the card pages and the Android bridge; the web database
                // lives in an app-private directory.
                WebSettings websettings = wv.getSettings();
                websettings.setDefaultTextEncodingName("utf-8");
                websettings.setJavaScriptEnabled(true);
                websettings.setGeolocationEnabled(true);
                websettings.setDomStorageEnabled(true);
                websettings.setDatabaseEnabled(true);
                websettings.setAllowFileAccess(true);
                websettings.setDatabasePath(getActivity().getApplicationContext().getDir("webview_database", Context.MODE_PRIVATE).getPath());
                websettings.setUseWideViewPort(true);
                wv.setWebChromeClient(new MainWebChromeClient());
                wv.setWebViewClient(new MainWebViewClient());
                // The third-party cookie setting exists only from Lollipop on, so older devices
                // skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

                if (currtype.equals("link")) {       // This menu item is a straight URL
                    rooturl = currdata;
                    wv.loadUrl(currdata);
                } else if (currtype.equals("search") || currtype.equals("saved")) {
                    // Exposes WebAppInterface to page scripts as the global "Android"; plain link
                    // pages never get it.
                    wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

                    // Query the db and register a listener if changes
                    section = realm.where(DBCMSSection.class).equalTo("path", ":" + currtype + ":").findAll();
                    section.addChangeListener(new RealmChangeListener<RealmResults<DBCMSSection>>() {
                        @Override
                        public void onChange(RealmResults<DBCMSSection> element) {
                            UpdateSectionList();
                        }
                    });
                    // Draws from cached rows at once, before any network result arrives.
                    UpdateSectionList();
                } else if (currtype.equals("keyword") || currtype.equals("cms") || currtype.equals("feed")) {
                    wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

                    // Query the db and register a listener if changes
                    section = realm.where(DBCMSSection.class).equalTo("path", currname).findAll();
                    section.addChangeListener(new RealmChangeListener<RealmResults<DBCMSSection>>() {
                        @Override
                        public void onChange(RealmResults<DBCMSSection> element) {
                            UpdateSectionList();
                        }
                    });
                    UpdateSectionList();
                }
            }

            // Replays a refresh that was requested while the WebView did not exist yet.
            if (forcerefresh) DoRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Throttled by nextrefresh unless forcerefresh is set; lastrefresh starts at 0, so the first
     * call always proceeds.
     */
    public void DoRefresh() {
        // Example: with nextrefresh 5 and a refresh at time T, calls before T+300000 ms return
        // here.
        if (!forcerefresh && lastrefresh+(nextrefresh*60*1000) > System.currentTimeMillis()) return;
        // Stamped before the request, so a failed fetch still counts as a refresh until the
        // interval passes.
        lastrefresh = System.currentTimeMillis();
        forcerefresh = false;

        try {
            if (wv == null) {
                // No view yet: keep the flag so onCreateView calls this again, which gets past the
                // fresh timestamp.
                forcerefresh = true;
            } else if (currtype.equals("link")) {       // This menu item is a straight URL
                rooturl = currdata;
                wv.loadUrl(currdata);
            } else if (currtype.equals("saved")) {      // This menu item is the user's list of saved articles, won't be updated via feed
                // Nothing to do here
            } else if (currtype.equals("keyword") || currtype.equals("cms") || currtype.equals("feed") || currtype.equals("search")) {
                // Hidden again in the success and error callbacks and in the empty-URL branch
                // below.
                listener.ShowNetworkSpinner();
                RequestQueue queue = ((AppController) getActivity().getApplication()).GetVolleyQueue();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                String url = "";
                // "feed" items supply their own base URL in data; the other types share a fixed
                // recent-articles query.
                if (currtype.equals("feed"))
                    url = currdata+"&teaser=150&expandschedules=1&expandlinks=1";
                else
                    url = "https://feeds.example/feeder/?ver=1&action=recent&limit=25&nq=%23nomobile&type=article,collection,link,youtube&teaser=150&expandschedules=1&expandlinks=1";
                url += "&maxwidth=" + listener.GetMaxWidth() + "&maxpreviewwidth=" + listener.GetMaxWidth();
                // Pages through the feed from the section's stored nextstart, for example
                // &start=25 after a response that returned nextstart 25, or 0 when no section row
                // exists.
                if (section.size() > 0)
                    url += "&start=" + section.get(0).getNextstart();
                else
                    url += "&start=0";
                try {
                    // Values are form-encoded, so the keyword "a b" is sent as "a+b".
                    if (currtype.equals("keyword")) url += "&keyword=" + URLEncoder.encode(currdata, "UTF-8");
                    else if (currtype.equals("cms")) url += "&section=" + URLEncoder.encode(currdata, "UTF-8");
                    else if (currtype.equals("search")) {
                        // A search with no stored terms clears the URL, which skips the network
                        // and redraws the empty search page.
                        if (!prefs.getString("search_last", "").equals(""))
                            url += "&section=sports/arizonawildcats&q=" + URLEncoder.encode(prefs.getString("search_last", ""), "UTF-8");
                        else
                            url = "";
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Log.d("Feeder", url);
                if (url.equals("")) {
                    listener.HideNetworkSpinner();
                    UpdateSectionList();
                } else {
                    // Volley delivers both callbacks on the main thread, where this fragment's
                    // Realm and listener live.
                    JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            listener.HideNetworkSpinner();

                            Activity act = getActivity();
                            // Once the fragment is detached there is no context for the write, so
                            // the response is dropped.
                            if (act == null) return;

                            final AppController appController = (AppController) act.getApplicationContext();
                            // dblock serializes database writers across the app; it is released
                            // only after the Realm below is closed.
                            appController.dblock.lock();
                            // A separate instance for the write; its commit notifies the section
                            // listener, which calls UpdateSectionList.
                            Realm btrealm = Realm.getDefaultInstance();

                            try {
                                btrealm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm tmprealm) {
                                        DBCMSSection tmpsection;
                                        // Reuses this tab's section or creates it with the same
                                        // path the onCreateView query looks for.
                                        if (section.size() > 0)
                                            tmpsection = section.get(0);
                                        else {
                                            tmpsection = tmprealm.createObject(DBCMSSection.class);
                                            tmpsection.setPath(currtype.equals("search") ? ":search:" : currname);
                                            tmpsection.setNextstart(0);
                                        }

                                        try {
                                            final RealmList<DBCMSAsset> assetlist = tmpsection.getAssets();

                                            JSONArray assets = response.getJSONArray("assets");
                                            for (int i=0; i<assets.length(); i++) {
                                                JSONObject a = assets.getJSONObject(i);

                                                DBCMSAsset dbasset;
                                                // Upsert by id: an existing asset is updated in
                                                // place, otherwise one is created with the id as its
                                                // primary key.
                                                RealmResults<DBCMSAsset> dbrows = tmprealm.where(DBCMSAsset.class).equalTo("id", a.getString("id")).findAll();
                                                if (dbrows.size() > 0)
                                                    dbasset = dbrows.get(0);
                                                else dbasset = tmprealm.createObject(DBCMSAsset.class, a.getString("id"));

                                                dbasset.setType(a.getString("type"));
                                                dbasset.setStarttime(a.getInt("starttime"));
                                                dbasset.setLastupdated(a.getInt("lastupdated"));
                                                // The whole JSON object is stored so
                                                // UpdateSectionList can rebuild the card from it.
                                                dbasset.setInfo(a.toString());

                                                // Only new links are added, so refetching an asset
                                                // does not duplicate it in the list.
                                                if (assetlist.indexOf(dbasset) == -1)
                                                    tmpsection.getAssets().add(dbasset);
                                            }

                                            // Deleted ids are removed from the whole Realm, which
                                            // also drops them from every section list.
                                            JSONArray deletedassets = response.getJSONArray("deletedassets");
                                            for (int i=0; i<deletedassets.length(); i++) {
                                                JSONObject a = deletedassets.getJSONObject(i);

                                                RealmResults<DBCMSAsset> dbrows = tmprealm.where(DBCMSAsset.class).equalTo("id", a.getString("id")).findAll();
                                                dbrows.deleteAllFromRealm();
                                            }

                                            // Trim the section's asset list down to the newest 25 by removing the oldest entries
                                            RealmResults<DBCMSAsset> allassets = tmpsection.getAssets().sort("starttime", Sort.ASCENDING);
                                            // The results are sorted oldest first, so index 0 is
                                            // always the entry being removed.
                                            while (allassets.size() > 25) {
                                                int idx = assetlist.indexOf(allassets.get(0));
                                                if (idx > -1)
                                                    assetlist.remove(idx);
                                            }

                                            // Stored for the next request's &start value.
                                            tmpsection.setNextstart(response.getInt("nextstart"));
                                        } catch (JSONException e) {
                                            // Caught inside the transaction, so changes made
                                            // before the failing field are still committed.
                                            Toast.makeText(getContext(), "Section update failed.  Error:  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // Catches failures of the transaction itself; the finishing steps
                                // below still run.
                                Toast.makeText(getContext(), "Section update failed.  Error:  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }

                            // Closed before unlocking so the next writer never overlaps this
                            // instance.
                            btrealm.close();
                            appController.dblock.unlock();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network errors only hide the spinner and log; the cached page stays
                            // on screen.
                            listener.HideNetworkSpinner();
                            Log.d("Feeder error", "Possible network failure.  Error:  "+error.getMessage());
                        }
                    });

                    // A 15 second timeout with Volley's default retry count and backoff.
                    jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(jsonObjReq);
                }
            } else {
                // Unknown menu types get a notice card instead of content.
                String html;
                html = listener.GetInitCardHTML();
                html += "<div class=\"card loader\">";
                html += "<div class=\"cardbody\">";
                html += "<p>Menu item type is not known.  There might be a newer version of this app available.</p>";
                html += "</div>";
                html += "</div>";
                html += listener.GetCloseCardHTML();
                wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the type fresh from the database and renders one of three states: no section row,
     * assets present, or an empty asset list.
     */
    private void UpdateSectionList() {
        try {
            RealmResults<DBMenuItem> menuitem = realm.where(DBMenuItem.class).equalTo("pos", pagenum).findAll();
            DBMenuItem menu = menuitem.get(0);
            String curtype = menu.getType();

            // No section row yet: search and saved show their empty messages, other types a loader
            // card titled with the menu name.
            if (section.size() == 0) {
                String html;
                html = listener.GetInitCardHTML();
                if (curtype.equals("search")) {
                    html += listener.GetSearchHTML();
                    html += "<div class=\"card loader\">";
                    html += "<div class=\"cardbody\">";
                    html += "<h2>No items found</h2>";
                    html += "<p>Enter new search terms in the box above.</p>";
                    html += "</div>";
                    html += "</div>";
                } else if (curtype.equals("saved")) {
                    html += "<div class=\"card loader\">";
                    html += "<div class=\"cardbody\">";
                    html += "<h2>No saved items</h2>";
                    html += "<p>Add items to your saved items list by opening a story and tapping the <span class=\"not-saved\">\u2b50</span> icon.</p>";
                    html += "</div>";
                    html += "</div>";
                } else html += listener.GetLoaderCardHTML(menu.getName());
                html += listener.GetCloseCardHTML();

                wv.loadDataWithBaseURL(null,html,"text/html","utf-8",null);
            } else {
                // Sorted newest first, so index 0 is the asset compared with lastsectionid.
                RealmResults<DBCMSAsset> assets = section.get(0).getAssets().sort("starttime", Sort.DESCENDING);
                if (assets.size() > 0) {            // Have some assets to display
                    // Redraws only when the newest asset's id differs from the one last drawn.
                    if (!assets.get(0).getId().equals(lastsectionid)) { // Not redrawn this content yet
                        String html = listener.GetInitCardHTML();
                        if (curtype.equals("search"))
                            html += listener.GetSearchHTML();
                        for (int i = 0; i < assets.size(); i++) {
                            // The ad goes before the fourth card; with 5 assets the order is cards
                            // 1 to 3, the ad, then cards 4 and 5. Fewer than 4 assets means no ad.
                            if (i == 3) html += listener.GetAdHTML("/" + menu.getData());

                            try {
                                // A row whose stored JSON fails to parse is skipped and the rest
                                // still render.
                                JSONObject a = new JSONObject(assets.get(i).getInfo());
                                html += listener.GetCardAssetHTML(a);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Items that are not free end with the SAM HTML.
                        if (!free) html += listener.GetSAMHTML();
                        html += listener.GetCloseCardHTML();

                        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                        // Recorded only after a full redraw, so the next listener call with the
                        // same newest asset does nothing.
                        lastsectionid = assets.get(0).getId();
                    }
                } else {
                    // The section exists but holds no assets, for example right after RunSearch
                    // clears it.
                    String html = listener.GetInitCardHTML();

                    if (curtype.equals("search")) {
                        html += listener.GetSearchHTML();
                    }
                    html += "<div class=\"card loader\">";
                    html += "<div class=\"cardbody\">";
                    if (curtype.equals("search")) {
                        html += "<h2>No items found</h2>";
                        html += "<p>Enter new search terms in the box above.</p>";
                    } else if (curtype.equals("saved")) {
                        html += "<h2>No saved items</h2>";
                        html += "<p>Add items to your saved items list by opening a story and tapping the <span class=\"not-saved\">\u2b50</span> icon.</p>";
                    } else {
                        html += "<h2>No items found</h2>";
                        html += "<p>Unable to locate any articles for this section.  Perhaps there is an updated version of the app in the store?</p>";
                    }
                    html += "</div>";
                    html += "</div>";
                    html += listener.GetCloseCardHTML();

                    wv.loadDataWithBaseURL(null,html,"text/html","utf-8",null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses the WebView and always returns false, never reporting the back press as handled.
     */
    public boolean HandleBackPressed(Context c) {
        if (wv != null) {
            wv.onPause();
        }
        return false;
    }

    public void TrackPageView(Context c) {
        // Uses this fragment's own Realm and position.
        TrackPageView(c, realm, pagenum);
    }

    public void TrackPageView(Context c, Realm r, int pagenum) {
        // A null Realm returns before both the refresh and the hit.
        if (r == null) return;

        // DoRefresh is throttled, so selecting the tab again within the interval does not refetch.
        DoRefresh();        // Trigger this at this point if new tab selected

        HitBuilders.ScreenViewBuilder breadcrumb = new HitBuilders.ScreenViewBuilder();

        // Dimensions 1 to 4 are the same for every screen.
        breadcrumb.setCustomDimension(1, "native app");
        breadcrumb.setCustomDimension(2, "news.example");
        breadcrumb.setCustomDimension(3, "com.ixtadex.SportsStatsMobile.College");
        breadcrumb.setCustomDimension(4, "section");

        RealmResults<DBMenuItem> sections = r.where(DBMenuItem.class).equalTo("pos", pagenum).findAll();
        // The refresh above has already run even when no hit is sent.
        if (sections.size() < 1) return;            // Doesn't exist, maybe deleted?

        DBMenuItem curmenu = sections.get(0);

        String type = curmenu.getType();
        String data = curmenu.getData();
        // Each menu type fills dimensions 6, 7 and 11 differently; "feed" and "search" fill none
        // of them.
        if (type.equals("link")) {
            breadcrumb.setCustomDimension(6, "uasportsapp");
            breadcrumb.setCustomDimension(7, curmenu.getName());
            breadcrumb.setCustomDimension(11, "/uasportsapp/"+curmenu.getName());
            breadcrumb.setCustomDimension(25, data);
        } else if (type.equals("saved")) {
            breadcrumb.setCustomDimension(6, "uasportsapp");
            breadcrumb.setCustomDimension(7, "saved");
            breadcrumb.setCustomDimension(11, "/uasportsapp/saved");
        } else if (type.equals("keyword")) {
            breadcrumb.setCustomDimension(6, "uasportsapp");
            breadcrumb.setCustomDimension(7, data);
            breadcrumb.setCustomDimension(11, "/uasportsapp/"+data);
        } else if (type.equals("cms")) {
            // Example: "sports/football" gives parts ["sports", "football"], so dimensions 6 and 7
            // are set and 11 becomes "/sports/football"; at most five parts map to 6 through 10.
            String[] parts;
            if (data.length() > 0 && data.charAt(0) == '/') // Chop off the leading slash
                parts = data.substring(1).split("/", -1);
            else parts = data.split("/", -1);
            for (int j = 0; j < 5 && j < parts.length; j++) {
                breadcrumb.setCustomDimension(j+6, parts[j]);
            }
            breadcrumb.setCustomDimension(11, "/"+data);
        }

        // Dimensions 21, 51 and 52 are fixed for every hit.
        breadcrumb.setCustomDimension(21, "Tucson");
        breadcrumb.setCustomDimension(51, "Tucson");
        breadcrumb.setCustomDimension(52, "1");

        // The screen name is set on the tracker before the hit is sent, so the hit carries it.
        AppController application = (AppController) c.getApplicationContext();
        application.GetTracker().setScreenName(curmenu.getName());
        application.GetTracker().send(breadcrumb.build());
    }

    private class MainWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Prompts go to MainActivity; when the fragment is detached, the callback is never
            // invoked.
            MainActivity act = (MainActivity) getActivity();
            if (act != null) act.AskGeolocation(origin, callback);
        }
    }

    private class MainWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MainActivity act = (MainActivity) getActivity();
            // Every followed link is tracked before routing.
            if (act != null) act.TrackEvent("URL", "Follow", url, -1);

            try {
                // tel: links open the dialer with the number already filled in.
                if (url.startsWith("tel:"))
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    String emailto = url.substring(7);      // Chop off mailto: from beginning
                    if (emailto.contains("?")) emailto = emailto.substring(0, emailto.indexOf("?"));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailto});

                    // Process any additional mail parameters (subject, body)
                    Map<String, List<String>> params = MainActivity.getUrlParameters(url);
                    if (params.containsKey("subject"))
                        intent.putExtra(Intent.EXTRA_SUBJECT, params.get("subject").get(0));
                    if (params.containsKey("body"))
                        intent.putExtra(Intent.EXTRA_TEXT, params.get("body").get(0));

                    startActivity(intent);
                } else if (url.equals(rooturl)) {                   // Standard nav loader...don't need to do anything
                    return false;
                } else {
                    // Anything else goes to an external app; if that throws, the catch below keeps
                    // the WebView where it was.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    }

    /** Instantiate the interface */
    public class WebAppInterface {
        /**
         * The constructor stores nothing; each method reaches the fragment's fields directly.
         */
        WebAppInterface(Context c) {
        }

        @JavascriptInterface
        public void ViewCMSAsset(final String id) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Opening needs a free item or a passed SAM check; otherwise the login screen
                    // is shown instead.
                    if (free || listener.IsSAMPassed()) {
                        listener.ViewCMSAsset(id);
                    } else listener.ViewSAMLogin();
                }
            });
        }

        @JavascriptInterface
        public void ViewYouTubeVideo(final String id, final String videoid) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The same gate as ViewCMSAsset, applied to video assets.
                    if (free || listener.IsSAMPassed()) {
                        listener.ViewCMSYouTubeAsset(id, videoid);
                    } else listener.ViewSAMLogin();
                }
            });
        }

        @JavascriptInterface
        public void AddToCalendar(final String eventid, final String asset) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The asset arrives as a JSON string; malformed input is logged and no
                        // calendar entry is made.
                        JSONObject jo = new JSONObject(asset);
                        listener.AddToCalendar(eventid, jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void PassSAMCheck() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Records the pass through the host, which IsSAMPassed later reports to the
                    // open methods.
                    listener.SetSAMPassed();
                }
            });
        }

        @JavascriptInterface
        public void RunSearch(final String searchterms) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // Repeating the current terms does nothing, so the results and refresh timer
                    // stay as they are.
                    if (!prefs.getString("search_last", "").equals(searchterms)) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("search_last", searchterms);
                        edit.apply();

                        // Runs on the UI thread with the fragment's Realm; the commit fires the
                        // section listener, which draws the empty search page until the new
                        // results arrive.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm tmprealm) {
                                DBCMSSection tmpsection;
                                if (section.size() > 0)
                                    tmpsection = section.get(0);
                                else {
                                    tmpsection = tmprealm.createObject(DBCMSSection.class);
                                    tmpsection.setPath(currtype.equals("search") ? ":search:" : currname);
                                    tmpsection.setNextstart(0);
                                }

                                // Clearing removes only the links; the asset objects stay in the
                                // Realm for other sections.
                                tmpsection.getAssets().clear();
                                tmpsection.setNextstart(0);
                            }
                        });

                        // Bypasses the refresh interval so the new terms are fetched at once.
                        forcerefresh=true;
                        DoRefresh();        // Reload search results from updated search terms
                    }
                }
            });
        }
    }
}
