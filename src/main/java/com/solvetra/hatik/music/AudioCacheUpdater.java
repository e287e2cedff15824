package com.solvetra.hatik.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: its registered map,
 * else the map read from the file, gets the key as downloaded and merged at the path, and is
 * written back. Broadcasts SAVED, ERROR or CANCELLED. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.solvetra.hatik.music.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String INTENT_ACTION_BASE =
            "com.solvetra.hatik.music.AudioCacheUpdater.broadcast.";
    private static final String INTENT_ACTION_SAVED = INTENT_ACTION_BASE + "SAVED";
    private static final String INTENT_ACTION_CANCELLED = INTENT_ACTION_BASE + "CANCELLED";
    private static final String INTENT_ACTION_ERROR = INTENT_ACTION_BASE + "ERROR";

    private static final String EXTRA_BASE = "com.solvetra.hatik.music.extra.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_BASE + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_BASE + "KEY";
    private static final String EXTRA_PATH = EXTRA_BASE + "PATH";
    private static final String EXTRA_AUTOPLAY = EXTRA_BASE + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_BASE + "AUTOPLAY_INTENT";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification,
                AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result = new Intent(INTENT_ACTION_ERROR);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // a new cache file is written with this key alone
                }
            }
            map.setPath(key, path);
            map.setMerged(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            if (cancelled) {
                result.setAction(INTENT_ACTION_CANCELLED);
            } else {
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                result.setAction(INTENT_ACTION_SAVED);
                result.putExtra(EXTRA_PATH, path);
                result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                result.putExtra(EXTRA_AUTOPLAY_INTENT,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
        } catch (IOException e) {
            result.setAction(INTENT_ACTION_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
