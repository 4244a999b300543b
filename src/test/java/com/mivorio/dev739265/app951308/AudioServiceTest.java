/*
 * Robolectric tests of AudioService as the podcast screens use it. They play, pause, skip and stop
 * through its actions across the shipped playlist under every repeat mode, and they cover error
 * reports and playlist loading when no playlist is set. ShadowMediaPlayer gives every source the
 * same duration and prepares it at once, and idling the main looper for that duration plays a
 * track to its end. All broadcasts go to recorder as short strings, and take hands them back and
 * clears them, leaving out the many POSITION_CHANGED entries.
 */
package com.mivorio.dev739265.app951308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ID = "Podcast36583/podcast_playlist_951308_739265_36583";
    /**
     * In milliseconds; it is used both as every source's duration and as the clock step in
     * complete, so one step always reaches the end of a track.
     */
    private static final int DURATION = 3000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    /** Records each broadcast as "STATE_CHANGED Playing", "TRACK_CHANGED 1", "ERROR" and so on. */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // Keeps the text after the last dot, so a state broadcast becomes "STATE_CHANGED
            // Playing"; a missing track index shows as -1.
            String event = action.substring(action.lastIndexOf('.') + 1);
            if (action.equals(AudioService.BROADCAST_STATE_CHANGED)) {
                event += " " + intent.getStringExtra(AudioService.EXTRA_STATE);
            } else if (action.equals(AudioService.BROADCAST_TRACK_CHANGED)) {
                event += " " + intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1);
            }
            events.add(event);
        }
    };

    /** The playlist of the podcast screen, built from the shipped arrays. */
    private Playlist shippedPlaylist() {
        Resources res = context.getResources();
        // Built anew on each call, so setUp and each test hold separate Playlist objects made from
        // the same arrays.
        return new Playlist.PlaylistBuilder(ID, "Podcast")
                .addTracks(res.getStringArray(R.array.Podcast36583_track_files),
                        res.getStringArray(R.array.Podcast36583_track_titles),
                        res.getStringArray(R.array.Podcast36583_track_descriptions),
                        res.getStringArray(R.array.Podcast36583_track_types))
                .build();
    }

    @Before
    public void setUp() throws Exception {
        // What a device's decoder would find: each source's duration, prepared at once.
        // The podcast ships one asset, so any asset descriptor is that file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "Podcast36583/silence.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("Podcast36583/silence.wav"), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        for (AudioItem item : shippedPlaylist().items) {
            // Stream URIs get a duration too, so the streamed tracks prepare just as the assets
            // do.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // Lets the filter match broadcasts sent with the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);

        // Bound as the podcast screens bind it.
        Intent bind = new Intent("com.mivorio.dev739265.app951308.audio.action.START", null, context, AudioService.class);
        bind.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        context.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // service is only set once the connection callback has run on this idle.
        Host.idle();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        // Removes the descriptor transform and the media info so they do not carry over into other
        // tests.
        DataSource.reset();
    }

    private void send(String action, int track) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative track sends a bare action; otherwise the track index and the player type go
        // together, as the screens send them.
        if (track >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, track);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        }
        context.startService(intent);
        Host.idle();
    }

    /** Plays to the end of the track. */
    private void complete() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        Host.idle();
    }

    private List<String> take() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        // Positions change with the clock, so they are dropped to keep the expected lists fixed.
        taken.removeIf("POSITION_CHANGED"::equals);
        return taken;
    }

    @Test
    public void playsPausesSkipsRepeatsAndStops() {
        Playlist playlist = shippedPlaylist();
        service.setPlaylist(playlist);
        service.setActive(true);

        send(service.getPlayAction(), 0);
        // This is checked before take, because take removes POSITION_CHANGED.
        assertTrue(events.contains("POSITION_CHANGED"));
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), take());
        assertEquals("Welcome", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), take());
        // Resuming after a pause only changes the state: there is no new track and no Preparing.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), take());

        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), take());
        assertTrue(service.isStreaming());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        complete();
        // ONE_TRACK restarts index 1 without a TRACK_CHANGED broadcast.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "STATE_CHANGED Playing"), take());
        assertEquals(1, service.currentIndex);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        complete();
        assertEquals(Arrays.asList("TRACK_CHANGED 2", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), take());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 3 is the last one: with ALL_TRACKS its end wraps to 0, and with OFF it stops.
        send(service.getPlayAction(), 3);
        // The start-up events are discarded so that only the completion is checked.
        take();
        complete();
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), take());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        take();
        complete();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), take());

        send(service.getPlayAction(), 0);
        take();
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), take());
        // After a stop, the now-playing text falls back to the no_track string.
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void waitsForItsPlaylistAndReportsErrors() throws Exception {
        // No playlist and no way to load one.
        send(AudioService.ACTION_PLAY, 0);
        // With no playlist and no load intent, PLAY ends in ERROR alone, with no track or state
        // change.
        assertEquals(Arrays.asList("ERROR"), take());

        // A missing asset.
        service.setPlaylist(new Playlist.PlaylistBuilder(ID, "Podcast")
                .addTracks(new String[]{"missing.wav"}, new String[]{"Missing"}, new String[]{""}, new String[]{"ASSET"})
                .build());
        send(AudioService.ACTION_PLAY, 0);
        // The missing asset gets as far as selecting the track and then stops before any
        // Preparing.
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "STATE_CHANGED Stopped", "ERROR"), take());

        // The playlist is saved; the PLAY that Podcast36583.createPlayIntent packs loads it first.
        Podcast36583_PlaylistManager.setCurrentPlaylist(shippedPlaylist());
        Intent save = new Intent("com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.action.SAVE", null,
                context, Podcast36583_PlaylistManager.class);
        save.putExtra("com.mivorio.dev739265.app951308.PlaylistManager.extra.FILENAME", "Podcast36583_playlist.json");
        context.startService(save);
        Host.idle();
        // With the service's playlist cleared, PLAY has to load the saved file through the pending
        // intent before it can play.
        service.setPlaylist(null);
        // Track 1 was downloaded, so it plays from the cache.
        File download = new File(context.getCacheDir(), "episode-2.mp3");
        assertTrue(download.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(download.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        AudioCacheMap cache = new AudioCacheMap(null);
        // Keyed by the URL of track 1 in the shipped playlist, so the service plays this local
        // file instead of the stream.
        cache.setDownloaded("https://podcast.example.com/episodes/episode-2.mp3", download.getPath());
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, ID);
        // The load intent travels as an immutable PendingIntent, which the service can run but not
        // change.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1,
                Podcast36583_PlaylistManager.createLoadIntent(context, "Podcast36583_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        context.startService(play);
        Host.idle();
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), take());
        assertEquals(false, service.isLoading());
        assertTrue(service.isPlayingCached());
        // The static map is cleared so that later tests do not find this download; this line only
        // runs if the asserts above pass.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }
}
