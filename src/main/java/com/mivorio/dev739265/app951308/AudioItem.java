/*
 * Describes one playable track and sorts it by source and URI scheme: isLocalFile, isDownloadable
 * and isUnsupported decide whether it plays offline, can be cached or cannot play. Identity comes
 * in two strengths: isSameAs compares only source and URI, while equals also compares every
 * metadata field. The parcel form writes the fields in a fixed order that CREATOR reads back in
 * the same order, with the source as its enum name.
 */
package com.mivorio.dev739265.app951308;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track or episode of a playlist: its URI, its text metadata and where its audio comes from.
 * It travels in intents and bundles, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the audio comes from. The names are the values of R.array.Podcast36583_track_types.
     */
    public enum MediaType {
        /** A file in the app's assets, opened as folder/uri. */
        ASSET,
        /** A file on the device. */
        LOCAL,
        /** A remote file that may be streamed or downloaded into the cache. */
        REMOTE,
        /** A live stream, which is only ever streamed. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /** Builds an item from the track arrays: file, title, description and type. */
    public static class AudioItemBuilder {
        public String file;
        public String title;
        public String description;
        public MediaType type;

        /**
         * Fields that the track arrays do not give (artist, album, date and duration) stay null or
         * 0.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.source = type;
            return item;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** As the feed gives it; DateParser reads it. */
    public String date;
    /** In seconds; 0 when unknown. */
    public int duration;
    public MediaType source;

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        AudioItem item = new AudioItem();
        // An empty URI makes isUnsupported true, so the placeholder is reported as unplayable.
        item.uri = "";
        item.title = "";
        item.source = MediaType.LOCAL;
        return item;
    }

    public boolean isAsset() {
        return source == MediaType.ASSET;
    }

    /** In the app's assets or on the device, so it plays without the network. */
    public boolean isLocalFile() {
        return source == MediaType.ASSET || source == MediaType.LOCAL;
    }

    public boolean isRemote() {
        return source == MediaType.REMOTE;
    }

    /** A remote file over HTTP(S), which the cache can fetch. */
    public boolean isDownloadable() {
        // The scheme test ignores case, so an upper-case HTTPS URI qualifies. A LIVE item never
        // does, since only REMOTE counts.
        return isRemote() && isHttp();
    }

    /** No URI, no type, or a remote source that is not HTTP(S). */
    public boolean isUnsupported() {
        // ASSET and LOCAL items need only a URI and a type. A REMOTE or LIVE item also needs an
        // http or https scheme, so for example an ftp URI of type REMOTE is unsupported.
        return uri == null || uri.length() == 0 || source == null ||
                ((source == MediaType.REMOTE || source == MediaType.LIVE) && !isHttp());
    }

    private boolean isHttp() {
        // Locale.ROOT keeps the lower-casing independent of the device language, such as the
        // Turkish dotless i.
        String lower = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The same audio: same source kind and URI. The metadata may differ. */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && EqualsUtil.equal(uri, other.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Equal items are always the same audio, so they share a URI and therefore the hash code
        // below.
        return isSameAs(other) && duration == other.duration &&
                EqualsUtil.equal(title, other.title) &&
                EqualsUtil.equal(description, other.description) &&
                EqualsUtil.equal(artist, other.artist) &&
                EqualsUtil.equal(album, other.album) &&
                EqualsUtil.equal(date, other.date);
    }

    @Override
    public int hashCode() {
        // Hashing only the URI keeps hashCode consistent with equals, which needs the same URI.
        // Items that differ only in metadata share a bucket.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        // A null source travels as a null string, because Enum.valueOf cannot take null when it is
        // read back.
        dest.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            String type = in.readString();
            // A name that is not a MediaType makes valueOf throw IllegalArgumentException.
            item.source = type == null ? null : MediaType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
