/*
 * Shapes link URIs for the Website screens' intents; only toExternalUri changes anything.
 */
package com.mivorio.dev739265.app951308;

import android.net.Uri;

/**
 * Prepares the URIs that the Website screens hand to other apps.
 */
public class IntentFactory {

    /**
     * The URI for the intent of a scheme link. The number comes with each scheme; the URI goes on
     * as given.
     */
    public static Uri prepareUri(Uri uri, int key) {
        return uri;
    }

    /**
     * The address to open outside the WebView: the same URI with its scheme in lower case.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
