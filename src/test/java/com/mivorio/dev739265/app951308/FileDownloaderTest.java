/*
 * Robolectric tests of the FileDownloader service against a local TestServer. One test runs a
 * whole download and checks its broadcasts; the other covers a missing source, a refused MIME
 * type, a cancel by URL and a cancel with no extras. Each download starts from an intent that
 * carries the source URL and the target path. Broadcasts records the five result actions, so each
 * step checks the order of outcomes as well as their content.
 */
package com.mivorio.dev739265.app951308;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A little over 3 MiB, filled so that each byte depends on its position; a truncated or
     * reordered copy then fails the final comparison.
     */
    private final byte[] body = new byte[3 * 1024 * 1024 + 17];
    private TestServer server;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        server = new TestServer().serve("/episode.mp3", "audio/mpeg", body)
                .serve("/page.html", "text/html; charset=utf-8", "<p/>".getBytes());
        broadcasts = new Broadcasts(context, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent download(String url, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        return intent;
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        File to = new File(context.getCacheDir(), "episode.mp3");
        context.startService(download(server.url("/episode.mp3"), to));
        Host.idle();

        // Exactly two PROGRESS broadcasts come between DOWNLOADING and DOWNLOADED, and the last
        // one reports progress equal to the total.
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED), broadcasts.actions());
        Intent progress = broadcasts.get(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        Intent done = broadcasts.get(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(to.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void reportsErrorsAndCancellation() throws Exception {
        // With no FROM_URI the service reports the invalid-parameters message; the target path
        // here is a directory.
        Intent noSource = new Intent(context, FileDownloader.class);
        noSource.putExtra(FileDownloader.EXTRA_TO_PATH, context.getCacheDir().getAbsolutePath());
        context.startService(noSource);
        Host.idle();
        assertEquals(context.getString(R.string.error_invalid_parameters),
                broadcasts.get(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        broadcasts.clear();
        File page = new File(context.getCacheDir(), "page.html");
        Intent html = download(server.url("/page.html"), page);
        // The page is served as text/html with a charset; it is still refused, and no file is left
        // behind.
        html.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        context.startService(html);
        Host.idle();
        // DOWNLOADING comes before ERROR, so the type is rejected after the download has been
        // announced.
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_ERROR), broadcasts.actions());
        assertFalse(page.exists());

        broadcasts.clear();
        File slow = new File(context.getCacheDir(), "slow.mp3");
        context.startService(download(server.url("/slow.mp3"), slow));
        // Only the main looper runs, so the download thread stays blocked in the request until
        // release.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/slow.mp3"));
        context.startService(cancel);
        // The cancel is handled while the response is held; after release the download sees it and
        // removes the partial file.
        shadowOf(Looper.getMainLooper()).idle();
        server.release.countDown();
        Host.idle();
        // Index 1 is the broadcast right after DOWNLOADING.
        assertEquals(FileDownloader.BROADCAST_CANCELLED, broadcasts.actions().get(1));
        assertFalse(broadcasts.actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(slow.exists());

        // A cancel with no extras cancels whatever runs.
        broadcasts.clear();
        // A cancel with no URL still sends exactly one CANCELLED broadcast.
        context.startService(new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class));
        Host.idle();
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_CANCELLED), broadcasts.actions());

        // The cancelled downloader stopped itself: the next download is a new one and arrives.
        broadcasts.clear();
        context.startService(download(server.url("/episode.mp3"), new File(context.getCacheDir(), "next.mp3")));
        Host.idle();
        assertTrue(broadcasts.actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
    }
}
