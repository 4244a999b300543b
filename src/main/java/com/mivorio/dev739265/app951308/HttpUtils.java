/*
 * Downloads a URL to a file: openConnection builds a GET with headers and timeouts,
 * hasUnacceptableContentType can veto the reply by MIME type, and download checks for 200, streams
 * the body through copy and deletes the file if the listener cancels.
 */
package com.mivorio.dev739265.app951308;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET helpers: open a connection, check its content type, stream its body into a file, and
 * the byte copy that streams use.
 */
public class HttpUtils {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** Returns true when the download is cancelled and reading must stop. */
        boolean onProgress(long progressBytes);

        /** The number of bytes between two progress reports. */
        int getChunkSize();
    }

    /**
     * Opens a GET connection with the given Accept header (when not null) and timeouts in ms.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        // This only creates the connection; nothing is sent until the response code, a header or
        // the stream is read.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }

    /**
     * True when the reply's MIME type, without its parameters, is one of the unacceptable ones.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
                                                     Collection<String> unacceptableMimeTypes) throws IOException {
        String contentType = connection.getContentType();
        // A reply with no Content-Type header counts as acceptable.
        if (contentType == null) {
            return false;
        }
        // Parameters after ";" are dropped, so "text/html; charset=UTF-8" compares as "text/html",
        // ignoring case.
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the body into the file, reporting progress every chunk and at the end. Returns false,
     * with the file removed, when the listener cancels.
     */
    public static boolean download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // Thrown before the output file is opened, so this method creates no file for a failed
            // reply.
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        // The length is -1 when the server sends none.
        listener.setTotalBytes(connection.getContentLengthLong());
        boolean done;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            done = copy(in, out, listener);
        } finally {
            // Resources in the try close before this finally runs, so the file is already closed
            // when a cancelled download deletes it.
            connection.disconnect();
        }
        if (!done) {
            file.delete();
        }
        return done;
    }

    /**
     * Copies in to out. A listener, when given, hears the total every chunk and at the end, and
     * stops the copy by returning true; the result is then false.
     */
    public static boolean copy(InputStream in, OutputStream out, ProgressListener listener) throws IOException {
        long total = 0;
        // Without a listener nextReport is Long.MAX_VALUE, which total never reaches, so the loop
        // never touches the null listener.
        long nextReport = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
            total += read;
            // Reports fall on the first read that reaches the threshold: with chunk size 10000 and
            // full 8192-byte reads, they come at 16384, then at 32768 (threshold 26384).
            if (total >= nextReport) {
                nextReport = total + listener.getChunkSize();
                if (listener.onProgress(total)) {
                    return false;
                }
            }
        }
        // A final report always follows, even right after a chunk report of the same total, and a
        // cancel there also makes the result false.
        return listener == null || !listener.onProgress(total);
    }
}
