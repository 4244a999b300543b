/*
 * Shows one podcast playlist in a RecyclerView and drives playback and offline caching through two
 * bound services, AudioService and AudioCacheService, sending them action intents and listening to
 * their local broadcasts. The playlist is built in onCreate from four parallel string-array
 * resources or, when expandable, loaded, expanded and saved by Podcast36583_PlaylistManager, whose
 * answers arrive in PlaylistManagerReceiver. onStart binds both services and registers four
 * receivers, and onStop unbinds, unregisters and nulls the receivers again. CacheSyncTask
 * reconciles cache records with files on disk and with what the audio service plays, and the
 * adapter is redrawn after each change. Setting a track as ringtone, notification or alarm sound
 * passes through a write-settings check and then a storage permission request, carrying the mode
 * and track across the asynchronous steps in two pending fields.
 */
package com.mivorio.dev739265.app951308;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class Podcast36583 extends MivorioActivity implements View.OnClickListener,
        PodcastAdapter.EpisodeClickListener,
        PodcastAdapter.ContextMenuCreator {

    /**
     * Mode (1 ringtone, 2 notification, 3 alarm, as requestRingtonePermission maps them) and track
     * index of a ringtone request waiting on a permission answer; -1 in either means nothing is
     * pending. Both are set by the two request methods and cleared after the permission result, on
     * refusal or when a rationale dialog is cancelled.
     */
    private int pendingPermissionMode = -1;
    private int pendingPermissionType = -1;

    /**
     * Static, so shared by every instance of this screen; when false, buildContextMenu offers
     * neither download entry (groups 11 and 12).
     */
    private static boolean downloadEnabled = true;
    /**
     * Static helper consulted only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Gates the share entry (group 4) both when buildContextMenu adds it and when
     * onContextItemSelected handles it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * When true the toolbar share action is forced to always show with its own icon; when false
     * the item is removed from the options menu.
     */
    private boolean shareIconVisible = true;
    /**
     * These three gate context groups 1, 2 and 3; when a flag is false the selection just falls
     * out of the switch, and onContextItemSelected still returns true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Decides whether the playlist comes from Podcast36583_PlaylistManager instead of being built
     * inline; it is saved and restored with the instance state and consulted again by onRestart
     * and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the audio service and a playlist are present;
     * onServiceConnected and updateAdapter consume it and reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * Toggled by BlinkRunnable on every run to alternate the current-time view between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; it is checked
     * before autoPlayPending and reset to -1 once acted on, so it starts a track at most once per
     * launch.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    /**
     * audioBound turns true in onServiceConnected, while audioBinding turns true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in progress is released as well.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Adopts the bound service and reconciles playlists: an empty or missing service playlist is
     * replaced by this screen's, while a non-empty one is adopted here only when it matches, so
     * that activity, adapter and service share one object whose current index the service moves.
     * If playlist is still null, for example while the manager is loading, only the menu refresh
     * happens.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist service = audioService.getPlaylist();
                if (service == null || service.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.matches(service)) {
                        playlist = service;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service);
                        }
                    }
                }

                // A fresh sync runs on every connection because the playing item is only known
                // now; the previous task reference is overwritten, not cancelled.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // autoPlayTrack is checked first; each request is cleared after starting, so a
                // later reconnection does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilding the options menu reruns onPrepareOptionsMenu, whose goto_current_track
            // visibility depends on audioService.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Hands the cache service to the adapter and starts a sync once connected; on disconnection
     * the adapter is detached again, while the audioCacheService field itself is nulled only by
     * onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first. The per-screen file is then merged into it
            // and deleted, so its records end up in the shared file. The same pair runs again in
            // `onStart` when the service is still bound.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast36583_cache.dat");

            // If the audio service already plays this playlist, it is marked active again for this
            // screen.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.matches(servicePlaylist)) {
                    audioService.setActive(true);
                }
            }
            // The adapter may have been built before the service connected, so the controller is
            // attached here as well as in updateAdapter.
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
            }

            // With the cache records now available, they are checked again against disk and the
            // player.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // cacheData is dropped and the adapter stops using the cache controller until the next
            // connection.
            cacheBound = false;
            cacheData = null;
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };
    private AudioCacheServiceReceiver audioCacheReceiver;
    private CacheController cacheData;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Inflated in onCreateDialog for dialog 2 and kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible; the OK button and cancel both clear it, and it
     * survives recreation through the saved state.
     */
    boolean showingTrackInfo;

    /**
     * Texts for dialog 2, written by showTrackInfo, shown by onPrepareDialog and saved across
     * recreation; an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; it is parcelled into the
     * saved state, and a restored non-null value makes onCreate load the playlist with a maximum
     * age of zero.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata loader; cancelled when dialog 3 is cancelled and in onDestroy, and
     * cleared by showTrackInfo.
     */
    MetadataTask metadataTask;
    /**
     * Last live stream URI whose query returned no metadata; saved under the key LastBad7Html and
     * read by isNewBadStreamUri.
     */
    volatile String lastBadStreamUri;

    /**
     * timeCurrentView and trackTitleView are looked up lazily with findViewById; trackTitleView
     * and seekBar are dropped in onStop so they are found again later.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    private int lastTrackIndex = ~0x20000000;
    private int lastSeekPosition = ~0x20000000;
    /**
     * One Toast is reused by setRepeatMode, so a new repeat message replaces the text of the one
     * already showing.
     */
    private Toast toast = null;
    /**
     * Set only while refreshNeeded keeps the refresh item in the menu, null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * -1 means not yet read; onCreate fills it from StatsCounter.getAccentColor, and the share
     * fallback text passes it to StatsCounter.describe.
     */
    int accentColor = -1;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Last toolbar colour reported by onToolbarSwatchReady; reports of -1 leave it unchanged.
     */
    private int toolbarColor;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread's
     * looper; showTrackInfo and onPrepareDialog use it to touch dialogs after loader callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Latest sync task; starting a new one overwrites this reference, and onStop cancels only the
     * task referenced here.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Opens the episode screen for the tapped row; negative indices are ignored. The intent
     * carries only TRACK_INDEX, so the playlist itself is published through
     * Podcast36583_PlaylistManager.setCurrentPlaylist before launch. FLAG_ACTIVITY_CLEAR_TOP
     * brings an episode screen already in the task to the top instead of stacking another, and the
     * launch goes through AdManager.launch with an ActivityLauncher rather than startActivity.
     */
    @Override
    public void onEpisodeSelected(final int trackIndex) {

        if (trackIndex < 0) {
            return;
        }

        Class<?> episodeActivityClass = Podcast36583_Episode.class;

        Intent detailIntent = new Intent(this, episodeActivityClass);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", trackIndex);

        Podcast36583_PlaylistManager.setCurrentPlaylist(playlist);

        ActivityLauncher launcher = new ActivityLauncher(this, detailIntent);
        AdManager.launch(this, launcher);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop need a bound service and do nothing
     * without one. Previous and next move the service when it plays this playlist; otherwise they
     * move only the local current index and redraw the list, so no audio starts. Repeat cycles OFF
     * to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist counts as OFF, so the first tap
     * then selects ONE_TRACK.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play action, so the track
                    // index in the intent refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Without a playlist the play action asks for track 0.
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev739265.app951308.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.mivorio.dev739265.app951308.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String shuffleMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String shuffleMessage = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Returns the fixed string podcast_event, the lower-cased word Podcast followed by _event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";

    }

    /**
     * Dispatches context menu picks. buildContextMenu adds each entry with the track index as item
     * id and the action as group id, so getItemId gives the track and getGroupId selects the case.
     * Every listed group returns true once matched, whether or not it acted; only unknown groups
     * and an item id of -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {

            int groupId = item.getGroupId();
            // Group 6 stores the item in pendingTrackItem and shows progress dialog 3;
            // onPrepareDialog then starts the metadata loader for it. A null playlist or item
            // still consumes the click.
            if (groupId == 6) {
                // show the track info dialog for the selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            switch (groupId) {

                case 4: {
                    // Sharing sends plain text built by buildNowPlayingText through ACTION_SEND; a
                    // missing playlist or item shows a toast instead.
                    if (shareMenuEnabled) {

                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);

                                // An empty text falls back to a listening_to line describing the
                                // app through StatsCounter.describe.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StatsCounter.describe(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Setting a ringtone needs two grants in turn: write-settings first, through
                // requestWriteSettingsPermission, and then storage, through
                // requestRingtonePermission. The mode passed along, 1 here, later selects
                // RingtoneManager.TYPE_RINGTONE.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        return true;
                    }
                    break;
                }

                // Same two-step path with mode 2, which maps to RingtoneManager.TYPE_NOTIFICATION.
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                }

                // Same path with mode 3, mapped to RingtoneManager.TYPE_ALARM.
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                }

                // Download and play: only downloadable, non-live items qualify. A PendingIntent
                // that plays this track is built first and handed to the cache service, directly
                // when bound or inside a DOWNLOAD intent with AUTOPLAY true when not.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // A fresh request code per call keeps each PendingIntent distinct,
                            // since PendingIntent.getService with the same code and an equal
                            // intent returns the existing one with the extras it was created with.
                            int requestId = IdGenerator.nextId();
                            PendingIntent localIntent = createPlayIntent(this, playlist, trackIndex, audioItem.title, requestId);
                            if (localIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, localIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev739265.app951308.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev739265.app951308.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev739265.app951308.extra.AUTOPLAY_INTENT", localIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Download only: same eligibility as group 11, but with AUTOPLAY false and no play
                // intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev739265.app951308.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev739265.app951308.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                // Stream (14) and play (15) both start the track through playTrack, which also
                // resumes from saved progress.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                // Pause, and stop in group 17, act only on the track the service is currently
                // playing from this playlist, so an entry picked after the track changed does
                // nothing.
                case 16: {
                    if (audioService != null) {
                        boolean playingThisPlaylist =  playlist != null &&
                                playlist.matches(audioService.getPlaylist());
                        boolean currentTrack = playingThisPlaylist &&
                                playlist.isCurrent(trackIndex);
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null) {
                        boolean playingThisPlaylist =  playlist != null &&
                                playlist.matches(audioService.getPlaylist());
                        boolean currentTrack = playingThisPlaylist &&
                                playlist.isCurrent(trackIndex);
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                }

                // Rewind: the current track is sought to 0 in the service, and the saved progress
                // of the track is zeroed whenever the cache service is bound. The list is redrawn
                // only if progress changed; a non-current track with no bound cache service
                // changes nothing.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = false;
                        boolean progressChanged = false;

                        if (playlist.matches(audioService.getPlaylist())) {
                            currentTrack = playlist.isCurrent(trackIndex);
                        }

                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            progressChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                progressChanged = true;
                            }
                        }

                        if (progressChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // A cached file is deleted through the bound service, or otherwise through a
                // DELETE intent that starts AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev739265.app951308.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", audioItem.uri);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the per-row context menu from playlist and cache state, with the item's title as
     * header. Without a bound cache service only Share can be added. Items that are downloadable,
     * not local and not cached take the download branch; all others take the play branch. For
     * example a remote downloadable item whose status is none of the listed ones gets Download and
     * play (11), Download (12) and Stream (14); while it is DOWNLOADING it gets only Cancel (13)
     * among these.
     */
    @Override
    public void buildContextMenu(final ContextMenu menu,
                                 final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean needDownload = item != null &&
                        item.isDownloadable() &&
                        !item.isLocalFile() && !audioCacheService.isCached(item.uri);

                if (needDownload) {
                    if (downloadEnabled) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                            canDownload = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            // Download and play is withheld while the item is STREAMING, though
                            // Download alone is still offered.
                            if (audioCacheService.getStatus(item.uri) !=
                                    CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = audioCacheService != null &&
                            audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canPlay = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        canPlay = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canPlay) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause needs the service to be playing this exact track; Stop is offered when
                    // it is playing or paused, and Rewind when its position is past 0. For any
                    // other track Rewind appears only if the cache holds saved progress above 0.
                    boolean playingThisPlaylist = audioService != null &&
                        playlist.matches(audioService.getPlaylist());
                    boolean currentTrack = playingThisPlaylist && playlist.isCurrent(index);

                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playingThisPlaylist = audioService != null &&
                        playlist.matches(audioService.getPlaylist());

                    boolean currentTrack = playingThisPlaylist && playlist.isCurrent(index);
                    // Here the state comes from the playlist's playerState, which
                    // syncPlaylistToService copies from the service, not from a live query. Play
                    // is offered unless the current track is Playing; a current track that is
                    // Preparing, for example, gets Play, Pause and Stop.
                    AudioService.PlaybackState playerState = playlist.playerState;

                    if (!currentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (currentTrack) {
                        if (playerState == AudioService.PlaybackState.Playing ||
                                playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for files the cache service reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid row while shareMenuEnabled is true, even without a
            // cache service.
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36583_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names come from the string-array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker with the argument material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not consulted; the grant is rechecked with canWriteSettings, and if granted
     * with a request pending the flow moves on to the storage permission step, otherwise the
     * pending request is dropped. Every code still reaches the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {

        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionMode != -1 && pendingPermissionType != -1) {
                        requestRingtonePermission(pendingPermissionMode, pendingPermissionType);
                    }
                } else {
                    pendingPermissionMode = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the list, restores saved state, then obtains the playlist in one of three ways: wait
     * for a load or expansion the playlist manager is already running, ask the manager to load the
     * saved file, or build it inline from resources. Ads are loaded and the display rotation
     * recorded last; service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36583_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Create a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StatsCounter.getAccentColor(this);
        }

        // A saved pendingTrackItem also counts as showing track info, so the load below asks for a
        // maximum age of 0.
        boolean showingTrackInfoState = false;
        if (savedInstanceState != null) {
            showingTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoState;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfoState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written back into the track title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is busy no second request is sent; its result comes by broadcast. The
        // flags are recomputed only on first creation, since a recreated activity already restored
        // them, and the spinner is shown only for an expansion.
        if (Podcast36583_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            if (Podcast36583_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // When the manager is idle, an expandable playlist is requested from the saved file
            // and shown later by PlaylistManagerReceiver; any other playlist is built right here.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age passed is 0 when the activity is rebuilt with track info open or
                // loading, and one day otherwise. The result arrives by broadcast to
                // `PlaylistManagerReceiver`.
                long ageMillis = (showingTrackInfoState) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFromFile(ageMillis);
            } else {
                // Create playlist here
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast36583/podcast_playlist_951308_739265_36583";

                playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.STARTED;

                Resources res = getResources();

                // The four arrays must all be non-null and of equal length; otherwise items stays
                // null and the playlist is built without an item list. For example three files,
                // titles and descriptions but two types leave items null.
                String[] files = res.getStringArray(R.array.Podcast36583_track_files);
                String[] titles = res.getStringArray(R.array.Podcast36583_track_titles);
                String[] descriptions = res.getStringArray(R.array.Podcast36583_track_descriptions);

                String[] typeStrings = res.getStringArray(R.array.Podcast36583_track_types);

                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.STARTED;
                // A labelled block: break buildItems skips both the timestamp and the FINISHED
                // state, leaving the builder as it was when cancelled.
                buildItems:
                {
                    if (files != null && titles != null && descriptions != null &&
                            typeStrings != null &&
                            files.length == titles.length && files.length == descriptions.length &&
                            files.length == typeStrings.length) {
                        playlistBuilder.items = new ArrayList<AudioItem>(files.length);

                        for (int i = 0, len = files.length; i < len; ++i) {
                            if (playlistBuilder.state ==
                                    Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                                break buildItems;
                            }

                            String file = files[i];
                            // Enum.valueOf throws IllegalArgumentException if a type string is not
                            // exactly a MediaType constant name, which would abort onCreate.
                            AudioItem.MediaType type = AudioItem.MediaType.valueOf(typeStrings[i]);

                            AudioItem.AudioItemBuilder itemBuilder =
                                    new AudioItem.AudioItemBuilder();
                            itemBuilder.file = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;

                            AudioItem item = itemBuilder.build();
                            playlistBuilder.items.add(item);
                        }
                    }
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.FINISHED;
                }

                // These settings apply whether or not items were built.
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.episodeClassName = "com.mivorio.dev739265.app951308.Podcast36583_Episode";
                playlist = playlistBuilder.build();
                // updateAdapter creates or updates the adapter, restores the scroll position and
                // may start auto-play.
                updateAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same content ad load is repeated in onDelayedAdLoad.
        AdLoader.load(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

        final WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track details; OK and cancel both clear
     * showingTrackInfo so it is not reopened after recreation. Dialog 3 is an indeterminate
     * progress dialog; cancelling it, when a loader is running, cancels the loader and removes the
     * dialog so it is destroyed rather than kept for reuse.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(Podcast36583.this);
                // Inflated with a null parent because the dialog, not the activity layout, hosts
                // this view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.
                       OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(Podcast36583.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the list options menu. The share item is forced into the toolbar with its icon when
     * shareIconVisible is set and removed otherwise. The refresh item is kept and remembered only
     * when refreshNeeded holds, and a spinner requested before the menu existed is started now.
     * The three-argument superclass call finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareIconVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cancels any running metadata loader and drops the pending item and service references; the
     * bindings themselves were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options items; handled ones return true and the rest go to the superclass. Repeat
     * choices pass a null message, so setRepeatMode shows no toast. Stop is consumed even without
     * a bound service. Go to current track opens the episode screen for the service's current
     * index, like onEpisodeSelected but without the ad step.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.preferences: {
                Class<?> prefClass = PodcastPreferences.class;
                Intent preferencesIntent = new Intent(this, prefClass);
                startActivity(preferencesIntent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The position is saved first, so updateAdapter can scroll back to it once the
                // rebuilt playlist arrives.
                saveListPosition();
                reloadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                boolean success = false;

                if (playlist != null && audioService != null) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (playingPlaylist && index != -1) {
                        int trackIndex = index;

                        Class<?> episodeActivityClass = Podcast36583_Episode.class;

                        Intent detailIntent = new Intent(this, episodeActivityClass);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast36583_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(detailIntent);
                        success = true;
                    }
                }

                if (!success) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            // With a now-playing service, a non-empty text that is not the no_track string becomes
            // a listening_to line, and the current item's URI is appended after a space;
            // now-playing text X and URI U give the listening_to line for X, a space, then U.
            // Without a now-playing service the playlist's current item is formatted by
            // buildNowPlayingText.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }

                // A still-empty text falls back to the StatsCounter.describe line.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StatsCounter.describe(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position and player state are saved on every pause so updateAdapter can scroll back
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills managed dialogs just before display. For dialog 2 every section follows one rule: a
     * non-empty value shows its heading, divider and text, while an empty or null one hides all
     * three; an empty title shows track_has_no_title. For dialog 3 the loader for pendingTrackItem
     * is chosen here: UrlMetadataLoader for live streams, AssetMetadataLoader for assets and
     * StreamMetadataLoader otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll offset is restored in a posted runnable so it runs after the
                        // new text has been laid out; ScrollView.scrollTo clamps to the content
                        // height, so scrolling earlier could stop short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A live stream is queried only when its URI differs from `lastBadStreamUri`.
                    // Otherwise empty metadata is shown straight away.
                    if (isNewBadStreamUri(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataLoadListener metadataListener =
                            new MetadataLoadListener() {
                                // All four outcomes end in showTrackInfo; timeouts, missing data
                                // and errors pass TrackMetadata.empty().
                                public void onMetadataLoaded(AudioItem item, TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                                public void onMetadataLoadTimeout(AudioItem item) {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                                public void onMetadataNotFound(AudioItem item) {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                                public void onMetadataLoadError(AudioItem item, Exception e) {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };
                        UrlMetadataLoader urlLoader = new UrlMetadataLoader(metadataListener);
                        metadataTask = urlLoader;
                        urlLoader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    MetadataLoadListener metadataListener = new MetadataLoadListener() {
                        @Override
                        public void onMetadataLoaded(AudioItem item, TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onMetadataLoadTimeout(AudioItem item) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }

                        @Override
                        public void onMetadataNotFound(AudioItem item) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }

                        @Override
                        public void onMetadataLoadError(AudioItem item, Exception e) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    // Asset paths are relative to the playlist's folder: folder audio and URI
                    // ep1.mp3 open audio/ep1.mp3, while an empty or null folder uses the URI as it
                    // is.
                    if (!audioItem.isAsset()) {
                        StreamMetadataLoader streamLoader = new StreamMetadataLoader(metadataListener);
                        metadataTask = streamLoader;
                        streamLoader.execute(new String[]{audioItem.uri});
                    } else {
                        AssetMetadataLoader assetLoader = new AssetMetadataLoader(metadataListener);
                        metadataTask = assetLoader;
                        try {
                            String fileUri = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileUri = folder + "/" + fileUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileUri);
                            assetLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                final Runnable runnable = new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                };
                                handler.post(runnable);
                            }
                        }

                    }
                }
            } else {
                // Without a pending item, for instance after the loader already finished, the
                // dialog is removed in the same deferred way.
                final Runnable runnable = new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                };
                if (handler != null) {
                    handler.post(runnable);
                }
            }
        }
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and the playlist has
     * a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                if (playingPlaylist && index != -1) {
                    visible = true;
                }
            }

            gotoCurrentTrack.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone mode, because requestRingtonePermission passes it as the
     * code, and pendingPermissionType supplies the track. A denial does nothing, and the pending
     * state is cleared after every result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] results) {
        switch (requestCode) {
            case 1: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }
        pendingPermissionMode = -1;
        pendingPermissionType = -1;
    }

    /**
     * On returning to a stopped screen with an expandable playlist, the manager's saved status
     * decides the refresh: EXPANDED re-expands from resources, SAVED reloads the file with a
     * maximum age of 86400000 ms, one day, and any other status leaves the playlist as is.
     * AdManager is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistLoadStatus status = Podcast36583_PlaylistManager.readStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                reloadPlaylistFromResources();
            } else if (status == PlaylistLoadStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back. The scroll offset is read live
     * from the dialog's scroll view only while track info is showing; otherwise the key is absent
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent, and starts then binds the cache service. The
     * audioBinding and cacheStarted flags stop repeated onStart calls from binding twice before a
     * connection arrives. Each receiver is registered only when its field is null, and onStop
     * nulls them, so each start and stop pair registers once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioBound) {
            if (!audioBinding) {
                audioBinding = true;
                Intent bindIntent = new Intent("com.mivorio.dev739265.app951308.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                bindIntent.putExtra("com.mivorio.dev739265.app951308.extra.PLAYER_TYPE", 2);
                bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            if (!cacheStarted) {
                cacheStarted = true;

                // Starting the cache service as well as binding it keeps it running after onStop
                // unbinds, since a started service lives until it is stopped; BIND_IMPORTANT
                // raises its priority while bound.
                Intent startIntent = new Intent("com.mivorio.dev739265.app951308.AudioCache.action.START",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                startService(startIntent);
                bindService(startIntent, cacheConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else if (audioCacheService != null) {
            // Already bound across a restart: the shared cache file is selected and the other
            // merged, as on a fresh connection.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast36583_cache.dat");
        }

        // Cache broadcasts drive AudioCacheServiceReceiver: status changes redraw rows, and a
        // LOADED cache file triggers a new sync.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev739265.app951308.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilterStateChanged =
                    new IntentFilter("com.mivorio.dev739265.app951308.broadcast.STATE_CHANGED");
            intentFilterStateChanged.addAction("com.mivorio.dev739265.app951308.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilterStateChanged.addAction("com.mivorio.dev739265.app951308.broadcast.POSITION_CHANGED");
            intentFilterStateChanged.addAction("com.mivorio.dev739265.app951308.broadcast.TRACK_CHANGED");
            intentFilterStateChanged.addAction("com.mivorio.dev739265.app951308.broadcast.ERROR");
            intentFilterStateChanged.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilterStateChanged);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilterStateChanged =
                    new IntentFilter("com.mivorio.dev739265.app951308.SetRingtoneService.RINGTONE_SET");
            intentFilterStateChanged.addAction("com.mivorio.dev739265.app951308.SetRingtoneService.ERROR");
            intentFilterStateChanged.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilterStateChanged);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilterStateChanged =
                    new IntentFilter("com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilterStateChanged.addAction("com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilterStateChanged.addAction("com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilterStateChanged.addAction("com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilterStateChanged.addAction("com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.ERROR");
            intentFilterStateChanged.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilterStateChanged);
            }
        }
    }

    /**
     * Tears down in a fixed order. The playlist is saved first while the manager is idle, the sync
     * task is cancelled, the audio service is unbound, the adapter loses its cache controller, the
     * cache save is requested while audioCacheService is still set, and only then is the cache
     * service unbound and its field nulled. Receivers are unregistered and nulled so onStart
     * registers them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast36583_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, which audioBinding marks.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);

            audioBound = false;
            audioBinding = false;
        }

        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again after a restart, and any refresh spinner
        // is stopped.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the cache service's records in line with the files on disk and with what the audio
     * service is doing. It runs on a worker thread on the services that the activity held when it
     * began, so `onStop` and `onDestroy` may clear their fields meanwhile; every loop checks
     * `isCancelled()` on each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(final Void... nothing) {
            final AudioService audioService = Podcast36583.this.audioService;
            final AudioCacheService audioCacheService = Podcast36583.this.audioCacheService;
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                // Read-only media also counts, since only file existence is checked; when storage
                // is not mounted every recorded file counts as missing.
                String state = Environment.getExternalStorageState();
                boolean mountedExternalStorage = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Connectivity is read once per run, so a change during the loop is not seen.
                boolean isConnected = ConnectivityChecker.isOnline();

                if (audioService != null) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, len = playlist.size(); i < len && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // A record flagged as downloaded loses the flag when its file is
                                // gone; an unflagged DOWNLOADED record gains the flag if the file
                                // exists and is reset to NONE if not. For example, unmounted
                                // storage with downloadFlag true leads to setDownloadFlag false.
                                if (cacheItem.downloadFlag) {
                                    boolean fileExists = mountedExternalStorage &&
                                            cachedFileExists(audioCacheService, cacheItem.filePath);
                                    if (!fileExists) {
                                        audioCacheService.setDownloadFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = mountedExternalStorage &&
                                            cachedFileExists(audioCacheService, cacheItem.filePath);
                                    if (fileExists) {
                                        audioCacheService.setDownloadFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // QUEUED downloads restart only while online and only for
                                // downloadable, non-live items; a PLAYING or STREAMING record
                                // becomes STOPPED unless it is the item the service plays from
                                // this playlist.
                                if (isConnected && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Only the service's current item in this playlist continues past
                            // here, and its status follows the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, untouched otherwise.
                            if (!playingPlaylist || !isCurrentItem) {
                                continue;
                            }

                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                updated = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only file records are reconciled; the continue
                    // statements skip setting updated when a record already agrees with disk or is
                    // not DOWNLOADED.
                    for (int i = 0, len = playlist.size(); i < len && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.downloadFlag) {
                                    boolean fileExists = mountedExternalStorage &&
                                            cachedFileExists(audioCacheService, cacheItem.filePath);
                                    if (fileExists) {
                                        continue;
                                    }
                                    audioCacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = mountedExternalStorage &&
                                            cachedFileExists(audioCacheService, cacheItem.filePath);
                                    if (fileExists) {
                                        audioCacheService.setDownloadFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheServiceCopy = audioCacheService;
            }

            return updated;
        }

        /**
         * Runs on the main thread; the list is redrawn only when a record changed and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(final Boolean updated) {
            if (!isCancelled() && updated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each run flips the current-time view: starting from blinkVisible false, the first run hides
     * it and the second shows it again.
     */
    private final class BlinkRunnable implements Runnable {

        public void run() {
            if (timeCurrentView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    }

    private BlinkTimer blinkTimer = new BlinkTimer(new BlinkRunnable());

    /**
     * Moves the seek bar and current-time text to the service's position. A position of -1 is
     * passed to the seek bar as is and the time shows 0:00. The runnable reposts itself through
     * the seek bar every 1000 ms only while the service is playing, so the loop ends by itself
     * when playback stops or the seek bar is dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            final AudioService audioServiceCopy = audioService;
            if (audioServiceCopy != null && seekBar != null) {
                int newPosition = audioServiceCopy.getPosition();
                if (newPosition != -1) {
                    seekBar.setProgress(newPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        String time = TimeFormat.formatMillis(newPosition);
                        timeCurrentView.setText(time);
                    }
                } else {
                    seekBar.setProgress(newPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }

                if (audioServiceCopy.isPlaying()) {
                    long delayMilliseconds = 1000;
                    seekBar.postDelayed(progressUpdater, delayMilliseconds);
                }
            }
        }
    };

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for one track. It
     * carries the track index, player type 2, the playlist id when a playlist is given, the
     * manager prefix, a non-empty title, and a second PendingIntent that asks the manager to load
     * Podcast36583_playlist.json. The inner one gets a fresh request code and the outer one the
     * caller's, both with flags 0.
     */
    static PendingIntent createPlayIntent(final Context context,
                                          final Playlist playlist,
                                          final int trackIndex,
                                          final String title,
                                          final int requestId) {
        PendingIntent result = null;

        Intent playIntent = new Intent("com.mivorio.dev739265.app951308.audio.action.PLAY",
            null,
            context,
            AudioService.class);
        playIntent.putExtra("com.mivorio.dev739265.app951308.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev739265.app951308.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev739265.app951308.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev739265.app951308.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast36583_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev739265.app951308.extra.TITLE", title);
        }

        Intent playlistLoadIntent = Podcast36583_PlaylistManager.createLoadIntent(context, "Podcast36583_playlist.json");

        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context,
                IdGenerator.nextId(), playlistLoadIntent, 0);
        playIntent.putExtra("com.mivorio.dev739265.app951308.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);


        PendingIntent playPendingIntent = PendingIntent.getService(context,
                requestId, playIntent, 0);

        result = playPendingIntent;

        return result;
    }

    /**
     * Formats share text as the title, then artist, album and date in parentheses, then the URI,
     * all inside the listening_to string. Title Ep 1, artist A, album B and no date give Ep 1 (A,
     * B), a space and the URI; with only a date it reads Ep 1 followed by the formatted date in
     * parentheses, with no comma. An empty title leaves just the URI, and a null item, or empty
     * title and URI, leaves an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = null;
            String artist = item.artist;
            String album = item.album;
            String year = item.date;

            title = item.title;
            if (title != null && title.length() > 0) {

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The stored date string goes through DateParser.parse and is shown
                            // abbreviated by DateUtils.formatDateTime with the date flag.
                            Date date = DateParser.parse(year);
                            String dateString = DateUtils.formatDateTime(this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + dateString;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            String dateString = DateUtils.formatDateTime(this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + dateString;
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        String dateString = DateUtils.formatDateTime(this,
                            date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        title += dateString;
                    }

                    title += ")";
                }
                // title is non-empty here, so a space always separates it from the URI.
                nowPlaying = title.length() > 0 ? title + " " : title;
                nowPlaying += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Runs once write-settings is granted. Mode and track are stored first; if storage access is
     * missing, the mode becomes the request code, either at once or after a rationale dialog, and
     * onRequestPermissionsResult finishes the job. If access is already held, the sound is set
     * immediately and the pending state cleared.
     */
    private void requestRingtonePermission(final int ringtoneMode, final int track) {
        final Activity activity = this;

        pendingPermissionMode = ringtoneMode;
        pendingPermissionType = track;

        if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field is read when the button is pressed; it still holds the
                                // mode because only the refusal paths clear it.
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionMode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionMode = -1;
                                pendingPermissionType = -1;
                                break;
                            }

                            default: {
                                pendingPermissionMode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionMode = -1;
                        pendingPermissionType = -1;
                    }
                };

                // Create permission request rationale dialog
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneMode);

                // permission request is asynchronous -- onRequestPermissionsResult()
                // will be called with the status of the request
                // when the user responds to the actual permission dialog
            }
        } else {
            // We already have permission for this operation, so do it now
            switch (ringtoneMode) {

                // Modes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
                // other mode sets nothing but still clears the pending state.
                case 1: {
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionMode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks Podcast36583_PlaylistManager to load Podcast36583_playlist.json with the given maximum
     * age in milliseconds. PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED adopts the
     * manager's playlist, and PLAYLIST_NOT_LOADED falls back to re-expanding from resources.
     */
    private void loadPlaylistFromFile(final long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast36583_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev739265.app951308.PlaylistManager.extra.FILENAME", "Podcast36583_playlist.json");
        loadIntent.putExtra("com.mivorio.dev739265.app951308.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionRationale(final String rationale,
                                         final DialogInterface.OnClickListener listener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        // Create permission request rationale dialog
        new AlertDialog.Builder(this).
            setMessage(rationale).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                    create().show();
    }

    /**
     * Called from loader callbacks. The task and pending item are cleared at once, while dialog
     * work is posted to the handler so it runs on the main thread after the callback. The posted
     * step removes progress dialog 3, fills the dialog 2 texts and shows it. Artist, album and
     * year are always emptied, so those sections stay hidden, and the description comes from the
     * audio item.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final Runnable runnable = new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // Metadata is compared by identity with TrackMetadata.empty(), so only that
                    // exact object counts as no data. With data, the title gets the metadata
                    // description after a blank line, and the stats block stacks online status,
                    // current and total listeners, peak, maximum and bitrate, one per line using
                    // the platform line separator.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getDescription().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + metadata.getDescription();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Any non-zero online value counts as online.
                        String statusString = metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        shoutcast = statusString + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.totalListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // A query that gave no metadata is not repeated for the same stream.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        lastBadStreamUri = audioItem.uri;
                    }
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * A null or empty path, or no cache service, counts as missing.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String filePath) {
        return audioCacheService != null &&
                filePath != null &&
                filePath.length() > 0 &&
                new File(filePath).exists();
    }

    /**
     * True only for a non-null URI that differs from the one kept in `lastBadStreamUri`.
     */
    private boolean isNewBadStreamUri(String uri) {
        return uri != null &&
                !uri.equals(lastBadStreamUri);
    }

    /**
     * First step of a ringtone request. Mode and track are stored and a rationale dialog is shown;
     * OK opens the system write-settings screen with request code 50, whose return
     * onActivityResult handles, while Cancel, other buttons and dismissal drop the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int ringtoneMode, final int track) {
        pendingPermissionMode = ringtoneMode;
        pendingPermissionType = track;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Launch permission activity
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev739265.app951308"));
                        startActivityForResult(intent, 50);
                        // ringtone set permission is asynchronous, and may have
                        // failed when onActivityResult() is called with the user's response
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionMode = -1;
                        pendingPermissionType = -1;
                        break;
                    }

                    default: {
                        pendingPermissionMode = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionMode = -1;
                pendingPermissionType = -1;
            }
        };

        // Create permission request rationale dialog
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Applies a repeat mode to the service and the playlist, then saves its name under REPEAT_MODE
     * in the SoundBoardActivity preferences file with commit, which writes synchronously. A toast
     * appears only for a non-empty message, so the options menu, which passes null, changes the
     * mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String repeatMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // repeat mode is saved when changed
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev739265.app951308.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (repeatMessage != null && repeatMessage.length() > 0) {
            if (repeatMessage != null && repeatMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(repeatMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Keeps the text for the saved state and writes it into the track title view, looked up
     * lazily.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes trackIndex current in the playlist, then plays it through the service if the adapter's
     * playlist has an item there and the service is bound; otherwise only the index changes. The
     * service receives the playlist and is marked active before the play action. Saved progress of
     * 0 or more is sent as SEEK_TO, so playback resumes where it stopped. If the service is not
     * yet bound, the play intent is also used to bind.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev739265.app951308.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // resume from the saved position of this track
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    playIntent.putExtra("com.mivorio.dev739265.app951308.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            // The title view is dropped so it is looked up again on next use.
            trackTitleView = null;

            if (!audioBound) {
                audioBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the track as the chosen system sound through SetRingtoneService. External storage must
     * be mounted writable; read-only media is refused, as are live streams. On a device whose
     * phone type is PHONE_TYPE_NONE only the ringtone type is refused, while notification and
     * alarm sounds still go ahead. The service gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(final int trackPosition, final int type) {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

        if (mounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition)
                    ? playlist.getItem(trackPosition) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneNetwork = true;

                        TelephonyManager telephonyManager = (TelephonyManager)
                            getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            int phoneType = telephonyManager.getPhoneType();

                            phoneNetwork = phoneType != TelephonyManager.PHONE_TYPE_NONE;
                        }

                        if (phoneNetwork || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Podcast36583.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev739265.app951308.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev739265.app951308.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev739265.app951308.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG). show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than the three shown throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Rebuilds the playlist by asking Podcast36583_PlaylistManager to expand the four track
     * arrays, given by resource id, and to save the result to Podcast36583_playlist.json
     * afterwards. A playlist with the same id, source, modes and episode class, but no items set
     * here, is published first as the manager's current playlist. The spinner runs until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void reloadPlaylistFromResources() {
        Intent expandIntent =
                new Intent("com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Podcast36583_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);

        playlistBuilder.id = "Podcast36583/podcast_playlist_951308_739265_36583";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.episodeClassName = "com.mivorio.dev739265.app951308.Podcast36583_Episode";

        Podcast36583_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev739265.app951308.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36583_track_files);
        expandIntent.putExtra("com.mivorio.dev739265.app951308.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36583_track_titles);
        expandIntent.putExtra("com.mivorio.dev739265.app951308.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36583_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev739265.app951308.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36583_track_types);

        expandIntent.putExtra("com.mivorio.dev739265.app951308.PlaylistManager.extra.FILENAME", "Podcast36583_playlist.json");
        expandIntent.putExtra("com.mivorio.dev739265.app951308.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev739265.app951308.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev739265.app951308.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service plays this playlist. STATE_CHANGED
     * redraws the list; POSITION_CHANGED moves the seek bar and time text to SEEK_POSITION,
     * defaulting to 0; ERROR writes a non-null message into the track title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            boolean playStateChanged =
                "com.mivorio.dev739265.app951308.broadcast.STATE_CHANGED".equals(action);
            boolean playPositionChanged =
                "com.mivorio.dev739265.app951308.broadcast.POSITION_CHANGED".equals(action);
            boolean error =
                "com.mivorio.dev739265.app951308.broadcast.ERROR".equals(action);

            if (playStateChanged) {
                intent.getStringExtra("com.mivorio.dev739265.app951308.extra.STATE");
                intent.getIntExtra("com.mivorio.dev739265.app951308.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if (playPositionChanged) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev739265.app951308.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        CharSequence time = TimeFormat.formatMillis(seekPosition);
                        timeCurrentView.setText(time);
                    }
                }
            } else if (error) {
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev739265.app951308.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Follows cache service broadcasts: STATUS_CHANGE redraws the list, DELETED toasts when the
     * URI belongs to this playlist, LOADED for either cache file starts a new sync and redraws,
     * and ERROR toasts a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean statusChanged =
                "com.mivorio.dev739265.app951308.AudioCache.broadcast.STATUS_CHANGE".equals(action);
            boolean downloaded =
                "com.mivorio.dev739265.app951308.AudioCache.broadcast.DOWNLOADED".equals(action);
            boolean alreadyInCache =
                "com.mivorio.dev739265.app951308.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action);
            boolean deleted =
                "com.mivorio.dev739265.app951308.AudioCache.broadcast.DELETED".equals(action);
            boolean loaded =
                "com.mivorio.dev739265.app951308.AudioCache.broadcast.LOADED".equals(action);
            boolean error =
                "com.mivorio.dev739265.app951308.AudioCache.broadcast.ERROR".equals(action);

            if (statusChanged) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (downloaded || alreadyInCache) {
                String uri = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(uri);
                    }
                }
            } else if (deleted) {
                String uri = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast36583.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (loaded) {
                String filename = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FILENAME");
                if (filename != null) {
                    // Both names are accepted because onServiceConnected and onStart select
                    // audio_cache.dat and merge Podcast36583_cache.dat into it.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast36583_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (error) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast36583.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies results from Podcast36583_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's current playlist with repeat OFF and the shuffle mode from getShuffleMode,
     * reconcile it with the service, update the adapter and refresh the menu; only LOADED saves
     * the file again, and only EXPANDED stops the spinner. NOT_LOADED re-expands from resources,
     * and an ERROR_EXPANDING status also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playlistLoaded = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playlistNotLoaded = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean playlistExpanded = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean error = "com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.broadcast.ERROR".equals(action);

            if (playlistLoaded) {
                // Decided before the swap: the local playlist declared below is not yet in scope,
                // so playlist here is the field, the old shown playlist. The service then takes
                // the new one if it held none or held a match of the old.
                boolean replacePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    replacePlaylist = servicePlaylist == null || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast36583_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast36583.this.playlist = playlist;
                    Podcast36583.this.playlist.repeatMode = repeatMode;
                    Podcast36583.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(Podcast36583.this.playlist);
                    updateAdapter();
                    savePlaylistFile();

                    if (replacePlaylist) {
                        // replacePlaylist can only be true when audioService was non-null, so this
                        // call always has a service.
                        audioService.setPlaylist(Podcast36583.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if (playlistNotLoaded) {
                reloadPlaylistFromResources();
            } else if (playlistExpanded) {
                boolean replacePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    replacePlaylist = servicePlaylist == null || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast36583_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast36583.this.playlist = playlist;
                    Podcast36583.this.playlist.repeatMode = repeatMode;
                    Podcast36583.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(Podcast36583.this.playlist);
                    updateAdapter();

                    if (replacePlaylist) {
                        audioService.setPlaylist(Podcast36583.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            } else if (error) {
                String statusString = intent.getStringExtra("com.mivorio.dev739265.app951308.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistLoadStatus constant.
                    PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the refresh item available, g.b is called on it and the deferred request is cleared;
     * otherwise progressWhenReady records the request so onCreateOptionsMenu can start the spinner
     * once the item exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * g.a is called on the item if present, and the deferred request is dropped either way, so a
     * spinner asked for before the menu existed is not started later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The intent carries only the file name, so the playlist is first published as the manager's
     * current playlist.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev739265.app951308.Podcast36583.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast36583_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev739265.app951308.PlaylistManager.extra.FILENAME",
                "Podcast36583_playlist.json");
        Podcast36583_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only when the audio service is bound and its playlist matches this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M Settings.System.canWrite does not exist and no runtime grant is
     * needed, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores, in this activity's private preferences, the first completely visible row under
     * listIndex, with -1 (no fully visible row) stored as 0, plus the playlist's player state name
     * and current track. updateAdapter reads listIndex back to scroll there, and commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String listIndexKey = "listIndex";
                    editor.putInt(listIndexKey, currentIndex);
                    String playerStateKey = "playerState";

                    if (playlist != null) {
                        String playerStateString = playlist.playerState.name();
                        editor.putString(playerStateKey, playerStateString);

                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as click listener and context menu
     * creator, and afterwards hands it the new playlist and any bound cache service. The list then
     * scrolls to the saved listIndex, 0 by default. Auto-play needs both a playlist and a service;
     * a requested track starts only if the service is loading or paused on another playlist, and
     * the request is cleared either way.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PodcastAdapter adapter = new PodcastAdapter(this,
                        this, this,
                        playlist, audioCacheService);
                recyclerView.setAdapter(adapter);

            } else {
                PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheController(audioCacheService);
                    }
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int defaultIndex = 0;
                String listIndexKey = "listIndex";
                int currentIndex = preferences.getInt(listIndexKey, defaultIndex);
                if (layoutManager != null) {
                    // Scroll to previously recorded position
                    layoutManager.scrollToPosition(currentIndex);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean autoPlay = audioService.isLoading() || (audioService.isPaused() && !playingThisPlaylist);

                    if (autoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    // With nothing pending the method returns here, leaving autoPlayPending false.
                    if (!autoPlayPending) {
                        return;
                    }

                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean autoPlay = audioService.isLoading() || (audioService.isPaused() && !playingThisPlaylist);

                    if (autoPlay) {
                        playTrack(0);
                    }
                }

                // Reached after either request, so autoPlayPending is cleared too.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reconciles the playlist shown here with the one the audio service holds, then gives the
     * shown one to the service. At both call sites `shownPlaylist` is already the activity's
     * `playlist`, so `current` and `shownPlaylist` are the same object. When the service holds no
     * playlist, nothing is compared and `shownPlaylist` is handed over unchanged.
     */
    private void syncPlaylistToService(Playlist shownPlaylist) {
        if (audioService != null && shownPlaylist != null) {
            Playlist service = audioService.getPlaylist();
            if (service != null) {
                Playlist.isDebugEnabled();

                // compare the shown playlist with the one held by the service
                Playlist current = playlist;
                boolean same = true;
                // Two distinct objects count as the same only when every listed field is equal by
                // EqualsUtil.equal; for example, playlists differing only in timestamp are not the
                // same.
                if (current != service) {
                    if (current instanceof Playlist) {
                        if (!EqualsUtil.equal(service.episodeClassName, current.episodeClassName)
                                || !EqualsUtil.equal(service.id, current.id)
                                || !EqualsUtil.equal(service.source, current.source)
                                || !EqualsUtil.equal(service.folder, current.folder)
                                || !EqualsUtil.equal(service.shuffleMode, current.shuffleMode)
                                || !EqualsUtil.equal(service.timestamp, current.timestamp)
                                || !EqualsUtil.equal(service.repeatMode, current.repeatMode)
                                || !EqualsUtil.equal(service.title, current.title)
                                || !EqualsUtil.equal(service.items, current.items)
                                || !EqualsUtil.equal(service.name, current.name)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    // A differing playlist that does not match the service's is left alone: the
                    // method returns before setPlaylist, so the service keeps its own.
                    if (!service.matches(shownPlaylist)) {
                        return;
                    }
                    // The current index is rederived when the service's own index does not point
                    // at the item it is playing: shown items are searched first by equals, then by
                    // URI through indexOf. If the playing item's URI sits at position 4 here but
                    // equals fails, indexOf yields 4 and that becomes current; an invalid index
                    // leaves the current index unchanged.
                    int index = service.getCurrentIndex();
                    if (index == -1 || service.getItem(index) == null || !service.getItem(index).isSameAs(audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = -1;
                            if (shownPlaylist.items != null) {
                                for (int i = 0, size = shownPlaylist.items.size(); i < size; i++) {
                                    if (item.equals(shownPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                index = shownPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (shownPlaylist.isValidIndex(index)) {
                        shownPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so buildContextMenu can read it from the playlist.
                shownPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(shownPlaylist);
            audioService.playerType = 2;
        }
    }
}
