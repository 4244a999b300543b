/*
 * Shows one web page in a WebView under a toolbar, loading either a bundled asset page named by
 * the launching intent, the saved history, or a default URL from resources. PageWebViewClient
 * decides for each navigation whether the WebView loads the URL itself or hands it to another app
 * by scheme, shows a retry dialog when a page's host cannot be resolved, and keeps the pageLoading
 * flag that drives the refresh menu item. PageChromeClient answers storage quota requests and
 * geolocation prompts. A geolocation prompt may turn into a runtime permission request whose
 * answer returns through onRequestPermissionsResult via the pending callback fields. Pause and
 * resume forward to the WebView and start or stop cookie syncing.
 */
package com.mivorio.dev739265.app951308;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Website722359 extends MivorioActivity {
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    int accentColor = -1;
    private int unusedState = -1;
    WebView webView;
    private boolean handleIntentsInternally = false;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why each use of it checks for null
     * first.
     */
    MenuItem refreshMenuItem;
    /**
     * Set by PageWebViewClient when a page starts and cleared when it finishes.
     * onCreateOptionsMenu reads it so a menu created in the middle of a load still starts the
     * refresh animation.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Together with pendingGeoOrigin, holds the WebView's geolocation prompt while a permission
     * request or rationale dialog is open. onRequestPermissionsResult answers it and clears both
     * fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are always requested together with request code 1, the code that
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    // Calls the named no-argument WebView method via reflection.
    private void callWebViewMethod(String methodName) {
        // With no WebView the call does nothing. A missing method, a denied access or an exception
        // thrown inside the method are all swallowed, so a failed call is silent.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    // Returns false if any path segment of the URL steps up to a parent folder.
    private static boolean isAssetPageUrl(String url) {
        // getPathSegments returns decoded segments, so an encoded separator becomes a real one.
        // The extra split on slash or backslash catches it: a page of "/a/..%2Fb" yields the
        // segment "../b", which splits into "..", and the method returns false.
        for (String segment : Uri.parse(url).getPathSegments()) {
            for (String part : segment.split("[/\\\\]")) {
                // Trimming means a part such as " .. " is also rejected.
                if ("..".equals(part.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    protected final void startRefreshAnimation() {
        // Before the menu exists there is nothing to animate. onCreateOptionsMenu calls this again
        // if a load is already under way.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.g.b(this.refreshMenuItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website722359_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Reachability is decided by the shared ParentChecker for this activity and the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The accent colour is only looked up while accentColor still holds its initial -1.
        if (this.accentColor == -1) {
            this.accentColor = StatsCounter.getAccentColor(this);
        }
        setToolbarTitle(R.string.Website722359_activity_title);
        // The cookie sync manager must exist before onResume and onPause call getInstance on it.
        CookieSyncManager.createInstance(this);
        // The layout is set through setContentView() before this lookup. The WebView found here is
        // used without a null check in onKeyDown and onSaveInstanceState.
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
        // Geolocation is enabled in the WebView only when geolocationEnabled is true. Otherwise
        // PageChromeClient also denies every prompt.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the app's own package name, so page databases live in
        // this app's private data folder.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are only available from Lollipop, so older
        // devices keep the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The one zoomEnabled flag drives pinch zoom, zoom support, overview mode and wide
        // viewport together. The on-screen zoom buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            // The download is handed to another app by URL and MIME type. If no app takes that
            // type, the URL is opened without a type.
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website722359.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Website722359.this.webView.getContext(), url);
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The NAVIGATION_PAGE extra names a bundled page. It takes priority over any saved
            // WebView state.
            page = intent.getStringExtra("com.mivorio.dev739265.app951308.NAVIGATION_PAGE");
        }
        // With no page extra, saved history is restored after a recreation. On a first start the
        // default URL from resources is loaded.
        if (page == null || page.equals("")) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Website722359_webview_content));
            }
        } else {
            String pageUrl = "file:///android_asset/Website722359" + page;
            // A page that steps up to a parent folder is not loaded. The default URL is shown
            // instead.
            if (isAssetPageUrl(pageUrl)) {
                this.webView.loadUrl(pageUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Website722359_webview_content));
            }
        }
        // The content ad is loaded into the layout's ad container once the WebView is set up.
        // onDelayedAdLoad repeats the same call later.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // Catches up on a load that began before the menu existed, because onPageStarted could not
        // animate a null item.
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through the WebView's history first; only when there is none
        // does the activity handle it.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        // The refresh item is consumed even when there is no WebView to reload.
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    protected void onPause() {
        super.onPause();
        // WebView.onPause is reached by reflection through callWebViewMethod, so a missing method
        // does not crash the pause. Cookie syncing is stopped until onResume restarts it.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasPermission = true;
        // Request code 1 is the code used by PageChromeClient. Any other result, or one arriving
        // with no pending prompt, goes to the superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    // Every requested permission must be granted; one denial denies the page.
                    // An empty result array, as when the request is interrupted, also counts as
                    // denied.
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                        break;
                    }
                }
            } else {
                hasPermission = false;
            }
            // The third argument false tells the WebView not to remember the decision, so the page
            // is asked again on the next prompt. The pending fields are cleared afterwards so a
            // later result cannot answer a prompt that was already settled.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, hasPermission, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the WebView's back/forward history into the same bundle that onCreate passes to
        // restoreState.
        this.webView.saveState(bundle);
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

    private final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is raised to twice the database's estimated size. For example, an estimate
            // of 5 MB allows 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The three cases are: geolocation turned off, so the prompt is denied at once; both
            // location permissions already granted, so it is allowed at once; otherwise a
            // permission request is started and the answer comes later.
            if (!Website722359.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Website722359.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website722359.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // The callback and origin are stored before any dialog or request, because the
                // answer comes back asynchronously in the dialog listeners or in
                // onRequestPermissionsResult.
                Website722359.this.pendingGeoCallback = callback;
                Website722359.this.pendingGeoOrigin = origin;
                // If the system says a rationale should be shown for either permission, the
                // explanation dialog comes first and the system request waits for the positive
                // button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website722359.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Website722359.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Website722359.this.getString(R.string.location_permission_request);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website722359.this);
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The negative button and cancelling both deny. The positive
                                // button asks the system for permission.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Website722359.this.pendingGeoCallback.invoke(Website722359.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website722359.this, Website722359.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Website722359.this.pendingGeoCallback.invoke(Website722359.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // With no rationale needed, the system request is made directly. Its answer
                // reaches onRequestPermissionsResult with request code 1.
                ActivityCompat.requestPermissions(Website722359.this, Website722359.locationPermissions, 1);
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * URL of the most recent page load other than about:blank, set in onPageStarted. It is
         * both the page that showConnectionError matches against and the page that Retry reloads.
         */
        private String lastFailedUrl;
        /**
         * Last URL seen by the navigation logic. When the WebView later navigates to about:blank,
         * handleUrlLoading replays this URL.
         */
        String lastUrl = "";

        private PageWebViewClient() {
        }

        private void showConnectionError(final WebView webView, int errorCode, String failingUrl) {
            // Only a host lookup failure on the page currently being loaded shows the dialog.
            // Subresource failures carry a different URL and are ignored.
            if (errorCode == ERROR_HOST_LOOKUP && this.lastFailedUrl != null && this.lastFailedUrl.equals(failingUrl)) {
                // The error page is replaced with about:blank. onPageStarted skips about:blank, so
                // lastFailedUrl still holds the failed page for Retry.
                webView.loadUrl("about:blank");
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website722359.this);
                dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder.setMessage("Please check your connection and try again.");
                DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (PageWebViewClient.this.lastFailedUrl != null) {
                            webView.loadUrl(PageWebViewClient.this.lastFailedUrl);
                        }
                    }
                };
                dialogBuilder.setPositiveButton("Retry", retryListener);
                dialogBuilder.create().show();
            }
        }

        private boolean openIntentForScheme(Uri uri, String scheme) {
            // The URL is recorded before the attempt, so an about:blank navigation afterwards can
            // replay this scheme. Any failure to start the intent shows a toast and returns false.
            this.lastUrl = uri.toString();
            try {
                Website722359.this.startActivity(IntentHelper.createIntent(uri, scheme));
            } catch (Exception e) {
                Toast.makeText(Website722359.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Follows the shouldOverrideUrlLoading contract: true means the URL was handled here and
         * the WebView does not load it, false lets the WebView load it. App links are checked
         * first, then the fixed schemes in order, then internal handling, and finally the
         * about:blank replay.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // An app link is always consumed, even when opening it fails; the toast then shows the
            // link's display form.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Website722359.this, uri)) {
                    Toast.makeText(Website722359.this.getApplicationContext(), Website722359.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                launchIntent("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // sms and smsto go to another app here only when intents are not handled internally.
            // Otherwise they fall through to the internal branch below.
            if (!Website722359.this.handleIntentsInternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntentForScheme(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In this mode, web URLs are loaded by the WebView. Every other URI is turned into an
            // external URI and opened in another app, and the navigation is always consumed.
            if (Website722359.this.handleIntentsInternally) {
                String externalUrl = null;
                Uri externalUri = null;
                // If IntentFactory.toExternalUri throws, externalUri stays null and the code below
                // reports the original URI. If opening throws anything other than
                // ActivityNotFoundException, externalUri is set and that URI is reported instead.
                resolve:
                {
                    try {
                        if (UriUtils.isWebUrl(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                    } catch (Exception e) {
                        break resolve;
                    }
                    try {
                        try {
                            Context context = view.getContext();
                            IntentHelper.openUrl(context, externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Website722359.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                    }
                }
                // The failure toast names whichever URI is available: the formatted web URL, the
                // converted external URI, or the original URI.
                if (UriUtils.isWebUrl(uri)) {
                    Toast.makeText(Website722359.this.getApplicationContext(), Website722359.this.getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    Toast.makeText(Website722359.this.getApplicationContext(), Website722359.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(Website722359.this.getApplicationContext(), Website722359.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url;
                return true;
            }
            // The WebView's internal webkit asset URL is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean handedToApp = false;
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                        handedToApp = true;
                    }
                }
                if (handedToApp) {
                    // The recursive call goes through the scheme branches above, which set lastUrl
                    // again, so it does not come back to this about:blank branch.
                    handleUrlLoading(view, lastUri);
                    return true;
                }
                view.loadUrl(this.lastUrl);
                return true;
            }
            // Any other URL is remembered and left for the WebView to load.
            this.lastUrl = url;
            return false;
        }

        /**
         * Passing 0 as messageResId shows no toast on failure. lastUrl is recorded before the
         * attempt, for the about:blank replay.
         */
        private boolean launchIntent(String action, Uri uri, int messageResId) {
            this.lastUrl = uri.toString();
            try {
                Website722359.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (messageResId != 0) {
                    Toast.makeText(Website722359.this.getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            // The helper on refreshMenuItem is called only when the menu exists. The cookie sync
            // writes the page's cookies to storage now rather than waiting for the next periodic
            // sync.
            Website722359.this.pageLoading = false;
            if (Website722359.this.refreshMenuItem != null) {
                android.support.v4.view.g.a(Website722359.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the blank page loaded by showConnectionError does not
            // overwrite the URL that Retry needs.
            if (!url.equals("about:blank")) {
                this.lastFailedUrl = url;
            }
            Website722359.this.pageLoading = true;
            Website722359.this.startRefreshAnimation();
        }

        /**
         * Older callback with plain arguments. The request-based overload below passes the same
         * values, so both error paths reach one check.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, errorCode, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showConnectionError(view, error.getErrorCode(), request.getUrl().toString());
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading. lastUrl takes that value as it is.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }
    }
}
