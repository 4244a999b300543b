/*
 * Tests the five Website screens' WebView wiring. Each test takes the WebViewClient,
 * WebChromeClient or DownloadListener from Robolectric's ShadowWebView and calls their callbacks
 * directly, as a real WebView would. It then checks the intents the screen started, the toast, the
 * dialog or the loaded URL. Each activity is built fresh with setup(), and the shadows record what
 * the screen did.
 */
package com.mivorio.dev739265.app951308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class WebsiteTest {

    private static final String ASSETS = "file:///android_asset/";

    /**
     * All five screens are expected to hold their WebView under this same id.
     */
    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void eachWebsiteLoadsItsShippedPage() throws Exception {
        Class<?>[] screens = {Website722348.class, Website722352.class, Website722356.class, Website722358.class, Website722359.class};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            String name = screens[i].getSimpleName();
            // Titles follow the array order, so Website722348 is Web page 1 and Website722359 is
            // Web page 5.
            assertEquals("Web page " + (i + 1), screen.getActionBar().getTitle().toString());
            assertEquals(ASSETS + name + "/index.html", shadowOf(webView(screen)).getLastLoadedUrl());
            // Opening the asset throws when it is missing, so this also proves each page ships.
            screen.getAssets().open(name + "/index.html").close();
        }
    }

    @Test
    public void schemeLinksStartTheirIntentsOrShowTheFallbackToast() {
        Website722356 screen = Robolectric.buildActivity(Website722356.class).setup().get();
        // Each row holds the link, the action and data expected in the started intent, and the
        // toast expected when no app can take it; tel:+1-555-0100 is expected as tel:%2B15550100,
        // with the dashes dropped and the plus encoded.
        String[][] links = {
            {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:%2B15550100", "No dialer available"},
            {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com", "No email app is set up"},
            {"geo:0,0?q=Greenwich", Intent.ACTION_VIEW, "geo:0,0?q=Greenwich", "No app found to open the map location"},
            {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app found to open the store link"},
            {"sms:+15550100", Intent.ACTION_SENDTO, "sms:+15550100", "No app found to open the link"},
            {"vnd.youtube:example", Intent.ACTION_VIEW, "vnd.youtube:example", "No app found to open the link"},
        };
        for (String[] link : links) {
            // true means the screen took the link, so the WebView does not load it.
            assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), link[0]));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }

        // From here on, startActivity throws ActivityNotFoundException for intents no app
        // resolves, and the screen answers with the fourth column's toast.
        shadowOf(screen.getApplication()).checkActivities(true);
        for (String[] link : links) {
            assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), link[0]));
            assertEquals(link[3], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void appLinkOpensTheNamedScreenWithItsPage() {
        Website722348 screen = Robolectric.buildActivity(Website722348.class).setup().get();
        // The host names a screen class and the path names a page in that screen's asset folder.
        assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "mivorio://Website722352/about.html"));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Website722352.class.getName(), opened.getComponent().getClassName());
        Activity named = Robolectric.buildActivity(Website722352.class, opened).setup().get();
        assertEquals(ASSETS + "Website722352/about.html", shadowOf(webView(named)).getLastLoadedUrl());

        // A path that steps out of the screen's asset folder gives its default page.
        client(screen).shouldOverrideUrlLoading(webView(screen), "mivorio://Website722359/../Website722352/about.html");
        named = Robolectric.buildActivity(Website722359.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(ASSETS + "Website722359/index.html", shadowOf(webView(named)).getLastLoadedUrl());

        // An unknown screen starts nothing, and the toast shows the link with %20 decoded to a
        // space.
        assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "mivorio://Nowhere/a%20page.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Failed to open mivorio://Nowhere/a page.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsAndBackStepsThroughHistory() {
        Website722352 screen = Robolectric.buildActivity(Website722352.class).setup().get();
        ShadowWebView web = shadowOf(webView(screen));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(1, web.getReloadInvocations());

        web.pushEntryToHistory(ASSETS + "Website722352/index.html");
        web.pushEntryToHistory(ASSETS + "Website722352/about.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        // The second press is expected not to reach goBack, as only one history entry is left
        // after the first.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void hostLookupErrorOnThePageShowsTheDialogAndRetryLoadsItAgain() {
        Website722358 screen = Robolectric.buildActivity(Website722358.class).setup().get();
        WebView view = webView(screen);
        String page = "https://example.com/";
        // onPageStarted tells the client which page is loading; an error for a resource on that
        // page, here logo.png, is expected to show no dialog.
        client(screen).onPageStarted(view, page, null);
        client(screen).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", page + "logo.png");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An error for the page itself swaps in about:blank, and the dialog is expected once that
        // blank page starts.
        client(screen).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", page);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        client(screen).onPageStarted(view, "about:blank", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry runs through the main looper, so it is idled before the reloaded URL is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void downloadIsHandedToAViewer() {
        Website722359 screen = Robolectric.buildActivity(Website722359.class).setup().get();
        // The arguments are the url, user agent, content disposition, MIME type and length; the
        // viewer intent is expected to carry the url and the MIME type.
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart("https://example.com/menu.pdf", "agent", "attachment", "application/pdf", 100);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://example.com/menu.pdf", viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void geolocationPromptIsRefusedWhileGeolocationIsOff() {
        Website722348 screen = Robolectric.buildActivity(Website722348.class).setup().get();
        // The lambda cannot assign locals, so it stores the origin and the allow flag here; the
        // checks require the callback to have run before the prompt call returns.
        Object[] answer = new Object[2];
        shadowOf(webView(screen)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> {
            answer[0] = origin;
            answer[1] = allow;
        });
        assertEquals("https://example.com", answer[0]);
        assertFalse((Boolean) answer[1]);
    }
}
