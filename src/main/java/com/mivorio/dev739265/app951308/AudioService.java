/*
 * Owns one MediaPlayer at a time for the current track of a Playlist. playTrack releases the old
 * player, builds a new one, picks its data source and prepares it asynchronously, and onPrepared
 * starts it. Callbacks from a replaced player are ignored by comparing it with the field. Every
 * state change goes through setState, which copies the state into the playlist and broadcasts it,
 * and while playing a Runnable broadcasts the position every second. A PLAY that arrives with no
 * playlist can wait in pendingPlay until the static onPlaylistLoaded hook hands the loaded
 * playlist to the running instance.
 */
package com.mivorio.dev739265.app951308;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist with MediaPlayer. The screens bind to it and call it directly, and start it
 * with the audio.action intents; it tells them about every change through LocalBroadcastManager.
 * Everything runs on the main thread; the playlist manager's hooks are posted there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names travel in STATE_CHANGED and are read back with valueOf. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev739265.app951308.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Every broadcast gets CATEGORY_DEFAULT from broadcast(), so receivers' filters must list it.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The shared cache file of the podcast screens. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The period of positionUpdater while the state is Playing.
     */
    private static final long POSITION_INTERVAL_MS = 1000;

    /** The created instance, for the playlist manager's static hooks. */
    private static volatile AudioService running;

    /** Who drives the player; the podcast screens claim it with 2. */
    public int playerType;
    /** The playlist index of the current track, -1 for none. */
    public int currentIndex = -1;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null until a screen calls setPlaylist or a loaded playlist is taken. Without it, PLAY waits
     * or reports an error, and NEXT and PREVIOUS do nothing.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer. getPosition, getDuration and seekTo test it
     * before touching the player.
     */
    private boolean prepared;
    /**
     * streaming and playingCached describe the track in hand and are set by setDataSource; their
     * getters hide them once the state is Stopped.
     */
    private boolean streaming;
    private boolean playingCached;
    /** A screen shows this playlist; when none does, the service stops itself at the end. */
    private boolean active;
    /**
     * Position in ms to seek to once the player is prepared. Only values above 0 are applied.
     */
    private int seekOnPrepare;
    /** A PLAY that waits for its playlist to load. */
    private Intent pendingPlay;
    /**
     * The last text announced, so NOW_PLAYING_TEXT_CHANGED goes out only when the text differs.
     */
    private String nowPlayingText;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself every second while the state is Playing. The first run in any other state
     * ends the chain, and start() removes a queued copy before running it, so only one chain
     * exists.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the main looper, so posted hooks and the position chain run on the same thread as
        // the lifecycle methods.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published last, once handler is set, because the static hooks post through it.
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance is not erased.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding may name who drives the player; without the extra, the old value stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding marks that no screen shows the playlist, so onCompletion stops the service at
        // the end of the list. Returning false asks for no onRebind call.
        active = false;
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Any start request may change playerType, whatever its action.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // NEXT and PREVIOUS play only when the playlist actually moved, and the new track
                // starts from 0.
                if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                    playTrack(playlist.getCurrentIndex(), 0);
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    playTrack(playlist.getCurrentIndex(), 0);
                }
            }
        }
        // START_NOT_STICKY: after the process is killed, the system does not restart the service
        // on its own.
        return START_NOT_STICKY;
    }

    /**
     * A loaded playlist file. A PLAY that waited for this playlist now runs, and a service that
     * holds no playlist or another copy of this one takes it.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // running is read once, since it may be cleared meanwhile. The hand-over is posted to the
        // main thread, where all the other service state changes run.
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    /** A newly expanded playlist, taken as a loaded one is. */
    static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void takePlaylist(Playlist loaded) {
        // A waiting PLAY comes first. It runs for its own playlist id, or for any playlist when it
        // named none; a playlist with another id is not taken, and the PLAY keeps waiting.
        if (pendingPlay != null) {
            String id = pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID);
            if (id == null || id.equals(loaded.id)) {
                Intent play = pendingPlay;
                // Cleared before play(), which sets it again if the loaded playlist turns out
                // empty.
                pendingPlay = null;
                setPlaylist(loaded);
                play(play);
            }
        } else if (playlist == null || playlist.size() == 0 || loaded.matches(playlist)) {
            setPlaylist(loaded);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds this playlist from now on. The current track keeps playing; its index is looked up
     * in the new list (-1 when it is not there).
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Set before the search, even when null; a null list leaves currentIndex and the track
        // unchanged.
        playlist = newPlaylist;
        if (newPlaylist != null) {
            if (currentItem != null) {
                int index = -1;
                // Stops at the first match. For example, with the playing item at both 3 and 5 of
                // the new list, index becomes 3.
                for (int i = 0; i < newPlaylist.size() && index == -1; i++) {
                    if (currentItem.isSameAs(newPlaylist.getItem(i))) {
                        index = i;
                    }
                }
                // Without a match, currentIndex becomes -1 while the new playlist keeps its own
                // current index.
                currentIndex = index;
                if (index != -1) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The playlist mirrors the player's state, as setState keeps it.
            newPlaylist.playerState = state;
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public PlaybackState getPlayerState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        // Never null for callers; the placeholder stands for no track.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Applies on the next completion. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Waiting for the playlist of a PLAY to load. */
    public boolean isLoading() {
        return pendingPlay != null;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean isPlayingCached() {
        return playingCached && state != PlaybackState.Stopped;
    }

    public boolean hasNowPlaying() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** The current track's title (or URI), or R.string.no_track. */
    public String getNowPlayingText() {
        if (!hasNowPlaying()) {
            return getString(R.string.no_track);
        }
        // An empty title falls back to the URI, so an untitled stream shows its URI.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** In ms; -1 before the track is prepared. */
    public int getPosition() {
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    /** In ms: the player's once prepared, otherwise the item's own. */
    public int getDuration() {
        if (prepared && player != null) {
            return player.getDuration();
        }
        // The item stores seconds, so a duration of 245 becomes 245000 ms.
        return currentItem != null ? currentItem.duration * 1000 : 0;
    }

    /** In ms. Before the track is prepared, the seek waits for it. */
    public void seekTo(int position) {
        if (prepared && player != null) {
            // Announces the target at once rather than waiting for the next tick of the position
            // chain.
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            // Replaces any earlier waiting seek; onPrepared applies it only when it is above 0.
            seekOnPrepare = position;
        }
    }

    /**
     * PLAY: TRACK_INDEX (absent or negative: the current track, else 0) from SEEK_TO ms. A PLAY
     * of the paused track resumes it. With no playlist, the PLAYLIST_LOAD_INTENT is sent and the
     * PLAY waits.
     */
    private void play(Intent intent) {
        // An empty playlist counts as no playlist.
        if (playlist == null || playlist.size() == 0) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // Kept so that takePlaylist can run this PLAY once the playlist arrives.
                pendingPlay = intent;
                try {
                    loadIntent.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent cannot load anything, so the PLAY is dropped and
                    // the error below is sent.
                    pendingPlay = null;
                }
            }
            broadcastError(getString(R.string.playback_error_no_playlist));
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0) {
            // For example, a playlist at index 4 plays 4, and one whose current index is negative
            // plays 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // -1 when absent. playTrack stores it for onPrepared, which seeks only for positive
        // values, while the resume path below seeks for 0 too.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Resumes only when paused on the same index and that index still holds the same audio;
        // otherwise the track is rebuilt from scratch.
        if (state == PlaybackState.Paused && index == currentIndex && currentItem != null &&
                currentItem.isSameAs(playlist.getItem(index))) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            start();
        } else {
            playTrack(index, seekTo);
        }
    }

    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // A null item ends in an error broadcast naming the index, before the current player is
        // touched.
        if (item == null) {
            broadcastError(getString(R.string.playback_error_no_track, index));
            return;
        }
        // Releases the old player and stops the position chain before any field changes.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // Compared before currentIndex is overwritten, so replaying the same index sends no
        // TRACK_CHANGED.
        boolean trackChanged = index != currentIndex;
        currentIndex = index;
        currentItem = item;
        seekOnPrepare = seekTo;
        if (trackChanged) {
            Intent i = broadcast(BROADCAST_TRACK_CHANGED);
            i.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(i);
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Keeps the CPU awake during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        try {
            setDataSource(item);
            // Preparing is announced only once the source is set, so a bad source goes straight to
            // failed() without a Preparing broadcast.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // An unreadable file (IOException) and a player in the wrong state end the same way:
            // stopped, with an error broadcast.
            failed();
        }
    }

    /**
     * Assets are read from folder/uri in the assets. A remote file that the cache holds plays
     * from there; other remote files and live streams are streamed.
     */
    private void setDataSource(AudioItem item) throws IOException {
        // Reset first, so values from the previous track never carry over.
        streaming = false;
        playingCached = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // For example, folder "audio" and URI "intro.mp3" open "audio/intro.mp3"; a null or
            // empty folder uses the URI alone.
            String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The player holds its own copy of the descriptor; a failed close changes nothing.
                try {
                    afd.close();
                } catch (IOException | RuntimeException ignored) {
                }
            }
        } else if (item.isLocalFile()) {
            player.setDataSource(item.uri);
        } else {
            // LIVE items are never looked up in the cache, so they always stream.
            String cached = item.isRemote() ? getCachedFile(item.uri) : null;
            playingCached = cached != null;
            streaming = !playingCached;
            player.setDataSource(playingCached ? cached : item.uri);
        }
    }

    /** The downloaded copy of a remote file, from AudioCacheService's shared map, or null. */
    static String getCachedFile(String uri) {
        // Null when AudioCacheService holds no map for the shared file, for example before it has
        // been loaded.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && map.isCached(uri)) {
            String path = map.getFilePath(uri);
            // The record must be flagged, must have a path, and the file must still exist as a
            // regular file; otherwise the track streams.
            if (path.length() > 0 && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player released since is ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // Only positive positions seek; 0 and -1 start from the beginning.
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        start();
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
        // Removing first keeps a single position chain even if one is already queued; run() then
        // broadcasts the position at once.
        handler.removeCallbacks(positionUpdater);
        positionUpdater.run();
    }

    private void pause() {
        // Only a playing player pauses; PAUSE in any other state changes nothing.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
            // Sends the exact pause point, because the periodic updates stop here.
            broadcastPosition(getPosition());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; a screen still bound keeps the service alive.
        stopSelf();
    }

    /**
     * ONE_TRACK plays the track again, ALL_TRACKS goes on from the first after the last, OFF
     * stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Tells screens that the finished track is back at 0 before the next one loads.
        broadcastPosition(0);
        // A false result from advance means no track follows, so playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
            // With no screen active, the service stops itself; otherwise it stays for the next
            // command.
            if (!active) {
                stopSelf();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            failed();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void failed() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // playTrack sets currentItem before anything that can fail, and onError passes only for a
        // player that playTrack made, so currentItem is set here.
        broadcastError(getString(R.string.playback_error_cannot_play,
                currentItem.title != null ? currentItem.title : currentItem.uri));
    }

    private void releasePlayer() {
        if (handler != null) {
            handler.removeCallbacks(positionUpdater);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there is no player, so position and duration fall back to
        // their defaults.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy in step, so screens that read the playlist see the same
            // state.
            playlist.playerState = newState;
        }
        Intent i = broadcast(BROADCAST_STATE_CHANGED);
        i.putExtra(EXTRA_STATE, newState.name());
        i.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            // The item goes along only when there is one, so receivers must allow it to be
            // missing.
            i.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcastManager.sendBroadcast(i);

        // Checked on every state change, because the text depends on both the state and the item;
        // stopping, for example, turns the title into R.string.no_track.
        String text = getNowPlayingText();
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
    }

    private void broadcastPosition(int position) {
        if (currentItem != null) {
            Intent i = broadcast(BROADCAST_POSITION_CHANGED);
            i.putExtra(EXTRA_SEEK_POSITION, position);
            // The URI lets receivers ignore positions of a track other than the one they show.
            i.putExtra(EXTRA_FILE, currentItem.uri);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastError(String message) {
        Intent i = broadcast(BROADCAST_ERROR);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(i);
    }

    private static Intent broadcast(String action) {
        Intent i = new Intent(action);
        // Every service broadcast carries CATEGORY_DEFAULT, as the cache workers' broadcasts do.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }
}
