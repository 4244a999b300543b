/*
 * Each test opens the podcast list through Robolectric, drives it by clicks, long presses and menu
 * items, and calls Host.idle() after each action so the services Host runs finish what that action
 * started before anything is asserted. A local TestServer stands in for the episode host, and
 * tests point track 1 at it through the playlist the list's adapter holds. setUp makes every media
 * source report three seconds of audio, mounts external storage, runs AsyncTasks inline and
 * empties the static cache maps. tearDown stops the server and calls the audio service's onDestroy
 * directly, creating the service first if no step did.
 */
package com.mivorio.dev739265.app951308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The episode list and the episode page, started and driven as a user would, with Host as Android. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // Serves 1000 zero bytes typed audio/mpeg at this one path.
        server = new TestServer().serve("/episode-2.mp3", "audio/mpeg", new byte[1000]);
        // What a device's decoder would find in any source: three seconds of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the calling thread, so their results are in place when an
        // action's idle() returns; one test swaps in real threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cache maps are static: each test starts as a new process does.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast36583_cache.dat", null);
    }

    @After
    public void tearDown() {
        server.stop();
        // Host.service creates an instance if none is running, so there is always one to destroy.
        Host.service(AudioService.class).onDestroy();
    }

    private static Podcast36583 openList() {
        Podcast36583 list = Robolectric.buildActivity(Podcast36583.class).setup().get();
        // Idled so the playlist load the list starts has finished and the rows exist before a test
        // reads them.
        Host.idle();
        return list;
    }

    private static ViewGroup rows(Podcast36583 list) {
        // The row views are the children of the recycler's first child, not of the recycler
        // itself.
        return (ViewGroup) ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String row(Podcast36583 list, int index) {
        View row = rows(list).getChildAt(index);
        // The two text lines joined with "|", e.g. "Episode 2|" when the second line is empty.
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + "|"
                + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    private static Playlist playlist(Podcast36583 list) {
        // Changing an item here changes the one the list acts on, which serve() relies on.
        return ((PodcastAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** Points track 1 at the local server, in the playlist the list shows. */
    private String serve(Podcast36583 list) {
        String url = server.url("/episode-2.mp3");
        playlist(list).getItem(1).uri = url;
        return url;
    }

    /** Taps a row and opens the screen the app starts for it. */
    private static Podcast36583_Episode tap(Podcast36583 list, int index) {
        rows(list).getChildAt(index).performClick();
        Host.idle();
        // The click only records the started intent; the episode screen is then built from that
        // intent by hand.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast36583_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast36583_Episode episode = Robolectric.buildActivity(Podcast36583_Episode.class, intent).setup().get();
        Host.idle();
        return episode;
    }

    /** Long-presses a row: the titles of the menu shown, and the entry chosen if one is named. */
    private static List<String> longPress(Podcast36583 list, int index, int choose) {
        assertTrue(rows(list).getChildAt(index).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) menu.getItemAtPosition(i)).getTitle()));
        }
        // choose 0 means look and dismiss; a named entry absent from the menu also dismisses,
        // since indexOf then gives -1.
        int position = choose == 0 ? -1 : titles.indexOf(list.getString(choose));
        if (position >= 0) {
            shadowOf(menu).performItemClick(position);
        } else {
            ShadowDialog.getLatestDialog().dismiss();
        }
        Host.idle();
        return titles;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheShippedEpisodesAndATapOpensOne() {
        Podcast36583 list = openList();
        assertEquals(Arrays.asList("Welcome|", "Episode 2|", "Episode 3|", "Live|"),
                Arrays.asList(row(list, 0), row(list, 1), row(list, 2), row(list, 3)));

        // Set just before opening so the date line can be checked against a known year.
        playlist(list).getItem(1).date = "2001-02-03";
        Podcast36583_Episode episode = tap(list, 1);
        assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 2", text(episode, R.id.title_text));
        // The position is one-based: index 1 of four tracks reads "2 of 4".
        assertEquals("2 of 4", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2001"));
        assertEquals("The second episode.", text(episode, R.id.description_text));
    }

    @Test
    public void playOnAFreshListPlaysTheFirstEpisode() {
        Podcast36583 list = openList();
        list.findViewById(R.id.play).performClick();
        Host.idle();
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Welcome", service.getCurrentItem().title);

        // The list stays bound, so Stop does not end the service and Play plays again.
        list.findViewById(R.id.stop).performClick();
        Host.idle();
        assertFalse(service.isPlaying());
        list.findViewById(R.id.play).performClick();
        Host.idle();
        // Looked up again, which would give a fresh instance had Stop ended the old one.
        service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Welcome", service.getCurrentItem().title);
    }

    @Test
    public void playAndPauseOnTheEpisodePage() {
        Podcast36583_Episode episode = tap(openList(), 0);
        View play = episode.findViewById(R.id.play);
        View pause = episode.findViewById(R.id.pause);
        play.performClick();
        Host.idle();
        AudioService service = Host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlayerState());
        assertEquals("Welcome", service.getCurrentItem().title);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(context.getString(R.string.cache_status_playing), text(episode, R.id.status_text));

        // Moved to another episode, the page shows none of Welcome's playing state; back, it does.
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));
        assertEquals(View.VISIBLE, play.getVisibility());
        assertFalse(text(episode, R.id.status_text).equals(context.getString(R.string.cache_status_playing)));
        // Back on Welcome, the page shows its playing state again, with Pause visible.
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
        assertEquals(View.VISIBLE, pause.getVisibility());

        pause.performClick();
        Host.idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
    }

    @Test
    public void rowMenuDownloadsFromTheServerThenDeletes() {
        Podcast36583 list = openList();
        String url = serve(list);
        // For a track not yet cached, the row menu offers Download and not Delete.
        List<String> titles = longPress(list, 1, R.string.audio_context_menu_download);
        assertTrue(titles.contains(list.getString(R.string.audio_context_menu_download)));
        assertFalse(titles.contains(list.getString(R.string.audio_context_menu_delete)));
        // Exactly one request reached the server, so the file was fetched once.
        assertEquals(1, server.requests.get());
        assertEquals("Episode 2|" + context.getString(R.string.cache_status_downloaded), row(list, 1));
        // The cache maps the URL to a local file path, and that file must exist after the
        // download.
        File file = new File(Host.service(AudioCacheService.class).getFilePath(url));
        assertTrue(file.exists());
        // The episode page for the downloaded track shows its Delete menu entry.
        assertTrue(shadowOf(tap(list, 1)).getOptionsMenu().findItem(R.id.delete).isVisible());

        // Now the menu offers Delete instead of Download, and choosing it removes both the file
        // and the cache record.
        titles = longPress(list, 1, R.string.audio_context_menu_delete);
        assertFalse(titles.contains(list.getString(R.string.audio_context_menu_download)));
        assertFalse(file.exists());
        assertFalse(Host.service(AudioCacheService.class).isCached(url));
    }

    @Test
    public void aDownloadFromTheListKeepsItsStatusAndPositionAfterARestart() throws Exception {
        // The controller is kept so the list can be paused, stopped and destroyed later.
        ActivityController<Podcast36583> controller = Robolectric.buildActivity(Podcast36583.class).setup();
        Host.idle();
        String url = serve(controller.get());
        longPress(controller.get(), 1, R.string.audio_context_menu_download);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Changes are told from saves by the clock: the user moves on after the download's save.
        Thread.sleep(5);
        // A position of 1500, inside the three seconds every source reports.
        cache.setProgress(url, 1500);
        // A new process: the list closes, Android stops the idle cache service, the static maps go.
        controller.pause().stop().destroy();
        // Marks the cache service as stopped; with the list gone no binding remains, so
        // Host.idle() ends it.
        cache.stopSelf();
        Host.idle();
        // Only the shared map is reset, so the new instance can get the status and position back
        // only from what was saved.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        openList();
        AudioCacheService fresh = Host.service(AudioCacheService.class);
        // A different instance shows that the old one was destroyed and a new one created.
        assertNotSame(cache, fresh);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getStatus(url));
        assertEquals(1500, fresh.getProgress(url));
    }

    @Test
    public void stoppingTheListWhileItsSyncsRunLetsThemFinish() throws Exception {
        ActivityController<Podcast36583> controller = Robolectric.buildActivity(Podcast36583.class).setup();
        Host.idle();
        // Each sync runs on a thread of its own and waits for the cache's records until the list
        // has stopped; the stop cancels only the later one.
        List<Thread> workers = new ArrayList<>();
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        // Each AsyncTask now gets a real thread; failures are collected because an uncaught
        // exception on a worker would not fail the test by itself.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.setUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
            workers.add(worker);
            worker.start();
        });
        AudioCacheMap records = AudioCacheService.getCacheMap("audio_cache.dat");
        // Holding the records' monitor keeps both syncs waiting; the loop below waits until each
        // worker is BLOCKED, so the stop happens while both are waiting.
        synchronized (records) {
            for (int i = 0; i < 2; i++) {
                // Two LOADED broadcasts for the shared cache file, each expected to start one
                // sync.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.mivorio.dev739265.app951308.AudioCache.broadcast.LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev739265.app951308.extra.FILENAME", "audio_cache.dat"));
            }
            // Delivers the broadcasts; each sync is handed to the executor above, so two workers
            // are expected.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, workers.size());
            for (Thread worker : workers) {
                while (worker.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(1);
                }
            }
            // Stopped while the lock is still held, so the later sync is cancelled before it can
            // take the lock.
            controller.pause().stop();
        }
        // Joined after the lock is released; an empty failure list means neither worker threw
        // after the stop.
        for (Thread worker : workers) {
            worker.join();
        }
        assertEquals(new ArrayList<Throwable>(), failures);
    }

    @Test
    public void aFailedDownloadsMessageReachesTheList() {
        Podcast36583 list = openList();
        // A path the server was not set up to serve; the download is expected to reject it and the
        // list to show the message as a toast.
        playlist(list).getItem(1).uri = server.url("/missing.mp3");
        longPress(list, 1, R.string.audio_context_menu_download);
        assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareBuildsTheListeningToText() {
        Podcast36583 list = openList();
        // Share from the row menu: the text is "Listening to", the title and the track's uri.
        longPress(list, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 2 https://podcast.example.com/episodes/episode-2.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));

        Podcast36583_Episode episode = tap(list, 0);
        episode.onOptionsItemSelected(shadowOf(episode).getOptionsMenu().findItem(R.id.share));
        // On the episode page the Welcome track's text ends with its file name rather than a URL.
        assertEquals("Listening to Welcome silence.wav",
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadFirstModeDownloadsBeforePlaying() {
        // Stored before the list opens, so the episode page plays in download-then-play mode.
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        Podcast36583 list = openList();
        String url = serve(list);
        Podcast36583_Episode episode = tap(list, 1);
        episode.findViewById(R.id.play).performClick();
        Host.idle();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        AudioService service = Host.service(AudioService.class);
        // One request, a cached file and playback from the cache show that the download came
        // before playing.
        assertEquals(1, server.requests.get());
        assertTrue(cache.isCached(url));
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingCached());
    }

    @Test
    public void optionsMenuStoresRepeatModeAndRefreshRebuildsThePlaylist() {
        Podcast36583 list = openList();
        String[] modes = new String[3];
        int[] ids = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(ids[i])));
            // After each choice, both the stored preference and the playlist's own repeatMode are
            // read.
            modes[i] = context.getSharedPreferences("com.mivorio.dev739265.app951308.SoundBoardActivity", Context.MODE_PRIVATE)
                    .getString("REPEAT_MODE", null) + " " + playlist(list).repeatMode;
        }
        assertEquals(Arrays.asList("ALL_TRACKS ALL_TRACKS", "ONE_TRACK ONE_TRACK", "OFF OFF"), Arrays.asList(modes));

        // The repeat indicator steps from off through one track and all tracks back to off.
        View indicator = new View(list);
        // A bare view with the indicator's id stands in for the real indicator.
        indicator.setId(R.id.indicator_repeat);
        for (int i = 0; i < ids.length; i++) {
            // Three clicks starting from OFF give ONE_TRACK, ALL_TRACKS, then OFF again.
            list.onClick(indicator);
            modes[i] = playlist(list).repeatMode.name();
        }
        assertEquals(Arrays.asList("ONE_TRACK", "ALL_TRACKS", "OFF"), Arrays.asList(modes));

        Playlist before = playlist(list);
        // Renamed only in memory, so a refresh that rebuilds the playlist brings back "Episode 2".
        before.getItem(1).title = "Renamed";
        assertTrue(list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.refresh)));
        Host.idle();
        // Refresh installs a new playlist object, and the manager records its status as SAVED.
        assertNotSame(before, playlist(list));
        assertEquals("Episode 2", playlist(list).getItem(1).title);
        assertEquals(PlaylistLoadStatus.SAVED, Podcast36583_PlaylistManager.readStatus(list));
    }
}
