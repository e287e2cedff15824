package com.solvetra.hatik.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered AudioCacheMap of a cache file to that file of the app's files and
 * broadcasts SAVED, ERROR or CANCELLED. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String INTENT_ACTION_BASE =
            "com.solvetra.hatik.music.AudioCacheSaver.broadcast.";
    private static final String INTENT_ACTION_SAVED = INTENT_ACTION_BASE + "SAVED";
    private static final String INTENT_ACTION_CANCELLED = INTENT_ACTION_BASE + "CANCELLED";
    private static final String INTENT_ACTION_ERROR = INTENT_ACTION_BASE + "ERROR";

    private static final String EXTRA_FILENAME = "com.solvetra.hatik.music.extra.FILENAME";

    // created by AudioCacheService
    private static final String NOTIFICATIONCHANNEL_ID_AUDIOCACHE = "audio_cache";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's foreground services show on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, NOTIFICATIONCHANNEL_ID_AUDIOCACHE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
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
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = INTENT_ACTION_ERROR;
        if (cancelled) {
            result = INTENT_ACTION_CANCELLED;
        } else if (map != null) {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
                result = INTENT_ACTION_SAVED;
            } catch (IOException e) {
                result = INTENT_ACTION_ERROR;
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
