package com.solvetra.hatik.music;

import android.app.PendingIntent;

/**
 * The calls that a client bound to AudioCacheService makes on the audio cache.
 */
public interface AudioCacheControl {

    /**
     * Told of every state change of a cached item, with the item's key.
     */
    interface StatusListener {
        void onStatusChange(String filename, CacheItem.State state);
    }

    CacheItem getItem(String key);

    boolean isItemLoaded(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemDirectory(String key);

    void setItemState(String key, CacheItem.State state);

    void setItemMerged(String key, boolean merged);

    void setProgress(String key, int progress);

    void setProgressWithState(String key, int progress, CacheItem.State state);

    boolean deleteItem(String from_uri);

    boolean download(String from_uri, boolean overwrite, boolean autoplay,
                     PendingIntent autoplayIntent);

    boolean downloadFile(String from_uri);

    String getCacheDirectory();

    void setStatusListener(StatusListener listener);
}
