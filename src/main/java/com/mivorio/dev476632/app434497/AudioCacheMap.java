/*
 * Keeps per-uri download and playback status (CacheItem) in an access-ordered LinkedHashMap
 * bounded by a capacity, and turns it into JSON and back for the cache files. Reads and writes
 * lock the map. Every setter creates the item if needed, then calls trim outside the lock, so file
 * deletion and callbacks run unlocked. setState and setProgressWithState also tell the
 * StatusListener. mergeFrom copies another map's entries, and toJson/fromJson round-trip each
 * item's key, file, state, progress and keep flag.
 */
package com.mivorio.dev476632.app434497;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev476632.app434497.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, by uri, least recently used first. When more than the
 * capacity are held, the least recently used item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {

    /**
     * Called after trim deleted the file of a dropped item; success is the result of File.delete.
     */
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Holds nothing: its capacity is 0. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * The third argument, true, makes iteration follow access order: get and put move an entry to
     * the end, so the first entry is always the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Both listeners are package fields set from outside; trim and notifyStatus copy each to a
     * local before the null check, so a change from another thread between the check and the call
     * cannot lead to a null call.
     */
    DeleteCallback deleteCallback;
    StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public final synchronized boolean hasCacheItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Returns the item, or CacheItem.empty() when there is none.
     */
    public final synchronized CacheItem getCacheItem(String key) {
        // Looking up an existing key counts as a use and moves that item to the newest end;
        // containsKey in hasCacheItem does not.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the item's file was downloaded completely and is kept on disk.
     */
    public final synchronized boolean isCacheAvailable(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Only keepOnDisk and a non-empty fileName are checked; the state and the file's presence
        // on disk are not.
        return item != null && item.keepOnDisk && item.fileName != null && item.fileName.length() > 0;
    }

    public final synchronized CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheState.NONE;
    }

    public final synchronized int getProgress(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // An unknown key gives -1, the same value fromJson stores when a saved item has no
        // progress.
        return item != null ? item.progress : -1;
    }

    /**
     * The file of the item with that key, or the path itself when it is an item's file; else "".
     */
    public final synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Example: a key whose item has fileName "/p/x.mp3" returns that path; "/p/x.mp3" itself
        // is no key, but getCacheKey finds it as an item's file and it is returned as is; anything
        // else gives "".
        return item != null && item.fileName != null ? item.fileName : getCacheKey(key).length() > 0 ? key : "";
    }

    /**
     * The key of the item whose file is the given path, or "".
     */
    public final synchronized String getCacheKey(String path) {
        if (path != null && path.length() > 0) {
            // This is a linear scan; if several items share a path, the least recently used one
            // wins.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (path.equals(entry.getValue().fileName)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * Downloads go to the public Podcasts folder of the external storage.
     */
    public final String getCacheDirectory() {
        // Not synchronized, since it reads no map state.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "Mivorio");
        return dir.getAbsolutePath();
    }

    /**
     * A file name from the uri's last segment, prefixed with the uri's hash so that equal names
     * of different feeds do not collide: "http://h/a/ep1.mp3" gives ".../1a2b3c4d_ep1.mp3".
     */
    public final String createDownloadPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        if (name == null || name.length() == 0) {
            name = "audio.mp3";
        }
        // Equal keys always give the same path, so repeated downloads of one uri reuse one file
        // name.
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    public final void setDownloadPath(String key, String path) {
        // The item is changed under the lock, and trim runs only after the lock is released
        // because it may delete files and call back.
        synchronized (this) {
            obtain(key).fileName = path != null ? path : "";
        }
        // The touched item is the newest, so trim drops it only when the capacity is 0, as for
        // EMPTY; a setter on EMPTY leaves nothing behind.
        trim();
    }

    public final void setKeepOnDisk(String key, boolean keep) {
        synchronized (this) {
            obtain(key).keepOnDisk = keep;
        }
        trim();
    }

    public final void setState(String key, CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        trim();
        // The listener is told after trim and outside the lock, with the state just set.
        notifyStatus(key, state);
    }

    public final void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        trim();
    }

    public final void setProgressWithState(String key, int progress, CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.state = state;
        }
        trim();
        notifyStatus(key, state);
    }

    /**
     * Takes over the items of the other map; its items win over the ones here.
     */
    public final void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself is skipped. The other map's lock is released before this one
        // is taken, so the two locks are never held together.
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // put replaces items with the same key and, through access order, moves the copied
                // entries to the newest end in the other map's order. The CacheItem objects are
                // shared, not copied, so later changes through either map show in both.
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    /**
     * Must be called with the lock held: a new item is added at the newest end, and an existing
     * one is moved there by get.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Drops the least recently used items above the capacity; a downloaded file of a dropped item
     * is deleted and the delete callback told.
     */
    private void trim() {
        // Items are dropped one at a time, taking the lock for each. Example: with capacity 2 and
        // items a, b, c (a oldest), a is removed, the size is then 2, and the loop returns.
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                key = eldest.getKey();
                item = eldest.getValue();
                items.remove(key);
            }
            // Only keepOnDisk files are deleted. A dropped item without the flag keeps its file,
            // and no callback is made when the file is already gone.
            if (item.keepOnDisk && item.fileName != null && item.fileName.length() > 0) {
                File file = new File(item.fileName);
                if (file.exists()) {
                    boolean success = file.delete();
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onFileDeleted(key, item.fileName, success);
                    }
                }
            }
        }
    }

    /**
     * Entries are written oldest first, so fromJson rebuilds the same recency order; iterating
     * entrySet does not count as access. A null fileName makes put leave out that key, and
     * fromJson then reads "".
     */
    final synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("fileName", item.fileName);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            object.put("keepOnDisk", item.keepOnDisk);
            array.put(object);
        }
        JSONObject json = new JSONObject();
        json.put("capacity", capacity);
        json.put("items", array);
        return json;
    }

    /**
     * Reads a map written by toJson. A download that was running when the map was saved comes
     * back QUEUED, so that it is started again.
     */
    static AudioCacheMap fromJson(JSONObject json, int capacity, DeleteCallback deleteCallback) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, deleteCallback);
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.optString("fileName", "");
                try {
                    // An unknown state name falls back to NONE instead of failing the whole file.
                    item.state = CacheState.valueOf(object.optString("state", CacheState.NONE.name()));
                } catch (IllegalArgumentException e) {
                    item.state = CacheState.NONE;
                }
                if (item.state == CacheState.DOWNLOADING) {
                    item.state = CacheState.QUEUED;
                }
                // -1 and false are used for entries that lack these fields.
                item.progress = object.optInt("progress", -1);
                item.keepOnDisk = object.optBoolean("keepOnDisk", false);
                // An entry without a key makes getString throw, which fails the whole read with
                // JSONException; for a repeated key, the later item stays.
                map.items.put(object.getString("key"), item);
            }
        }
        // The capacity passed in bounds the map, not the saved one; trimming here can delete the
        // files of dropped keepOnDisk items even with no callback set.
        map.trim();
        return map;
    }
}
