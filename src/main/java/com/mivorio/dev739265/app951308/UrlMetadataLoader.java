/*
 * Fetches a live stream's status page on a background task, parses the comma-separated body into a
 * TrackMetadata, and gives the listener exactly one outcome: loaded, not found, timeout or error.
 * The stream's scheme and authority pick the server. The item built first carries the URI to every
 * callback, and the song title from the page becomes that item's title.
 */
package com.mivorio.dev739265.app951308;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's server status from the server's 7.html page, whose body is
 * "current listeners,online,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class UrlMetadataLoader extends MetadataTask<String> {
    /**
     * DOTALL lets the body span lines, and the greedy group runs up to the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public UrlMetadataLoader(MetadataLoadListener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... uris) {
        String uri = uris[0];
        AudioItem item = itemFor(uri, null, AudioItem.MediaType.LIVE);
        try {
            Uri stream = Uri.parse(uri);
            String statusUrl = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
            HttpURLConnection connection = HttpUtils.openConnection(statusUrl, "text/html", null, 10000, 10000);
            try {
                // The early returns still reach the finally block, so the connection is
                // disconnected on every path.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    listener.onMetadataNotFound(item);
                    return null;
                }
                Matcher body = BODY.matcher(read(connection.getInputStream()));
                // The limit of 7 keeps any commas in the song title inside the last field. A page
                // with no body tag yields an empty array, which the next check reports as not
                // found.
                String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
                if (fields.length < 7) {
                    listener.onMetadataNotFound(item);
                    return null;
                }
                TrackMetadata metadata = new TrackMetadata();
                // A non-numeric field throws NumberFormatException, and the general catch reports
                // it as a load error.
                metadata.currentListeners = Integer.parseInt(fields[0].trim());
                metadata.online = Integer.parseInt(fields[1].trim());
                metadata.peakListeners = Integer.parseInt(fields[2].trim());
                metadata.maxListeners = Integer.parseInt(fields[3].trim());
                metadata.totalListeners = Integer.parseInt(fields[4].trim());
                metadata.bitrate = Integer.parseInt(fields[5].trim());
                // Unlike the numbers, the title is not trimmed.
                item.title = fields[6];
                listener.onMetadataLoaded(item, metadata);
            } finally {
                connection.disconnect();
            }
        } catch (SocketTimeoutException e) {
            listener.onMetadataLoadTimeout(item);
        } catch (Exception e) {
            listener.onMetadataLoadError(item, e);
        }
        return null;
    }

    /**
     * try-with-resources closes the stream even when the copy fails, and the whole body is decoded
     * as UTF-8.
     */
    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HttpUtils.copy(input, out, null);
            return out.toString("UTF-8");
        }
    }
}
