/*
 * Shows a sign-in page in a WebView and tells the containing activity when the page reports
 * success. onAttach requires the activity to implement MainActivitySAMFragmentListener.
 * onCreateView enables JavaScript, storage, geolocation and third-party cookies, installs the
 * chrome client, the view client and an "Android" JavaScript bridge, then loads the login page.
 * The page calls Android.PassSAMCheck(), which hops to the UI thread and acts only if the
 * WebView's current URL passes isLoginFlowUrl. It then calls SetSAMPassed and CloseSAMLogin in
 * that order. Geolocation prompts go to MainActivity, tel: and mailto: links become intents, and
 * other links load in the WebView.
 */
package com.ixtadex.SportsStatsMobile.College;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;

import java.util.List;
import java.util.Map;

public class MainActivitySAMFragment extends Fragment {

    /**
     * Null until onCreateView finds the view; the JavaScript bridge reads it to check the current
     * page.
     */
    private WebView wv;
    /**
     * Set in onAttach; the bridge calls it after a passing check.
     */
    private MainActivitySAMFragmentListener listener;


    //----------------------------------------
    //  Events
    //----------------------------------------

    // Container Activity must implement this interface
    public interface MainActivitySAMFragmentListener {
        public void SetSAMPassed();
        public void CloseSAMLogin();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A failed cast is rethrown with a message naming the activity, so the error appears
            // at attach time, not at sign-in.
            listener = (MainActivitySAMFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement MainActivitySAMFragment.MainActivitySAMFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_main, container, false);

        // If the layout has no view with this id, nothing is configured and a blank view is
        // returned.
        wv = v.findViewById(R.id.web);
        if (wv != null) {
            final WebSettings webSettings = wv.getSettings();
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setJavaScriptEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setDatabasePath(getActivity().getApplicationContext().getDir("webview_database",Context.MODE_PRIVATE).getPath());
            webSettings.setUseWideViewPort(true);
            wv.setWebChromeClient(new MainWebChromeClient());
            wv.setWebViewClient(new MainWebViewClient());
            // "Android" becomes the page's global object; only methods annotated
            // @JavascriptInterface are callable from script.
            wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
                CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
            }

            wv.loadUrl("https://login.newspaper.example/PTUC-GUP/authenticate/?success-url=https%3A%2F%2Fnewspaper.example%2Fapp%2Fgannett_sam%2Fandroid_app_login.html");
        }

        return v;
    }

    // Pages of the login flow are served over https from newspaper.example and its subdomains
    private static boolean isLoginFlowUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Scheme must be https and the host present; an http page or one without a host fails.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return false;
        host = host.toLowerCase();
        // Matching the exact domain or a dot-prefixed suffix accepts a subdomain such as login.
        // while rejecting a host that only ends in the same letters with no dot.
        return host.equals("newspaper.example") || host.endsWith(".newspaper.example");
    }

    //----------------------------------------
    //  Analytics
    //----------------------------------------

    public void TrackPageView(Context context) {

        // Same hit as the settings screen apart from the "SAM" dimension and the "SAM login"
        // screen name.
        HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
        screenViewBuilder.setCustomDimension(1, "native app");
        screenViewBuilder.setCustomDimension(2, "newspaper.example");
        screenViewBuilder.setCustomDimension(3, "com.ixtadex.SportsStatsMobile.College");
        screenViewBuilder.setCustomDimension(4, "other");
        screenViewBuilder.setCustomDimension(6, "uasportsapp");
        screenViewBuilder.setCustomDimension(7, "SAM");
        screenViewBuilder.setCustomDimension(21, "Tucson");
        screenViewBuilder.setCustomDimension(51, "Tucson");
        screenViewBuilder.setCustomDimension(52, "1");

        ((AppController) context.getApplicationContext()).GetTracker().setScreenName("SAM login");
        ((AppController) context.getApplicationContext()).GetTracker().send(screenViewBuilder.build());

    }


    //----------------------------------------
    //  Custom WebChromeClient
    //----------------------------------------

    private class MainWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The geolocation decision and its callback go to MainActivity; if the fragment is
            // detached, nothing answers the prompt.
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.AskGeolocation(origin, callback);
            }
        }

    }


    //----------------------------------------
    //  Custom WebViewClient
    //----------------------------------------

    private class MainWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                // Every link followed is logged as an event before it is handled.
                mainActivity.TrackEvent("URL", "Follow", url, -1);
            }

            try {
                // tel: links open the dialer with the number filled in, not a call.
                if (url.startsWith("tel:")) {
                    // tel:<number>
                    Intent intent = new
                            Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    startActivity(intent);
                    return true;

                } else if (url.startsWith("mailto:")) {
                    // mailto:<address>?subject=<subject>&body=<body>
                    Intent i = new Intent(Intent.ACTION_SEND);

                    i.setType("text/plain");

                    String strTo = url.substring(7);
                    if (strTo.contains("?")) {
                        strTo = strTo.substring(0, strTo.indexOf("?"));
                    }
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{strTo});

                    // Only the first value of each repeated query parameter is used.
                    Map<String, List<String>> mapParams = MainActivity.getUrlParameters(url);
                    if (mapParams.containsKey("subject")) {
                        i.putExtra(Intent.EXTRA_SUBJECT, mapParams.get("subject").get(0));
                    }

                    if (mapParams.containsKey("body")) {
                        i.putExtra(Intent.EXTRA_TEXT, mapParams.get("body").get(0));
                    }

                    startActivity(i);
                    return true;

                } else {
                    // Returning false lets the WebView load the link itself.
                    return false;
                }
            } catch (Exception ex) {
                // A failure, such as no app handling the intent, is only logged.
                ex.printStackTrace();
            }

            // Reached only after an exception; returning true keeps the WebView from navigating.
            return true;
        }
    }


    //----------------------------------------
    //  Custom Javascript Interface
    //----------------------------------------
    public class WebAppInterface {

        /**
         * The context argument is ignored.
         */
        WebAppInterface(Context c) {

        }

        @JavascriptInterface
        public void PassSAMCheck() {
            // Bridge methods run on a WebView background thread, so the work moves to the UI
            // thread, where wv.getUrl() must be called.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The call is ignored unless the page now shown is an https page on the login
                    // domain, so script from any other page can't mark sign-in as passed.
                    if (wv == null || !isLoginFlowUrl(wv.getUrl())) {
                        return;
                    }

                    listener.SetSAMPassed();
                    listener.CloseSAMLogin();

                }
            });
        }
    }


}
