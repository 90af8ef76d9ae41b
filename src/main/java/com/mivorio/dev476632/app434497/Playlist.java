/*
 * Holds an ordered copy of episodes and a current index that next and previous move, either in
 * list order or through a shuffle order that always begins at the current track. PlaylistBuilder
 * fills a list from a screen's resource arrays, downloading and parsing an RSS feed for each feed
 * entry, and its build produces the Playlist. PlaylistLoader saves a list as JSON through toJson
 * and restores it through fromJson, wrapping it with the time it was saved. The builder's volatile
 * flags and the loader's state let another thread watch progress and cancel. Cancellation is
 * checked between entries, XML events and read chunks, not in the middle of a call.
 */
package com.mivorio.dev476632.app434497;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.mivorio.dev476632.app434497.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The episodes of one podcast screen, with the current position and the shuffle and repeat
 * order used by previous and next.
 */
public class Playlist {

    /**
     * OFF stops at either end of the list. ONE_TRACK only matters for a completed track in next.
     * ALL_TRACKS wraps in both directions and, in shuffle mode, reshuffles when the end is passed.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * SHUFFLE makes next and previous walk shuffleOrder instead of index order.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Where the list came from; MANUAL is a list made from a screen's resource arrays.
     */
    public enum PlaylistSource {
        MANUAL
    }

