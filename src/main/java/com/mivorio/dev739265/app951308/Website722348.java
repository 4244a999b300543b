/*
 * Shows one WebView screen that opens either a bundled asset page named in the launching intent or
 * a start URL from resources, and sends tapped links to other apps by scheme. onCreate configures
 * the WebView and attaches ChromeWebViewClient, which handles database quota and geolocation
 * prompts, and PageWebViewClient, which handles page lifecycle, load errors and URL routing. The
 * clients share activity state: pageLoading and refreshItem keep the refresh item in step whether
 * the menu or the first page comes first. geoCallback and geoOrigin hold a pending geolocation
 * prompt until onRequestPermissionsResult answers it for request code 1. PageWebViewClient.lastUrl
 * remembers the last routed URL so a later about:blank load can replay it.
 */
package com.mivorio.dev739265.app951308;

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

public class Website722348 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	int accentColor = -1;

	private int initialState = -1;
	
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Left at false, handleUrl sends sms and smsto links through openExternalIntent and never
	 * enters its generic external-scheme branch.
	 */
	private boolean handleExternalSchemes = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * during a load still gets showLoadingIndicator.
	 */
	private boolean pageLoading = false;
	/**
	 * When false, onCreate leaves the WebView's geolocation setting alone and the prompt handler
	 * denies every origin at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomControlsEnabled = true;
	/**
	 * Both permissions are requested together under code 1, which onRequestPermissionsResult
	 * matches in its case 1.
	 */
	private static String[] locationPermissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Holds the WebView's pending geolocation answer while the permission dialog is open; cleared
	 * after the result is delivered so a later code 1 result falls through to super.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name and invokes it. A method missing on
	 * this platform, or one that fails, is silently skipped, and a null webView returns before the
	 * lookup.
	 */
	private void callWebViewMethod(String name) {
		if (webView == null) {
			return;
		}
		
		try {
			Method m = WebView.class.getMethod(name);
			m.invoke(webView);
		} catch (NoSuchMethodException e) { /* No need to handle this exception here */ 
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}
	
	private static boolean hasParentSegment(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return true;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes the refresh item to g.b only once the menu exists; onCreateOptionsMenu calls this
	 * again if a page started loading before the menu was built.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.g.b(refreshItem);
		}		
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website722348_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 marks the accent colour as not yet read.
		if (accentColor == -1) {
			accentColor = StatsCounter.getAccentColor(this);
		}

		setToolbarTitle(R.string.Website722348_activity_title);
		
		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished, because getInstance throws if no instance was created.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebViewClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		
		// Database files go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and per-WebView third-party cookie settings exist only from Lollipop
		// on, so older platforms skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// On-screen zoom buttons are always hidden; when zoom is enabled the page can only be
		// pinch-zoomed.
		webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomControlsEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
		webView.getSettings().setUseWideViewPort(zoomControlsEnabled);
        // Downloads go to any app that can view the URL and MIME type. If none is found, the URL
        // is handed to IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Forward the download to a viewer app
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Uses the MIME type the server reported so the system can pick a matching viewer;
                // the user agent, content disposition and length are not used.
                intent.setDataAndType(Uri.parse(url), mimetype);
                
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException e) {
                	// No app found to open the download
                	IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

		// getStringExtra returns null when the extra is absent, which is why the check below tests
		// for null as well as empty.
		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev739265.app951308.NAVIGATION_PAGE");
		}
		
		final String assetsPage = "file:///android_asset/Website722348";
		if (pageName != null && !pageName.equals("") && !hasParentSegment(assetsPage + pageName)) {
			String url = assetsPage + pageName;
			webView.loadUrl(url);
		} else {
			// After recreation the saved back/forward history is restored; a valid page name in
			// the intent takes priority and reloads that asset page instead.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website722348_webview_content));
			}
		}
		
		// onDelayedAdLoad repeats this same load into the same layout.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}


    @Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);	    	
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle, where onCreate's restoreState reads it back.
        webView.saveState(outState);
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
	protected void onResume() {
		super.onResume();
		
		// Goes through reflection so that a platform whose WebView lacks onResume or onPause just
		// skips the call.
		callWebViewMethod("onResume");
		// Cookie syncing runs only while the activity is in the foreground; onPause stops it
		// again.
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		android.view.MenuInflater inflater=getMenuInflater();
		inflater.inflate((R.menu.webview_options_menu), menu);
		// Kept so PageWebViewClient can change the refresh item when pages start and finish.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
			// A page is loading, need to set progress indicator if menu item is available.
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		// The tap is consumed even when there is no WebView to reload.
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
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// With no pending prompt there is nothing to answer, so the result is passed to
				// the superclass.
				if (geoCallback == null || geoOrigin == null) {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					return;
				}

				// Counts as granted only if there is at least one result and every one is granted.
				// An empty array means denial, and [GRANTED, DENIED] gives false.
				boolean permissionsGranted = false;
				if (grantResults.length > 0) {
					permissionsGranted = true;
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							permissionsGranted = false;
							break;
						}
					}
				}

				// The last argument false tells the WebView not to remember the choice, so the
				// page is asked again next time.
				geoCallback.invoke(geoOrigin, permissionsGranted, false);
				geoCallback = null;
				geoOrigin = null;

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first and leaves the activity only when no earlier page
	    // exists; webView is set in onCreate before any key can arrive.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private final class ChromeWebViewClient extends WebChromeClient {
		@Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the page's estimated size each time the quota is exceeded; an estimate
	        // of 5 MB becomes a 10 MB quota.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website722348.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(Website722348.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// We need to request permissions.
					geoCallback = callback;
					geoOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Website722348.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website722348.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response! After the user sees the explanation, try again to request the permission.
						String message = getString(R.string.location_permission_request);
						
						// OK starts the same code 1 request as the direct path; Cancel denies the
						// origin without requesting.
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                switch (which){
				                    case DialogInterface.BUTTON_POSITIVE:
				                    	ActivityCompat.requestPermissions(Website722348.this, locationPermissions, 1);
				                        break;
				                    case DialogInterface.BUTTON_NEGATIVE:
				                    	geoCallback.invoke(geoOrigin, false, false);
				                        break;
				                }
				            }
				        };
				        
				        // Dismissing the dialog with back or an outside tap counts as a denial.
				        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				        	@Override
				        	public void onCancel(DialogInterface dialog) {
				        		geoCallback.invoke(geoOrigin, false, false);
				        	}
				        };
						
				        AlertDialog.Builder builder = new AlertDialog.Builder(Website722348.this);
				        builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();

						return;
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Website722348.this, locationPermissions, 1);
						
						return;
					}
				} else {
					// Permissions already granted, no need to request them again.
					callback.invoke(origin, true, false);
					return;
				}
			}
			
			callback.invoke(origin, false, false);
		}	    
	}

	private final class PageWebViewClient extends WebViewClient {
		String lastUrl =  "";
		/**
		 * Most recent non-blank URL that started loading; the error dialog appears only for an
		 * error on this URL, and Retry reloads it.
		 */
		private String failingUrl;
		
		private void showConnectionErrorDialog(final WebView view, int errorCode, String url) {
	    	// Only host-lookup failures for the current page URL raise the dialog; other errors,
	    	// and errors for other URLs, are ignored.
	    	if (errorCode == WebViewClient.ERROR_HOST_LOOKUP && failingUrl != null && failingUrl.equals(url)) {
	    		// Load about:blank to stop the failed page before offering a retry.
	    		view.loadUrl("about:blank");

	    		// Retry is the only button, so dismissing the dialog leaves the blank page
	    		// showing.
	    		AlertDialog.Builder builder = new AlertDialog.Builder(Website722348.this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
    			builder.setTitle("No Internet connection");
    			builder.setMessage("Please check your connection and try again.");
    			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (failingUrl != null) {
							view.loadUrl(failingUrl);
						}
					}
				});
    		    
    			builder.create().show();
	    	}
		}
		
		private boolean openExternalIntent(Uri intentUri, String scheme) {
			// Recorded before the launch attempt, so an about:blank replay retries it even after a
			// failure.
			lastUrl = intentUri.toString();
			
	        try {
	        	Intent intent = IntentHelper.createIntent(intentUri, scheme);
		        startActivity(intent);
		        return true;
	        } catch (Exception ex) {
				// Failed to handle link, letting default WebView logic continue.
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
	        } 
		}

		private boolean startIntentWithFallback(String action, Uri address, int fallbackMessage) {
			// Remember the external URI so a following about:blank can open it again.
	        lastUrl = address.toString();

	        try {
	        	Intent intent = new Intent(action, address);
	            startActivity(intent);
	            return true;
	        } catch (Exception ex) {
				// A zero message id suppresses the toast, so the failure passes silently.
				if (fallbackMessage != 0) {
					Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
				}
	            // Failed to handle link, letting default WebView logic continue.
	            return false;
	        } 
		}
		
	    @Override
	    public void onLoadResource(WebView view, String url) {
	
	    }
		
		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) { 
	        // about:blank is skipped so the error dialog, which loads about:blank itself, keeps
	        // the real URL for Retry.
	        if (!url.equals("about:blank")) {
	            failingUrl = url;
	        }
	        
	        // Set before the indicator call so a menu created later in this load sees the flag.
	        pageLoading = true;
            showLoadingIndicator();
	    }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			// Passes the refresh item to g.a, the counterpart of the call in showLoadingIndicator.
			if (refreshItem != null) {
				android.support.v4.view.g.a(refreshItem);
			}

			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    	{
			// Legacy callback; its failingUrl parameter hides the field of the same name, and both
			// overloads go through showConnectionErrorDialog.
			showConnectionErrorDialog(view, errorCode, failingUrl);
    	}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			// This overload also reports errors for subresources; the URL match in
			// showConnectionErrorDialog keeps those from raising the dialog.
			showConnectionErrorDialog(view, error.getErrorCode(), request.getUrl().toString());
		}

		@Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url)  {
	        // Handle other URLs normally.
	        return super.shouldInterceptRequest(view, url);
	    }

		@Override
	    @TargetApi(Build.VERSION_CODES.N)
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	        return handleUrl(view, request.getUrl());
	    }

	    @Override
	    @SuppressWarnings("deprecation")
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // A null or empty URL is consumed and recorded, so the WebView does not load it.
	        if (url == null || url.equals("")) {
	        	lastUrl = url;
	            return true;
	        }
	        
	        return handleUrl(view, Uri.parse(url));
	    }
	    
	    /**
	     * Returns true when the link was handled outside the WebView and false to let the WebView
	     * load it. App links, tel, mailto, geo, market and vnd.youtube are checked before the
	     * generic external branch, so they keep their own intents even when handleExternalSchemes
	     * is true.
	     */
	    private boolean handleUrl(WebView view, Uri address) {
	        String scheme = address.getScheme();
	        String url = address.toString();

	    	if (UriUtils.isAppLink(address)) {
	    		// The web page tried to open an in-app link.
	    		if (!IntentHelper.openAppLink(Website722348.this, address)) {
	    			// Failed to handle link, showing Toast.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(address)), Toast.LENGTH_SHORT).show();
	    		}

	    		// Recorded whether or not the app link opened.
	    		lastUrl = address.toString();
	    		return true;
	    	} else if ("tel".equals(scheme)) {
	    		// Telephone link, forward to dialer.
    			startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(address), 5432), R.string.dialer_not_available);
	    		return true;
	    	} else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
    			openExternalIntent(IntentFactory.prepareUri(address, 5432), scheme);
	    		return true;
	    	} else if ("mailto".equals(scheme)) {
    			startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(address, 5418), R.string.no_email_clients_configured);
	    		return true;
	    	} else if ("geo".equals(scheme)) {
    			startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(address, 5418), R.string.no_app_found_to_open_map_location);
	    		return true;
	    	} else if ("market".equals(scheme)) {
    			startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(address, 5432), R.string.no_app_found_to_open_market_link);
	    		return true;
	    	} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(address, 5383), R.string.no_app_found_to_open_url);
				return true;
	    	} else if (handleExternalSchemes) {
		        Uri uri = null;
		        String uriString = null;

		        try {
		        	// Even in external mode, web URLs still load inside the WebView.
		        	if (UriUtils.isWebUrl(address)) {
		        		// Load inside the web view.
		        		lastUrl = url;
		        		return false;
		        	}
		        	
			        // Other schemes are converted and opened outside; a missing app gives a toast
			        // but the link is still consumed.
			        uri = IntentFactory.toExternalUri(address);
			        uriString = uri.toString();

		        	// Open the URL outside the web view.
		        	try {
			            IntentHelper.openUrl(view.getContext(), uriString);
			        } catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			        }

		        	lastUrl = uriString;
		        	return true;
	        	} catch (Exception ex) {
	        		// Failed to handle link, letting default WebView logic continue.
	        		if (UriUtils.isWebUrl(address)) {
	        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(address))), Toast.LENGTH_SHORT).show();
	        			lastUrl = url;
			        	return true;
	        		} else {
		        		if (uri != null) {
		        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				        	lastUrl = uriString;
				        	return true;
		        		}
	        		}	        		
	        	}
	        	
	        	lastUrl = url;
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(address)), Toast.LENGTH_SHORT).show();
				return true;
	    	} else if ("file:///android_asset/webkit/".equals(url)) {
	        	// Ignore, WebKit tries to open this file
	        	return false;
	        } else if ("about:blank".equalsIgnoreCase(url)) {
	        	// Check if the last URL was an external one and open it again.
	        	Uri lastUri = Uri.parse(lastUrl);
	        	boolean didExternalScheme = false;
	        	
	        	if (lastUri != null) {
	        		String lastScheme = lastUri.getScheme();
		        	
		        	if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
		        			|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
		        			|| "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
		        		// Load the URL again with system.
		        		didExternalScheme = true; 	
		        	}
	        	}
	        	
	        	if (didExternalScheme) {
	        		handleUrl(view, lastUri);
	        	} else {
	        		view.loadUrl(lastUrl);
	        	}
	        	
	        	return true;
			} else {
	        	// Load URL inside of web view.
	        	lastUrl = url;
	        	return false;
			} 
	    }
	}
}
