package com.solvetra.hatik.music;

/**
 * One cached URI: its state, the path of its file, whether it is merged, and its progress.
 */
public class CacheItem {
    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public volatile State state = State.READY;
    public volatile String path = "";
    public volatile boolean merged;
    public volatile int progress;

    /**
     * The item for a key that no map holds.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