    /**
     * Why the list moves on: MANUAL is the user's next button, COMPLETED the end of a track (which
     * replays the track when one track repeats).
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * Identity used by isSamePlaylist; an empty id never counts as the same list, not even as
     * itself.
     */
    public String id = "";
    public String name = "";
    public String author = "";
    public String imageUrl = "";
    public String description = "";
    public String link = "";
    public String category = "";
    /** Folder in the assets that holds the asset items, or "" for the assets' root. */
    public String folder = "";
    /** Class of the episode screen of this list. */
    public String activityClassName = "";
    /**
     * The screen prefix of the list's name ("Podcast10718" for "Podcast10718/podcast_playlist_1");
     * the episode screens of that podcast contain it in their class name.
     */
    public String ownerName = "";
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Playback state of the list as the audio service last reported it. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * A private copy taken in the constructor, so later changes to the caller's list do not reach
     * it; nothing in this class adds or removes items afterwards.
     */
    private final List<AudioItem> items;
    /**
     * -1 only for an empty list; otherwise the constructor, setCurrentIndex and the movement
     * methods keep it within range.
     */
    private int currentIndex;
    /**
     * A permutation of item indexes used in SHUFFLE mode; null until first needed, and built again
     * when its length differs from the item count.
     */
    private int[] shuffleOrder;
    private final Random random = new Random();

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id != null ? id : "";
        this.name = name != null ? name : "";
        this.items = new ArrayList<>(items);
        // An empty list starts with no current item, so getCurrentItem returns null and
        // isCurrentIndex is always false.
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
        // ownerName is the part of name before the first slash, or the whole name when there is no
        // slash or the slash comes first: "a/b/c" gives "a", while "/x" stays "/x".
        int slash = this.name.indexOf('/');
        this.ownerName = slash > 0 ? this.name.substring(0, slash) : this.name;
    }

    /**
     * Debug output of the list is off in this build.
     */
    public static boolean isDebugEnabled() {
        return false;
    }

    /**
     * True when one of the screen's track types is a feed, which the playlist manager expands
     * into its episodes.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The two arrays are paired by position up to the shorter length; a feed type whose file
        // name is empty does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromString(types[i]).isFeed() && files[i] != null && files[i].length() > 0) {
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
     * Returns null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null for an index outside the list; otherwise the item's uri as stored.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Index of the first item that is the same as the given one, or -1.
     */
    public int indexOf(AudioItem item) {
        // Matching uses AudioItem.isSameAs rather than equals, so AudioItem's own rule decides
        // what counts as the same item.
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                if (item.isSameAs(items.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // Exact string comparison; a null or empty uri finds nothing, so an item with an empty uri
        // can't be found this way.
        if (uri != null && uri.length() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves to the next item in list or shuffle order. A completed track is replayed when one
     * track repeats; past the end the list starts again only when all tracks repeat (a new shuffle
     * order then). Returns false, leaving the index, when there is no next item.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Replaying leaves currentIndex unchanged but still returns true, so the caller starts the
        // same track again. A MANUAL advance skips this even in ONE_TRACK mode.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] order = getShuffleOrder();
            // The order normally begins at the current item, so the next position is found by its
            // place: with order [2, 0, 3, 1] and currentIndex 3, position 3 gives currentIndex 1.
            // If the current item is missing, -1 + 1 selects the order's first entry.
            int position = positionInOrder(order) + 1;
            // The pass is over when the position passes the last entry: with 4 items and the
            // current item at order position 3, position 4 ends it.
            if (position >= order.length) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // The new order starts with the track just played: go on with the one after it.
                order = newShuffleOrder();
                // For a one-item list, min keeps the position at 0, so the only item plays again
                // instead of reading past the array.
                position = Math.min(1, order.length - 1);
            }
            currentIndex = order[position];
            return true;
        }
        // Sequential: in a 5-item list, index 4 is the last, so index 5 either wraps to 0 under
        // ALL_TRACKS or returns false.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the previous item in list or shuffle order; before the first item it goes to the
     * last one only when all tracks repeat. Returns false, leaving the index, when there is none.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The existing order is walked backwards and is not rebuilt. Right after shuffle is
            // turned on, a fresh order starts at the current item, so previous immediately returns
            // false unless ALL_TRACKS, which jumps to the order's last entry.
            int[] order = getShuffleOrder();
            int position = positionInOrder(order) - 1;
            if (position < 0) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                position = order.length - 1;
            }
            currentIndex = order[position];
            return true;
        }
        // Sequential: from index 0, -1 wraps to the last index under ALL_TRACKS; otherwise
        // previous returns false.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * The stored order is reused unless it is missing or its length differs from the item count.
     * Next and previous in shuffle mode therefore walk one fixed permutation until a wrap in next
     * builds a new one.
     */
    private int[] getShuffleOrder() {
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            return newShuffleOrder();
        }
        return shuffleOrder;
    }

    /**
     * A random order of all indexes that starts with the current item, so that a shuffle pass
     * plays every other item once after it.
     */
    private int[] newShuffleOrder() {
        // Collects every index except the current one, shuffles them, then puts the current index
        // in front: 4 items with current index 2 might give [2, 3, 0, 1]. The validity check only
        // fails for an empty list, whose order is then empty.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        shuffleOrder = new int[indexes.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = indexes.get(i);
        }
        return shuffleOrder;
    }

    /**
     * A linear search for currentIndex that returns -1 when it is absent. In next that becomes
     * position 0; in previous it becomes -2, which is treated as before the start.
     */
    private int positionInOrder(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same list: the same non-empty id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // The two ids must be equal and this one non-empty, so two lists with empty ids are never
        // the same list.
        return other != null && id != null && id.length() > 0 && id.equals(other.id);
    }

    /**
     * Same list with the same items in the same order and the same current index (or the very same object).
     */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Only the id, the item count and the current index are compared here. Name, author, the
        // other descriptive fields and the repeat and shuffle modes are not compared.
        if (!isSamePlaylist(playlist) || playlist.items.size() != items.size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the descriptive fields, the current index and each item's fields. ownerName, folder,
     * source, state and the repeat and shuffle modes are not written, so after fromJson they hold
     * constructor defaults, and ownerName is worked out again from name.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("author", author);
        json.put("imageUrl", imageUrl);
        json.put("description", description);
        json.put("link", link);
        json.put("category", category);
        json.put("activityClassName", activityClassName);
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject object = new JSONObject();
            object.put("uri", item.uri);
            object.put("title", item.title);
            object.put("description", item.description);
            object.put("date", item.date);
            object.put("author", item.author);
            object.put("artist", item.artist);
            object.put("album", item.album);
            object.put("year", item.year);
            object.put("duration", item.duration);
            // The track type is stored as its value string, which fromJson reads back through
            // TrackType.fromString.
            object.put("type", item.type.value);
            array.put(object);
        }
        json.put("items", array);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> items = new ArrayList<>();
        // "items" and each item's "uri" are required, since getJSONArray and getString throw
        // JSONException when they are absent. Every other field falls back to optString's empty
        // string or optInt's 0.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            AudioItem item = new AudioItem(object.getString("uri"), object.optString("title"), object.optString("description"), TrackType.fromString(object.optString("type")));
            item.date = object.optString("date");
            item.author = object.optString("author");
            item.artist = object.optString("artist");
            item.album = object.optString("album");
            item.year = object.optString("year");
            item.duration = object.optInt("duration");
            items.add(item);
        }
        Playlist playlist = new Playlist(json.optString("id"), json.optString("name"), items);
        playlist.author = json.optString("author");
        playlist.imageUrl = json.optString("imageUrl");
        playlist.description = json.optString("description");
        playlist.link = json.optString("link");
        playlist.category = json.optString("category");
        playlist.activityClassName = json.optString("activityClassName");
        // A saved index outside the restored list is ignored by setCurrentIndex, which leaves the
        // constructor's 0, or -1 when there are no items.
        playlist.setCurrentIndex(json.optInt("currentIndex", 0));
        return playlist;
    }

    /**
     * Makes a playlist from a screen's track arrays. The array form (run by the playlist manager
     * off the main thread) expands each feed entry into the feed's episodes; it can be cancelled
     * from another thread.
     */
    public static class PlaylistBuilder {

        public String id = "";
        public String name = "";
        public String author = "";
        public String imageUrl = "";
        public String description = "";
        public String link = "";
        public String category = "";
        public String activityClassName = "";
        public PlaylistSource source = PlaylistSource.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Collected across addTracks calls in order; build passes them to the Playlist
         * constructor, which copies them.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending is true until the first addTracks call, and running is true only while one is
         * under way. cancelled and failed both make build return null. The flags are volatile so
         * that a cancel from another thread is seen by the loops in addTracks and parseFeed.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * Nothing is kept from the context; id and name stay empty, so build then gives a list
         * whose id and name are both empty.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id != null ? id : "";
            this.name = name != null ? name : "";
        }

        /**
         * Adds the tracks of the four resource arrays, as the array form does.
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one item an entry; a feed entry adds the feed's episodes instead. A feed that
         * cannot be read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // pending is cleared before any work starts, so isPending is false from here on, even
            // if the loop adds nothing.
            pending = false;
            running = true;
            try {
                // A cancel is noticed before each entry; parseFeed also checks it between XML
                // events.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    String file = files[i];
                    // An empty entry is skipped, but the same index i still selects the title,
                    // description and type, so the arrays stay aligned.
                    if (file == null || file.length() == 0) {
                        continue;
                    }
                    TrackType type = TrackType.fromString(valueAt(types, i));
                    if (type.isFeed()) {
                        // A feed that fails is logged and marks the builder failed, yet later
                        // entries are still processed; build then returns null whatever was added.
                        try {
                            addFeed(file);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(file, valueAt(titles, i), valueAt(descriptions, i), type));
                    }
                }
            } finally {
                // The finally block clears running even when parsing throws an unchecked
                // exception.
                running = false;
            }
            return this;
        }

        /**
         * Null arrays, arrays that are too short and null cells all read as "", so arrays of
         * different lengths can be passed.
         */
        private static String valueAt(String[] values, int index) {
            return values != null && index < values.length && values[index] != null ? values[index] : "";
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = HttpFetcher.openConnection(url, "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
            // The stream is closed before the connection is disconnected, each in its own finally
            // block, so a failure in one does not skip the other.
            try {
                InputStream in = connection.getInputStream();
                try {
                    parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes an episode (enclosure url,
         * title, description, pubDate as written, itunes:duration); the channel fills the list's
         * author, link, image and description where they are empty.
         */
        void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, tag names arrive with their prefix as written, which
            // is why names such as itunes:duration are compared as literal strings. A null
            // encoding in setInput lets the parser detect the encoding itself.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // item is non-null only between an item's start and end tags, which is how episode
            // tags are told apart from channel tags. inImage marks the channel's image element.
            AudioItem item = null;
            boolean inImage = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        item = new AudioItem();
                    } else if ("image".equals(tag) && item == null) {
                        inImage = true;
                    } else if ("enclosure".equals(tag) && item != null) {
                        String url = parser.getAttributeValue(null, "url");
                        // Only an enclosure url makes an item worth keeping; a later enclosure in
                        // the same item overwrites an earlier one.
                        item.uri = url != null ? url.trim() : "";
                    } else if (item != null) {
                        // Tags inside an item that are not listed here are ignored, and they never
                        // reach the channel branches below because item is non-null. readText
                        // reads through the element's end tag, so the END_TAG branch never sees
                        // these elements. nextText needs an element that holds only text; markup
                        // inside throws XmlPullParserException, which addTracks turns into a
                        // failed build.
                        if ("title".equals(tag)) {
                            item.title = readText(parser);
                        } else if ("description".equals(tag)) {
                            item.description = readText(parser);
                        } else if ("pubDate".equals(tag)) {
                            item.date = readText(parser);
                        } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                            item.author = readText(parser);
                        } else if ("itunes:duration".equals(tag)) {
                            item.duration = parseDuration(readText(parser));
                        }
                    } else if (inImage) {
                        // Only the channel image's url child is used, and only while imageUrl is
                        // empty, so a value set earlier on the builder or by itunes:image wins.
                        if ("url".equals(tag) && imageUrl.length() == 0) {
                            imageUrl = readText(parser);
                        }
                    } else if ("description".equals(tag) && description.length() == 0) {
                        description = readText(parser);
                    } else if ("link".equals(tag) && link.length() == 0) {
                        link = readText(parser);
                    } else if (("itunes:author".equals(tag) || "managingEditor".equals(tag)) && author.length() == 0) {
                        author = readText(parser);
                    } else if ("category".equals(tag) && category.length() == 0) {
                        category = readText(parser);
                    } else if ("itunes:image".equals(tag) && imageUrl.length() == 0) {
                        // itunes:image gives its url in the href attribute rather than as text.
                        String href = parser.getAttributeValue(null, "href");
                        imageUrl = href != null ? href : "";
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        // An item without an enclosure url is dropped.
                        if (item != null && item.uri.length() > 0) {
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                }
                event = parser.next();
            }
        }

        /**
         * A null from nextText becomes "", and the text is trimmed.
         */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String text = parser.nextText();
            return text != null ? text.trim() : "";
        }

        /**
         * "3725", "62:05" and "1:02:05" give 3725 seconds; anything else 0.
         */
        static int parseDuration(String text) {
            // Each colon-separated part multiplies the total by 60 before it is added: "1:02:05"
            // gives 1, then 62, then 3725. An empty string splits into [""], which fails parseInt
            // and gives 0.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * Only the flag is set: a network read already under way goes on until the next check, and
         * build returns null afterwards.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True until addTracks starts; false once cancelled.
         */
        public boolean isPending() {
            return pending && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Returns null when a feed could not be read or the builder was cancelled.
         */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            // An empty id falls back to name and an empty name to id, so a builder given only a
            // name still yields a non-empty id that isSamePlaylist can match.
            Playlist playlist = new Playlist(id.length() > 0 ? id : name, name.length() > 0 ? name : id, items);
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.category = category;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files, stamped with the time it was
     * saved so that the manager can tell a stale file.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Another thread can set CANCELLED directly. load checks for it before starting, between
         * read chunks and around parsing.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since 1970. */
        public long timestamp;
        /**
         * Set by the constructor before a save, or by a load that parses; null until then.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is no playlist leaves the
         * loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does nothing and throws nothing.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            InputStream in;
            // A missing file marks the loader FAILED before the exception is passed to the caller.
            try {
                in = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                char[] buffer = new char[4096];
                int count;
                // Reads in chunks of 4096 characters and stops early once another thread sets
                // CANCELLED; the partial text is then dropped below.
                while ((count = reader.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                // The finally block closes the file stream whether reading finished, was cancelled
                // or failed.
                in.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // timestamp is assigned before the playlist is parsed, so a file with a valid
                // timestamp but a broken playlist leaves the loader FAILED with timestamp already
                // changed.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                // A cancel that arrives during parsing keeps the state CANCELLED, even though
                // playlist has already been replaced.
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        /**
         * Returns whatever playlist the loader holds, whatever its state; the context is not used.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * save calls toJson on the playlist it holds, so it needs one from the constructor or an
         * earlier load. JSON errors are rethrown as IOException, so callers handle a single
         * exception type.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The file holds "timestamp" and "playlist" at the top level, the shape load reads
                // back. timestamp changes even if writing then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any existing file with that name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }
}
