/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel a download or delete the cached copy. onStart binds an audio playback
 * service and an audio cache service, and onStop unbinds them; each connection callback then fills
 * in the seek bar, saved position, status text and menu items once its service arrives. Three
 * local broadcast receivers, registered in onStart and removed in onStop, pass playback state,
 * position, track changes, cache status and download progress to the same UI helpers. trackIndex
 * names the item shown from playlist, and most playback actions apply only when the service holds
 * a matching playlist and its current index equals trackIndex.
 */
package com.mivorio.dev739265.app951308;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Displays a single episode from a podcast playlist.
 */
public class Podcast36583_Episode extends MivorioActivity {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Index of the parent podcast class in the activity_000_classes array, found once in onCreate;
     * it stays -1 until then or when no entry matches, and showTrack passes it to
     * StatsCounter.getParentName.
     */
    int parentIndex = -1;
    /**
     * Set in audioConnection.onServiceConnected and cleared on disconnect or in onStop, so every
     * use must check it for null.
     */
    private AudioService audioService;
    private boolean audioBound;
    /**
     * True from the bindService call until onStop, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean audioBinding;
    /**
     * Created and registered in onStart and set back to null in onStop, so each start registers
     * exactly one receiver of this type.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Starting tint for icons and texts; applyTintColor replaces it with the toolbar theme's text
     * color or a swatch color, and keeps this value when the theme gives no toolbar style.
     */
    private int tintColor = -536870913;
    /**
     * Looked up lazily through getSeekBar or updateSeekBar; onStop sets it to null so the next
     * start looks it up again.
     */
    private SeekBar seekBar;
    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    /**
     * Looked up on first use by hideDownloadProgress or the download receiver, then kept for the
     * life of the activity.
     */
    private ProgressBar downloadProgress;
    private FileDownloaderReceiver downloadReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until the menu is
     * built, so every method that toggles them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created once so updatePlayButtons can swap the same two instances onto buttonsView as
     * playback starts and stops.
     */
    private Podcast36583_Episode.PlayClickListener playListener = new Podcast36583_Episode.PlayClickListener();
    private Podcast36583_Episode.PauseClickListener pauseListener = new Podcast36583_Episode.PauseClickListener();
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop; while it is null,
     * download and delete fall back to sending intents to the cache service.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped by each blink tick; when it is true the next tick shows the current-time text,
     * otherwise it hides it.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * The playlist the episode comes from; it may be swapped for the audio service's own instance
     * when both describe the same list, so that index and state are shared.
     */
    private Playlist playlist;
    /**
     * -1 means no track shown yet; showTrack sets it only when the requested index has an item.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * Read from preferences in each onStart; the play button and context item 15 use it, while
     * context item 14 always streams.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static switch that, when false, hides the download, cancel and delete menu items and leaves
     * out the download entries of the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Created with the activity, so it posts onto the main thread; the cache receiver uses it for
     * the delayed status reset after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * The background progress updater for playback.
     */
    private Runnable progressUpdater = new Runnable() {
        // Each run copies the live position to the seek bar and reposts itself one second later,
        // but only while the service is playing; once it pauses or stops the chain ends until
        // updateSeekBar starts it again.
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // The bar is only moved when the service is on this playlist and on the shown
                // track; for any other track the runnable keeps rescheduling while playback goes
                // on but leaves the bar alone.
                if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                    int position = audioService.getPosition();
                    // A position of zero or less shows as 0:00 instead of being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Callbacks for audio service binding.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder and reconciles the playlists before refreshing the
        // menu and the blink state.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // When the reference yields no service the callback returns before audioBound is set,
            // so the screen acts as unbound.
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // Runs before the playlists are reconciled, so the bar first reflects the service's
            // state against the playlist this screen already holds.
            updateSeekBar();
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Three cases: an empty service receives this playlist with player type 2; a
                // matching playlist is replaced by the service's instance so both share index and
                // state; a different playlist is replaced only when it is not preparing, playing
                // or paused. A service busy with another podcast's list keeps it.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;
                } else if (currentPlaylist.playerState != AudioService.PlaybackState.Preparing &&
                        currentPlaylist.playerState != AudioService.PlaybackState.Playing &&
                        currentPlaylist.playerState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Makes onPrepareOptionsMenu run again so the go-to-current-track item reflects
                // the reconciled playlist.
                supportInvalidateOptionsMenu();
                // Restarts the blinking time text when the shown track is the one the service
                // holds paused, so returning to a paused episode looks the same as pausing it.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    // With no playlist of its own, this screen adopts the service's playlist only
                    // when it was started as player type 2 and names this activity class, either
                    // exactly or by containing the playlist's folder.
                    if (audioService.playerType == 2) {
                        String className = Podcast36583_Episode.this.getClass().getName();
                        if (className.equals(currentPlaylist.episodeClassName) || className.contains(currentPlaylist.folder)) {
                            playlist = currentPlaylist;
                            // showTrack sets trackIndex to the service's current index, so the
                            // screen opens on the episode already in the player.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioBinding is left as is, so onStart will not bind again until onStop has reset
            // it.
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * Callbacks for audio cache service binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound becomes true even when the reference yields no service; the null check
            // below then skips every cache-dependent update.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first and then mergeAndDeleteCache is called
                // with this podcast's own cache file; onStart repeats the same pair when the
                // service is already bound.
                audioCacheService.selectCacheFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Podcast36583_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Status text comes from the cache service for the shown item's uri.
                        updateCacheState(audioItem.uri);
                        boolean activePlaylist = (audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
                        // A saved position is only restored when the audio service is not on this
                        // track, because the live position from the player takes precedence and
                        // updateSeekBar already shows it.
                        if (!activePlaylist) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    // Download, cancel and delete visibility depends on cache status, which is
                    // only known now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the download and delete actions fall back to intents
            // until the service binds again.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each blink tick shows the current-time text when blinkVisible is true and hides it
     * otherwise, then flips the flag, so successive ticks alternate; stopBlink makes the text
     * visible again.
     */
    public Podcast36583_Episode() {
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Adds an item in group 0 with order 0 unless one with the same id is already present, so
     * building the menu again never produces duplicates.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * Looks the seek bar up on first use and caches it; it returns null when the layout has no
     * seek bar, and callers check for that.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Determines the cache state of the specified file, checking with the audio cache service
     * if it is running otherwise returning the default state.
     *
     * @param file       The path to the file whose cache state is being determined.
     * @param defaultVal The default state to return if the audio cache service is not running.
     * @return The cache state.
     */
    private CacheItem.CacheStatus resolveCacheState(String file, CacheItem.CacheStatus defaultVal) {
        // NONE counts as no information, so the default wins: status NONE with default PLAYING
        // gives PLAYING, while DOWNLOADED with the same default gives DOWNLOADED. Without a bound
        // cache service the default is always returned.
        CacheItem.CacheStatus cacheState = audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheStatus.NONE;
        return cacheState != CacheItem.CacheStatus.NONE ? cacheState : defaultVal;
    }

    /**
     * -1 means take the color from the theme; any other value is used as is. The result is stored
     * in the tintColor field and applied to both playback icons and to five text views.
     */
    private void applyTintColor(int tintColor) {
        if (tintColor == -1) {
            int toolbarTheme = ThemeResolver.getThemeResource(this, R.attr.toolbar_theme);
            // When the theme has no toolbar_theme attribute the stored tint is kept, and the views
            // get the earlier value.
            if (toolbarTheme != 0) {
                tintColor = ThemeResolver.getTextColor(ThemeResolver.getTextAppearance(this, toolbarTheme));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }
        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colors with the tint.
            playImg.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.time_current);
        // Each view is optional, since the inflated controls layout may not contain it.
        if (view != null) {
            view.setTextColor(this.tintColor);
        }
        view = (TextView) findViewById(R.id.status_text);
        if (view != null) {
            view.setTextColor(this.tintColor);
        }
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(this.tintColor);
        }
        view = (TextView) findViewById(R.id.track_text);
        if (view != null) {
            view.setTextColor(this.tintColor);
        }
        view = (TextView) findViewById(R.id.date_text);
        if (view != null) {
            view.setTextColor(this.tintColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and keeps the four dynamic items so onPrepareOptionsMenu and
        // updateMenuItems can toggle them later without searching the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled the share item is always shown as a toolbar action with the
        // share icon.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide the share button if configured to hide.
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track appears only when the service plays this playlist, has a current
        // track, and that track is not the one shown; with current index 3 and trackIndex 5 it is
        // visible, and with both 5 it is hidden.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isActive && (currentTrack != -1) && (currentTrack != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download, cancel and delete stay hidden when downloads are disabled, when the cache
        // service is not bound, or when there is no playlist.
        if (downloadEnabled) {
            if (audioCacheService != null && playlist != null) {
                String currentSource = getCurrentSource();
                AudioItem audioItem = playlist.getItem(trackIndex);
                // downloadable means a remote item with no cached copy; download then also needs a
                // status that allows it, cancel appears while the file is queued or downloading,
                // and delete appears for a remote item that is cached.
                boolean downloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentSource));
                if (downloadItem != null) {
                    downloadItem.setVisible(downloadable && isDownloadable(currentSource));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(downloadable && isDownloadPending(currentSource));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentSource()));
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * startService runs every time so the player keeps running after this screen unbinds; if the
     * service is already bound no connection callback will follow, so the seek bar is refreshed
     * here instead.
     */
    private void startAudioService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioBound) {
            audioBinding = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and a tap on the surrounding buttons
     * view does the opposite of the current state: pause while playing, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the status view on first use and ignores the call when the layout has none.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its own label, so an idle
     * or ready episode shows no text.
     */
    private void showCacheState(CacheItem.CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(Podcast36583_Episode.this));
            }
        }
    }

    /**
     * Does nothing until the cache service is bound, leaving any earlier status text in place.
     */
    private void updateCacheState(String uri) {
        if (audioCacheService != null) {
            showCacheState(audioCacheService.getStatus(uri));
        }
    }

    /**
     * The running flag keeps a second call from posting the blink task twice; the task is posted
     * once after the timer's delay.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.delay);
                timer.running = true;
            }
        }
    }

    /**
     * Removes any pending blink task and forces the time text visible, so stopping never leaves it
     * hidden halfway through a blink.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the options menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled in place return true at once; share and preferences only build an intent
        // and break out of the switch to the startActivity call at the end.
        Intent intent;
        switch (item.getItemId()) {
            // Moves the screen to the track the player is on, or explains with a toast why it
            // cannot.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Builds the text as the title, an optional parenthesised part with artist, album and
            // short date, a space and the uri. For title Ep 1, artist A and album B with no date
            // the text is Ep 1 (A, B) followed by a space and the uri.
            case R.id.share: {
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episodeTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            episodeTitle += " (";
                            if (hasArtist) {
                                episodeTitle += artist;
                                if (hasAlbum) {
                                    episodeTitle += ", " + album;
                                }
                                if (hasDate) {
                                    // A date that fails to parse is left out rather than shown
                                    // raw, unlike the date line in showTrack.
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                episodeTitle += album;
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null) {
                                    episodeTitle += DateUtils.formatDateTime(this, releaseDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            episodeTitle += ")";
                        }
                        episodeTitle += " ";
                        episodeTitle += audioItem.uri;
                        shareText = episodeTitle;
                    }
                    // With a playlist present the composed text replaces the activity title as the
                    // shared subject; without one the activity title is shared.
                    title = shareText;
                }
                // Shares the current entry
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The shared text is the listening_to string formatted with that subject.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }
            case R.id.preferences:
                // Launches the preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Stop is sent as a service action, so it only acts when the player is on this
            // playlist.
            case R.id.stop: {
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev739265.app951308.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Rewind seeks the player to 0, clears the saved position of the player's current
            // item, and moves the bar back only when the shown track is the one playing, so the
            // bar of another track keeps its value.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // With the cache service bound the download starts directly; otherwise a DOWNLOAD
            // intent with autoplay off starts the service to do it.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentSource(), false);
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev739265.app951308.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", getCurrentSource());
                    intent.putExtra("com.mivorio.dev739265.app951308.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentSource());
                }
                return true;
            }
            // Deletes the cached copy of the shown track, directly when bound, otherwise through a
            // DELETE intent naming the same uri.
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentSource());
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev739265.app951308.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", getCurrentSource());
                    startService(intent);
                }
                return true;
            }
            default:
                // Passes any unrecognized item to the superclass
                return super.onOptionsItemSelected(item);
        }
        // Only share and preferences reach this point, each with the intent built in its case.
        startActivity(intent);
        return true;
    }

    @Override
    protected void setContentView() {
        // The base activity calls this to set the episode layout, whose ViewStub onCreate then
        // fills with the playback controls.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Checks the state of the current track and updates the seek bar if it is playing.
     * Otherwise shows the cached position of the track, if any.
     */
    private void updateSeekBar() {
        // The bar is looked up again on each call rather than through getSeekBar, and nothing
        // happens until the audio service is bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean activePlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
            boolean isCurrentTrack = (activePlaylist && audioService.currentIndex == trackIndex);
            // When the player is not prepared or is on another track, the bar shows the position
            // saved in the cache, or 0 when none is saved.
            if (!audioService.isPrepared() || !isCurrentTrack) {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            } else {
                // The max is set before the progress because a SeekBar clamps progress to its max,
                // so a position past an old max would be cut short.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                setTotalTime(totalTime > 0 ? TimeFormat.formatMillis(totalTime) : "0:00");
                // The updater is only started while playing; a paused track shows a fixed
                // position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            // The listener is installed again on every call, replacing the earlier one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                /*
                 * Moves the current playback position to the current seek bar position
                 */
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags act, so setProgress calls made by the updater and the
                    // receivers do not loop back into seekTo.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean activePlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
                            boolean isCurrentTrack = (activePlaylist && audioService.currentIndex == trackIndex);
                            if (isCurrentTrack) {
                                // The player only seeks when it is on the shown track.
                                audioService.seekTo(progress);
                            }
                            // The label and the saved position change even when the player is
                            // elsewhere, so the user can choose where an episode starts;
                            // playEpisode later sends the bar's value as the start position.
                            setCurrentTime(TimeFormat.formatMillis(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentSource(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Unused
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Unused
                }

            });
            // Shows pause only when the service is playing and is on this very track.
            updatePlayButtons(
                    audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Finds the total-time view on first use and ignores the call when the layout has none.
     */
    private void setTotalTime(String totalTimeText) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(totalTimeText);
        }
    }

    /**
     * The blink timer toggles the visibility of this same view, so it must be looked up before
     * blinking has an effect.
     */
    private void setCurrentTime(String currentTimeText) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(currentTimeText);
        }
    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    protected void onStart() {
        // The order is: find the playlist, show the track, read the play mode, bind the audio
        // service, start and bind the cache service, register the receivers, then refresh the seek
        // bar with whatever is already bound.
        super.onStart();
        if (playlist == null) {
            playlist = Podcast36583_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // trackIndex is already set after a restored state or an earlier start, and takes
            // precedence over the intent's TRACK_INDEX extra.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }
        // Reread on every start so a change made in the preferences screen applies on return.
        playerType = PodcastPreferences.getPlayMode(this);
        // The audio service is only bound here, not started; startAudioService starts it when
        // playback begins, and BIND_AUTO_CREATE creates it for the binding.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev739265.app951308.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev739265.app951308.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, and BIND_WAIVE_PRIORITY keeps the binding
        // from raising the priority of the service's process.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev739265.app951308.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast36583_cache.dat");
        }
        // Each receiver listens on the local broadcast manager, which onCreate must have set
        // before this point.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev739265.app951308.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev739265.app951308.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev739265.app951308.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev739265.app951308.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev739265.app951308.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev739265.app951308.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev739265.app951308.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev739265.app951308.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev739265.app951308.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev739265.app951308.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev739265.app951308.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // Usually returns early because neither service is connected yet; the connection callbacks
        // refresh the bar once they are.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // The cache is saved before the references are dropped, while audioCacheService may still
        // be set.
        super.onStop();
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // A pending binding is also unbound, because bindService was already called for it; the
        // flags are reset so the next onStart binds again.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and nulled, matching the lazy registration in onStart.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropped so the next start looks the views up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or item;
     * isCurrentFile and the receivers never treat an empty string as a match.
     */
    private String getCurrentSource() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Shows the details of the specified track
     *
     * @param trackIndex The index of the track that should be displayed.
     */
    private void showTrack(int trackIndex) {
        // An index without an item is ignored and leaves trackIndex unchanged; otherwise the
        // method fills title, number, date and description, then status, progress, total time,
        // menus and playback controls.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                // A parsed date is shown relative to now at minute resolution with abbreviated
                // units; a date that does not parse is shown as written in the item.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date releaseDate = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (releaseDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = audioItem.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                String trackNumber = "";
                TextView trackNumberView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The number is 1-based: trackIndex 2 in a ten-item playlist gives the x_of_y
                    // string with 3 and 10.
                    trackNumber = getString(R.string.x_of_y, this.trackIndex + 1,
                            playlist.size());
                    if (trackNumberView != null) {
                        trackNumberView.setText(trackNumber);
                        trackNumberView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackNumberView != null) {
                        trackNumberView.setVisibility(View.GONE);
                    }
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }
                TextView descView = (TextView) findViewById(R.id.description_text);
                if (descView != null) {
                    // A missing description shows the no_description text rather than leaving the
                    // previous episode's text.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descView.setText(description);
                }
                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String trackGroupName = "";
                boolean hasTrackGroupName = trackGroupName.length() > 0;
                if (hasTrackGroupName) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackGroupName);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                updateCacheState(audioItem.uri);
                String currentTrack = audioItem.uri;
                CacheItem.CacheStatus cacheStatus = (audioCacheService != null ? audioCacheService.getStatus(currentTrack) : CacheItem.CacheStatus.NONE);
                // The download bar is hidden unless this item is downloading, so a bar left by
                // another track's download does not stay on screen.
                if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                ) {
                    hideDownloadProgress();
                }
                // Get any cached position so that the correct position will be displayed on the seek bar.
                restoreProgress(audioItem.uri);
                // Durations are stored in seconds and the bar works in milliseconds, so an item of
                // 1800 seconds gets a max of 1800000.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormat.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Both refreshes run here because trackIndex just changed, which changes what
                // go-to, download, cancel and delete mean.
                updateGotoItem();
                updateMenuItems();
                // The same state dispatch as AudioServiceReceiver, so opening a track shows the
                // service's current state without waiting for a broadcast. Any other track gets the
                // play button and no blinking, as in the receiver.
                if (isCurrentTrackActive()) {
                    // The buttons follow isPlaying, while the status below follows the playback
                    // state the service reports.
                    updatePlayButtons(audioService.isPlaying());
                    AudioService.PlaybackState trackState = audioService.getPlayerState();
                    boolean playing = (trackState == AudioService.PlaybackState.Playing);
                    if (playing) {
                        updateSeekBar();
                        stopBlink();
                        currentTrack = getCurrentSource();
                        cacheStatus = resolveCacheState(currentTrack, CacheItem.CacheStatus.PLAYING);
                        showCacheState(cacheStatus);
                    } else if (trackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheState(CacheItem.CacheStatus.PAUSED);
                    } else if (trackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        currentTrack = getCurrentSource();
                        cacheStatus = resolveCacheState(currentTrack, CacheItem.CacheStatus.STOPPED);
                        showCacheState(cacheStatus);
                    } else if (trackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isRemote()) {
                                boolean cached = audioCacheService != null && audioCacheService.isCached(track.uri);
                                if (!cached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                } else if (audioService != null) {
                    // With the service bound but on another track, the screen shows play and a
                    // steady time.
                    updatePlayButtons(false);
                    stopBlink();
                }
                String gaName = getActivityTitleForAnalytics();
                StringBuilder categoryName = new StringBuilder();
                categoryName.append("Podcast (");
                categoryName.append(StatsCounter.getParentName(this, parentIndex));
                categoryName.append(")");
            }
        }
    }

    /**
     * Changes the item only when its visibility differs, then invalidates so onPrepareOptionsMenu
     * recomputes it; the item is visible only when the player is on this playlist at a track other
     * than the shown one.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean visible = (audioService != null && trackIndex != -1 &&
                    this.isPlaylistActive() && (playlist == null || (playlist != null &&
                    playlist.getCurrentIndex() != trackIndex)));
            if (wasVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the bound service plays a playlist that matches this screen's, whichever track it
     * is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * As isPlaylistActive, but also requires the service's current index to equal the shown track.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex);
    }

    /**
     * Acts only on the shown track: the cache status is set to PAUSED first, then the PAUSE action
     * goes to the service through startService.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean activePlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
            boolean isCurrentTrack = (activePlaylist && audioService.currentIndex == trackIndex);
            if (isCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentSource(), CacheItem.CacheStatus.PAUSED);
                }
                Intent stopIntent = new Intent("com.mivorio.dev739265.app951308.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
        }
    }

    /**
     * Null and empty paths never match, so a broadcast without a file cannot hit the screen when
     * no item is shown.
     */
    private boolean isCurrentFile(String file) {
        String currentTrack = getCurrentSource();
        return (file != null && file.length() > 0 && file.equals(currentTrack));
    }

    /**
     * False while the cache service is unbound; otherwise true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE or STREAMING allow a download.
     */
    private boolean isDownloadable(String uri) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            downloadable = (status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING);
        }
        return downloadable;
    }

    /**
     * True only while the file is queued or downloading; these are the statuses that offer cancel
     * in the options and context menus.
     */
    private boolean isDownloadPending(String uri) {
        boolean pendingDownload = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            pendingDownload = (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING);
        }
        return pendingDownload;
    }

    /**
     * Both bar and label go back to zero, used when playback of the shown track stops.
     */
    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Only a positive saved position is applied; zero or no entry leaves the bar as it is.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int cachedProgress = audioCacheService.getProgress(uri);
            if (cachedProgress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(cachedProgress);
                    setCurrentTime(TimeFormat.formatMillis(cachedProgress));
                }
            }
        }
    }

    /**
     * Looks the bar up on first use; both the cancel and error paths of the download receiver also
     * call this.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) Podcast36583_Episode.this.findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The bar's value is the start position sent to the player, and 0 is used when there is no
     * bar.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu, but cancel here depends on
     * DOWNLOADING only; it tracks whether any item changed and invalidates the menu once at the
     * end.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String currentSource = getCurrentSource();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = (audioItem != null && audioItem.isRemote() &&
                    !audioCacheService.isCached(currentSource));
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = downloadable && isDownloadable(currentSource);
                if (wasVisible != visible) {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean visible = downloadable && (audioCacheService != null &&
                        audioCacheService.getStatus(currentSource) == CacheItem.CacheStatus.DOWNLOADING);
                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean visible = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentSource());
                if (wasVisible != visible) {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The menu is built on long press of the play, pause or buttons views; ids 11 to 19 match the
     * cases of onContextItemSelected, and nothing beyond the header is added without a bound cache
     * service and a playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // If downloadable
                if (audioItem != null && audioItem.isRemote() &&
                        !audioCacheService.isCached(getCurrentSource())) {
                    if (downloadEnabled && isDownloadable(getCurrentSource())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isDownloadPending(getCurrentSource())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    boolean streamable = false;
                    String currentSource = getCurrentSource();
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(currentSource);
                        // Streaming is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused; a QUEUED file can still be streamed.
                        streamable = (status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING &&
                                status != CacheItem.CacheStatus.PAUSED);
                    }
                    if (streamable) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService == null) {
                        if (!(isCurrentTrackActive() &&
                                audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        // For a local or cached item play is offered unless this track is already
                        // playing, with pause and stop shown under the same rules as for remote
                        // items.
                        if (!(isCurrentTrackActive() &&
                                audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() &&
                                audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() &&
                                (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind is offered only when the bar shows a position past zero.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete depends only on a cached copy existing, so it can appear in both branches
                // above.
                if (audioCacheService.isCached(getCurrentSource())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Handles the context menu ids added in onCreateContextMenu; any other id goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Download and play: builds a play intent for this track from
            // Podcast36583.createPlayIntent with a fresh IdGenerator id and hands it to the cache
            // service with the download, directly or through an intent with autoplay on.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int downloadId = IdGenerator.nextId();
                        // Create the autoplay intent
                        PendingIntent autoPlayIntent = Podcast36583.createPlayIntent(
                                this, playlist, trackIndex, audioItem.title, downloadId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentSource(), false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev739265.app951308.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", getCurrentSource());
                            intent.putExtra("com.mivorio.dev739265.app951308.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev739265.app951308.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        // This break is the only way to reach the analytics call below the switch.
                        break;
                    }
                }
                return true;
            }
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentSource(), false);
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev739265.app951308.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", getCurrentSource());
                    intent.putExtra("com.mivorio.dev739265.app951308.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentSource());
                }
                return true;
            }
            // Stream always plays as a stream, whatever the saved play mode.
            case 14:
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            // Play uses the play mode read from preferences in onStart.
            case 15:
                playEpisode(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 16: {
                // Pause only acts when the player is on the shown track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev739265.app951308.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Same rewind steps as the options menu item: seek to 0, clear the saved position of
            // the player's current item, reset the bar only for the shown track.
            case 18: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentSource());
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev739265.app951308.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev739265.app951308.extra.FROM_URI", getCurrentSource());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Only download and play reaches this call, after its break.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        // Tells the base activity this screen shows the details of one item.
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The podcast's own title is also used as the screen name in the analytics calls made
        // after play actions.
        return getString(R.string.Podcast36583_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate scans to find parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(
                this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Runs the base handling first, then loads a content ad into the content ad layout, as
        // onCreate does.
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Called when the current playlist or track changes such as in onNewIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see the new extras; the playlist is replaced only
        // when the manager has one, and the track changes only when the intent carries
        // TRACK_INDEX.
        if (intent != null) {
            setIntent(intent);
            Playlist playlistCheck = Podcast36583_PlaylistManager.getCurrentPlaylist();
            if (playlistCheck != null) {
                playlist = playlistCheck;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast36583_activity_title);
        ViewStub musicViews = (ViewStub) findViewById(R.id.music_controls);
        if (musicViews != null) {
            // NO_ID makes the inflated controls keep the id of their own root instead of taking
            // one from the stub.
            musicViews.setLayoutResource(R.layout.episode_controls);
            musicViews.setInflatedId(View.NO_ID);
            if (musicViews.inflate() == null) {
                musicViews.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Registering the buttons for a context menu gives long press the full menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (parentIndex == -1) {
            // Position of the parent podcast activity in the class list, or -1 if not listed.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String packagePrefix = getPackageName() + ".";
            int found = -1;
            for (int i = 0; i < classNames.length; i++) {
                // The array holds names relative to the package, so each entry gets the package
                // name and a dot prefixed before the comparison; an entry of Podcast36583 in this
                // package matches.
                if ("com.mivorio.dev739265.app951308.Podcast36583".equals(packagePrefix + classNames[i])) {
                    found = i;
                    break;
                }
            }
            parentIndex = found;
        }
        if (savedInstanceState != null) {
            // Reads the index saved by onSaveInstanceState; when no playlist is set yet, onStart
            // shows that index because trackIndex is no longer -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int startIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36583_PlaylistManager.getCurrentPlaylist();
                showTrack(startIndex);
            }
        }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        // While this screen is in front the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyTintColor for the toolbar theme's text color; onToolbarSwatchReady may
        // later replace it.
        applyTintColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // A background of -1 leaves the backgrounds unchanged; the text color is passed on even
        // when it is -1, which again means the theme color.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(text);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the same key onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Plays the shown track by one of four routes: local or live items, cached remote items and
     * streamed remote items go straight to the player, while an uncached remote item in any other
     * mode is downloaded with autoplay. Nothing happens for an invalid trackIndex.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service receives this playlist and player type 2 before any play action, so
                // its index refers to the same items.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.source.isLive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev739265.app951308.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev739265.app951308.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev739265.app951308.extra.PLAYER_TYPE", 2);
                    // The bar's value becomes both the start position sent to the player and the
                    // saved progress, so a position chosen by dragging is kept.
                    int seekTo = getSeekPosition();
                    serviceIntent.putExtra("com.mivorio.dev739265.app951308.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekTo);
                    }
                    showCacheState(CacheItem.CacheStatus.PLAYING);
                    startAudioService(serviceIntent);
                } else if (!audioItem.isUnsupported() && audioItem.isRemote()) {
                    // Remote items need the cache service to know whether a cached copy exists, so
                    // playback is refused with a toast until it is bound.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (audioCacheService.isCached(audioItem.uri)) {
                        // File is cached, play it
                        Intent serviceIntent = new Intent("com.mivorio.dev739265.app951308.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev739265.app951308.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev739265.app951308.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        serviceIntent.putExtra("com.mivorio.dev739265.app951308.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(audioItem.uri, seekTo);
                        CacheItem.CacheStatus defaultStatus = CacheItem.CacheStatus.PLAYING;
                        // The label reads STREAMING when the player is already streaming this same
                        // file, otherwise PLAYING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            defaultStatus = CacheItem.CacheStatus.STREAMING;
                        }
                        showCacheState(defaultStatus);
                        startAudioService(serviceIntent);
                    } else if (playerType == PlayerType.STREAM) {
                        Intent serviceIntent = new Intent("com.mivorio.dev739265.app951308.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev739265.app951308.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev739265.app951308.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        serviceIntent.putExtra("com.mivorio.dev739265.app951308.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(audioItem.uri, seekTo);
                        CacheItem.CacheStatus defaultStatus = CacheItem.CacheStatus.STREAMING;
                        // The reverse of the cached case: streaming is assumed unless the player
                        // already plays a cached copy of this file.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCached()) {
                            defaultStatus = CacheItem.CacheStatus.PLAYING;
                        }
                        showCacheState(defaultStatus);
                        startAudioService(serviceIntent);
                    } else if (isDownloadable(audioItem.uri)) {
                        // Not cached. Check if cache is possible
                        String uri = audioItem.uri;
                        if (uri != null && uri.length() > 0) {
                            // Downloading needs external storage; without it only a toast is
                            // shown.
                            if (ConnectivityChecker.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                // Start the download
                                boolean started = audioCacheService.startDownload(uri, false, true, Podcast36583.createPlayIntent(
                                        this, playlist, trackIndex, audioItem.title, IdGenerator.nextId()));
                                if (!started) {
                                    // Unable to start download
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A tap plays with the current play mode; updatePlayButtons sets this same listener on the
     * buttons view while nothing plays.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playerType);
            String gaName = getActivityTitleForAnalytics();
        }
    }

    /**
     * A tap pauses through pausePlayback, which only acts on the shown track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * BroadcastReceiver to process playback state updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action of the playback broadcasts listed in onStart.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev739265.app951308.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev739265.app951308.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev739265.app951308.extra.CURRENT_ITEM");
                // A state change only applies when it comes from player type 2 and its item equals
                // the playlist's current item at the shown index; otherwise the screen shows the
                // idle look. With the player on track 4 and track 2 shown, the bar resets and play
                // appears.
                if (playerType == 2 &&
                        playlist != null && currentItem != null &&
                        (playlist.getCurrentIndex() == trackIndex &&
                                currentItem.isSameAs(playlist.getCurrentItem()))) {
                    // The state name must be one of PlaybackState's constant names, since valueOf
                    // throws for anything else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);
                    CacheItem.CacheStatus cacheStatus;
                    boolean playing = (state == AudioService.PlaybackState.Playing);
                    if (playing) {
                        updateSeekBar();
                        stopBlink();
                        String currentTrack = getCurrentSource();
                        cacheStatus = resolveCacheState(currentTrack, CacheItem.CacheStatus.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        cacheStatus = CacheItem.CacheStatus.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        String currentTrack = getCurrentSource();
                        cacheStatus = resolveCacheState(currentTrack, CacheItem.CacheStatus.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isRemote()) {
                                boolean cached = audioCacheService != null && audioCacheService.isCached(track.uri);
                                if (!cached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        // No status is set while preparing, so the buffering text stays until
                        // another state arrives.
                        cacheStatus = null;
                    } else {
                        cacheStatus = null;
                    }
                    if (cacheStatus != null) {
                        showCacheState(cacheStatus);
                    }
                    if (state == AudioService.PlaybackState.Playing) {
                        // Starting playback can change the player's current track, so the go-to
                        // item is recomputed.
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev739265.app951308.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by file uri rather than index, and each update is also
                // saved as the file's progress.
                String filePath = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FILE");
                boolean isCurrentFile = isCurrentFile(filePath);
                if (isCurrentFile) {
                    int position = intent.getIntExtra("com.mivorio.dev739265.app951308.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filePath, position);
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now playing text.
            } else if ("com.mivorio.dev739265.app951308.broadcast.TRACK_CHANGED".equals(action)) {
                // showTrack ignores an index without an item, so a missing extra leaves the screen
                // as it is.
                int track = intent.getIntExtra("com.mivorio.dev739265.app951308.extra.TRACK_INDEX", -1);
                if (track != trackIndex) {
                    showTrack(track);
                }
            } else if ("com.mivorio.dev739265.app951308.broadcast.ERROR".equals(action)) {
                // The error is only shown while the audio service is bound.
                if (audioService != null) {
                    showCacheState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * BroadcastReceiver for the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED is matched against the two cache file names selected in the connection
            // callback; every other action is filtered by comparing its uri with the shown
            // track's.
            if ("com.mivorio.dev739265.app951308.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FILENAME");
                if (cacheName != null && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast36583_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentSource();
                    if (uri.equals(currentUri)) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev739265.app951308.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file found already cached are handled alike: hide the
                // bar, refresh the menus and show DOWNLOADED.
                String uri = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentSource();
                    if (uri.equals(currentUri)) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheState(CacheItem.CacheStatus.DOWNLOADED);
                        if (uri != null) {
                            if (audioCacheService != null) {
                                if (playlist != null) {
                                    int position = -1;
                                    if (audioService != null) {
                                        position = audioService.getPosition();
                                    }
                                    // position stays -1 only while the audio service is unbound;
                                    // then just the status is stored, otherwise the player's
                                    // position is saved with it.
                                    if (position != -1) {
                                        audioCacheService.setProgressAndStatus(uri, position, CacheItem.CacheStatus.DOWNLOADED);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentSource();
                    if (uri.equals(currentUri)) {
                        // The deleted text shows for 4.5 seconds; the posted runnable then
                        // restores a status from the player's state or from the cache and
                        // refreshes the menus.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheState(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheState(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheState(audioCacheService.getStatus(getCurrentSource()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheState(audioCacheService.getStatus(getCurrentSource()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // Display a toast indicating that the file has been deleted
                        Toast.makeText(Podcast36583_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentSource();
                    if (uri.equals(currentUri)) {
                        // The cancelled label is shown and the menus brought back to the
                        // downloadable state.
                        showCacheState(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentSource();
                    if (uri.equals(currentUri)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.ERROR_MESSAGE");
                        // A message from the service is shown inside the error_message text;
                        // without one the generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheState(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentSource();
                    if (uri.equals(currentUri)) {
                        String status = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.STATUS");
                        if (status != null) {
                            // The status string must name a CacheStatus constant, since valueOf
                            // throws for anything else.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                            showCacheState(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }

    }

    /**
     * Updates the download bar and status text for progress, cancel and error broadcasts about the
     * shown track; broadcasts about other uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev739265.app951308.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentSource();
                    if (uri.equals(currentUri)) {
                        long current = intent.getLongExtra("com.mivorio.dev739265.app951308.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev739265.app951308.extra.TOTAL_BYTES", 0);
                        // With a known total, both byte counts go through the same toProgressUnits
                        // call so their ratio drives the bar, and the bar hides once progress
                        // reaches max.
                        if (total > 0) {
                            // Known length download
                            setStatusText(TimeFormat.formatByteProgress(context, current, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = TimeFormat.toProgressUnits(current);
                            int max = TimeFormat.toProgressUnits(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // Unknown length download
                            setStatusText(TimeFormat.formatBytes(context, current,
                                    context.getString(R.string.downloading_x_bytesize)));

                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentSource();
                    if (uri.equals(currentUri)) {
                        // Same steps as the cache service's cancel broadcast, with the progress
                        // bar also hidden.
                        showCacheState(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev739265.app951308.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentUri = getCurrentSource();
                    if (uri.equals(currentUri)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev739265.app951308.extra.ERROR_MESSAGE");
                        // A message from the downloader is shown inside the error_message text;
                        // without one the generic ERROR label is used, and the bar is hidden
                        // either way.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheState(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
