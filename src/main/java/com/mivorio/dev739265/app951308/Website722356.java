/*
 * Shows web content in a WebView toolbar activity and sends links the page cannot handle itself to
 * other apps. onCreate configures the WebView, then loads a bundled asset page named by an intent
 * extra, the saved WebView state, or a default URL string resource, in that order of preference.
 * PageClient keeps the loading flag that drives the refresh menu item and the last started URL
 * used by the retry dialog, and its handleUrlOverride decides which navigations stay inside the
 * WebView. ChromeClient and onRequestPermissionsResult share geoCallback and geoOrigin to finish a
 * geolocation prompt after the runtime permission request returns.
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
import java.lang.reflect.Method;

public class Website722356 extends MivorioActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * finish a pending geolocation prompt.
     */
    private static final int REQUEST_LOCATION = 1;

    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION,
                                                android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Assigned in onCreate; callWebViewMethod checks for null, but the back key and save-state
     * handlers assume it is set.
     */
    WebView webView;
    int accentColor = -1;
    /**
     * Null until onCreateOptionsMenu runs, so the refresh helpers and onPageFinished check it
     * first.
     */
    MenuItem refreshItem;
    private int lastState = -1;
    /**
     * In the shown code externalLinks and geolocationEnabled keep false and zoomEnabled keeps
     * true; loading is set by PageClient and read when the menu is created.
     */
    private boolean externalLinks = false, loading = false, geolocationEnabled = false, zoomEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Holds a geolocation prompt while the permission request or rationale dialog is open; set in
     * ChromeClient and cleared after a result in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Returns true when the decoded path of the given URL has no parent directory steps.
    private static boolean hasNoParentSteps(String url) {
        // Uri.getPath decodes percent escapes, so an encoded "..", like "/a/%2E%2E/b.html", is
        // caught as well; a URL with no path returns false.
        String path = Uri.parse(url.replaceAll("[\\t\\n\\r]", "")).getPath();
        if (path == null) {
            return false;
        }
        // Splits on both slash kinds, so "/a/../b" and "/a\..\b" each yield a ".." segment and
        // return false.
        for (String part : path.replaceAll("[\\t\\n\\r]", "").split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    // Invokes a no-argument WebView method by name, ignoring any failure.
    private void callWebViewMethod(String name) {
        // Called with "onPause" and "onResume" so the WebView's method of the same name runs
        // alongside the activity's; a missing method is simply skipped.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Called when a page starts loading and again when the menu is created mid-load; does nothing
     * before the menu exists.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website722356_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is asked of the shared checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        // -1 marks "not yet resolved", so the accent colour lookup runs only once.
        if (accentColor == -1) {
            accentColor = StatsCounter.getAccentColor(this);
        }

        setToolbarTitle(R.string.Website722356_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new Website722356.ChromeClient());

        // With the flag false, geolocation stays off here and ChromeClient denies every prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new Website722356.PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control only exist from Lollipop on, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All five zoom and viewport settings follow the single zoomEnabled flag; the on-screen
        // zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads open in an app that views the MIME type; if none exists, the URL is handed to
        // IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        final Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev739265.app951308.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")
                && hasNoParentSteps("file:///android_asset/Website722356" + page)) {
            String url = "file:///android_asset/Website722356" + page;
            webView.loadUrl(url);
        } else if (savedBundle != null) {
            webView.restoreState(savedBundle);
        } else {
            webView.loadUrl(getString(R.string.Website722356_webview_content));
        }

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A page may have begun loading before the menu was inflated, so the loading flag replays
        // the refresh state.
        if (loading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and only leaves the activity when there is
        // none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reload runs only once the WebView exists, yet the item is reported as handled
                // either way.
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, leaves this false and
        // the prompt is denied.
        boolean allPermissionsGranted = false;
        switch (requestCode) {
            case REQUEST_LOCATION:
                if (geoCallback != null && geoOrigin != null) {
                    // Every returned result must be granted; for example, fine denied and coarse
                    // granted gives false.
                    if (grantResults.length > 0) {
                        allPermissionsGranted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allPermissionsGranted = false;
                                break;
                            }
                        }
                    }

                    // The final argument false means WebView does not keep the decision, so the
                    // origin is asked again on a later request.
                    geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
            // A location result with no pending prompt falls through to the superclass, because
            // the case has no break.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The history stored here is what onCreate restores when it is recreated without a page
        // extra.
        webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted for the origin to be
                // allowed at once.
                if (ContextCompat.checkSelfPermission(Website722356.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website722356.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Kept so onRequestPermissionsResult or the dialog listeners can answer the prompt
                // later.
                geoCallback = callback;
                geoOrigin = origin;

                // If no rationale is due for either permission, the system dialog is shown
                // directly with no explanation first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website722356.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Website722356.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Website722356.this, locationPermissions, REQUEST_LOCATION);
                    return;
                }

                // Otherwise a rationale dialog comes first: OK starts the permission request,
                // while Cancel or dismissing the dialog denies the origin.
                String message = getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website722356.this, locationPermissions, REQUEST_LOCATION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false,  false);
                    }
                };
                new AlertDialog.Builder(Website722356.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    private final class PageClient extends WebViewClient {

        /**
         * lastUrl is the last page WebView started loading, skipping about:blank, while currentUrl
         * is the last target handleUrlOverride or the launch helpers recorded.
         */
        private String lastUrl;
        String currentUrl = "";

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the flag read by onCreateOptionsMenu and flushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.g.a(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Skipping about:blank keeps lastUrl on the failed page after handleLoadError blanks
            // the view, so Retry reloads the right URL.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            loading = true;

            startRefreshing();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleLoadError(webView, errorCode, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            // The request-based overload routes to the same handler as the older one.
            handleLoadError(webView, error.getErrorCode(), request.getUrl().toString());
        }

        // Shows a retry dialog when the last started page failed on host lookup.
        private void handleLoadError(final WebView webView, int errorCode, final String failingUrl) {
            // Only a host-lookup failure of the main page counts; failed sub-resources have other
            // URLs and are ignored.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP &&
                    lastUrl != null && lastUrl.equals(failingUrl)) {
                // Replaces the WebView's own error page with a blank one before the dialog
                // appears.
                webView.loadUrl("about:blank");

                AlertDialog.Builder noConnectionDialogBuilder = new AlertDialog.Builder(Website722356.this);
                noConnectionDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                noConnectionDialogBuilder.setTitle("No Internet connection");
                noConnectionDialogBuilder.setMessage("Please check your connection and try again.");
                noConnectionDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (lastUrl != null) {
                            webView.loadUrl(lastUrl);
                        }
                    }
                });
                AlertDialog noConnectionDialog = noConnectionDialogBuilder.create();
                noConnectionDialog.show();
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrlOverride(webView, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is swallowed: it is recorded and WebView is told the load was
            // handled.
            if ((url == null) || (url.equals(""))) {
                currentUrl = url;
                return true;
            }

            return handleUrlOverride(webView, Uri.parse(url));
        }

        private boolean handleUrlOverride(final WebView webView, Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            // Returning true means WebView does not load the URL itself and false lets it load;
            // branches are tried in order, app links first.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Website722356.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Dial links are always passed to the dialer, whatever the externalLinks setting
                // is.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // With externalLinks on, sms and smsto skip this branch and fall through to the
                // external-link branch.
                launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalLinks) {
                Uri safeUri = null;
                String externalUrl = null;
                try {
                    // Even in external-link mode, web URLs stay inside the WebView.
                    if (UriUtils.isWebUrl(uri)) {
                        currentUrl = urlString;
                        return false;
                    }
                    // Any exception from conversion or opening lands in the catch below, which
                    // picks the URL to show from how far it got.
                    safeUri = IntentFactory.toExternalUri(uri);
                    externalUrl = safeUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = externalUrl;
                    return true;
                }
                catch (Exception exc) {
                    // The failure toast shows the original URL if it is a web URL, the converted URL
                    // if conversion succeeded, and otherwise the original.
                    if (UriUtils.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        currentUrl = urlString;
                    } else if (safeUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(safeUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        currentUrl = urlString;
                    }
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(urlString)) {
                // The bundled webkit asset folder always loads in the WebView.
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString)) {
                boolean handleNavigation = false;
                // An about:blank navigation is read against the previous target, for example a
                // blank page that follows a tel link.
                final Uri lastUri = Uri.parse(currentUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // These schemes are the ones the branches above send to other apps, plus the
                    // "mivorio" scheme.
                    handleNavigation =
                            "mivorio".equals(lastScheme) ||
                                    "tel".equals(lastScheme) ||
                                    "mailto".equals(lastScheme) ||
                                    "geo".equals(lastScheme) ||
                                    "market".equals(lastScheme) ||
                                    "vnd.youtube".equals(lastScheme) ||
                                    "sms".equals(lastScheme) ||
                                    "smsto".equals(lastScheme);
                }
                // The earlier app-bound URI is dispatched again instead of showing a blank page.
                if (handleNavigation) {
                    handleUrlOverride(webView, lastUri);
                    return true;
                } else {
                    // Otherwise the previous in-WebView target is reloaded, so the view does not
                    // stay blank.
                    webView.loadUrl(currentUrl);
                    return true;
                }
            }
            else {
                // Any other URL loads in the WebView and becomes the current target.
                currentUrl = urlString;
                return false;
            }
        }

        private boolean launchExternalIntent(final Uri uri, String scheme) {
            boolean succeeded;
            // Recorded before launching, so a later about:blank can resend this URI even if the
            // launch failed.
            this.currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                succeeded = true;
            } catch (Exception exception) {
                succeeded = false;
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return succeeded;
        }

        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            boolean succeeded;
            // Set before the launch for the same about:blank handling as in launchExternalIntent.
            this.currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                succeeded = true;
            } catch (Exception exception) {
                succeeded = false;
                // A message id of 0 means the failure passes silently without a toast.
                if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return succeeded;
        }

    }
}
