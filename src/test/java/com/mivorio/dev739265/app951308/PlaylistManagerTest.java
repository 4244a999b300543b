/*
 * Drives the playlist manager service only through start intents and checks the local broadcasts
 * it answers with, using Host to deliver the intents and Host.idle() to run them to the end. The
 * action and extra strings are written out here rather than taken from the service, so they pin
 * the exact names the screens depend on. broadcasts is read for the actions received and the
 * status extra they carry, and is cleared between steps so each assertion sees only that step's
 * answers.
 */
package com.mivorio.dev739265.app951308;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String MANAGER = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.";
    /**
     * Extras use a prefix without the screen's name, unlike the actions, so both spellings are
     * pinned separately.
     */
    private static final String EXTRA = "com.mivorio.dev739265.app951308.PlaylistManager.extra.";
    private static final String LOADED = MANAGER + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = MANAGER + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = MANAGER + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = MANAGER + "broadcast.ERROR";
    private static final String FILE = "Podcast36583_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = new Broadcasts(context, LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);

    /**
     * maxAge 0 leaves the extra out altogether; the stale case below passes 10.
     */
    private void send(String action, long maxAge) {
        Intent intent = new Intent(MANAGER + "action." + action, null, context, Podcast36583_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        if (maxAge > 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        context.startService(intent);
    }

    private String status(String action) {
        return broadcasts.get(action).getStringExtra(EXTRA + "STATUS");
    }

    /** As the podcast screen does on refresh: a bare playlist with its id, expanded from the arrays. */
    private void expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Podcast36583/podcast_playlist_951308_739265_36583";
        // The bare playlist is made current before EXPAND, since the intent carries only resource
        // ids, the file name and the save flag.
        Podcast36583_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, context, Podcast36583_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast36583_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast36583_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast36583_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast36583_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Also writes the file, which is why SAVED is expected right after EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        context.startService(intent);
        Host.idle();
    }

    @Test
    public void loadsExpandsSavesAndCancels() throws Exception {
        assertEquals(true, Playlist.isExpandable(context));
        // No file has been written yet in this test, so the first load reports NOT_FOUND.
        send("LOAD", 0);
        Host.idle();
        assertEquals(Arrays.asList(NOT_LOADED), broadcasts.actions());
        assertEquals("NOT_FOUND", status(NOT_LOADED));

        broadcasts.clear();
        expand();
        assertEquals(Arrays.asList(EXPANDED, SAVED), broadcasts.actions());
        Playlist expanded = Podcast36583_PlaylistManager.getCurrentPlaylist();
        // Four tracks from the arrays: an asset at index 0, a remote file at 1 and a live source
        // at 3.
        assertEquals(4, expanded.size());
        assertEquals("Podcast36583", expanded.folder);
        assertEquals(true, expanded.getItem(0).isAsset());
        assertEquals("https://podcast.example.com/episodes/episode-2.mp3", expanded.getUri(1));
        assertEquals(true, expanded.getItem(3).source.isLive());

        broadcasts.clear();
        // Changed after expanding, so the reload below proves SAVE wrote the current index and the
        // duration.
        expanded.setCurrentIndex(2);
        expanded.getItem(1).duration = 125;
        send("SAVE", 0);
        Host.idle();
        // Cleared so the playlist read back comes from the file, not from memory.
        Podcast36583_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", 0);
        Host.idle();
        assertEquals(Arrays.asList(SAVED, LOADED), broadcasts.actions());
        Playlist loaded = Podcast36583_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(true, loaded.matches(expanded));
        assertEquals(PlaylistLoadStatus.FRESH, Podcast36583_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        broadcasts.clear();
        // Sleeping 20 ms and then loading with a 10 ms maximum age makes the saved file too old:
        // saved at t, read after t+20, limit t+10.
        Thread.sleep(20);
        send("LOAD", 10);
        Host.idle();
        assertEquals("STALE", status(NOT_LOADED));

        broadcasts.clear();
        send("LOAD", 0);
        // Started back to back with no idle between, so the cancel arrives before the load is
        // handled; the only broadcast is the cancellation error.
        context.startService(new Intent(MANAGER + "action.CANCEL", null, context, Podcast36583_PlaylistManager.class));
        Host.idle();
        assertEquals(Arrays.asList(ERROR), broadcasts.actions());
        assertEquals("CANCELLED_LOADING", status(ERROR));
    }

    @Test
    public void badFilesAndArraysAreErrors() throws Exception {
        // A JSON file whose item list is empty; the load is expected to fail with status LOADING.
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"items\": []}".getBytes());
        }
        send("LOAD", 0);
        Host.idle();
        assertEquals("LOADING", status(NOT_LOADED));

        // Two raw ints and nothing after them; this file is expected to give ERROR_LOADING rather
        // than NOT_FOUND.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            out.writeInt(0x504c5354);
            out.writeInt(1);
        }
        send("LOAD", 0);
        Host.idle();
        assertEquals("ERROR_LOADING", status(NOT_LOADED));

        // Any current playlist will do here; the failure is meant to come from the arrays.
        Podcast36583_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast36583/p", "P").build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, context, Podcast36583_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast36583_track_files);
        // Titles are taken from an unrelated array, so expanding is expected to fail.
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.play_mode_values);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast36583_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast36583_track_types);
        // No FILENAME or save flag, so only the expand step runs.
        context.startService(intent);
        Host.idle();
        assertEquals("ERROR_EXPANDING", status(ERROR));
    }
}
