package com.solvetra.hatik.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String INTENT_ACTION_BASE =
            "com.solvetra.hatik.music.AudioCacheLoader.broadcast.";
    private static final String INTENT_ACTION_LOADED = INTENT_ACTION_BASE + "LOADED";
    private static final String INTENT_ACTION_FILE_NOT_FOUND =
            INTENT_ACTION_BASE + "FILE_NOT_FOUND";
    private static final String INTENT_ACTION_CANCELLED = INTENT_ACTION_BASE + "CANCELLED";
    private static final String INTENT_ACTION_ERROR = INTENT_ACTION_BASE + "ERROR";

    private static final String EXTRA_BASE = "com.solvetra.hatik.music.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_BASE + "MERGE_AND_DELETE";

    // AudioCacheService marks a merged file here so that it will not be merged again
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String AUDIOCACHE_NOT_FOUND_PREFIX = "notfound_";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (filename == null || filename.length() == 0) {
            broadcast(INTENT_ACTION_ERROR, filename, mergeAndDelete);
            return;
        }
        if (mergeAndDelete && getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(AUDIOCACHE_NOT_FOUND_PREFIX + filename, false)) {
            broadcast(INTENT_ACTION_FILE_NOT_FOUND, filename, true);
            return;
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            map.readFrom(in);
        } catch (FileNotFoundException e) {
            broadcast(INTENT_ACTION_FILE_NOT_FOUND, filename, mergeAndDelete);
            return;
        } catch (IOException e) {
            broadcast(INTENT_ACTION_ERROR, filename, mergeAndDelete);
            return;
        }
        if (cancelled) {
            broadcast(INTENT_ACTION_CANCELLED, filename, mergeAndDelete);
            return;
        }
        AudioCacheService.putCacheMap(filename, map);
        broadcast(INTENT_ACTION_LOADED, filename, mergeAndDelete);
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
