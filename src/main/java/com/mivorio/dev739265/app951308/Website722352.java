/*
 * Shows one web page inside a WebView and routes page links, downloads, load errors and
 * geolocation prompts to other Android components. onCreate configures the WebView and chooses
 * what to load: an asset page named by the launching intent, the saved history, or the start page
 * string. PageWebViewClient decides for each URL whether to hand it to another app through an
 * intent or let the WebView load it. It records the last routed URL in currentUrl and toggles
 * pageLoading so the refresh menu item follows the load state. PageChromeClient parks a
 * geolocation callback and origin in fields until onRequestPermissionsResult, with request code 1,
 * answers it.
 */
package com.mivorio.dev739265.app951308;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website722352 extends MivorioActivity {

    /**
     * One static checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // The result comes from the shared checker, given this activity and the fixed argument
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;

    /**
     * Stays null until onCreateOptionsMenu runs, and a page load can start before that, so every
     * use is null-checked.
     */
    MenuItem refreshMenuItem;
    int accentColor = -1;
    private int pendingRequestCode = -1;

    private boolean externalOpenEnabled = false;

    /**
     * Set on page start and cleared on page finish; onCreateOptionsMenu reads it so a load that
     * began before the menu existed still shows the loading icon.
     */
    private boolean pageLoading = false;

    /**
     * When false, the WebView setting stays untouched and every geolocation prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together, so all four
     * are either on or off.
     */
    private boolean zoomEnabled = true;
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Set together when a location permission must be requested, and cleared together once
     * onRequestPermissionsResult has answered the page.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means not read yet, so the accent colour is looked up at most once per instance.
        if (this.accentColor == -1) {
            this.accentColor = StatsCounter.getAccentColor(this);
        }

        setToolbarTitle(R.string.Website722352_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, so it sits under this app's own
        // data folder.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie settings exist only from Lollipop on, hence
        // the version guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden in every
        // case.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL and MIME type go to any app that can
        // view them, and if none exists the URL is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                i.setDataAndType(uri, mimeType);

                try {
                    Website722352.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });


        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the check below treats
            // the same as an empty string.
            navigationPage = intent.getStringExtra("com.mivorio.dev739265.app951308.NAVIGATION_PAGE");
        }

        if (navigationPage == null || navigationPage.equals("")) {

            if (savedInstanceState != null) {
                // Restores the history saved by onSaveInstanceState, so a recreated activity
                // returns to the page it showed instead of the start page.
                webView.restoreState(savedInstanceState);
            } else {
                //Start page
                webView.loadUrl(getString(R.string.Website722352_webview_content));
            }
        } else {
            String url = "file:///android_asset/Website722352" + navigationPage;
            webView.loadUrl(url);
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        // Page history is handled in onKeyDown; this override only passes on to the superclass.
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.webview_options_menu, menu);

        // Kept so showLoadingIcon and onPageFinished can change the item after the menu is built.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            showLoadingIcon();
        }

        return super.onCreateOptionsMenu(menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int action = mi.getItemId();
        boolean ret;

        // The item counts as handled even when webView is null and nothing reloads.
        if (action == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(mi);
        }

        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key navigates the page history first
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Without page history, the back key falls through to the superclass default.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the code passed to requestPermissions in PageChromeClient; other codes,
        // or a result with no parked callback, go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            // An empty result array counts as a denial; otherwise every entry must be granted, so
            // granting only one of the two location permissions still denies.
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The final false tells the WebView not to retain the decision, so the page is asked
            // again on its next request.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Cleared so a later result with code 1 cannot answer a prompt that is already
            // settled.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.webview_main);

    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it;
     * failures to find, access or run it are swallowed, so the call is best effort.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException nsme) {
                // Method not available; ignore
            } catch (IllegalAccessException iae) {
                // Method not accessible; ignore
            } catch (InvocationTargetException ite) {
                // Call failed; ignore
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it
        // again.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected final void showLoadingIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the bundle that onCreate later hands to restoreState.
        webView.saveState(outState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website722352_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    /**
     * Decides per URL whether navigation leaves the app or stays in the WebView, and shows the
     * offline dialog; currentUrl keeps the last routed URL so a jump to about:blank can be
     * redirected to it.
     */
    private final class PageWebViewClient extends WebViewClient {
        String currentUrl = "";
        /**
         * Holds the URL of the most recent page load that started, other than about:blank; it is
         * both the error-match target and the Retry target.
         */
        private String lastFailedUrl;

        /**
         * currentUrl is updated before the attempt, so it changes even when no app can take the
         * intent; a zero message resource suppresses the toast.
         */
        private boolean startIntentAction(String action, Uri uri, int errorMessageRes) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Website722352.this.startActivity(intent);
                return true;
            } catch (Exception exc) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as startIntentAction, but the intent comes from IntentHelper.createIntent
         * for the scheme and the failure toast is always shown.
         */
        private boolean openIntentForUri(Uri uri, String scheme) {
            currentUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Website722352.this.startActivity(intent);
                return true;
            } catch (Exception exc) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was dealt with here and the WebView must not load it, false to
         * let the WebView load it; app links are checked first, then the special schemes, then the
         * external-open setting.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // An app link is consumed even when opening it fails, so the WebView never loads it
            // itself.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Website722352.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The dial action opens the dialer with the number filled in rather than placing
                // the call.
                startIntentAction("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // sms and smsto are handled here only while external opening is off; with it on they
            // fall to the external branch below.
            if (!externalOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            // mailto, geo, market and vnd.youtube each open a view intent with their own failure
            // toast, and each is consumed whatever the outcome.
            if ("mailto".equals(scheme)) {
                startIntentAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntentAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntentAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            //Otherwise let the WebView handle normal schemes like http and https unless the user has
            //the open externally option enabled
            if (externalOpenEnabled) {
                Uri newUri = null;
                try {
                    // In external mode, web URLs still load in the WebView; only other URLs are
                    // converted and handed out.
                    if (UriUtils.isWebUrl(uri)) {
                        currentUrl = urlString;
                        return false;
                    }

                    // The conversion may throw, and the catch below then handles it.
                    newUri = IntentFactory.toExternalUri(uri);
                    urlString = newUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), urlString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = urlString;
                    return true;
                } catch (Exception exc) {
                    if (UriUtils.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = urlString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = urlString;
                    return true;
                }
            } else {
                // This exact asset URL always loads in the WebView.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }

                // about:blank is loaded by handleLoadError; a navigation to it is redirected to
                // the last routed URL, so "geo:0,0" is sent through handleUrlOverride again, while
                // a web URL is reloaded in the view.
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    Uri currentUri = Uri.parse(currentUrl);
                    String currentScheme = "";
                    if (currentUri != null) {
                        currentScheme = currentUri.getScheme();
                    }
                    if ("mivorio".equals(currentScheme) || "tel".equals(currentScheme) || "mailto".equals(currentScheme) || "geo".equals(currentScheme) || "market".equals(currentScheme) || "vnd.youtube".equals(currentScheme) || "sms".equals(currentScheme) || "smsto".equals(currentScheme)) {
                        handleUrlOverride(view, currentUri);
                    } else {
                        view.loadUrl(currentUrl);
                    }
                    return true;
                }
                // Recorded so a later about:blank can be redirected back to this URL.
                currentUrl = urlString;
                return false;
            }
        }

        @Override
        @TargetApi(
                Build.VERSION_CODES.N
        )
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload only unwraps the Uri and shares the string overload's
            // routing.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;

            // A null or empty URL is consumed, so the WebView loads nothing, and currentUrl takes
            // that value.
            if (url == null || url.equals("")) {
                currentUrl = url;
                result = true;
            } else {
                Uri uri = Uri.parse(url);
                result = handleUrlOverride(view, uri);
            }

            return result;
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that, after handleLoadError loads it, Retry still points
            // at the page that failed.
            if (!url.equals("about:blank")) {
                lastFailedUrl = url;
            }
            // Set before showLoadingIcon so a menu created during the load also shows the icon.
            pageLoading = true;
            showLoadingIcon();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.g.a(refreshMenuItem);
            }
            // Flushes the cookies the finished page set.
            CookieSyncManager.getInstance().sync();
        }

        private void handleLoadError(WebView view, int errorCode, String url) {
            // The offline dialog appears only for a host lookup failure of the page whose load
            // last started. A failed image or script from another host therefore leaves the page
            // alone.
            if (errorCode == ERROR_HOST_LOOKUP && lastFailedUrl != null && lastFailedUrl.equals(url)) {
                // Replaces the browser's error page with a blank one before the dialog appears.
                view.loadUrl("about:blank");
                AlertDialog.Builder builder = new AlertDialog.Builder(Website722352.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("No Internet connection");
                String msg = "Please check your connection and try again.";
                builder.setMessage(msg);
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (lastFailedUrl != null) {
                            // Reads lastFailedUrl when tapped, so it retries the latest started
                            // page, not necessarily the one that failed when the dialog opened.
                            view.loadUrl(lastFailedUrl);
                        }
                    }

                });
                builder.create().show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            // The older callback reports only main-frame failures, which handleLoadError still
            // filters by URL.
            handleLoadError(view, errorCode, url);
        }

        @Override
        @TargetApi(
                Build.VERSION_CODES.N
        )
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The request-based overload reports failures for any resource; reducing it to a code
            // and URL string lets both routes share the same filter.
            handleLoadError(view, error.getErrorCode(), request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Handles database quota requests and geolocation prompts, using the activity's
     * pending-callback fields for permission requests that must wait on the user.
     */
    private final class PageChromeClient extends WebChromeClient {

        /**
         * Ignores currentQuota and totalUsedQuota: an estimate of 5,000,000 bytes yields a quota
         * of 10,000,000 bytes.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be held to grant at once, and the
                // grant is not retained.
                if (ContextCompat.checkSelfPermission(Website722352.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website722352.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Parked before any request so the dialog listeners and
                    // onRequestPermissionsResult answer this same prompt.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Explain why location is needed before asking again
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website722352.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website722352.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // OK requests the permissions; Cancel or dismissing the dialog denies the
                        // page without asking the system.
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the check in
                                        // onRequestPermissionsResult, or the parked callback is
                                        // never answered.
                                        ActivityCompat.requestPermissions(Website722352.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Website722352.this);
                        alertBuilder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Without a rationale to show, the system request goes straight out and
                        // its result arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website722352.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }


}
