/*
 * Holds a podcast's items with a play position, and moves that position by the repeat and shuffle
 * modes. A Playlist is made only through PlaylistBuilder: either from the app's track arrays with
 * addTracks, or from a PlaylistFile that read a saved file. The constructor copies the builder's
 * items and keeps its index only when that index fits them. PlaylistFile.write and read share one
 * binary layout, so both must change together. After construction only the index, the two modes
 * and playerState change; advance, previous and setCurrentIndex are the only code here that moves
 * the index.
 */
package com.mivorio.dev739265.app951308;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, repeat and shuffle modes, and the podcast's
 * metadata. The screens, the playlist manager and AudioService share one instance, so the index,
 * the modes and the player state are safe to read from other threads.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a Next pressed by the user; AUTOMATIC is the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** MANUAL: built from the app's own track arrays. */
    public enum PlaylistSource { MANUAL }

    public final String id;
    public final String title;
    /** The last part of the id. */
    public final String name;
    public final String author;
    public final String image;
    public final String description;
    public final String category;
    /** The asset folder of asset items: the first part of the id ("Podcast36583"). */
    public final String folder;
    public final String episodeClassName;
    public final PlaylistSource source;
    /**
     * Read on every advance and previous, so a change applies from the next move on.
     */
    public volatile ShuffleMode shuffleMode;
    public volatile RepeatMode repeatMode;
    public final long timestamp;
    public final List<AudioItem> items;
    /** Kept up to date by AudioService while it holds this playlist. */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. Every path that sets it keeps it at -1 or a valid index into
     * items.
     */
    private volatile int currentIndex = -1;
    private final Random random = new Random();

    private Playlist(PlaylistBuilder b) {
        id = b.id;
        title = b.title;
        author = b.author;
        image = b.image;
        description = b.description;
        category = b.category;
        // Example: the id "Podcast36583/abc" gives the folder "Podcast36583" and the name "abc".
        // An id with no slash gives the folder "" and the whole id as its name, because
        // lastIndexOf returns -1 and -1 + 1 is 0.
        int slash = id == null ? -1 : id.indexOf('/');
        folder = b.folder != null ? b.folder : (slash == -1 ? "" : id.substring(0, slash));
        name = id == null ? null : id.substring(id.lastIndexOf('/') + 1);
        episodeClassName = b.episodeClassName;
        source = b.source;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        timestamp = b.timestamp;
        // Copied, so later changes to the builder's list do not reach this playlist. A null list
        // becomes an empty one.
        items = b.items == null ? new ArrayList<AudioItem>() : new ArrayList<>(b.items);
        // This must come after items is set, because isValidIndex checks against size(). A saved
        // index of 7 for a five-item list leaves the index at -1.
        if (isValidIndex(b.currentIndex)) {
            currentIndex = b.currentIndex;
        }
    }

    /** The playlist that file read. A file that was not read gives an empty list. */
    public Playlist(PlaylistFile file, Context context) {
        // data stays null when the read failed, was cancelled or never ran. The fallback has the
        // app name as its title, a null id and therefore a null name, folder "", and no items.
        this(file.data != null ? file.data : new PlaylistBuilder(context));
    }

    /** True when this podcast keeps its list in a playlist file, refreshed from its arrays. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Podcast36583_playlist_in_file);
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes a valid index or -1; other values leave the index as it is. */
    public void setCurrentIndex(int index) {
        // For a five-item list, 7 or -2 is ignored and leaves the current index unchanged.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The first index whose item has this URI, or -1. */
    public int indexOf(String uri) {
        // A linear scan; when two items share a URI, the lower index wins.
        for (int i = 0; i < items.size(); i++) {
            if (EqualsUtil.equal(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one track, to the last one from the first when all tracks repeat. */
    public boolean previous() {
        // Traces: with no current track the move goes to 0; from 3 it goes to 2; from 0 it goes to
        // size() - 1 when all tracks repeat, and otherwise to -1, which returns false. Shuffle
        // mode plays no part here.
        int index = currentIndex - 1;
        if (currentIndex == -1) {
            index = 0;
        } else if (index < 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            index = size() - 1;
        }
        // Also catches an empty list, where both 0 and size() - 1 are out of range.
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the track to play next, by the repeat and shuffle modes. False, with the index
     * unchanged, when the list is empty or has ended.
     */
    public boolean advance(AdvanceMode mode) {
        int size = size();
        int index = currentIndex + 1;
        // An empty list fails before any branch, so the modulo below never divides by zero.
        if (size == 0) {
            return false;
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            index = Math.max(currentIndex, 0);
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Adds an offset from 1 to size - 1, so it picks any index except max(current, 0).
            // Example: with size 5 and current 2, the offsets 1 to 4 give 3, 4, 0 or 1. With more
            // than one item this branch always succeeds, whatever the repeat mode.
            index = (Math.max(currentIndex, 0) + 1 + random.nextInt(size - 1)) % size;
        } else if (index >= size && repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        }
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    /** The same playlist, perhaps another copy of it: the ids are equal. */
    public boolean matches(Playlist other) {
        // With a null id, only the very same object matches.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Builds a playlist, from the track arrays with addTracks or field by field. addTracks may be
     * cancelled from another thread.
     */
    public static class PlaylistBuilder {
        public enum BuilderState { PENDING, STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile BuilderState state = BuilderState.PENDING;
        public String id;
        public String title;
        public String author;
        public String image;
        public String description;
        public String category;
        public String episodeClassName;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> items = new ArrayList<>();
        String folder;
        int currentIndex = -1;

        /** The title is the app's name. */
        public PlaylistBuilder(Context context) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one item per entry of the four parallel arrays. Arrays of unequal length, or a type
         * that is not a MediaType name, fail the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] trackTypes) {
            // Setting RUNNING replaces any earlier CANCELLED, so only a cancel made while the loop
            // runs stops it.
            state = BuilderState.RUNNING;
            // Example: three files but two titles sets FAILED, and build() then returns null.
            if (files == null || titles == null || descs == null || trackTypes == null ||
                    files.length != titles.length || files.length != descs.length ||
                    files.length != trackTypes.length) {
                state = BuilderState.FAILED;
                return this;
            }
            List<AudioItem> added = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                // A cancel returns without adding anything from this call. The state stays
                // CANCELLED, and build() still returns a playlist holding the items added before
                // this call.
                if (isCancelled()) {
                    return this;
                }
                AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                itemBuilder.file = files[i];
                itemBuilder.title = titles[i];
                itemBuilder.description = descs[i];
                try {
                    // Enum.valueOf needs the exact constant name, case included. A null entry
                    // throws NullPointerException, which is not caught here.
                    itemBuilder.type = AudioItem.MediaType.valueOf(trackTypes[i]);
                } catch (IllegalArgumentException e) {
                    state = BuilderState.FAILED;
                    return this;
                }
                added.add(itemBuilder.build());
            }
            // Items are added in one step only after every entry parsed, so a failure or cancel
            // adds none of this call's entries.
            items.addAll(added);
            // The timestamp is set only on a full pass.
            timestamp = System.currentTimeMillis();
            // A cancel arriving after the loop keeps the state CANCELLED even though the items
            // were added.
            if (!isCancelled()) {
                state = BuilderState.FINISHED;
            }
            return this;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        /** Null when addTracks failed. */
        public Playlist build() {
            // Only FAILED gives null; PENDING, FINISHED and CANCELLED builders all produce a
            // playlist.
            return state == BuilderState.FAILED ? null : new Playlist(this);
        }
    }

    /**
     * A playlist file in the app's private files: its save time, the playlist's fields and its
     * items. The manager opens the streams; the state may be set to CANCELLED from another thread.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        private static final int MAGIC = 0x504c5354;
        private static final int VERSION = 1;

        /**
         * Set by read. Another thread may set CANCELLED, which read checks before each item.
         */
        public volatile State state = State.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long savedAt;
        private final Playlist playlist;
        /**
         * Filled only when read passes every item. Playlist(PlaylistFile, Context) reads it.
         */
        private PlaylistBuilder data;

        /** For reading. */
        public PlaylistFile() {
            playlist = null;
        }

        /** For writing. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            // Set before writing, so the caller can read the save time once write returns.
            savedAt = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(savedAt);
            // The order of these eleven strings must match the readString calls in read. folder is
            // written as Playlist computed it, so it is never null here.
            for (String s : new String[]{p.id, p.title, p.author, p.image, p.description,
                    p.category, p.folder, p.episodeClassName, nameOf(p.source),
                    nameOf(p.shuffleMode), nameOf(p.repeatMode)}) {
                writeString(out, s);
            }
            out.writeLong(p.timestamp);
            // -1 is stored as is. The reading Playlist constructor drops any index that no longer
            // fits.
            out.writeInt(p.getCurrentIndex());
            out.writeInt(p.items.size());
            for (AudioItem item : p.items) {
                for (String s : new String[]{item.uri, item.title, item.description, item.artist,
                        item.album, item.date, nameOf(item.source)}) {
                    writeString(out, s);
                }
                // After the seven strings, each item ends with an int, so read must take its
                // fields in this same order.
                out.writeInt(item.duration);
            }
        }

        /**
         * Reads the file written by write. A file of another format ends FAILED; a cancel stops
         * the read between items.
         */
        public void read(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The try-with-resources closes the stream on every return as well as on exceptions. A
            // missing file throws FileNotFoundException, an IOException, to the caller.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The check short-circuits: when the magic number differs, the version is not
                // read.
                if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                    state = State.FAILED;
                    return;
                }
                savedAt = in.readLong();
                // Java evaluates arguments left to right, so the first string becomes the id and
                // the second the title, as write stored them.
                PlaylistBuilder b = new PlaylistBuilder(readString(in), readString(in));
                b.author = readString(in);
                b.image = readString(in);
                b.description = readString(in);
                b.category = readString(in);
                // A null folder here makes the Playlist constructor derive one from the id.
                b.folder = readString(in);
                b.episodeClassName = readString(in);
                b.source = valueOf(PlaylistSource.class, readString(in));
                b.shuffleMode = valueOf(ShuffleMode.class, readString(in));
                b.repeatMode = valueOf(RepeatMode.class, readString(in));
                b.timestamp = in.readLong();
                b.currentIndex = in.readInt();
                // The count is read once, before the loop; an item cut off by the end of the file
                // throws EOFException.
                for (int i = 0, count = in.readInt(); i < count; i++) {
                    if (isCancelled()) {
                        // Returning here leaves data null, so a cancelled read gives an empty
                        // Playlist.
                        return;
                    }
                    AudioItem item = new AudioItem();
                    item.uri = readString(in);
                    item.title = readString(in);
                    item.description = readString(in);
                    item.artist = readString(in);
                    item.album = readString(in);
                    item.date = readString(in);
                    item.source = valueOf(AudioItem.MediaType.class, readString(in));
                    item.duration = in.readInt();
                    b.items.add(item);
                }
                b.state = PlaylistBuilder.BuilderState.FINISHED;
                data = b;
                // A cancel that arrives after the loop keeps the state CANCELLED, although data is
                // already set.
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        private static String nameOf(Enum<?> e) {
            return e == null ? null : e.name();
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
            return name == null ? null : Enum.valueOf(type, name);
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // A flag comes before each string so that null survives the round trip. writeUTF
            // throws UTFDataFormatException, an IOException, for strings longer than 65535 encoded
            // bytes.
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }
}
