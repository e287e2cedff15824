package com.solvetra.hatik.music;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by URI key, eldest first. The map holds at most sizeInKeys keys: past that it
 * drops its eldest key, deletes that key's file and reports the result to deleteListener.
 * Every state change goes to statusListener. The map writes itself to a stream as a JSON array
 * and reads itself back, so that the loader, the saver and the updater share one format.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** A placeholder for a service that has no map yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String KEY = "key";
    private static final String PATH = "path";
    private static final String STATE = "state";
    private static final String MERGED = "merged";
    private static final String PROGRESS = "progress";

    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int sizeInKeys;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= sizeInKeys) {
                return false;
            }
            String path = eldest.getValue().path;
            File file = new File(path);
            boolean success = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(eldest.getKey(), path, success);
            }
            return true;
        }
    };

    public AudioCacheMap(int sizeInKeys, DeleteListener deleteListener) {
        this.sizeInKeys = sizeInKeys;
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The path of the key's file, or "" when there is none. */
    public String getPath(String key) {
        return getItem(key).path;
    }

    /** The folder of the key's file, or "" when it has none. */
    public String getDirectory(String key) {
        String parent = new File(getPath(key)).getParent();
        return parent != null ? parent : "";
    }

    /** The folder that downloads go to: the device's public Music folder. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    /**
     * A new path in getDirectory(), named from the URI's last segment, that no other key holds
     * and no file has yet.
     */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isPathTaken(file.getPath()); n++) {
            file = new File(getDirectory(), stem + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /** The key's item, added when the map lacks it. */
    private synchronized CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setPath(String key, String path) {
        itemFor(key).path = path != null ? path : "";
    }

    public void setState(String key, CacheItem.State state) {
        itemFor(key).state = state;
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, state);
        }
    }

    public void setMerged(String key, boolean merged) {
        itemFor(key).merged = merged;
    }

    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setProgressWithState(String key, int progress, CacheItem.State state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /** Copies every entry of the other map into this one; the other map's items win. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem();
                item.state = from.state;
                item.path = from.path;
                item.merged = from.merged;
                item.progress = from.progress;
                items.put(entry.getKey(), item);
            }
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put(KEY, entry.getKey())
                            .put(PATH, item.path)
                            .put(STATE, item.state.name())
                            .put(MERGED, item.merged)
                            .put(PROGRESS, item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void readFrom(InputStream in) throws IOException {
        try {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.path = object.getString(PATH);
                    item.state = CacheItem.State.valueOf(object.getString(STATE));
                    item.merged = object.getBoolean(MERGED);
                    item.progress = object.getInt(PROGRESS);
                    items.put(object.getString(KEY), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
