/*
 * Models an ordered list of AudioItem tracks with a current index that navigation moves according
 * to the repeat and shuffle modes. Playlists are made only through PlaylistExpander, which
 * collects tracks from resource arrays and expands .m3u asset files, or through PlaylistLoader,
 * which rebuilds one from JSON that a loader saved earlier. Both builders extend Task, whose
 * volatile cancel and progress flags let another thread stop them mid-loop. A static Random shared
 * by all playlists drives shuffling. A static application context, stored by every call that takes
 * a context, lets expanders read assets later.
 */
package com.velsalor.avb;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a player screen, with the current one, the shuffle and repeat modes and the
 * player's state. Asset tracks are in the playlist's folder, the part of its name before the last
 * "/": "Audio507571/playlist_5" keeps them in the assets folder "Audio507571".
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * AUTOMATIC replaces each playlist file entry (".m3u") by the tracks it lists; NONE keeps it.
     */
    public enum ExpandMode {NONE, AUTOMATIC}

    /**
     * MANUAL for next or previous asked for, COMPLETED for a track that played to its end.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * Shared by every playlist; resetState swaps it for a fresh one.
     */
    private static Random random = new Random();
    /**
     * The application context last given to a playlist call; expanders made without a context
     * read playlist files from the assets through it.
     */
    private static Context appContext;

    public final String id;
    public final String name;
    public final String folder;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public String activityClassName;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.State playerState = AudioService.State.Stopped;
    private final List<AudioItem> items;
    private int currentIndex;

    private Playlist(PlaylistExpander expander) {
        // Without an explicit id, the name serves as the id that isSamePlaylist compares.
        id = expander.id != null ? expander.id : expander.name;
        name = expander.name;
        folder = folderOf(name);
        description = expander.description;
        author = expander.author;
        artwork = expander.artwork;
        category = expander.category;
        activityClassName = expander.activityClassName;
        expandMode = expander.expandMode;
        shuffleMode = expander.shuffleMode;
        repeatMode = expander.repeatMode;
        // The builder's list is copied, so tracks the builder adds afterwards do not reach this
        // playlist.
        items = new ArrayList<AudioItem>(expander.items);
        // Starts at the first track; an empty list starts at -1, which every index check treats as
        // outside the list.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    private static String folderOf(String name) {
        int slash = name != null ? name.lastIndexOf('/') : -1;
        // Needs a slash after the first character: "a/b/list" gives "a/b", while "list" and
        // "/list" give "".
        return slash > 0 ? name.substring(0, slash) : "";
    }

    private static void remember(Context context) {
        // Keeps the application context rather than the one given, so the static field holds no
        // activity.
        appContext = context.getApplicationContext();
    }

    /**
     * True when an entry of the track arrays is a playlist file, to be expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        remember(context);
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // Where the types array is shorter than the files array, the type is null and parse
            // has only the file name to go on.
            if (AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a new shuffle sequence.
     */
    public static void resetState() {
        random = new Random();
    }

    public int size() {
        return items.size();
    }

    /**
     * The track at index, or null outside the list.
     */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 for an empty list.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // There is no range check: an index outside the list makes getCurrentItem give null until
        // a valid one is set.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameAs, so it finds the first track that counts as the same as item,
            // not necessarily this instance.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on uri; when a URI appears twice, the first occurrence wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, perhaps in another instance or version: the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * This very instance.
     */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Pairs are compared position by position, so the same tracks in another order do not
            // match.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        // The current track is found again with indexOf after the reorder; with no current track
        // (an empty list, or an index outside it) the index is left as it was.
        currentIndex = current != null ? items.indexOf(current) : currentIndex;
    }

    /**
     * Moves to the next track: a completed track repeats under ONE_TRACK, and the end of the list
     * goes back to the start only under ALL_TRACKS, in a new order when shuffling. False when
     * there is no next track.
     */
    public boolean moveNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats under ONE_TRACK: the index stays and true tells the
        // caller to play it again, while a manual next still advances.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Example with three tracks at index 2: OFF or ONE_TRACK return false and keep index 2,
        // while ALL_TRACKS goes on to 0.
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The shuffle keeps the finished track current, but the index is then reset, so
            // playback continues with whatever track the new order puts first.
            shuffle();
        }
        currentIndex = 0;
        return true;
    }

    /**
     * Moves to the previous track; from the first one to the last only under ALL_TRACKS. False
     * when there is no previous track.
     */
    public boolean movePrevious() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // From index 0, or -1 on an empty list, only ALL_TRACKS wraps, and it wraps to the last
        // track.
        if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
            return false;
        }
        currentIndex = items.size() - 1;
        return true;
    }

    /**
     * The progress and cancel flag of a loader or an expander, which a service cancels from
     * another thread.
     */
    static class Task {
        public enum CancelMode {NONE, CANCELLED}

        /**
         * PENDING until work starts; FAILED comes from a read or parse failure and is checked by
         * build and addTracks.
         */
        enum Progress {PENDING, RUNNING, FINISHED, FAILED}

        /**
         * Volatile so a cancel set on one thread is seen by the loops that poll isCancelled on
         * another.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        volatile Progress progress = Progress.PENDING;

        public boolean isPending() {
            return progress == Progress.PENDING;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        public boolean hasFailed() {
            return progress == Progress.FAILED;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public void cancel() {
            cancelMode = CancelMode.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files, with the time it was saved.
     * open reads the file, read makes the playlist of it; a loader made with a playlist saves it.
     */
    public static class PlaylistLoader extends Task {
        /**
         * When the file that open read was saved, in milliseconds since 1970.
         */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file, unless cancelled. FileNotFoundException when there is none; an empty
         * file fails.
         */
        public void open(Context context, String filename) throws IOException {
            remember(context);
            // A loader cancelled before open reads nothing and stays PENDING.
            if (isCancelled()) {
                return;
            }
            progress = Progress.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // The whole file is read into memory and decoded as UTF-8, matching what save
                // writes.
                text = out.toString("UTF-8");
            }
            // An empty or blank file sets FAILED without throwing, and json stays unset, so
            // callers check hasFailed before read.
            if (text.trim().isEmpty()) {
                progress = Progress.FAILED;
                return;
            }
            try {
                json = new JSONObject(text);
                // savedTime is the value save wrote; a file without it fails in the same way as
                // broken JSON.
                timestamp = json.getLong("savedTime");
            } catch (JSONException e) {
                progress = Progress.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * The playlist of the opened file, or null when cancelled.
         */
        public Playlist read(Context context) throws IOException {
            try {
                // Needs a successful open, since every value comes from the json it parsed; a
                // missing id throws JSONException, which is wrapped in an IOException.
                PlaylistExpander expander = new PlaylistExpander(json.getString("id"), json.optString("name", null));
                expander.description = json.optString("description", null);
                expander.author = json.optString("author", null);
                expander.artwork = json.optString("artwork", null);
                expander.category = json.optString("category", null);
                expander.activityClassName = json.optString("activityClassName", null);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which is
                // caught and wrapped like a JSON error.
                expander.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // optString gives "" for a missing key, and save drops null values because
                    // JSONObject.put with null removes the key, so a track saved with a null title
                    // reads back with an empty one.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
                            AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    expander.items.add(item);
                }
                // Built directly rather than through build, so the saved order is kept and not
                // shuffled again.
                Playlist loaded = new Playlist(expander);
                // The saved index is set as it is, with no check against the number of tracks
                // read.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                progress = Progress.FINISHED;
                // FINISHED is set even when cancelled, so the caller sees the cancel only through
                // the null return.
                return isCancelled() ? null : loaded;
            } catch (JSONException | IllegalArgumentException e) {
                progress = Progress.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist with the time now; a save is not cancelled.
         */
        public void save(Context context, String filename) throws IOException {
            remember(context);
            // Runs even when the loader was cancelled, and needs a loader that was made with a
            // playlist.
            progress = Progress.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject();
                // open reads this back into timestamp.
                o.put("savedTime", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("artwork", playlist.artwork);
                o.put("category", playlist.category);
                o.put("activityClassName", playlist.activityClassName);
                // Enum names are stored so read can restore them with valueOf, so the three modes
                // must be set.
                o.put("expandMode", playlist.expandMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("tracks", tracks);
                out.write(o.toString().getBytes("UTF-8"));
                progress = Progress.FINISHED;
            } catch (JSONException e) {
                progress = Progress.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays of a screen (files, titles, descriptions, track
     * types) and the fields set on it. A playlist file entry is replaced by the tracks it lists
     * under ExpandMode.AUTOMATIC; if it cannot be read, build gives null.
     */
    public static class PlaylistExpander extends Task {
        /**
         * Null takes the name as id.
         */
        public String id;
        public String name;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Collects tracks across fromResources and addTracks calls; the Playlist constructor
         * copies the list.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * Only records the context for later asset reads; id and name stay null until they are
         * set.
         */
        public PlaylistExpander(Context context) {
            remember(context);
        }

        /**
         * Records no context, so expanding a playlist file relies on a context stored by an
         * earlier call.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            remember(context);
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds a track for each file; titles, descriptions and types may be shorter (empty, and
         * the type taken from the file name). Stops when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            progress = Progress.RUNNING;
            // A playlist file that failed to read also stops the remaining entries, and build then
            // gives null.
            for (int i = 0; i < files.length && !isCancelled() && !hasFailed(); i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : null, files[i]);
                // Under NONE, a playlist file entry stays a single track of type PLAYLIST.
                if (type == AudioItem.TrackType.PLAYLIST && expandMode == ExpandMode.AUTOMATIC) {
                    addPlaylistFile(files[i], description);
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            return this;
        }

        /**
         * Reads an .m3u asset of the folder: each "#EXTINF:seconds,title" names the track on the
         * next line; a URL of -1 seconds is a live stream.
         */
        private void addPlaylistFile(String file, String description) {
            // The .m3u path is resolved in the folder of the playlist name, but the track lines it
            // lists are used as written, not joined to that folder.
            String folder = folderOf(name);
            // Needs appContext to have been set by an earlier call that took a context.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    appContext.getAssets().open(folder.isEmpty() ? file : folder + "/" + file), "UTF-8"))) {
                String title = null;
                boolean live = false;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:215,Song" gives the title "Song"; a line with no comma gives no
                        // title, and the track then takes its own path as title.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        live = line.startsWith("#EXTINF:-1");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.TrackType type = AudioItem.TrackType.guess(line);
                        if (live && type == AudioItem.TrackType.URL) {
                            type = AudioItem.TrackType.LIVE_STREAM;
                        }
                        // Every track of the file shares the description of the entry that named
                        // the file.
                        items.add(new AudioItem(line, title != null ? title : line, description, type));
                        // Title and live flag apply only to the next track line, so they are
                        // cleared after it.
                        title = null;
                        live = false;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Failing marks the whole expander, so later entries are skipped and build gives
                // null; tracks already added stay in the list.
                progress = Progress.FAILED;
            }
        }

        /**
         * The playlist, in a random order under ShuffleMode.SHUFFLE; null if a playlist file could
         * not be read.
         */
        public Playlist build() {
            // A cancelled expander still builds, with the tracks collected before the cancel.
            if (hasFailed()) {
                return null;
            }
            progress = Progress.FINISHED;
            Playlist playlist = new Playlist(this);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // shuffle keeps the first track current: it is at index 0 before the shuffle and
                // stays current wherever it lands.
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
