/*
 * Playlist objects come from PlaylistBuilder (resource arrays as they are), PlaylistExpander (the
 * same arrays with remote .m3u/.pls entries fetched and inlined) or PlaylistLoader (a saved JSON
 * file). Playback moves through the list with advance and previous. Both walk a play order, either
 * the row order or a stored random permutation, and keep currentIndex as a row index. Cursor and
 * order changes are synchronized on the playlist, and PlaylistLoader.save takes the same lock, so
 * a save never sees a half-moved cursor.
 */
package com.mivorio.dev781143.app1014473;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a cursor (the current index), a shuffle mode and a repeat mode.
 * Playlists are built from the track resource arrays (PlaylistBuilder), expanded from them with
 * their playlist entries replaced by the tracks those lists name (PlaylistExpander), and saved to
 * and loaded from JSON files in the app's private files (PlaylistLoader).
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the cursor moves on: the user asked for the next track (MANUAL), or the current track
     * came to its end (COMPLETED). Only a completed track is repeated in ONE_TRACK mode.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * Entries of the types array with this value, after trimming, name a list to expand rather
     * than a track.
     */
    private static final String TYPE_PLAYLIST = "playlist";

    /**
     * One Random for all playlists, created lazily by prepare.
     */
    private static Random random;

    public String playlistId;
    public String baseName;
    /** Folder under assets/ that asset tracks are relative to; null or empty for the root. */
    public String folder;
    public String storageKey;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no track is selected. positionOf finds no position for it (-1), so the first
     * advance moves to position 0 of the play order and previous jumps there too.
     */
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode: a permutation of the indices, null until shuffled. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        // Copies the list, so a builder can keep adding to its own list without changing a built
        // playlist.
        this.items = new ArrayList<>(items);
    }

    /**
     * Makes the shared random source ready for shuffling.
     */
    static synchronized void prepare() {
        // Synchronized on the class, so two playlists shuffling at once still create only one
        // Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the track arrays hold a playlist entry, which has to be expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An entry counts only when the two arrays have the index and its file is non-empty. A
            // playlist type with a blank file does not count.
            if (TYPE_PLAYLIST.equals(types[i].trim()) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The track at index, or null for an invalid index.
     */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The key the cache keeps a track under: its URL.
     */
    public String idAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    /**
     * A playlist entry that was not expanded cannot be played.
     */
    public boolean canPlayIndex(int index) {
        // An invalid index is also unplayable.
        return isValidIndex(index) && items.get(index).source != AudioItem.Source.PLAYLIST;
    }

    public synchronized int currentIndex() {
        return currentIndex;
    }

    public synchronized AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first row that matches under AudioItem.matches, or -1 when none does.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first row with
            // no url.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when other is built from the same source: the same playlist id.
     */
    public boolean matches(Playlist other) {
        // Two playlists with no id, both null, match each other.
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    public boolean isSameAs(Playlist other) {
        return other == this;
    }

    /**
     * True when other holds the same tracks in the same order.
     */
    public boolean sameContent(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compares rows only. Modes, cursor and ids are ignored.
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new random play order for SHUFFLE mode. The rows keep their order.
     */
    public synchronized void shuffle() {
        prepare();
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        // Example: with four tracks the order may come out as {2, 0, 3, 1}. Row 2 then plays
        // first, and advance from row 3 goes to row 1.
        Collections.shuffle(indices, random);
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /**
     * The play order: the shuffled one in SHUFFLE mode, else the rows' order.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Reshuffles when there is no order yet or its length no longer fits the items, for
            // example a saved order whose length differs from the track count. shuffle takes the
            // same lock the callers already hold, which is re-entrant.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // Built anew on each call as the identity order {0, 1, ..., n-1}, so sequential play never
        // depends on a stale array.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            // A linear search. Returns -1 when index is not in the order, as with currentIndex -1.
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track of the play order. A completed track is played again in
     * ONE_TRACK mode; after the last track the cursor wraps to the first in ALL_TRACKS mode and
     * stays in the other modes.
     *
     * @return true when the cursor is on a track to play next, false at the end of the playlist
     */
    public synchronized boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With an invalid cursor a completed track is not repeated, and the walk below picks the
        // first track of the order instead.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex);
        // Example with three rows in sequential order: from row 2 the position is 2 and 3 < 3
        // fails, so the cursor stays on 2. It returns false unless ALL_TRACKS wraps it to row 0.
        // In ONE_TRACK mode a MANUAL advance moves on exactly like OFF.
        if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[0];
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor to the previous track of the play order; before the first it wraps to the
     * last in ALL_TRACKS mode and stays in the other modes.
     *
     * @return true when the cursor moved
     */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex);
        if (position > 0) {
            currentIndex = playOrder[position - 1];
            return true;
        }
        // No current track: going back starts at the first track of the order.
        if (position == -1) {
            currentIndex = playOrder[0];
            return true;
        }
        // At the first position a single-track playlist does not wrap, so this returns false even
        // in ALL_TRACKS mode.
        if (repeatMode == RepeatMode.ALL_TRACKS && playOrder.length > 1) {
            currentIndex = playOrder[playOrder.length - 1];
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist with the given configuration, from the track resource arrays or empty.
     */
    public static class PlaylistBuilder {
        public String storageKey;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        /**
         * Adds one track per entry of the four arrays (index i of each is one entry).
         */
        public PlaylistBuilder fromResources(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            // The context argument wins when given, and the builder's own context is the fallback.
            Resources resources = (context != null ? context : this.context).getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] types = resources.getStringArray(typesArrayId);
            // The files array sets the count, so the other three arrays must be at least as long
            // or this throws ArrayIndexOutOfBoundsException. Each call appends, so two calls
            // concatenate their tracks.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // The playlist copies items, so the builder can build again. baseName and folder are
            // left null and the cursor at -1.
            Playlist playlist = new Playlist(items);
            playlist.storageKey = storageKey;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playlistId = playlistId;
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files. The file
     * holds the time it was written as "timestamp".
     */
    public static class PlaylistLoader {

        public enum LoaderCancelMode {
            NONE, CANCELLED
        }

        private enum State {
            PENDING, RUNNING, FINISHED
        }

        /** The time the opened file was written, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set from any thread. load checks it before, during and after reading the tracks.
         */
        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;

        /**
         * Goes from PENDING to RUNNING in start or save, and to FINISHED when load or save ends or
         * start meets bad JSON.
         */
        private volatile State state = State.PENDING;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }

        public boolean isCancelled() {
            return cancelMode == LoaderCancelMode.CANCELLED;
        }

        /**
         * Opens a saved playlist and reads the time it was written.
         *
         * @throws java.io.FileNotFoundException when no such file was saved
         */
        public void start(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // When no file of that name exists, openFileInput throws FileNotFoundException before
            // anything is read.
            FileInputStream in = context.openFileInput(filename);
            try {
                // Reads the whole file into memory as UTF-8, the same charset save writes.
                json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FINISHED;
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                in.close();
            }
        }

        /**
         * Reads the playlist opened by start; null when cancelled.
         */
        public Playlist load(Context context) throws IOException {
            try {
                // json is null when start was not called or failed, so load then returns null.
                if (json == null || isCancelled()) {
                    return null;
                }
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Source.valueOf on a name this build doesn't know throws
                    // IllegalArgumentException, which propagates as is and is not wrapped in an
                    // IOException.
                    AudioItem item = new AudioItem(string(track, "url"), string(track, "title"),
                            string(track, "description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.album = string(track, "album");
                    item.artist = string(track, "artist");
                    item.year = string(track, "year");
                    items.add(item);
                }
                if (isCancelled()) {
                    return null;
                }
                Playlist loaded = new Playlist(items);
                // string() returns null for missing keys. save leaves out keys whose value is
                // null, so null fields survive the round trip.
                loaded.playlistId = string(json, "playlistId");
                loaded.baseName = string(json, "baseName");
                loaded.folder = string(json, "folder");
                loaded.storageKey = string(json, "storageKey");
                String source = string(json, "source");
                loaded.source = source != null ? PlaylistSource.valueOf(source) : null;
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Restored as saved and not checked against the number of tracks.
                loaded.currentIndex = json.getInt("currentIndex");
                // The order is absent when the saved playlist had never been shuffled. A stored
                // order of the wrong length is replaced by playOrder on first use.
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    loaded.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        loaded.order[i] = order.getInt(i);
                    }
                }
                // Set only on a complete load. A cancelled or failed load leaves the previous
                // value.
                playlist = loaded;
                return loaded;
            } catch (JSONException e) {
                throw new IOException("Not a playlist file", e);
            } finally {
                state = State.FINISHED;
            }
        }

        /**
         * Writes the playlist given to the constructor, with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // Holds the lock that guards the cursor and the order, so the snapshot is
                // consistent. The disk write below happens after the lock is released. Needs the
                // constructor that takes a playlist, because with the empty one playlist is null.
                synchronized (playlist) {
                    JSONArray tracks = new JSONArray();
                    for (AudioItem item : playlist.items) {
                        JSONObject track = new JSONObject();
                        track.put("url", item.url);
                        track.put("title", item.title);
                        track.put("description", item.description);
                        track.put("album", item.album);
                        track.put("artist", item.artist);
                        track.put("year", item.year);
                        track.put("source", item.source.name());
                        tracks.put(track);
                    }
                    out.put("tracks", tracks);
                    // In org.json, put with a null value removes the key, so null fields are
                    // simply absent from the file.
                    out.put("playlistId", playlist.playlistId);
                    out.put("baseName", playlist.baseName);
                    out.put("folder", playlist.folder);
                    out.put("storageKey", playlist.storageKey);
                    out.put("source", playlist.source != null ? playlist.source.name() : null);
                    out.put("shuffleMode", playlist.shuffleMode.name());
                    out.put("repeatMode", playlist.repeatMode.name());
                    out.put("currentIndex", playlist.currentIndex);
                    if (playlist.order != null) {
                        JSONArray order = new JSONArray();
                        for (int index : playlist.order) {
                            order.put(index);
                        }
                        out.put("order", order);
                    }
                }
                // The timestamp is taken after the snapshot and kept in the field, so the caller
                // can read the saved time without reopening the file.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of the same name.
                FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                throw new IOException("Playlist could not be written", e);
            } finally {
                state = State.FINISHED;
            }
        }

        private static String string(JSONObject json, String name) throws JSONException {
            // isNull is true both for a missing key and for an explicit JSON null.
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Makes a playlist from the four track arrays, replacing each playlist entry (the http URL of
     * an .m3u or .pls file) with the tracks it lists. A list that can't be read drops only its own
     * entry. build() does the fetching: run it off the main thread.
     */
    public static class PlaylistExpander {

        private static final int CONNECT_TIMEOUT_MILLIS = 10000;
        private static final int READ_TIMEOUT_MILLIS = 20000;

        private enum State {
            PENDING, RUNNING, FINISHED
        }

        public String storageKey;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String playlistId;
        private final String baseName;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        /**
         * PENDING until build starts, RUNNING during it, FINISHED afterwards, including after a
         * cancel.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * The request in flight, published by fetch so that cancel on another thread can
         * disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String playlistId, String baseName) {
            this.playlistId = playlistId;
            this.baseName = baseName;
        }

        public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops the expansion, also while a list is being fetched.
         */
        public void cancel() {
            cancelled = true;
            // Read into a local first, because fetch may set the field to null between the check
            // and the call.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /**
         * @return the expanded playlist, or null when cancelled
         */
        public Playlist build() {
            state = State.RUNNING;
            try {
                List<AudioItem> items = new ArrayList<>();
                // Cancellation is checked between entries. A list fetch in progress is broken off
                // by cancel's disconnect.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Source type = AudioItem.Source.fromType(types[i]);
                    // A playlist entry is replaced in place by its tracks, so the order of the
                    // arrays is kept. The entry's description goes to each of its tracks.
                    if (type == AudioItem.Source.PLAYLIST) {
                        try {
                            items.addAll(readList(files[i], descriptions[i]));
                        } catch (IOException e) {
                            // This entry is dropped; the others stay.
                            e.printStackTrace();
                        }
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Reached also when cancel came during the last entry, whose fetch then failed and
                // was dropped.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(items);
                playlist.playlistId = playlistId;
                playlist.baseName = baseName;
                playlist.storageKey = storageKey;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                return playlist;
            } finally {
                state = State.FINISHED;
            }
        }

        /**
         * Fetches an .m3u or .pls list and returns its tracks, titled as the list says (else by
         * their URL). An entry whose length is given as -1 is a live stream.
         */
        private List<AudioItem> readList(String listUrl, String description) throws IOException {
            URL url = new URL(listUrl);
            String text = fetch(url);
            List<AudioItem> items = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            // Parsed as PLS when the URL ends in .pls or the text opens with the [playlist]
            // header, and as M3U otherwise.
            if (listUrl.toLowerCase(Locale.US).endsWith(".pls") || text.trim().startsWith("[playlist]")) {
                List<String[]> entries = new ArrayList<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    // Lines without '=', or starting with it, are skipped, which includes the
                    // [playlist] header.
                    if (equals <= 0) {
                        continue;
                    }
                    String key = line.substring(0, equals).toLowerCase(Locale.US);
                    String value = line.substring(equals + 1).trim();
                    // Strips the trailing number: "File2" becomes key "file2" and field "file".
                    // Keys with no number, like "numberofentries" or "version", leave field equal
                    // to key and are skipped below.
                    String field = key.replaceAll("[0-9]+$", "");
                    if (field.equals(key) || !(field.equals("file") || field.equals("title") || field.equals("length"))) {
                        continue;
                    }
                    // "file2" gives number 2, and the list grows until entry index 1 exists.
                    int number = Integer.parseInt(key.substring(field.length()));
                    while (entries.size() < number) {
                        entries.add(new String[3]);
                    }
                    // Each entry holds file, title and length in columns 0, 1 and 2, filled in
                    // whatever order the lines come.
                    entries.get(number - 1)[field.equals("file") ? 0 : field.equals("title") ? 1 : 2] = value;
                }
                for (String[] entry : entries) {
                    // An entry that has a title or length but no file is skipped.
                    if (entry[0] != null) {
                        items.add(track(url, entry[0], entry[1], entry[2], description));
                    }
                }
            } else {
                String title = null;
                String length = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Example: "#EXTINF:-1,Radio One" gives length "-1" and title "Radio One" for
                    // the next track line.
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring("#EXTINF:".length());
                        int comma = info.indexOf(',');
                        length = comma >= 0 ? info.substring(0, comma).trim() : info.trim();
                        title = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Any other line starting with '#' and any blank line is ignored. The
                        // title and length are reset, so each #EXTINF applies to one track only.
                        items.add(track(url, line, title, length, description));
                        title = null;
                        length = null;
                    }
                }
            }
            return items;
        }

        private static AudioItem track(URL listUrl, String file, String title, String length, String description)
                throws IOException {
            String trackUrl = new URL(listUrl, file).toString();
            boolean live = false;
            if (length != null) {
                try {
                    // Uses the first whitespace-separated token, so "-1 s" is live. A non-number
                    // leaves the track as a plain URL.
                    live = Integer.parseInt(length.split("\\s")[0]) < 0;
                } catch (NumberFormatException e) {
                    live = false;
                }
            }
            return new AudioItem(trackUrl, TextUtils.isEmpty(title) ? trackUrl : title, description,
                    live ? AudioItem.Source.STREAM : AudioItem.Source.URL);
        }

        private String fetch(URL url) throws IOException {
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            // Published before the cancelled check. A cancel either sets the flag before the check
            // or finds this connection and disconnects it.
            connection = http;
            try {
                if (cancelled) {
                    throw new IOException("Cancelled");
                }
                // Connecting may take up to 10 s, and each read may wait up to 20 s.
                http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                http.setReadTimeout(READ_TIMEOUT_MILLIS);
                // Any status other than 200, even another 2xx, fails this list.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                InputStream in = http.getInputStream();
                try {
                    return new String(readAll(in), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which can break the request anywhere
                if (cancelled) {
                    throw new IOException("Cancelled", e);
                }
                throw e;
            } finally {
                // Cleared before disconnecting, so a later cancel does not touch a finished
                // request.
                connection = null;
                http.disconnect();
            }
        }
    }

    /**
     * Reads to end of stream in 8 KB chunks and leaves closing the stream to the caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
