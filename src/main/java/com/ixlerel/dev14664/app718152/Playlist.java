/*
 * Holds an ordered list of AudioItems, a current index and a play order, and moves through them
 * with next and previous. The play order is either the natural order or a shuffled permutation.
 * PlaylistBuilder gathers resource entries and builds a Playlist on a worker thread, reading
 * podcast RSS feeds as it goes. PlaylistStore writes a Playlist to a JSON file and reads it back.
 * Both helpers track pending, running and done in a volatile int and can be cancelled from another
 * thread.
 */
package com.ixlerel.dev14664.app718152;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A player's list of tracks with its current track and play order, plus the builder that makes one
 * from the track resources (expanding podcast feeds) and the store that keeps one in a file.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String playlistId;
    public String name;
    public String assetFolder;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String ownerClassName;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * The list is used as passed, not copied, so the caller's later changes show here;
     * PlaylistStore.load fills it after construction.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track: getCurrentItem then returns null, next starts from the first
     * track in play order, and previous starts from the last.
     */
    private int currentIndex = -1;
    /**
     * A permutation of item indexes drawn by shuffle(). playOrder uses it only while its length
     * equals the item count, so an empty or stale order falls back to natural order.
     */
    private int[] shuffledOrder = new int[0];

    Playlist(String playlistId, String name, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.name = name;
        this.items = items;
        // The asset folder is the part of the ID before its first slash: "radio/main" gives
        // "radio", and an ID without a slash gives the whole ID.
        assetFolder = playlistId == null ? null : playlistId.split("/", 2)[0];
    }

    /** True when a track type entry names a podcast feed, which only a playlist manager can expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Stops at the shorter array, so entries with no partner are ignored; a podcast entry with
        // an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST && !files[i].isEmpty()) {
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

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is not range-checked. An out-of-range index makes getCurrentItem return null, and
     * next restarts from the first track in play order.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSameAs(Playlist other) {
        // Identity is the playlist ID alone, so a playlist with a null ID is never the same as any
        // playlist, not even itself.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /** The same playlist with the same tracks, on the same current track. */
    public boolean contentEquals(Playlist other) {
        // Shuffle mode, repeat mode and play order are not compared; sharesShuffleOrder checks the
        // play order.
        if (!isSameAs(other) || currentIndex != other.currentIndex || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Both lists play their tracks in the same order. */
    public boolean sharesShuffleOrder(Playlist other) {
        // Compares the effective play orders. Two sequential lists of the same size match, and a
        // shuffled list whose stored order has the wrong length counts as sequential.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /** Draws a new random play order, used while shuffleMode is SHUFFLE. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // The stored order fits the item count at this call. If items are added later, playOrder
        // ignores it until shuffle() runs again.
        Collections.shuffle(order);
        shuffledOrder = new int[order.size()];
        for (int i = 0; i < shuffledOrder.length; i++) {
            shuffledOrder[i] = order.get(i);
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffledOrder.length == items.size()) {
            return shuffledOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int index, int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the last
     * track the list wraps under ALL_TRACKS or when asked by hand, else there is nothing to play.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Returns true without moving only for a completed track with a valid index; a manual next
        // under ONE_TRACK still advances.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // With order {2,0,1} and currentIndex 0, the position of 0 is 1, plus 1 gives 2, so the
        // next index is 1. From index 1 the position becomes 3, which equals the length, so it
        // wraps to index 2 or returns false.
        int position = positionOf(currentIndex, order) + 1;
        if (position == order.length) {
            // When false is returned, currentIndex stays on the last track in play order.
            if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        int position = positionOf(currentIndex, order);
        // previous always wraps, whatever the repeat mode: from the first track, or from -1, it
        // lands on the last track in play order.
        currentIndex = order[position > 0 ? position - 1 : order.length - 1];
        return true;
    }

    /**
     * Collects track entries and builds the playlist. build() expands each "podcast" entry by reading
     * its RSS feed into "url" tracks and taking the feed's author, description, image and link; it
     * blocks for that, so it runs on a worker thread, and cancel() stops it from any thread.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public String name;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<String[]> entries = new ArrayList<>();
        /**
         * volatile so that threads polling isPending or isRunning see build()'s updates. Once
         * build() ends it stays 2, even when null was returned.
         */
        private volatile int state; // 0 pending, 1 running, 2 done
        private volatile boolean cancelled;

        /**
         * context is ignored and playlistId and name stay null, so the built playlist's isSameAs
         * never matches unless playlistId is set afterwards.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistBuilder addTracksFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Each entry is stored as file, title, description, type. The titles, descriptions
                // and types arrays must be at least as long as files, or an
                // ArrayIndexOutOfBoundsException is thrown.
                entries.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        public boolean isPending() {
            return state == 0;
        }

        public boolean isRunning() {
            return state == 1;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /** Returns null when cancelled or when a feed can't be read. */
        public Playlist build() {
            state = 1;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (String[] entry : entries) {
                    // Cancellation is polled between entries and between parser events in
                    // readFeed, so a cancel during a blocking network read takes effect only after
                    // that read returns.
                    if (cancelled) {
                        return null;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.parse(entry[3]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // A podcast entry contributes the feed's items instead of itself, and its
                        // title and description are unused. The feed may overwrite the builder's
                        // author, description, link and imageUrl, which are then copied to the
                        // playlist.
                        readFeed(entry[0], items);
                    } else {
                        items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    }
                }
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(playlistId, name, items);
                playlist.author = author;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.source = source;
                playlist.ownerClassName = ownerClassName;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every exit, including the cancelled returns, so isRunning never stays
                // true after build() ends.
                state = 2;
            }
        }

        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem item = null;
                // The loop also stops on cancellation; the items read so far stay in the list, but
                // build() then returns null at its next cancelled check.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // Namespace prefixes are dropped, so a tag such as x:author is matched as
                    // author. For text and document events getName is null and tag is empty.
                    String tag = parser.getName() == null ? "" : parser.getName().substring(parser.getName().indexOf(':') + 1);
                    if (event == XmlPullParser.END_TAG && tag.equals("item")) {
                        // An item without an enclosure url is dropped, so an entry with no audio
                        // never becomes a track.
                        if (item.uri != null && !item.uri.isEmpty()) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if (tag.equals("item")) {
                        // While an item is open, every start tag goes to the item branch, so
                        // author or link tags inside an item are never taken as channel fields.
                        item = new AudioItem();
                    } else if (item != null) {
                        if (tag.equals("title")) {
                            item.title = parser.nextText();
                        } else if (tag.equals("description")) {
                            item.description = parser.nextText();
                        } else if (tag.equals("enclosure")) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (parser.getDepth() == 3) { // a child of <channel>
                        if (tag.equals("author")) {
                            author = parser.nextText();
                        } else if (tag.equals("description")) {
                            description = parser.nextText();
                        } else if (tag.equals("link")) {
                            link = parser.nextText();
                        } else if (tag.equals("image") && parser.getAttributeValue(null, "href") != null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        }
                    } else if (parser.getDepth() == 4 && tag.equals("url")) { // <channel><image><url>
                        // When both image forms appear, the one later in the document wins.
                        imageUrl = parser.nextText();
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist with the time of saving to a JSON file in the app's files dir, and loads it
     * back. A file that is not a saved playlist makes the load fail without an exception.
     */
    public static class PlaylistStore {
        public enum CancelReason { CANCELLED }

        /**
         * Set from another thread. load checks it once, after the file has been read, and save
         * never checks it.
         */
        public volatile CancelReason cancelReason;
        public long timestamp;
        private Playlist playlist;
        private volatile int state; // 0 pending, 1 running, 2 done
        /**
         * Set only by a JSON or value error in load; IO errors are thrown to the caller instead.
         */
        private volatile boolean failed;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == 0;
        }

        public boolean isRunning() {
            return state == 1;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean hasFailed() {
            return failed;
        }

        /** The loaded playlist, or null before a load that succeeded. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String fileName) throws IOException {
            state = 1;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is read into memory before the cancel check, so a cancel during
                // the read still waits for the read to finish.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns with playlist unset and failed false, so callers tell
                // it apart with isCancelled.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // shuffleMode, repeatMode and playerState are never saved, so a loaded playlist
                // always comes back with their defaults.
                Playlist loaded = new Playlist(json.optString("playlistId", null), json.optString("name", null), new ArrayList<AudioItem>());
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.link = json.optString("link", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // An unknown source name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into failed, the same as malformed JSON.
                loaded.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject jsonItem = items.getJSONObject(i);
                    AudioItem item = new AudioItem(jsonItem.getString("uri"), jsonItem.optString("title"), jsonItem.optString("description"),
                            AudioItem.TrackType.valueOf(jsonItem.getString("trackType")));
                    item.artist = jsonItem.optString("artist");
                    item.album = jsonItem.optString("album");
                    item.year = jsonItem.optString("year");
                    item.genre = jsonItem.optString("genre");
                    loaded.items.add(item);
                }
                // timestamp is required and read last, so a file without it fails only after every
                // item has been parsed, and playlist stays null.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
            } finally {
                state = 2;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = 1;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                long now = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("genre", item.genre)
                            .put("trackType", item.trackType.name()));
                }
                // JSONObject.put with a null value removes the key instead of storing null, so
                // missing values are left out of the file. On load, playlist strings come back as
                // null through optString(..., null), item strings come back as "", and a missing
                // source stays null.
                JSONObject json = new JSONObject().put("timestamp", now).put("playlistId", playlist.playlistId)
                        .put("name", playlist.name).put("author", playlist.author).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("link", playlist.link).put("ownerClassName", playlist.ownerClassName)
                        .put("source", playlist.source == null ? null : playlist.source.name()).put("items", items);
                out.write(json.toString().getBytes("UTF-8"));
                timestamp = now;
            } catch (JSONException e) {
                // JSONException is wrapped so callers handle a single IOException type for every
                // save failure.
                throw new IOException(e);
            } finally {
                state = 2;
            }
        }
    }
}
