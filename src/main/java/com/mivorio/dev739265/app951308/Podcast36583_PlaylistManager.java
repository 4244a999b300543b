/*
 * Runs queued playlist jobs on a background worker: it loads a saved playlist file, expands the
 * current playlist with tracks from string-array resources, and saves a playlist to an app-private
 * file. Each job sets a status that is kept both in a field and in a private preferences file, so
 * static helpers such as readStatus and isExpanding can query it from any component. Results go
 * out as local broadcasts that carry the filename, the playlist id or the status name. The loaded
 * or expanded playlist is held in a static field that SAVE and EXPAND read. Cancel requests are
 * handled on the calling thread in onStartCommand, so they reach a job that is already running.
 */
package com.mivorio.dev739265.app951308;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36583_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names below begin with this prefix; the extra keys do not.
     */
    private static final String LOCAL_PREFIX = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.";
    /**
     * The status under the STATUS key is the one value this class writes to this preferences file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager";
    private static final String PlaylistManager_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PlaylistManager_EXTRA_FILENAME = "com.mivorio.dev739265.app951308.PlaylistManager.extra.FILENAME";
    private static final String PlaylistManager_EXTRA_MAX_AGE = "com.mivorio.dev739265.app951308.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PlaylistManager_EXTRA_STATUS = "com.mivorio.dev739265.app951308.PlaylistManager.extra.STATUS";
    private static final String PlaylistManager_EXTRA_PLAYLIST_ID = "com.mivorio.dev739265.app951308.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PlaylistManager_EXTRA_FILES_RES_ID = "com.mivorio.dev739265.app951308.PlaylistManager.extra.FILES_RES_ID";
    private static final String PlaylistManager_EXTRA_TITLES_RES_ID = "com.mivorio.dev739265.app951308.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev739265.app951308.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev739265.app951308.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev739265.app951308.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default max age for LOAD intents that have no MAX_AGE extra: 24 × 60 × 60 × 1000 ms.
     */
    private static final long MILLIS_IN_A_DAY = 86400000L;

    /**
     * Static so the playlist outlives any one service instance; SAVE and EXPAND work on whatever
     * it holds when their intent is handled.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
     * by the worker thread running onHandleIntent.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not reset, so once true it makes every later LOAD or EXPAND
     * in this service instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The reader or writer of the current load or save, kept so that onStartCommand and onDestroy
     * can mark its state as cancelled.
     */
    private volatile Playlist.PlaylistFile playlistSaver;
    /**
     * The builder of the current expansion, kept so that it can be cancelled in the same way.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Podcast36583_PlaylistManager() {
        super("Podcast36583_PlaylistManager");
    }

    /**
     * A MAX_AGE of 0 turns off the freshness check in loadPlaylist, so this intent accepts a file
     * of any age.
     */
    static Intent createLoadIntent(Context context, String name) {
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast36583_PlaylistManager.class);
        i.putExtra(PlaylistManager_EXTRA_FILENAME, name);
        i.putExtra(PlaylistManager_EXTRA_MAX_AGE, 0L);
        return i;
    }

    /**
     * Returns the playlist only when the read ends without cancellation or failure and passes the
     * age check, and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed read
     * leaves the caller's LOADING status in place and returns null.
     */
    private Playlist loadPlaylist(String name, long maxAge) {
        Playlist p = null;
        playlistSaver = new Playlist.PlaylistFile();
        if (playlistSaver != null) {
            try {
                // The timestamp is taken before the read, so age is measured against the start of
                // the read.
                long mod = System.currentTimeMillis();
                playlistSaver.read(this, name);
                if (!playlistSaver.isCancelled() &&
                        playlistSaver.state != Playlist.PlaylistFile.State.FAILED) {
                    // Example: savedAt 1000 and a start time of 5000 give age 4000, which is
                    // accepted with maxAge 0 or 5000 and is stale with maxAge 3000. A negative
                    // age, where savedAt is later than the start time, is stale whenever maxAge is
                    // positive.
                    long age = mod - playlistSaver.savedAt;
                    // Only check for a max age if it's been passed.
                    if (maxAge <= 0 || !(age < 0 || age > maxAge)) {
                        p = new Playlist(playlistSaver, this);
                        setStatus(PlaylistLoadStatus.FRESH);
                        // AudioService is told before the caller stores the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistLoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch comes first because FileNotFoundException is a subclass of
                // IOException; a missing file is reported as NOT_FOUND, not as a load error.
                setStatus(PlaylistLoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Returns the last persisted status, or UNKNOWN if none was ever written. A stored string that
     * is not an enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistLoadStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PlaylistManager_STATUS)) {
                String statString = prefs.getString(PlaylistManager_STATUS, PlaylistLoadStatus.UNKNOWN.name());
                status = PlaylistLoadStatus.valueOf(statString);
            }
        }

        return status;
    }

    public static String getPrefix() {
        return LOCAL_PREFIX;
    }

    /**
     * Lets other classes install the playlist that later SAVE and EXPAND intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the app-private file named filename, replacing its content, and
     * broadcasts PLAYLIST_SAVED with the filename on success. A null playlist, a null or empty
     * filename, or an IOException while opening, writing, flushing or closing gives ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistLoadStatus.SAVING);
            this.playlistSaver = new Playlist.PlaylistFile(playlist);

            if (playlistSaver != null) {
                DataOutputStream writer = null;
                try {
                    // The saver state moves from RUNNING to FINISHED or FAILED, so onDestroy and a
                    // cancel can tell whether a write is in progress.
                    playlistSaver.state = Playlist.PlaylistFile.State.RUNNING;
                    try {
                        writer = new DataOutputStream(
                                new BufferedOutputStream(
                                        openFileOutput(filename, MODE_PRIVATE)));
                        playlistSaver.write(writer);
                        playlistSaver.state = Playlist.PlaylistFile.State.FINISHED;
                    } catch (IOException e) {
                        playlistSaver.state = Playlist.PlaylistFile.State.FAILED;
                        // Rethrown so that the outer catch sets the error status and skips the
                        // success broadcast.
                        throw e;
                    } finally {
                        if (writer != null) {
                            try {
                                // The nested finally closes the stream even when flushing the
                                // buffered bytes throws. An IOException from either call still
                                // reaches the outer catch, even after the state was set to
                                // FINISHED.
                                writer.flush();
                            } finally {
                                writer.close();
                            }
                        }
                    }
                    // Reached only after the stream is closed, so SAVED means every byte was
                    // handed to the file.
                    setStatus(PlaylistLoadStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistLoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field that broadcasts read, then commits the name synchronously to preferences,
     * so readStatus in any component sees it as soon as this returns.
     */
    private void setStatus(PlaylistLoadStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PlaylistManager_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so callers must set the error status
     * first. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            i.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they need no service instance.
     * They report whatever status was committed last, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistLoadStatus status = readStatus(contextWrapper);
        return status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistLoadStatus status = readStatus(contextWrapper);
        return status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onStartCommand or onHandleIntent call, and
        // every broadcast goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown, a pending or running read or write is marked CANCELLED, except while the
        // status is SAVING, so a save in progress keeps its state.
        if (status != PlaylistLoadStatus.SAVING &&
                playlistSaver != null &&
                (playlistSaver.state == Playlist.PlaylistFile.State.PENDING ||
                        playlistSaver.state == Playlist.PlaylistFile.State.RUNNING)) {
            playlistSaver.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        // An unfinished expansion is cancelled as well.
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.PENDING ||
                        playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order. Each
        // branch first sets a working status, then sets an outcome status and sends a broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistLoadStatus.LOADING);
                final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                // A missing MAX_AGE extra falls back to one day; createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE, MILLIS_IN_A_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load, using either the flag or the saver
                    // or expander state set in onStartCommand. It takes priority over a loaded
                    // playlist, which is then neither stored nor broadcast.
                    if (cancelled ||
                            (playlistSaver != null && playlistSaver.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            i.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                            i.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // No playlist and no cancellation: the status sent is STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING after a failed read.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
                        i.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding rebuilds the current playlist with the same id, title and metadata,
                // plus tracks from four string-array resources named by the intent.
                setStatus(PlaylistLoadStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlist_id = playlist.id;
                    Playlist p = null;
                    // A missing resource-id extra defaults to 0, which is not a valid resource id,
                    // so all four extras are needed for getStringArray to succeed.
                    int files_res_id = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
                    int desc_res_id = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tts_res_id = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one does not; in that case
                    // the later save ends with ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point means the playlist is not built.
                    if (cancelled) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] files = r.getStringArray(files_res_id);
                                String[] titles = r.getStringArray(titles_res_id);
                                String[] desc = r.getStringArray(desc_res_id);
                                String[] tracktypes = r.getStringArray(tts_res_id);

                                playlistExpander.author = playlist.author;
                                playlistExpander.image = playlist.image;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;

                                // addTracks and build are chained on the builder; p stays null if
                                // the resources or the builder are unavailable.
                                p = playlistExpander
                                        .addTracks(files, titles, desc, tracktypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrives during building takes priority over the built
                    // playlist, which is then dropped.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (p != null) {
                        // On success, the status becomes EXPANDED before AudioService is told, the
                        // static playlist is replaced, and the save runs only after the expanded
                        // broadcast.
                        setStatus(PlaylistLoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            i.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfter) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistLoadStatus.SAVING);
                // Saves whatever playlist is current when this runs; a null playlist gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(PlaylistManager_EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL acts at once on the job
        // the worker is running instead of waiting behind it. super still queues the CANCEL
        // intent, and onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker thread sees the flag and the state changes through the volatile
                // fields.
                cancelled = true;

                if (playlistSaver != null) {
                    playlistSaver.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
