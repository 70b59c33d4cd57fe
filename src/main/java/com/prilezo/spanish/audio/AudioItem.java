/*
 * Describes a playlist track and carries it between components as a Parcelable. Identity works on
 * two levels: isSame compares normalised URIs ignoring case, while equals compares every field and
 * hashCode uses only the raw URI, which keeps it consistent with equals. TrackType is read from
 * resource names through fromName, while parcels store the enum's name() and read it back with
 * valueOf.
 */
package com.prilezo.spanish.audio;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset track's uri is relative to the playlist's folder in the app's
 * assets; URL and live-stream tracks carry their full http(s) address. Artist, album and year are
 * the track's tags when known, otherwise null.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is played, named in the track types array by its lower-case name ("asset",
     * "url", "live", "playlist").
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A remote file that can be streamed or downloaded. */
        URL,
        /** A live stream: it has no end and no length, and is never downloaded. */
        LIVE,
        /**
         * An M3U playlist file, an asset name or a web address, whose tracks take its place when
         * the playlist is expanded; it is never played itself.
         */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Reads a name from the track types array; throws IllegalArgumentException for an
         * unknown one.
         */
        static TrackType fromName(String name) {
            // Trimming and upper-casing let " Live " read as LIVE. Locale.US keeps other default
            // locales from changing the letters, such as the Turkish dotless i. A null name throws
            // NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Every call to empty() returns this one instance, so its public fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /**
     * Public and mutable. The constructor leaves artist, album and year null.
     */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The item that stands for "no track": empty texts, so it matches no playlist item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Decoded and trimmed, so the same address written with or without percent escapes compares
     * equal. Callers compare the results ignoring case.
     */
    public static String normalizeUri(String uri) {
        return Uri.decode(uri).trim();
    }

    /**
     * Whether both items name the same track: their normalised URIs match ignoring case. A null
     * item or URI is never the same as anything.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Case is ignored across the whole address, path included, so two URLs that differ only in
        // letter case count as the same track.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * True for an http or https address, whatever the track type.
     */
    public boolean isUrl() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only a track at a web address can be fetched into the cache. Callers still exclude live
     * streams themselves.
     */
    public boolean isDownloadable() {
        return isUrl();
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
        // Compares the six texts and the type. Two items with the same URI but different titles
        // are therefore not equal, even though isSame holds for them.
        return EqualityUtils.areEqual(uri, other.uri)
                && EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(description, other.description)
                && EqualityUtils.areEqual(artist, other.artist)
                && EqualityUtils.areEqual(album, other.album)
                && EqualityUtils.areEqual(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Uses only the URI: equal items have equal URIs and so equal hashes, as the equals
        // contract requires. A null URI hashes to 0.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel: uri, title, description,
        // artist, album, year, then the type.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // trackType must not be null here, since calling name() on null throws.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set below, after the remaining texts have been read
            // in their written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf needs the exact enum name that writeToParcel wrote, not the lower-case form
            // that fromName accepts.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
