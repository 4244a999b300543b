/*
 * Hosts one WebView that opens a bundled asset page named by an intent extra, a saved state, or a
 * URL from resources, and sends every link through WebClient.handleUrlLoad. That method either
 * lets the WebView load the page or hands the URI to an outside activity. WebClient and
 * ChromeClient share the activity's fields: pageLoading and refreshItem tie page progress to the
 * refresh menu item, and geoCallback and geoOrigin hold a pending geolocation prompt until
 * onRequestPermissionsResult answers it. Lifecycle methods pause and resume the WebView and cookie
 * syncing, save and restore its state, and let the back key walk the WebView history before
 * leaving.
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

public class Website722358 extends MivorioActivity {

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;

    /**
     * Null until onCreateOptionsMenu runs, so the page callbacks check it before use, and
     * onCreateOptionsMenu replays the loading state from pageLoading for loads that began before
     * the menu existed.
     */
    MenuItem refreshItem;
    int accentColor = -1;
    private int pendingCode = -1;
    /**
     * Private and never set to true in this class; when true, sms links skip their own branch and
     * handleUrlLoad opens every non-web URI outside the WebView.
     */
    private boolean externalHandling = false;
    private boolean pageLoading = false;
    /**
     * Private and false here; it gates both the WebView geolocation setting in onCreate and
     * ChromeClient's prompt handling, which denies every request while it is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds all five zoom and viewport settings in onCreate, so one flag turns pinch zoom and
     * wide-viewport layout on or off together.
     */
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * With geoOrigin, holds the prompt that is waiting for a permission decision; set in
     * ChromeClient and cleared after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it.
     * Nothing happens when webView is null, and a missing method or an exception from the call is
     * swallowed, so onPause and onResume get no signal when the call fails.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                java.lang.reflect.Method webViewMethod = WebView.class.getMethod(methodName);

                webViewMethod.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }

        }
    }

    /**
     * Passes refreshItem to the support helper only once the menu exists; called from
     * onPageStarted and again from onCreateOptionsMenu when a page was already loading.
     */
    protected final void showLoadingState() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website722358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the string array resource as is; the parent class handles any up-navigation use.
     */
    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Decides for each navigation whether the WebView loads it. currentUrl remembers the last URL
     * it handled, so a later about:blank load can be turned back into that URL; retryUrl keeps the
     * last non-blank page start for the offline dialog.
     */
    private final class WebClient extends WebViewClient {
        String currentUrl = "";
        private String retryUrl;

        private void showOfflineDialog(final WebView view, int errorCode, String failingUrl) {
            if (errorCode == ERROR_HOST_LOOKUP && retryUrl != null && retryUrl.equals(failingUrl)) {
                // Loading about:blank fires onPageStarted, which skips blank URLs, so retryUrl
                // still holds the failed page when Retry is pressed.
                view.loadUrl("about:blank");
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website722358.this);
                dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder.setMessage("Please check your connection and try again.");
                dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (retryUrl != null) {
                            view.loadUrl(retryUrl);
                        }
                    }
                });
                dialogBuilder.create().show();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeping about:blank out of retryUrl means the blank page loaded by the offline
            // dialog cannot replace the page to retry.
            if (!url.equals("about:blank"))
                retryUrl = url;

            pageLoading = true;

            showLoadingState();
        }

        /**
         * Clears the loading flag and hands the menu item back to the support helper if the menu
         * exists, then flushes cookies through CookieSyncManager.sync so they persist.
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.g.a(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        /**
         * Records the URI as currentUrl before launching, so a later about:blank navigation
         * replays it. Any exception from startActivity is caught, including a missing handler. The
         * toast shows only for a nonzero resource id, and handleUrlLoad ignores the returned flag.
         */
        private boolean openIntentAction(String action, Uri uri, int noAppStringResourceId) {
            currentUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (noAppStringResourceId != 0) {
                    Toast.makeText(getApplicationContext(), noAppStringResourceId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Works like openIntentAction, but IntentHelper.createIntent builds the intent from the
         * URI and scheme, and every failure shows the same no-app toast.
         */
        private boolean openExternalApp(Uri uri, String scheme) {
            this.currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);

                Website722358.this.startActivity(intent);

                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Returns false to let the WebView load the URI, or true to consume it. The checks run in
         * a fixed order: app links, then dial, sms, mailto, geo, market and the video scheme, then
         * external-handling mode, then the asset and about:blank special cases, and finally a
         * normal in-WebView load. A URI that UriUtils treats as an app link never reaches the
         * scheme checks.
         */
        private boolean handleUrlLoad(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Website722358.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                currentUrl = uri.toString();

                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is first rewritten by UriUtils.toDialUri and then prepared by
                // IntentFactory. It is sent as ACTION_DIAL, which opens the dialer with the number
                // but places no call.
                Uri dialUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);

                openIntentAction("android.intent.action.DIAL", dialUri, R.string.dialer_not_available);
                return true;
            }

            // With externalHandling on, sms and smsto fall through to the external-handling branch
            // below instead.
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);

                openExternalApp(smsUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.prepareUri(uri, 5418);

                openIntentAction(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri mapUri = IntentFactory.prepareUri(uri, 5418);

                openIntentAction(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);

                openIntentAction(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);

                openIntentAction(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // In external-handling mode, web URIs stay in the WebView by returning false. Every
            // other scheme is converted by IntentFactory.toExternalUri and opened outside the
            // WebView. A missing handler only shows a toast, and the load is still consumed.
            if (externalHandling) {
                // These are declared outside the try, so the catch can tell whether conversion to
                // an external URI had already succeeded.
                Uri newUri = null;
                String newUrlString = null;

                try {
                    if (UriUtils.isWebUrl(uri)) {
                        currentUrl = urlString;

                        return false;
                    }

                    newUri = IntentFactory.toExternalUri(uri);
                    newUrlString = newUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), newUrlString);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = newUrlString;

                    return true;
                } catch (Exception ex) {
                    // If newUri exists, the failure came after conversion: the converted URI is
                    // reported, recorded and consumed. Otherwise a toast names the original URI,
                    // and control falls through to record urlString and consume the load.
                    if (UriUtils.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = newUrlString;

                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                }

                currentUrl = urlString;

                return true;
            }

            // The bare asset webkit directory URL is left to the WebView without updating
            // currentUrl.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // An about:blank load is treated as a request to return to currentUrl. Example: after
            // a mailto link sets currentUrl to that mailto URI, a blank navigation sends the
            // mailto URI out again; after an https page, the page reloads instead.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri originalUri = Uri.parse(currentUrl);
                boolean externalUrl = false;

                // Determine if we should handle this external URL
                if (originalUri != null) {
                    String originalScheme = originalUri.getScheme();

                    if ("mivorio".equals(originalScheme) ||
                            "tel".equals(originalScheme) ||
                            "mailto".equals(originalScheme) ||
                            "geo".equals(originalScheme) ||
                            "market".equals(originalScheme) ||
                            "vnd.youtube".equals(originalScheme) ||
                            "sms".equals(originalScheme) ||
                            "smsto".equals(originalScheme)) {
                        externalUrl = true;
                    }
                }

                if (externalUrl) {
                    // Hand the last URL to its external handler again
                    handleUrlLoad(view, originalUri);

                    return true;
                } else {
                    // Load the last URL again
                    view.loadUrl(currentUrl);

                    return true;
                }
            }

            // An ordinary URL is recorded and loaded by the WebView itself.
            currentUrl = urlString;

            return false;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // On the string overload, a null or empty URL is consumed without loading, and
            // currentUrl takes that value.
            if (url == null || url.equals("")) {
                currentUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrlLoad(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and up, the request URL goes straight to handleUrlLoad without the empty
            // check of the string overload.
            Uri uri = request.getUrl();

            return handleUrlLoad(view, uri);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, errorCode, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The newer overload also fires for subresource requests; the retryUrl comparison in
            // showOfflineDialog filters those out.
            showOfflineDialog(view, error.getErrorCode(), request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a database estimated at 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * Has three outcomes. Requests are denied while geolocation is off. They are allowed at
         * once when both location permissions are already granted. Otherwise the prompt is saved
         * in geoCallback and geoOrigin and answered later by the permission flow.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website722358.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website722358.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The third argument false means the WebView does not retain the decision, so
                    // each later prompt is asked again.
                    callback.invoke(origin, true, false);
                } else {
                    // Request the permissions

                    geoCallback = callback;
                    geoOrigin = origin;

                    // When no rationale is needed for either permission, the system request is
                    // made at once. Otherwise an explanation dialog appears: OK makes the request,
                    // and Cancel or backing out denies the saved prompt.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website722358.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website722358.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website722358.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener locationDialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website722358.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };

                        new AlertDialog.Builder(Website722358.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, locationDialogListener)
                                .setNegativeButton(android.R.string.cancel, locationDialogListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a prompt is pending. Access is granted only when at
        // least one result exists and every result is granted; an empty array counts as a denial.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = true;

            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }

            geoCallback.invoke(geoOrigin, granted, false);
            // Clearing the pending prompt keeps a later result for code 1 from invoking the same
            // callback a second time.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means the accent colour is not yet read, so it is looked up once per instance.
        if (accentColor == -1) accentColor = StatsCounter.getAccentColor(this);

        setToolbarTitle(R.string.Website722358_activity_title);

        // CookieSyncManager.getInstance in onPageFinished, onPause and onResume needs this
        // instance, so it must be created first.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients and all settings are applied before any load below, so the first navigation
        // already passes through WebClient.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so each installed package gets its own
        // directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // allow mixed content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // allow third party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin support is switched on only above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an activity that views the URL with its MIME type; if none
        // matches, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFound) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageToLoad = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the check below allows
            // for.
            pageToLoad = intent.getStringExtra("com.mivorio.dev739265.app951308.NAVIGATION_PAGE");
        }

        // If this activity was called with a specific html page, load that. Otherwise, restore the saved state or load the value from resources.
        if (pageToLoad != null && !pageToLoad.equals("") && isWithinAssetFolder("file:///android_asset/Website722358" + pageToLoad)) {
            String url = "file:///android_asset/Website722358" + pageToLoad;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website722358_webview_content));
        }

        // Add content ad
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, linearLayout, AdConfig.AdPlacement.BANNER);
    }

    /**
     * Rejects any URL whose parsed path contains a ".." segment. Example: /a/b.html passes,
     * /a/../b.html returns false, and an empty path passes.
     */
    private static boolean isWithinAssetFolder(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.webview_options_menu, menu);

        // Stored so the page callbacks and refresh handling can reach the item; it stays null
        // until the menu is inflated.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            showLoadingState();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the banner load from onCreate into the same layout once the delayed-ad callback
        // fires.
        super.onDelayedAdLoad();

        // Add content ad
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, linearLayout, AdConfig.AdPlacement.BANNER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    /**
     * Whether up navigation to a parent activity is possible.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    // used for up navigation
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through WebView history first and falls back to the default behaviour
        // only when there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Refresh reloads the current page; its loading state then comes back through
        // onPageStarted and onPageFinished.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The WebView is paused through reflection and cookie syncing is stopped; onResume undoes
        // both, in the same order.
        super.onPause();

        // Pause the WebView
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume the WebView
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes WebView history into the same bundle that onCreate passes to restoreState when no
        // asset page is requested.
        webView.saveState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
        // look up by id.
        setContentView(R.layout.webview_main);
    }
}
