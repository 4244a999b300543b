/*
 * Robolectric tests of AudioCacheService against a local TestServer. They cover a download and its
 * repeats and overwrites, refused and cancelled downloads, merging an older cache file, saving and
 * reloading progress, and a download that ends after the cache file has changed. Each test binds
 * through bindService, which selects the cache files and clears the recorders. The tests then
 * drive the service by direct calls or by started intents, and wait on Host.idle before they check
 * anything. Statuses are read from STATUS_CHANGE broadcasts and other outcomes from Broadcasts,
 * and the static cache maps are reset before each test.
 */
package com.mivorio.dev739265.app951308;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev739265.app951308.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's intent actions, broadcasts and extras; the tests add a suffix such
     * as DOWNLOAD or FROM_URI.
     */
    private static final String ACTION = "com.mivorio.dev739265.app951308.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.dev739265.app951308.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev739265.app951308.extra.";
    private static final String CACHE = "audio_cache.dat";
    private static final String OLD_CACHE = "Podcast36583_cache.dat";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 64 KiB and 3 bytes, filled so that each byte depends on its position; a truncated or
     * reordered copy then fails assertArrayEquals.
     */
    private final byte[] body = new byte[64 * 1024 + 3];
    private final List<String> statuses = new ArrayList<>();
    private TestServer server;
    private Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) {
            // The cast wraps, so at i = 37 the value 259 is stored as 3.
            body[i] = (byte) (i * 7);
        }
        server = new TestServer().serve("/episode.mp3", "audio/mpeg", body);
        // FileDeleteTask's work runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The registered maps are static: each test starts as a new process does.
        for (String name : new String[]{CACHE, OLD_CACHE, "other.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        // The STATUS of every STATUS_CHANGE broadcast, in order.
        IntentFilter filter = new IntentFilter(BROADCAST + "STATUS_CHANGE");
        // The filter has to list DEFAULT to match broadcasts sent with that category, because an
        // intent carrying a category the filter lacks is not delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the STATUS extra is recorded as null, which would also show
                // up in the list comparisons.
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        broadcasts = new Broadcasts(context, BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", AudioCacheService.BROADCAST_SAVED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts and binds the service and picks its cache files, as Podcast36583_Episode does. */
    private AudioCacheService bindService() {
        // The same intent is used to start and to bind, so the service keeps running as a started
        // service whatever happens to the binding.
        Intent start = new Intent(ACTION + "START", null, context, AudioCacheService.class);
        context.startService(start);
        context.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service is reached through the binder's serviceReference; the cast fails if
                // some other binder is returned.
                service = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
                // The new file is selected first, so that merging OLD_CACHE adds its entries to
                // that map; the merge test then finds the old file deleted.
                service.selectCacheFile(CACHE);
                service.mergeAndDeleteCache(OLD_CACHE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback runs on the main looper, so the service field stays null until
        // this idle.
        Host.idle();
        // Events from binding and merging are dropped here, so each test sees only what it causes
        // itself.
        broadcasts.clear();
        statuses.clear();
        return service;
    }

    @Test
    public void downloadsOnceThenDeletes() throws Exception {
        AudioCacheService service = bindService();
        String url = server.url("/episode.mp3");
        assertTrue(service.downloadFile(url, false));
        Host.idle();
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
        assertTrue(service.isCached(url));
        File file = new File(service.getFilePath(url));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // A fresh download passes through exactly these three statuses, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(url, broadcasts.get(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the file and leaves the foreground again.
        assertTrue(service.downloadFile(url, false));
        Host.idle();
        assertEquals(file.getPath(), broadcasts.get(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(url));
        assertEquals(1, server.requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE fetches afresh, and the old file goes first.
        context.startService(new Intent(ACTION + "DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true));
        Host.idle();
        assertEquals(2, server.requests.get());
        assertEquals(file.getPath(), broadcasts.get(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.isCached(url));

        // So is a file left on disk without its flag, as the list's sync leaves one.
        service.setDownloadFlag(url, false);
        Files.write(file.toPath(), new byte[]{1});
        context.startService(new Intent(ACTION + "DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true));
        Host.idle();
        assertEquals(3, server.requests.get());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // The screens' unbound fallback: the DELETE intent.
        broadcasts.clear();
        statuses.clear();
        context.startService(new Intent(ACTION + "DELETE", null, context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        Host.idle();
        assertFalse(file.exists());
        assertEquals(url, broadcasts.get(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isCached(url));
        assertEquals(Arrays.asList("READY"), statuses);
    }

    @Test
    public void refusesADownloadWithNoConnection() {
        AudioCacheService service = bindService();
        // A Wi-Fi network in the DISCONNECTED state makes downloadFile return false before any
        // request, so the status stays NONE.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String url = server.url("/episode.mp3");
        assertFalse(service.downloadFile(url, false));
        Host.idle();
        assertEquals(CacheStatus.NONE, service.getStatus(url));
        assertEquals(0, server.requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsADownloadInProgress() throws Exception {
        AudioCacheService service = bindService();
        // The server holds the response for this path until release is counted down; the server is
        // told to serve only /episode.mp3.
        String url = server.url("/slow.mp3");
        assertTrue(service.downloadFile(url, false));
        // Only the main looper is idled, not Host, so the download thread stays blocked inside the
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(url));
        // The cancel is handled while the response is still held. Releasing it afterwards lets the
        // thread wake up, find itself cancelled, and end in CANCELLED without caching the file.
        service.cancelDownload(url);
        shadowOf(Looper.getMainLooper()).idle();
        server.release.countDown();
        Host.idle();
        assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergesTheOldCacheAndReloadsSavedProgress() throws Exception {
        String old = server.url("/old.mp3");
        // The old map is written to disk before binding, so the merge in bindService finds it.
        AudioCacheMap oldMap = new AudioCacheMap(null);
        oldMap.setProgressAndStatus(old, 5000, CacheStatus.PAUSED);
        oldMap.writeFile(context, OLD_CACHE);
        AudioCacheService service = bindService();
        assertEquals(CacheStatus.PAUSED, service.getStatus(old));
        assertEquals(5000, service.getProgress(old));
        assertFalse(context.getFileStreamPath(OLD_CACHE).exists());

        String url = server.url("/episode.mp3");
        service.setProgressAndStatus(url, 42000, CacheStatus.STOPPED);
        // The SAVED broadcast names the file that was written, which is the selected CACHE and not
        // OLD_CACHE.
        AudioCacheService.requestSaveCache(context, service);
        Host.idle();
        assertEquals(CACHE, broadcasts.get(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // A new process: the old instance ends, its maps are gone, and a new one reads the file.
        service.onDestroy();
        // Clearing the static map forces the new instance to read CACHE from disk instead of
        // reusing the old map.
        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectCacheFile(CACHE);
        Host.idle();
        assertEquals(CacheStatus.STOPPED, fresh.getStatus(url));
        assertEquals(42000, fresh.getProgress(url));
        // Both the merged entry and the newly set entry survive the save and the reload.
        assertEquals(CacheStatus.PAUSED, fresh.getStatus(old));
        assertEquals(5000, fresh.getProgress(old));
    }

    @Test
    public void recordsADownloadForAnotherCacheFileInThatFile() throws Exception {
        AudioCacheService service = bindService();
        String url = server.url("/episode.mp3");
        assertTrue(service.downloadFile(url, false));
        // The cache file changes before the download ends.
        service.selectCacheFile("other.dat");
        Host.idle();
        assertEquals(url, broadcasts.get(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // isCached looks in the map now selected, other.dat, so the finished download is not found
        // there.
        assertFalse(service.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The download was recorded in audio_cache.dat on disk. Clearing the static map makes the
        // reselect load it, which shows that it was written to the file selected when the download
        // began.
        AudioCacheService.putCacheMap(CACHE, null);
        service.selectCacheFile(CACHE);
        Host.idle();
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
    }
}
