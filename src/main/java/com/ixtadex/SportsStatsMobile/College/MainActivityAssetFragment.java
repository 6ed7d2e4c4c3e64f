/*
 * Shows one content asset in a WebView and keeps it in step with a local Realm store that is
 * refreshed from a JSON feed. onCreateView queries Realm for the asset by id, registers a change
 * listener and renders whatever is already cached, then requests the feed. UpdateAssets writes the
 * response into Realm inside a transaction, which fires the listener and re-renders through
 * UpdateAssetView. A collection, or any asset opened with the children flag, gets one Realm query
 * per child; changes to these are debounced through a main-thread Handler into
 * UpdateCollectionAssetView. A link asset loads its permalink directly, and any other asset is
 * built into an HTML article page from fragments the host activity supplies through the listener
 * interface, along with spinners, ads, fullscreen and save or calendar actions.
 */
package com.ixtadex.SportsStatsMobile.College;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityAssetFragment extends Fragment {
    private WebView wv;
    private FrameLayout fullscreenlayout;
    private MainActivityAssetFragmentListener listener;

    /**
     * Opened in onCreateView only when the layout has the WebView, and closed in onDestroyView; it
     * stays null otherwise, which is what the guard in onDestroyView checks.
     */
    private Realm realm;
    private String assetid;
    /**
     * Permalink of a rendered link asset. shouldOverrideUrlLoading lets the WebView load exactly
     * this URL itself instead of handing it to another app. It is empty until a link asset has
     * been shown.
     */
    private String rooturl;
    /**
     * lastupdated value of the asset as last rendered. It starts at 0 so the first cached row
     * always renders, and UpdateAssetView skips any Realm change that leaves this value unchanged.
     */
    private int lastupdated;
    /**
     * Read from the "children" argument; when true the asset is drawn as a collection whatever its
     * stored type.
     */
    private boolean viewchildren;
    /**
     * Live query for the single row whose id matches assetid; its listener drives UpdateAssetView.
     */
    RealmResults<DBCMSAsset> currasset;
    /**
     * One live query per child id, in the order of the parent's children array; rebuilt on every
     * collection render.
     */
    ArrayList<RealmResults<DBCMSAsset>> collectionassets;
    /**
     * Main-looper handler that debounces child changes. It is also cleared in onDestroyView so
     * that a scheduled redraw cannot run after the Realm is closed.
     */
    private Handler lasthandler;
    /**
     * HTML last loaded for a collection, compared before each reload; setting it to "" forces the
     * next render to load.
     */
    private String lasthtml;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement the listener; any other context fails here with a
            // message naming the required interface.
            listener = (MainActivityAssetFragmentListener)context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MainActivityAssetFragment.MainActivityAssetFragmentListener");
        }
    }

    /**
     * Contract the host activity fulfils. It supplies the HTML wrappers, cards and ads the pages
     * are built from, and it performs the spinner, sharing, fullscreen, tracking, save-for-later,
     * calendar and navigation actions this fragment triggers.
     */
    public interface MainActivityAssetFragmentListener {
        int GetMaxWidth();
        void ShowNetworkSpinner();
        void HideNetworkSpinner();
        void SetShareIntent(Intent shareintent);
        String GetDeviceID();
        String GetInitCardHTML();
        String GetLoaderCardHTML(String type);
        String GetCloseCardHTML();
        String GetInitAssetHTML();
        String GetCloseAssetHTML();
        String GetCardAssetHTML(JSONObject json);
        void StartFullscreen();
        void EndFullscreen();
        void TrackAssetView(String assetid);
        void ToggleSaveAssetForLater(String assetid);
        boolean SavedForLater(String assetid);
        void AddToCalendar(String assetid, JSONObject json);
        void ViewCMSAsset(String assetid);
        void ViewCMSYouTubeAsset(String assetid, String ytid);
        void DisplayInterstitialAd(String sectionid);
        String GetAdHTML(String sectionid);
        boolean IsSponsored(JSONObject json);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment needs arguments with an "id"; if none were set, args is null and the next
        // line throws.
        Bundle args = getArguments();
        assetid = args.getString("id");
        viewchildren = args.getBoolean("children");
        lastupdated = 0;
        rooturl = "";
    }

    /**
     * Routes every navigation the page starts. tel links open the dialer, mailto links become a
     * send intent, the link asset's own URL loads in place, and every other URL is opened through
     * an ACTION_VIEW intent.
     */
    public class MainWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            MainActivity main = (MainActivity)getActivity();

            if (main != null) {
                // Tracked before routing, so every followed URL is counted, including the root URL
                // that loads in place.
                main.TrackEvent("URL", "Follow", url, -1);
            }

            try {
                if (url.startsWith("tel:") == true) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                }
                else if (url.startsWith("mailto:") == true) {
                    Intent intent = new Intent (Intent.ACTION_SEND);
                    intent.setType ("text/plain");

                    String[] recipients = { url.substring(7) };

                    if (url.contains("?") == true) {
                        recipients[0] = url.substring(7, url.indexOf("?"));
                    }

                    intent.putExtra (Intent.EXTRA_EMAIL, recipients);

                    Map<String, List<String>> urlparams = MainActivity.getUrlParameters(url);

                    // Only the first value of subject and of body is used.
                    if (urlparams.containsKey("subject") == true) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, urlparams.get("subject").get(0));
                    }

                    if (urlparams.containsKey("body") == true) {
                        intent.putExtra(Intent.EXTRA_TEXT, urlparams.get("body").get(0));
                    }

                    startActivity (intent);
                }
                else {
                    if (url.equals(rooturl) == true) {
                        // Returning false lets the WebView load the link asset's page itself,
                        // keeping it inside the fragment.
                        return false;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
            catch (Exception e) {
                // A failure to start an activity, for example when no app handles the intent, is
                // printed and swallowed; the method still returns true, so the WebView does not
                // load the URL.
                e.printStackTrace();
            }

            return true;
        }
    }

    /**
     * Passes geolocation prompts to the activity and moves HTML5 fullscreen video into the
     * fullscreen layout over the WebView.
     */
    public class MainWebChromeClient extends WebChromeClient {
        /**
         * Hold the view and callback from onShowCustomView until onHideCustomView releases them.
         */
        WebChromeClient.CustomViewCallback tempviewcallback = null;
        View tempview = null;

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            MainActivity main = (MainActivity)getActivity();

            if (main != null) {
                // When the fragment is detached, the activity is null and the callback is never
                // answered here.
                main.AskGeolocation(origin, callback);
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // fullscreenlayout is looked up in onCreateView; while it is null, fullscreen requests
            // are ignored.
            if (fullscreenlayout != null) {
                tempviewcallback = callback;

                fullscreenlayout.addView(view);
                tempview = view;

                listener.StartFullscreen();

                wv.setVisibility(WebView.GONE);
                fullscreenlayout.setVisibility(FrameLayout.VISIBLE);
                fullscreenlayout.bringToFront();
            }
        }

        @Override
        public void onHideCustomView() {
            // Acts only after a successful show. Clearing tempview makes a repeated hide call do
            // nothing.
            if ((tempview != null) && (fullscreenlayout != null)) {
                tempview.setVisibility(View.GONE);
                fullscreenlayout.removeView(tempview);
                tempview = null;

                fullscreenlayout.setVisibility(FrameLayout.GONE);
                // Notifies the WebView that the custom view has been dismissed, as the callback
                // contract requires.
                tempviewcallback.onCustomViewHidden();

                listener.EndFullscreen();

                wv.setVisibility(WebView.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_main, container, false);

        //Get a reference to the webview object
        wv = rootView.findViewById(R.id.web);

        // Realm setup, the listener and the first fetch all depend on the WebView existing;
        // without it, realm stays null.
        if (wv != null) {
            WebSettings webSettings = wv.getSettings();
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setJavaScriptEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAllowFileAccess(true);
            // WebView databases are kept in an app-private directory.
            webSettings.setDatabasePath(getActivity().getApplicationContext().getDir("webview_database", Context.MODE_PRIVATE).getPath());
            webSettings.setUseWideViewPort(true);

            wv.setWebChromeClient(new MainWebChromeClient());
            wv.setWebViewClient(new MainWebViewClient());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The third-party cookie setting exists only from Lollipop onward; older versions
                // skip it.
                CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
            }

            realm = Realm.getDefaultInstance();
            // The results are live and may be empty until the feed response stores this asset.
            currasset = realm.where(DBCMSAsset.class).equalTo("id", assetid).findAll();

            // Set the change listener
            currasset.addChangeListener(new RealmChangeListener<RealmResults<DBCMSAsset>>() {
                @Override
                public void onChange(RealmResults<DBCMSAsset> results) {
                    // Call the view update
                    UpdateAssetView();
                }
            });

            // Renders the cached state straight away; when there is no row yet, this shows the
            // loader card.
            UpdateAssetView();

            // Request the info about this asset, if we have it, just update, if not, show loader and then update
            String url = "https://feedapi.example/feeder/?ver=1&action=published&teaser=150&expandschedules=1&maxwidth=" + listener.GetMaxWidth() + "&maxpreviewwidth=" + listener.GetMaxWidth();
            url += ("&id=" + assetid + "&expandlinks=1");
            UpdateAssets(url);
        }

        // Looked up whether or not the WebView was found.
        fullscreenlayout = rootView.findViewById(R.id.fullscreen);

        return rootView;
    }

    /**
     * True only once the asset is cached and is either opened with the children flag or typed
     * "collection"; before the row exists, the flag alone does not count.
     */
    public boolean IsCollectionView() {
        if ((currasset != null) && (currasset.size() > 0)) {
            DBCMSAsset asset = currasset.get(0);

            if (viewchildren || asset.getType().equals("collection")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The WebView is resumed and paused only for non-collection assets.
        if (IsCollectionView() == false) {
            wv.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (IsCollectionView() == false) {
            wv.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (realm != null) {
            // Listeners and pending debounced redraws are removed before close, so none of them
            // runs against a closed Realm or a destroyed view.
            currasset.removeAllChangeListeners();
            RemoveCollectionListeners();

            if (lasthandler != null) {
                lasthandler.removeCallbacksAndMessages(null);
            }

            realm.close();
        }
    }

    /**
     * Detaches the listener from each child query; called before the list is rebuilt and when the
     * view is destroyed.
     */
    private void RemoveCollectionListeners() {
        if (collectionassets != null) {
            for (int i=0 ; i<collectionassets.size() ; i++) {
                collectionassets.get(i).removeAllChangeListeners();
            }
        }
    }

    /**
     * True whenever the properties object contains the key custom_iap_cost, whatever its value. A
     * missing properties object gives false, and a non-object one is printed and also gives false.
     */
    private boolean AssetHasIAP(JSONObject json) {
        try {
            if (json.has("properties")) {
                JSONObject props = json.getJSONObject("properties");

                if (props.has("custom_iap_cost")) {
                    return true;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the collection page from the parent's stored JSON plus the stored JSON of each child
     * that is already cached. It also records lastupdated, so the parent's own listener does not
     * redraw the page through UpdateAssetView.
     */
    private void UpdateCollectionAssetView() {
        if (currasset.size() > 0) {
            try {
                DBCMSAsset cmsasset = currasset.get(0);
                lastupdated = cmsasset.getLastupdated();

                JSONObject json = new JSONObject(cmsasset.getInfo());

                String html = listener.GetInitCardHTML();

                // With an empty body the header keeps its bottom border; otherwise the border is
                // removed and the body is shown beneath it as a description.
                if (json.getString("body").isEmpty() == true) {
                    html += "<div class=\"cardheader\"><h1>" + json.getString("title") + "</h1></div>";
                }
                else {
                    html += "<div class=\"cardheader\" style=\"border-bottom: none;\"><h1>" + json.getString("title") + "</h1></div>";
                    html += "<div class=\"cardheaderdesc\">" + json.getString("body") + "</div>";
                }

                boolean hasiap = AssetHasIAP(json);

                ArrayList<String> collections = new ArrayList<String>();

                // Children without a cached row are skipped, so the index i below counts cached
                // children only.
                for (int i=0 ; i<collectionassets.size() ; i++) {
                    if (collectionassets.get(i).size() > 0) {
                        collections.add(collectionassets.get(i).get(0).getInfo());
                    }
                }

                // While no child is cached, a loader card is shown; the IAP notice appears only
                // once at least one child exists.
                if (collections.size() == 0) {
                    html += listener.GetLoaderCardHTML("");
                }
                else if (hasiap == true) {
                    html += "<p>This collection requires in-app purchasing.</p>";
                }
                else {
                    boolean showedrelated = false;

                    for (int i=0 ; i<collections.size() ; i++) {
                        // A single ad goes in just before the fourth cached child (i == 3), so
                        // collections with three or fewer cached children get none. The section is
                        // the parent's first sections entry prefixed with "/"; an empty array
                        // gives "/".
                        if (i == 3) {
                            try {
                                String sectionstr = "";
                                JSONObject assetjson = new JSONObject(currasset.get(0).getInfo());
                                JSONArray sectionsarr = assetjson.getJSONArray("sections");

                                if (sectionsarr.length() > 0) {
                                    sectionstr = sectionsarr.getString(0);
                                }

                                html += listener.GetAdHTML("/" + sectionstr);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            JSONObject child = new JSONObject(collections.get(i));

                            // Children with iap true are left out, and a missing flag counts as
                            // false. Skipped children still use up their index, so badge numbers
                            // follow positions in the cached list.
                            if ((child.has("iap") == false) || (child.getBoolean("iap") == false)) {
                                // The Related header is emitted at the first sibling only; any
                                // non-sibling child after it is numbered and appears under that
                                // header.
                                if ((child.optString("subtype").isEmpty() == false) && (child.getString("subtype").equals("sibling") == true)) {
                                    if (showedrelated == false) {
                                        html += ("<div class=\"cardheader\" style=\"margin-top: 1.5em;\"><h1>Related</h1></div>");
                                        showedrelated = true;
                                    }
                                }
                                else {
                                    child.put("title", "<span class=\"badge\">" + (i+1) + "</span>" + child.get("title"));
                                }

                                html += listener.GetCardAssetHTML(child);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                html += listener.GetCloseCardHTML();

                // Check if the new html is the same as last updated
                if (html.equals(lasthtml) == false) {
                    wv.loadDataWithBaseURL("https://news.example", html, "text/html", "utf-8", null);
                    lasthtml = html;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exposed to page script as "Android". Methods annotated with JavascriptInterface run on a
     * WebView background thread, so each one posts to the UI thread before calling the listener.
     * The constructor ignores its context.
     */
    public class WebAppInterface {
        WebAppInterface(Context c) {
        }

        @JavascriptInterface
        public void ToggleSaveForLater() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses this fragment's assetid, not an id supplied by the page.
                    listener.ToggleSaveAssetForLater(assetid);
                }
            });
        }

        @JavascriptInterface
        public void ViewCMSAsset(final String id) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.ViewCMSAsset(id);
                }
            });
        }

        @JavascriptInterface
        public void ViewYouTubeVideo(final String id, final String vid) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.ViewCMSYouTubeAsset(id, vid);
                }
            });
        }

        @JavascriptInterface
        public void AddToCalendar(final String id, final String obj) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // obj is JSON text from the page; if it cannot be parsed, the error is
                        // printed and nothing is added.
                        listener.AddToCalendar(id, new JSONObject(obj));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void UpdateAssetView() {
        // No cached row yet: shows a loader page and leaves lastupdated at 0, so the row renders
        // when it arrives.
        if (currasset.size() == 0) {
            String html = listener.GetInitCardHTML();
            html += listener.GetLoaderCardHTML("");
            html += listener.GetCloseCardHTML();

            wv.loadDataWithBaseURL("https://news.example", html, "text/html", "utf-8", null);
        }
        else if (lastupdated != currasset.get(0).getLastupdated()) {
            DBCMSAsset cmsasset = currasset.get(0);

            lastupdated = cmsasset.getLastupdated();

            try {
                JSONObject json = new JSONObject(cmsasset.getInfo());

                // The share intent is rebuilt from title and permalink on every change. If either
                // key is missing, a JSONException aborts the whole render and is printed by the
                // outer catch.
                Intent shareintent = new Intent(Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                shareintent.putExtra(Intent.EXTRA_SUBJECT, json.getString("title"));
                shareintent.putExtra(Intent.EXTRA_TEXT, json.getString("permalink"));
                listener.SetShareIntent(shareintent);

                if ((viewchildren == true) || (cmsasset.getType().equals("collection") == true)) {
                    // For a collection, setup an observer for all the child collections and then redisplay as a group
                    wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

                    lasthtml = "";
                    // Bound to the main looper, so debounced redraws run on the UI thread, where
                    // this Realm instance and the WebView are used.
                    lasthandler = new Handler(Looper.getMainLooper());
                    // Old child listeners are detached before the list is replaced, so the
                    // previous queries stop triggering redraws.
                    RemoveCollectionListeners();
                    collectionassets = new ArrayList<RealmResults<DBCMSAsset>>();
                    JSONArray children = json.getJSONArray("children");

                    for (int i=0 ; i<children.length() ; i++) {
                        // Get the child json object from the main json and then find the realm
                        JSONObject cobj = children.getJSONObject(i);

                        // Each query matches by child id and stays empty until the expanded feed
                        // request below stores that child.
                        RealmResults<DBCMSAsset> results = realm.where(DBCMSAsset.class).equalTo("id", cobj.getString("id")).findAll();

                        // Set the change listener for this asset
                        results.addChangeListener(new RealmChangeListener<RealmResults<DBCMSAsset>>() {
                            @Override
                            public void onChange(RealmResults<DBCMSAsset> results) {
                                // Each change cancels the pending redraw and schedules a new one
                                // 250 ms later. If one feed transaction updates ten children, the
                                // ten callbacks collapse into a single rebuild.
                                lasthandler.removeCallbacksAndMessages(null);
                                lasthandler.postDelayed(new Runnable() {
                                    public void run() {
                                        UpdateCollectionAssetView();
                                    }
                                }, 250);
                            }
                        });

                        collectionassets.add(results);
                    }

                    // Call the collection view update
                    UpdateCollectionAssetView();

                    // Reload view and subviews
                    String url = "https://feedapi.example/feeder/?ver=1&action=published&teaser=150&expandschedules=1&maxwidth=" + listener.GetMaxWidth() + "&maxpreviewwidth=" + listener.GetMaxWidth();
                    url += ("&id=" + assetid + "&expandchildren=1&expandlinks=1");
                    // Requests again with children expanded so the child rows arrive and fire
                    // their listeners. This runs every time the parent's lastupdated changes.
                    UpdateAssets(url);
                }
                else if (cmsasset.getType().equals("link") == true) {
                    // rooturl is set before loadUrl so that shouldOverrideUrlLoading lets this URL
                    // load inside the WebView.
                    rooturl = json.getString("permalink");
                    wv.loadUrl(json.getString("permalink"));
                }
                else {
                    wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

                    String html = listener.GetInitAssetHTML();

                    if (json.has("imageurl")) {
                        // The carousel array starts with the lead image. Image children that are
                        // not siblings and have a different URL are appended, and the array is
                        // published to page script as the global mastheadcarousel.
                        JSONArray imgarr = new JSONArray();

                        JSONObject imgobj = new JSONObject();
                        imgobj.put("imageurl", json.getString("imageurl"));

                        html += "<div class=\"mastheadwrap\">";
                        html += "<div class=\"mastheadcontrols\"></div>";
                        html += "<div class=\"mastheadinnerwrap\">";
                        html += ("<div class=\"masthead\"><img src=\"" + json.getString("imageurl") + "\"></div>");

                        // A non-empty caption also reads imagecaptionteaser; if that key is
                        // absent, getString throws and the render stops.
                        if ((json.has("imagecaption") == true) && (json.getString("imagecaption").isEmpty() == false)) {
                            imgobj.put("caption", json.getString("imagecaption"));
                            html += ("<div class=\"imagecaptionteaser\">" + json.getString("imagecaptionteaser") + "</div><div class=\"imagecaption\">" + json.getString("imagecaption") + "</div>");
                        }

                        if ((json.has("imagebyline") == true) && (json.getString("imagebyline").isEmpty() == false)) {
                            imgobj.put("byline", json.getString("imagebyline"));
                            html += ("<div class=\"imagebyline\">" + json.getString("imagebyline") + "</div>");
                        }

                        html += "</div>";
                        html += "</div>";

                        imgarr.put(imgobj);

                        JSONArray children = json.getJSONArray("children");

                        for (int i=0 ; i<children.length() ; i++) {
                            JSONObject child = children.getJSONObject(i);

                            // Every child must have type and sibling keys here. Only images with
                            // sibling false are added, and copies of the masthead URL are skipped.
                            if ((child.getString("type").equals("image") == true) && (child.getBoolean("sibling") == false)) {
                                if (child.getString("imageurl").equals(json.getString("imageurl")) == false) {
                                    JSONObject siblingobj = new JSONObject();
                                    siblingobj.put("imageurl", child.getString("imageurl"));

                                    if ((child.has("caption") == true) && (child.getString("caption").isEmpty() == false)) {
                                        siblingobj.put("caption", child.getString("caption"));
                                    }

                                    if ((child.has("byline") == true) && (child.getString("byline").isEmpty() == false)) {
                                        siblingobj.put("byline", child.getString("byline"));
                                    }

                                    imgarr.put(siblingobj);
                                }
                            }
                        }

                        html += ("<script type=\"text/javascript\">mastheadcarousel = " + imgarr.toString() + ";</script>");
                    }

                    // A sponsored asset gets a Sponsored header, and both the interstitial and the
                    // inline ad are left out.
                    boolean sponsored = listener.IsSponsored(json);

                    if (sponsored == true) {
                        html += "<div class=\"cardheader\"><h1>Sponsored</h1></div>";
                    }

                    html += "<div class=\"content\">";
                    html += "<h1>" + json.getString("title") + "</h1>";

                    html += "<div class=\"save-for-later\">";
                    // Both star states are emitted, with one hidden to match SavedForLater at
                    // render time.
                    if (listener.SavedForLater(assetid) == true) {
                        html += "<span class=\"not-saved\" style=\"display: none;\">⭐</span>";
                        html += "<span class=\"saved\">🌟</span>";
                    }
                    else {
                        html += "<span class=\"not-saved\">⭐</span>";
                        html += "<span class=\"saved\" style=\"display: none;\">🌟</span>";
                    }
                    html += "</div>";

                    if (json.has("authors") && (json.getJSONArray("authors").length() > 0)) {
                        // Only the first author's avatar is shown, and only when it is non-empty;
                        // an author object without an avatar key throws.
                        JSONObject authorobj = json.getJSONArray("authors").getJSONObject(0);

                        if (authorobj.getString("avatar").isEmpty() == false) {
                            html += ("<img class=\"avatar\" src=\"" + authorobj.getString("avatar") + "\">");
                        }
                    }

                    // properties is required; getJSONObject throws if it is missing, which aborts
                    // the render.
                    if ((json.getJSONObject("properties").has("subheadline") == true) && (json.getJSONObject("properties").getString("subheadline").equals("") == false)) {
                        html += "<p class=\"subhead\">" + json.getJSONObject("properties").getString("subheadline") + "</p>\n";
                    }

                    if (json.getJSONObject("properties").has("byline") == true) {
                        html += "<p class=\"byline\">" + json.getJSONObject("properties").getString("byline") + "</p>\n";
                    }

                    try {
                        int starttime = cmsasset.getStarttime();

                        // starttime is in seconds. Multiplying by 1000L does the arithmetic in
                        // long, since 2000000000 × 1000 would overflow an int.
                        java.util.Date date = new java.util.Date(starttime * 1000L);

                        // US-locale output: abbreviated weekday, full month name, day, year, then
                        // 12-hour time with AM or PM. Any failure is printed and the date line is
                        // left out.
                        SimpleDateFormat format = new SimpleDateFormat("E, MMMM d, yyyy, h:mm a", java.util.Locale.US);

                        html += "<p class=\"pubdate\">" + format.format(date) + "</p>\n";
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    html += "<div class=\"main\">";

                    // The map card needs both coordinates parsed as Float or Double. A whole
                    // number such as 40 parses as Integer, fails the instanceof checks and gives
                    // no map.
                    if ((json.getJSONObject("properties").has("latitude") == true) && (json.getJSONObject("properties").has("longitude") == true)) {
                        Object lat = json.getJSONObject("properties").get("latitude");
                        Object lon = json.getJSONObject("properties").get("longitude");

                        if (lat != null) {
                            if ((lat instanceof Float) || (lat instanceof Double)) {
                                if (lon != null) {
                                    if ((lon instanceof Float) || (lon instanceof Double)) {
                                        html += "<div class=\"card\" data-type=\"map\">";
                                        html += "<iframe class=\"map\" src=\"https://www.google.com/maps/embed/v1/search?key=YOUR_GOOGLE_MAPS_API_KEY&q=" + lat + "," + lon + "\" frameborder=\"0\" width=\"100%\" height=\"250\"></iframe>";
                                        html += "<a class=\"cardtitle\" href=\"https://www.google.com/maps/dir/?api=1&destination=" + lat + "," + lon + "&dir_action=navigate\">Get driving directions</a>";
                                        html += "</div>";
                                    }
                                }
                            }
                        }
                    }

                    String body = json.getString("body").replaceAll("\"//", "\"https://");

                    if (sponsored == false) {
                        // The ad is placed at the index NthIndexOf gives for the third "</p>\n";
                        // if it returns -1, the ad is appended at the end of the body.
                        int targetindex = MainActivity.NthIndexOf(body, "</p>\n", 3);
                        if (targetindex == -1) {
                            targetindex = body.length();
                        }

                        JSONArray sectionsarr = json.getJSONArray("sections");
                        String sectionstr = "";

                        if (sectionsarr.length() > 0) {
                            sectionstr = sectionsarr.getString(0);
                        }

                        listener.DisplayInterstitialAd(sectionstr);

                        body = body.substring(0, targetindex) + listener.GetAdHTML("/" + sectionstr) + body.substring(targetindex);
                    }

                    html += body;

                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy", java.util.Locale.US);
                    html += "<p class=\"copyright\">&copy; " + sdf.format(cal.getTime()) + " Example Newspaper Co.  All Rights Reserved.  This material may not be published, broadcast, rewritten or redistributed.</p>\n";
                    html += "</div>"; // main

                    html += "</div>"; // content

                    // boxes is required; each box must have title and content, which are inserted
                    // as given.
                    JSONArray infoboxarr = json.getJSONArray("boxes");

                    if (infoboxarr.length() > 0) {
                        html += "<div class=\"cardsection\">";
                        html += "<div class=\"cardheader\"><h1>More Info</h1></div>";

                        for (int i=0 ; i<infoboxarr.length() ; i++) {
                            JSONObject box = infoboxarr.getJSONObject(i);

                            html += ("<div class=\"card\">");
                            html += ("<div class=\"cardtitle\"><h3>" + box.getString("title") + "</h3></div>");
                            html += "<div class=\"cardbody\">";
                            html += box.getString("content");
                            html += "</div>";
                            html += "</div>";
                        }

                        html += "</div>";
                    }

                    JSONArray children = json.getJSONArray("children");

                    if (children.length() > 0) {
                        // The first pass counts eligible children (not images, and iap not true)
                        // so the Related header appears only when at least one card will follow.
                        int relcount = 0;

                        for (int i=0 ; i<children.length() ; i++) {
                            JSONObject child = children.getJSONObject(i);

                            if (child.getString("type").equals("image") == false) {
                                if (! ((child.has("iap") == true) && (child.getBoolean("iap") == true))) {
                                    relcount++;
                                }
                            }
                        }

                        if (relcount > 0) {
                            html += "<div class=\"cardsection\">";
                            html += "<div class=\"cardheader\"><h1>Related</h1></div>";

                            for (int i=0 ; i<children.length() ; i++) {
                                JSONObject child = children.getJSONObject(i);

                                if (child.getString("type").equals("image") == false) {
                                    if (! ((child.has("iap") == true) && (child.getBoolean("iap") == true))) {
                                        // Prefers the child's full cached JSON over the summary
                                        // embedded in the parent, and falls back to the summary
                                        // when the child is not cached. Malformed cached JSON
                                        // drops that card.
                                        RealmResults<DBCMSAsset> results = realm.where(DBCMSAsset.class).equalTo("id", child.getString("id")).findAll();

                                        if (results.size() > 0) {
                                            try {
                                                child = new JSONObject(results.get(0).getInfo());
                                                html += listener.GetCardAssetHTML(child);
                                            }
                                            catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        else {
                                            html += listener.GetCardAssetHTML(child);
                                        }
                                    }
                                }
                            }

                            html += "</div>";
                        }
                    }

                    // Each named entry in extra becomes a card wrapped in a div whose id is built
                    // from its key.
                    if (json.has("extra") == true) {
                        JSONObject extra = json.getJSONObject("extra");
                        JSONArray names = extra.names();

                        for (int i=0 ; i<names.length() ; i++) {
                            JSONObject extraval = extra.getJSONObject(names.getString(i));

                            html += "<div id=\"asset_inject_" + names.getString(i) + "\" class=\"inject-extra-asset\">";
                            html += listener.GetCardAssetHTML(extraval);
                            html += "</div>";
                        }
                    }

                    html += listener.GetCloseAssetHTML();

                    // Each render replaces the whole page with one reload.
                    wv.loadDataWithBaseURL("https://news.example", html, "text/html", "utf-8", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches feed JSON and upserts every returned asset into Realm; the commit fires the live
     * queries that redraw the view. When the fragment is detached, no request is made and the
     * spinner is left untouched.
     */
    private void UpdateAssets(String url) {
        // First make sure we are still attached to our activity
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Show the loading spinner and send the web request to get the latest article document from CMS
        listener.ShowNetworkSpinner();

        // Get the request queue from the activity and create request, if the request doesn't complete in 15
        // seconds, treat it as a Network failure..
        RequestQueue queue = ((AppController)activity.getApplication()).GetVolleyQueue();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Once we have the response, shut down the loader
                listener.HideNetworkSpinner();

                // The page was closed meanwhile
                if (realm.isClosed()) {
                    return;
                }

                // executeTransaction runs synchronously on this thread. Because the JSONException
                // is caught inside it, assets written before a bad entry are still committed.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        try {
                            JSONArray assets = response.getJSONArray("assets");

                            for (int i=0 ; i<assets.length() ; i++) {
                                JSONObject obj = assets.getJSONObject(i);

                                RealmResults<DBCMSAsset> results = realm.where(DBCMSAsset.class).equalTo("id", obj.getString("id")).findAll();

                                DBCMSAsset dbasset;

                                // Rows are matched by id: an existing row is updated in place, and
                                // otherwise a new one is created with the id as its primary key.
                                if (results.size() > 0) {
                                    dbasset = results.get(0);
                                }
                                else {
                                    dbasset = realm.createObject(DBCMSAsset.class, obj.getString("id"));
                                }

                                dbasset.setType(obj.getString("type"));
                                dbasset.setStarttime(obj.getInt("starttime"));
                                dbasset.setLastupdated(obj.getInt("lastupdated"));
                                // The full JSON is stored as info, and both render methods parse
                                // it again from there.
                                dbasset.setInfo(obj.toString());
                            }
                        }
                        catch (JSONException e) {
                            Toast.makeText(getContext(), "Asset update failed.  Error:  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The feed didn't load for some reason, shutdown the loader and log the error
                listener.HideNetworkSpinner();
                // Errors are only logged, and whatever is cached stays on screen.
                Log.d("Feeder error", "Possible network failure.  Error:  " + error.getMessage());
            }
        });

        // Each try times out after 15 seconds, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(15), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * The context is not used; the view is reported only while a listener is attached.
     */
    public void TrackPageView(Context context) {
        if (listener != null) {
            listener.TrackAssetView(assetid);
        }
    }

    /**
     * Always returns false after pausing the WebView.
     */
    public boolean HandleBackPressed(Context context) {
        // Pause the webview
        if (wv != null) {
            wv.onPause();
        }

        return false;
    }

    /**
     * Redraws a collection from cached data without a network request. When no asset is cached,
     * get(0) throws and the exception is printed, so nothing happens.
     */
    public void DoRefresh() {
        try {
            DBCMSAsset cmsasset = currasset.get(0);

            if ((viewchildren == true) || (cmsasset.getType().equals("collection") == true)) {
                // Wipe out lasthtml and kick off view update
                lasthtml = "";
                UpdateCollectionAssetView();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
