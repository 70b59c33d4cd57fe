/*
 * Holds one audio screen's tracks together with the player's place in them and its play modes, and
 * offers three ways to make such a playlist. Builder makes one at once from the four parallel
 * track arrays. PlaylistExpander makes one by replacing each PLAYLIST entry with the tracks of its
 * M3U file. PlaylistLoader reads a saved playlist from a binary file, or writes one, and the
 * public constructor then takes over the fields it read. Builder.build and
 * PlaylistExpander.toPlaylist both end in settle(), so a playlist with tracks leaves them with a
 * valid current track. next and previous translate between item indexes and play positions through
 * positionOf and trackAt.
 */
package com.prilezo.spanish.audio;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen with the player's place in them. A playlist with tracks always
 * has a current track (0 unless set otherwise); -1 stands for none, in an empty playlist. In
 * SHUFFLE mode next and previous walk shuffleOrder, a permutation of the item indexes, instead of
 * the items' own order.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum UpdateType {
        AUTOMATIC
    }

    /**
     * MANUAL is a next asked for by the user; AUTOMATIC follows the end of a track and so repeats
     * the track in ONE_TRACK mode.
     */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    /**
     * Two playlists with the same id are the same playlist, whatever their contents. The Builder
     * takes the base path as id, and expansion keeps the id.
     */
    public String id;
    public String title;
    /**
     * The assets folder that asset tracks' uris are relative to.
     */
    public String folder;
    public String basePath;
    public String activityClassName;
    public Builder.Source sourceType;
    public UpdateType updateType;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * size() and getItem treat a null list as empty, so a playlist with null items behaves as one
     * with no tracks.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Null until shuffle() runs, or when a saved file held no order; positionOf makes a new one
     * whenever this is null or its size no longer matches the items.
     */
    public List<Integer> shuffleOrder;
    /**
     * Stays -1 only while there are no tracks; settle() moves it to 0 once there are some.
     */
    public int currentTrack = -1;
    /**
     * Position in the current track, in milliseconds.
     */
    public int playbackPosition;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Only the factories in this class make playlists, and each one sets the fields it needs.
     */
    private Playlist() {
    }

    /**
     * The playlist a loader has read; the context is not needed for it.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Call this only after a load that set the loader's playlist; the playlist stays null when
        // load stopped at a version mismatch or was cancelled among the items, and p.id would then
        // throw NullPointerException. The item list and the shuffle order are shared with the
        // loader's playlist, not copied.
        Playlist p = loader.playlist;
        id = p.id;
        title = p.title;
        folder = p.folder;
        basePath = p.basePath;
        activityClassName = p.activityClassName;
        sourceType = p.sourceType;
        updateType = p.updateType;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentTrack = p.currentTrack;
        playbackPosition = p.playbackPosition;
        playerState = p.playerState;
    }

    /**
     * Whether the screen's playlist is loaded and expanded through the playlist manager instead
     * of being built at once from the track arrays: true when one of its track types is a
     * PLAYLIST file, whose tracks are only known once it is read.
     */
    public static boolean isExpandable(Context context) {
        // Reads the screen's track types from resources and stops at the first one that names
        // PLAYLIST.
        for (String type : context.getResources().getStringArray(R.array.Audio66752_track_types)) {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Its id is null, so isSamePlaylist never matches it; it has no tracks and its current track
     * is -1.
     */
    public static Playlist emptyPlaylist() {
        return new Playlist();
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * The valid indexes are 0 to size() - 1, so an empty playlist has none.
     */
    public boolean isIndexValid(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isIndexValid(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    /**
     * The index is not checked. An out-of-range value makes getCurrentItem return null, and then
     * positionOf gives -1, so next moves to the first track in play order (position -1 + 1 = 0).
     */
    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    /**
     * Only a valid index can be current, so -1 never matches even when currentTrack is -1.
     */
    public boolean isCurrentIndex(int index) {
        return isIndexValid(index) && index == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the same object compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random order that starts with the current track, so the rest follow it once
     * each.
     */
    public void shuffle() {
        // Starts from 0 to size() - 1, so each item appears exactly once in the order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // Example: four items with current track 2, shuffled to [3, 0, 2, 1]; removing 2 gives [3,
        // 0, 1], and inserting it at the front gives [2, 3, 0, 1].
        if (isIndexValid(currentTrack)) {
            // Integer.valueOf makes this call remove(Object), removing the track number; with a
            // bare int it would call remove(int) and remove whatever sits at that position.
            order.remove(Integer.valueOf(currentTrack));
            order.add(0, currentTrack);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order: the end of a track stays on it in ONE_TRACK mode;
     * past the last track play wraps to the first in ALL_TRACKS mode and otherwise stops.
     *
     * @return false, leaving the current track as it was, when there is no next track
     */
    public boolean next(AdvanceType advanceType) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // Returning true without moving tells the caller to play the same track again; a MANUAL
        // next in ONE_TRACK mode moves on as usual.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isIndexValid(currentTrack)) {
            return true;
        }
        // Example: sequential, three tracks, current track 2, ALL_TRACKS; the position is 2, 3 is
        // not below 3, so play wraps to trackAt(0) = 0. In shuffle order [2, 3, 0, 1] with current
        // track 1, the position is 3 and play wraps to trackAt(0) = 2.
        int position = positionOf(currentTrack);
        if (position + 1 < size) {
            currentTrack = trackAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = trackAt(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps to the last in
     * ALL_TRACKS mode and otherwise stays.
     *
     * @return false, leaving the current track as it was, when there is no previous track
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        // A current track of -1 gives position -1, which falls to the wrap or stop branch below.
        int position = positionOf(currentTrack);
        if (position > 0) {
            currentTrack = trackAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = trackAt(size - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The place of a track in play order, -1 for none. A shuffle order that does not fit the
     * items is made anew.
     */
    private int positionOf(int index) {
        // In SEQUENTIAL mode a track's play position is the same as its index.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isIndexValid(index) ? index : -1;
        }
        // A rebuilt order puts the current track first, so the track's position resets to 0; this
        // happens, for example, after items were added following the last shuffle.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        // indexOf gives -1 for a track that is not in the order, such as -1 itself.
        return shuffleOrder.indexOf(index);
    }

    private int trackAt(int position) {
        // Relies on positionOf having just made shuffleOrder fit the items; next and previous
        // always call positionOf before this.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Gives a playlist with tracks a current track and, when shuffling, a shuffle order.
     */
    private Playlist settle() {
        // A current track that is past the end of a list, for example one that shrank after
        // expansion, falls back to the first track.
        if (!isIndexValid(currentTrack)) {
            currentTrack = size() > 0 ? 0 : -1;
        }
        // A shuffle order loaded or carried over is always replaced here by a new one that starts
        // at the current track.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
        return this;
    }

    /**
     * One item per entry of the four parallel track arrays.
     */
    private static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        List<AudioItem> items = new ArrayList<>();
        // The files array sets the count; a titles, descriptions or types array shorter than files
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
        }
        return items;
    }

    /**
     * Builds a playlist at once from the track arrays.
     */
    public static class Builder {

        public enum Source {
            RESOURCES
        }

        /**
         * The playlist's assets folder; it is also the playlist's id.
         */
        public String basePath;
        public Source source;
        public UpdateType updateType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks set before rather than adding to them.
            items = createItems(files, titles, descriptions, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = basePath;
            playlist.basePath = basePath;
            playlist.folder = basePath;
            playlist.sourceType = source;
            playlist.updateType = updateType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // The copy keeps later setTracks calls on this Builder from changing a playlist it
            // already built.
            playlist.items = new ArrayList<>(items);
            return playlist.settle();
        }
    }

    /**
     * Reads a playlist from the app-private file that write() makes, and writes one. The file
     * starts with FORMAT_VERSION; a file of another version is reported as IN_ERROR without an
     * exception. CANCEL sets TERMINATED_LOADING, which stops a load between items.
     */
    public static class PlaylistLoader {

        public enum Status {
            LOADING_URL, LOADED, SAVING, SAVED, IN_ERROR, TERMINATED_LOADING
        }

        /**
         * load reads the fields in exactly the order write writes them, so any change to that
         * layout needs a new version number here.
         */
        private static final int FORMAT_VERSION = 1;

        /**
         * Volatile so that a TERMINATED_LOADING set on another thread is seen by isCancelled
         * inside a running load.
         */
        public volatile Status status;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * The input of write and the output of load; it stays null until a load gets through all
         * the items.
         */
        private Playlist playlist;

        /**
         * A loader for load; write needs the other constructor, because it reads playlist.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader that saves the playlist, stamped with the present time.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return status == Status.TERMINATED_LOADING;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read
         */
        public void load(Context context, String filename) throws IOException {
            // Set before the file is opened, so a missing file leaves the status at LOADING_URL
            // while FileNotFoundException goes to the caller.
            status = Status.LOADING_URL;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // A version mismatch returns before anything else is read and leaves playlist as
                // it was.
                if (in.readInt() != FORMAT_VERSION) {
                    status = Status.IN_ERROR;
                    return;
                }
                Playlist p = new Playlist();
                timestamp = in.readLong();
                p.id = readString(in);
                p.title = readString(in);
                p.folder = readString(in);
                p.basePath = readString(in);
                p.activityClassName = readString(in);
                String source = readString(in);
                // valueOf throws IllegalArgumentException, not IOException, for a stored name that
                // matches no constant.
                p.sourceType = source == null ? null : Builder.Source.valueOf(source);
                String updateType = readString(in);
                p.updateType = updateType == null ? null : UpdateType.valueOf(updateType);
                p.shuffleMode = ShuffleMode.valueOf(in.readUTF());
                p.repeatMode = RepeatMode.valueOf(in.readUTF());
                p.playerState = AudioService.State.valueOf(in.readUTF());
                p.currentTrack = in.readInt();
                p.playbackPosition = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // A cancel among the items drops the part-read playlist, so playlist stays
                    // unset.
                    if (isCancelled()) {
                        return;
                    }
                    // Java evaluates arguments left to right, so the three readString calls take
                    // uri, title and description in the order write wrote them.
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in),
                            AudioItem.TrackType.valueOf(in.readUTF()));
                    item.artist = readString(in);
                    item.album = readString(in);
                    item.year = readString(in);
                    p.items.add(item);
                }
                // -1 is write's marker for a null shuffle order; any other count is followed by
                // that many indexes.
                int orderSize = in.readInt();
                if (orderSize >= 0) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < orderSize; i++) {
                        p.shuffleOrder.add(in.readInt());
                    }
                }
                playlist = p;
                // A cancel after the last item still keeps the playlist, but the status stays
                // TERMINATED_LOADING.
                if (!isCancelled()) {
                    status = Status.LOADED;
                }
            } finally {
                // The finally also closes the file on the early returns for a wrong version or a
                // cancel.
                in.close();
            }
        }

        /**
         * The stream is left open; the caller owns it and closes it. The saving constructor must
         * have set playlist.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            out.writeInt(FORMAT_VERSION);
            out.writeLong(timestamp);
            writeString(out, p.id);
            writeString(out, p.title);
            writeString(out, p.folder);
            writeString(out, p.basePath);
            writeString(out, p.activityClassName);
            writeString(out, p.sourceType == null ? null : p.sourceType.name());
            writeString(out, p.updateType == null ? null : p.updateType.name());
            out.writeUTF(p.shuffleMode.name());
            out.writeUTF(p.repeatMode.name());
            out.writeUTF(p.playerState.name());
            out.writeInt(p.currentTrack);
            out.writeInt(p.playbackPosition);
            // size() writes 0 for a null item list, which load reads back as an empty list.
            out.writeInt(p.size());
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                out.writeUTF(item.trackType.name());
                writeString(out, item.artist);
                writeString(out, item.album);
                writeString(out, item.year);
            }
            if (p.shuffleOrder == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(p.shuffleOrder.size());
                for (Integer index : p.shuffleOrder) {
                    out.writeInt(index);
                }
            }
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // A flag comes first so that null can be told apart from an empty string. writeUTF
            // throws UTFDataFormatException for a string longer than 65535 encoded bytes.
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Rebuilds a playlist, under its old id and title, from the track arrays, each PLAYLIST entry
     * replaced by the tracks of its file. The manager sets the public fields from the old playlist
     * before addTracks, so the new one keeps its place, modes and folder.
     */
    public static class PlaylistExpander {

        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * HTTP_LOAD_NEEDED while a PLAYLIST entry at a web address is fetched, PARSING while the
         * entries are read. An entry that can't be read leaves the status where it was, short of
         * EXPANDED.
         */
        public enum Status {
            HTTP_LOAD_NEEDED, PARSING, EXPANDED, CANCELLED
        }

        /**
         * Volatile so that a cancel from another thread is seen between entries.
         */
        public volatile Status status;
        /**
         * The manager sets this field and those below it from the old playlist before calling
         * addTracks; toPlaylist copies them across, and settle() turns a -1 current track into 0.
         */
        public int currentTrack = -1;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int playbackPosition;
        public String basePath;
        public String activityClassName;
        public UpdateType updateType;
        private final String id;
        private final String title;
        /**
         * Grows with every addTracks call, so calling it twice adds the tracks twice.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the entries in order. A PLAYLIST entry's file, a web address or an asset in the
         * playlist's folder, is read and its tracks put in its place; a cancel stops at the next
         * entry.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            try {
                for (AudioItem entry : createItems(files, titles, descriptions, types)) {
                    // The cancel check for each entry: once cancelled, the rest of the entries are
                    // skipped and EXPANDED is never reached.
                    if (!moveTo(Status.PARSING)) {
                        return this;
                    }
                    if (entry.trackType != AudioItem.TrackType.PLAYLIST) {
                        items.add(entry);
                    } else if (!entry.isUrl()) {
                        // The asset path is the folder plus the entry's uri, for example basePath
                        // "lessons" with uri "unit1.m3u" gives "lessons/unit1.m3u"; readM3u closes
                        // the stream.
                        items.addAll(readM3u(CurrentApplication.get().getAssets().open(basePath + "/" + entry.uri),
                                entry.description));
                    } else if (moveTo(Status.HTTP_LOAD_NEEDED)) {
                        InputStream in = HttpUtils.openConnection(entry.uri, null, null, TIMEOUT_MILLIS, TIMEOUT_MILLIS)
                                .getInputStream();
                        // A cancel that comes after connecting leaves the fetched tracks unread,
                        // but the stream is still closed below.
                        if (moveTo(Status.PARSING)) {
                            items.addAll(readM3u(in, entry.description));
                        }
                        in.close();
                    }
                }
                // Reached only when every entry was handled; an IOException jumps past it, so
                // toPlaylist returns null, although the tracks read so far stay in items.
                moveTo(Status.EXPANDED);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * The tracks of an M3U file: one track address or asset name a line, titled by the
         * #EXTINF line before it (else by itself); other lines starting with # are skipped. Every
         * track takes the description of the entry that named the file.
         */
        private static List<AudioItem> readM3u(InputStream in, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    // Example: "#EXTINF:123,Lesson one" sets the title to "Lesson one". An #EXTINF
                    // line without a comma falls through and is skipped as a comment.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Tracks start as assets; isUrl then switches web addresses to URL, so a
                        // file can mix both kinds.
                        AudioItem track = new AudioItem(line, title == null ? line : title, description,
                                AudioItem.TrackType.ASSET);
                        if (track.isUrl()) {
                            track.trackType = AudioItem.TrackType.URL;
                        }
                        tracks.add(track);
                        // Cleared so that an #EXTINF title names only the next track.
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
            return tracks;
        }

        /**
         * Sets the status unless the expander was cancelled.
         *
         * @return false when cancelled
         */
        private synchronized boolean moveTo(Status next) {
            if (isCancelled()) {
                return false;
            }
            status = next;
            return true;
        }

        /**
         * The expanded playlist, or null when addTracks did not reach EXPANDED.
         */
        public Playlist toPlaylist() {
            // A cancelled expansion, an unfinished one and one that failed on an IOException all
            // return null.
            if (status != Status.EXPANDED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.basePath = basePath;
            playlist.folder = basePath;
            playlist.activityClassName = activityClassName;
            playlist.sourceType = Builder.Source.RESOURCES;
            playlist.updateType = updateType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Kept only if it still fits the expanded list; otherwise settle() resets it to 0.
            playlist.currentTrack = currentTrack;
            playlist.playbackPosition = playbackPosition;
            // A copy, so the returned playlist does not share its list with the expander.
            playlist.items = new ArrayList<>(items);
            return playlist.settle();
        }

        public synchronized void cancel() {
            status = Status.CANCELLED;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }
    }
}
