/*
 * Keeps a map of cached audio items for one selected cache file, keyed by source URI, and hands
 * the real work to helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) by starting them with intents. Commands arrive through onStartCommand actions
 * or through direct calls from bound clients. Results come back as local broadcasts to four inner
 * receivers, which onCreate registers and onDestroy unregisters. Those receivers update item state
 * and send this service's own broadcasts. The current cacheMap, currentFilename, the pending URL
 * set, the active download count and the saving and loading filenames are shared between the
 * command path and the receivers. The static cacheRegistry lets a map be found again by its cache
 * filename.
 */
package com.solvetra.hatik.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance wrapped in a ServiceBinder, so they can call the public item,
 * download and delete methods directly. Started callers drive the same methods through
 * onStartCommand actions.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Command actions dispatched by onStartCommand. START and SET_ITEM only make sure the service
     * is created and running; they do no other work.
     */
    private static final String ACTION_START = "com.solvetra.hatik.music.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE =
            "com.solvetra.hatik.music.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE =
            "com.solvetra.hatik.music.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM =
            "com.solvetra.hatik.music.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD =
            "com.solvetra.hatik.music.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE =
            "com.solvetra.hatik.music.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager, so only
     * receivers in the same process get them.
     */
    private static final String INTENT_ACTION_BASE =
            "com.solvetra.hatik.music.AudioCache.broadcast.";
    private static final String INTENT_ACTION_SAVED =
            INTENT_ACTION_BASE + "SAVED";
    private static final String INTENT_ACTION_ALREADY_IN_CACHE =
            INTENT_ACTION_BASE + "ALREADY_IN_CACHE";
    private static final String INTENT_ACTION_CANCELLED =
            INTENT_ACTION_BASE + "CANCELLED";
    private static final String INTENT_ACTION_LOADED =
            INTENT_ACTION_BASE + "LOADED";
    private static final String INTENT_ACTION_STATUS_CHANGE =
            INTENT_ACTION_BASE + "STATUS_CHANGE";
    private static final String INTENT_ACTION_ERROR =
            INTENT_ACTION_BASE + "ERROR";
    private static final String INTENT_ACTION_DOWNLOADING =
            INTENT_ACTION_BASE + "DOWNLOADING";
    private static final String INTENT_ACTION_DOWNLOADED =
            INTENT_ACTION_BASE + "DOWNLOADED";
    private static final String INTENT_ACTION_DELETED =
            INTENT_ACTION_BASE + "DELETED";

    /**
     * Extra keys shared with the helper services and with listeners of this service. FILENAME
     * names a cache file, while FILE carries the item identifier in status and error broadcasts.
     */
    private static final String EXTRA_BASE = "com.solvetra.hatik.music.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_FILE = EXTRA_BASE + "FILE";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_FROM_URI = EXTRA_BASE + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_BASE + "TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";
    private static final String EXTRA_ONLY_IF_CHANGED = EXTRA_BASE + "ONLY_IF_CHANGED";
    private static final String EXTRA_OVERWRITE = EXTRA_BASE + "OVERWRITE";
    private static final String EXTRA_AUTOPLAY = EXTRA_BASE + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_BASE + "AUTOPLAY_INTENT";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_BASE + "ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_BASE + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = EXTRA_BASE + "TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = EXTRA_BASE + "KEY";
    private static final String EXTRA_PATH = EXTRA_BASE + "PATH";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_BASE + "MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_BASE + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_BASE + "TOTAL_BYTES";

    /**
     * Id of the channel that onCreate creates on Android O and later, and that the download
     * notification builder posts to.
     */
    private static final String NOTIFICATIONCHANNEL_ID_AUDIOCACHE = "audio_cache";
    /**
     * Private SharedPreferences file that markNotFound writes its flags into.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Number of downloads counted as in flight while the foreground notification is shown.
     * startForegroundNotification raises it. Each receiver lowers it when a pending download
     * finishes, is cancelled or fails. It is clamped at zero, and reaching zero saves the cache
     * and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Set in onCreate and used both to register the helper receivers and to send every outgoing
     * broadcast.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so the start notification and later
     * progress updates are changes to one builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The same id is used for startForeground and for progress notify calls, so progress updates
     * replace the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Static registry from cache filename to its map, shared by every instance in the process and
     * created on the first putCacheMap. It lets a map outlive the service and be found again by
     * name, for example by selectCache after a load.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Passed as the size argument to every AudioCacheMap this class creates, and exposed through
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE_IN_KEYS = 1024;

    /**
     * Millisecond timestamps compared by isDirty. lastUpdateTime moves on every item status change
     * and after a load or merge. lastSaveTime moves only when the saver reports SAVED for the file
     * being saved.
     */
    private long lastUpdateTime;
    private long lastSaveTime;

    /**
     * URIs whose downloads are known to be in flight. The field is null until the first addPending
     * and is set back to null whenever it empties. isPending treats null as an empty set.
     */
    private Set<String> pendingUrls;

    /**
     * Name of the cache file the current cacheMap belongs to; it is empty until selectCache runs.
     * Save and load commands without a filename fall back to it. download sends it to
     * FileDownloader so that replies can be matched to this cache.
     */
    String currentFilename = "";
    /**
     * Cache file waiting to be loaded once the running save ends. The saver receiver loads it
     * after SAVED, CANCELLED or ERROR and then clears it, and loadFile clears it when it starts
     * that same file.
     */
    private String pendingFilename = "";
    /**
     * File currently handed to AudioCacheSaver or AudioCacheLoader, or empty when none is. It
     * drops a repeated request for the same file and makes the receivers ignore replies about
     * other files. onCreate and onDestroy reset both fields to empty.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * Result actions broadcast by FileDownloader and handled by FileDownloaderReceiver.
     */
    private static final String FILEDOWNLOADER_INTENT_ACTION_BASE =
            "com.solvetra.hatik.music.FileDownloader.broadcast.";
    private static final String FILEDOWNLOADER_INTENT_ACTION_DOWNLOADED =
            FILEDOWNLOADER_INTENT_ACTION_BASE + "DOWNLOADED";
    private static final String FILEDOWNLOADER_INTENT_ACTION_DOWNLOADING =
            FILEDOWNLOADER_INTENT_ACTION_BASE + "DOWNLOADING";
    private static final String FILEDOWNLOADER_INTENT_ACTION_PROGRESS =
            FILEDOWNLOADER_INTENT_ACTION_BASE + "PROGRESS";
    private static final String FILEDOWNLOADER_INTENT_ACTION_CANCELLED =
            FILEDOWNLOADER_INTENT_ACTION_BASE + "CANCELLED";
    private static final String FILEDOWNLOADER_INTENT_ACTION_ERROR =
            FILEDOWNLOADER_INTENT_ACTION_BASE + "ERROR";

    /**
     * Result actions broadcast by AudioCacheSaver and handled by AudioCacheSaverReceiver.
     */
    private static final String AUDIOCACHESAVER_INTENT_ACTION_BASE =
            "com.solvetra.hatik.music.AudioCacheSaver.broadcast.";
    private static final String AUDIOCACHESAVER_INTENT_ACTION_SAVED =
            AUDIOCACHESAVER_INTENT_ACTION_BASE + "SAVED";
    private static final String AUDIOCACHESAVER_INTENT_ACTION_CANCELLED =
            AUDIOCACHESAVER_INTENT_ACTION_BASE + "CANCELLED";
    private static final String AUDIOCACHESAVER_INTENT_ACTION_ERROR =
            AUDIOCACHESAVER_INTENT_ACTION_BASE + "ERROR";

    /**
     * Result actions broadcast by AudioCacheLoader and handled by AudioCacheLoaderReceiver.
     */
    private static final String AUDIOCACHELOADER_INTENT_ACTION_BASE =
            "com.solvetra.hatik.music.AudioCacheLoader.broadcast.";
    private static final String AUDIOCACHELOADER_INTENT_ACTION_LOADED =
            AUDIOCACHELOADER_INTENT_ACTION_BASE + "LOADED";
    private static final String AUDIOCACHELOADER_INTENT_ACTION_FILE_NOT_FOUND =
            AUDIOCACHELOADER_INTENT_ACTION_BASE + "FILE_NOT_FOUND";
    private static final String AUDIOCACHELOADER_INTENT_ACTION_CANCELLED =
            AUDIOCACHELOADER_INTENT_ACTION_BASE + "CANCELLED";
    private static final String AUDIOCACHELOADER_INTENT_ACTION_ERROR =
            AUDIOCACHELOADER_INTENT_ACTION_BASE + "ERROR";

    /**
     * Command sent to AudioCacheUpdater to record a finished download in a cache file other than
     * the current one. Its result actions are handled by AudioCacheUpdaterReceiver.
     */
    private static final String AUDIOCACHEUPDATER_ACTION_SET_DOWNLOADED =
            "com.solvetra.hatik.music.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String AUDIOCACHEUPDATER_INTENT_ACTION_BASE =
            "com.solvetra.hatik.music.AudioCacheUpdater.broadcast.";
    private static final String AUDIOCACHEUPDATER_INTENT_ACTION_SAVED =
            AUDIOCACHEUPDATER_INTENT_ACTION_BASE + "SAVED";
    private static final String AUDIOCACHEUPDATER_INTENT_ACTION_CANCELLED =
            AUDIOCACHEUPDATER_INTENT_ACTION_BASE + "CANCELLED";
    private static final String AUDIOCACHEUPDATER_INTENT_ACTION_ERROR =
            AUDIOCACHEUPDATER_INTENT_ACTION_BASE + "ERROR";

    /**
     * Each receiver is non-null only while it is registered with broadcastManager. That lets
     * onCreate register it once and onDestroy unregister it once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handed to every map this service creates or selects, so that deletions the map performs
     * itself are reported as a DELETED broadcast, or as an error whose message includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Map of the currently selected cache file. selectCache and the loader receiver replace it,
     * and onDestroy sets it to null, which is why every accessor below checks it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE_IN_KEYS,
            deleteListener);

    /**
     * The single outside listener set through setStatusListener; null means nobody outside is told
     * about item changes.
     */
    private AudioCacheControl.StatusListener externalStatusListener;

    /**
     * Installed as the statusListener of every map made current. Each item change stamps
     * lastUpdateTime, which keeps isDirty true until the next successful save. The change is then
     * broadcast and forwarded to the outside listener.
     */
    private AudioCacheControl.StatusListener statusForwarder = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChange(String filename, CacheItem.State state) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(filename, state);
            // Reading the field into a local first means a concurrent setStatusListener(null)
            // between the null check and the call cannot end in a null dereference.
            AudioCacheControl.StatusListener listener = externalStatusListener;
            if (listener != null) {
                listener.onStatusChange(filename, state);
            }
        }
    };

    /**
     * Public no-argument constructor, which the platform needs to create the service.
     */
    public AudioCacheService() {
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE_IN_KEYS;
    }

    /**
     * Each bind gets a new ServiceBinder around this same instance, so all bound clients share one
     * cache state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver below is registered and before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one has low importance, no lights,
        // vibration or badge, and is hidden on the lock screen, so download progress shows
        // quietly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATIONCHANNEL_ID_AUDIOCACHE,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally leaves a fresh map here. A map that is null or the shared
        // AudioCacheMap.EMPTY instance is replaced, so the listener assignment below always has a
        // map of its own to work on.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE_IN_KEYS, deleteListener);
        }
        // Without the forwarder, item changes in this map would neither mark the cache dirty nor
        // reach broadcasts or the outside listener.
        cacheMap.statusListener = statusForwarder;

        // Each helper gets one receiver for all of its result actions. The null guards keep a
        // receiver from being registered twice with LocalBroadcastManager.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    FILEDOWNLOADER_INTENT_ACTION_DOWNLOADED);
            intentFilter.addAction(FILEDOWNLOADER_INTENT_ACTION_DOWNLOADING);
            intentFilter.addAction(FILEDOWNLOADER_INTENT_ACTION_PROGRESS);
            intentFilter.addAction(FILEDOWNLOADER_INTENT_ACTION_CANCELLED);
            intentFilter.addAction(FILEDOWNLOADER_INTENT_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    AUDIOCACHESAVER_INTENT_ACTION_SAVED);
            intentFilter.addAction(AUDIOCACHESAVER_INTENT_ACTION_CANCELLED);
            intentFilter.addAction(AUDIOCACHESAVER_INTENT_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting with an empty savingFilename means no save is treated as in flight, so
                // the first startSaving for any file goes ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    AUDIOCACHELOADER_INTENT_ACTION_LOADED);
            intentFilter.addAction(AUDIOCACHELOADER_INTENT_ACTION_FILE_NOT_FOUND);
            intentFilter.addAction(AUDIOCACHELOADER_INTENT_ACTION_CANCELLED);
            intentFilter.addAction(AUDIOCACHELOADER_INTENT_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, an empty loadingFilename lets the first loadFile start.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    AUDIOCACHEUPDATER_INTENT_ACTION_SAVED);
            intentFilter.addAction(AUDIOCACHEUPDATER_INTENT_ACTION_CANCELLED);
            intentFilter.addAction(AUDIOCACHEUPDATER_INTENT_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Every branch reads the action from the intent, and only the five listed actions do anything;
     * an unknown action just returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty filename falls back to currentFilename. If both are empty, the
            // empty value reaches startSaving, which ignores it.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save is skipped unless a status change has happened since
            // the last successful save. Without it, the save is always attempted.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as for saving. loadFile then skips an empty name or the file that is
            // already loading.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // download decides between reporting a cached copy, doing nothing for a pending URI,
            // and starting FileDownloader. Its boolean result is not needed here.
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(from_uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // deleteItem only acts on a URI that is in the current map, and only while the device
            // is connected.
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(from_uri);
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it, unless
        // start commands are still waiting. Commands lost that way must be sent again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. Replies that arrive later are then not
        // handled by this instance, which is about to drop its map.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here means the final saveCurrent below is not rejected as a
            // repeat of a save still in flight.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }


        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save starts only if the cache is dirty. It registers the map in the static
        // cacheRegistry under currentFilename and starts AudioCacheSaver as a separate service,
        // which goes on after this one stops.
        saveCurrent();

        // The map may stay reachable through cacheRegistry, so its listeners are detached to keep
        // it from calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dirty means a status change is newer than the last completed save. For example, an update at
     * 5000 ms after a save at 4000 ms is dirty, and a save reported at 6000 ms makes it clean
     * again.
     */
    private boolean isDirty() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Created once with a download icon, an ongoing flag, no timestamp and alert-once. Later
     * callers change only the content text and progress, so repeated updates to the same id do not
     * alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATIONCHANNEL_ID_AUDIOCACHE)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;

            notificationBuilder = b;
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download. If the service is already in the foreground,
     * calling startForeground again with the same id just replaces the notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The state travels as its enum name string under STATUS, and the item identifier under FILE.
     */
    private void broadcastStatusChange(String filename, CacheItem.State status) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when a save or load fails,
     * or when a download error came without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one item: FILE carries the key and ERROR_MESSAGE the readable text.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when an item's file has been deleted. It carries the source URI and the path that was
     * removed.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the URI is already cached and its file still exists, so no download
     * starts.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when FileDownloader reports that it has begun, with the destination path it is writing
     * to.
     */
    private void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads finished in this cache and, through the updater receiver, for downloads
     * recorded in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or merge has been applied. It carries the name of the cache file that was
     * loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; FILENAME tells which cache file was affected.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the saver reports SAVED for the file in savingFilename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered for filename current and sets currentFilename right away, even
     * while a load is still running.
     */
    final void selectCache(String filename, boolean merge) {
        // If no map is registered, the previous map is dropped without merging. An empty map is
        // registered under the name and AudioCacheLoader is started to fill it, and the loader's
        // LOADED reply calls back into selectCache with merge.
        AudioCacheMap foundCacheMap = getCacheMap(filename);
        if (foundCacheMap == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE_IN_KEYS, deleteListener);
            cacheMap.statusListener = statusForwarder;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // An existing map takes over this service's listeners, so its deletions and status
            // changes are reported from now on.
            foundCacheMap.deleteListener = deleteListener;
            foundCacheMap.statusListener = statusForwarder;
            // With merge set, entries of the map that was current until now are merged into the
            // found one before it replaces it. Merging a map into itself is skipped.
            if (merge && cacheMap != null && foundCacheMap != cacheMap) {
                foundCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = foundCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * A null map removes the entry. A null or empty key is ignored, so nothing is ever registered
     * under an empty name. For example, putCacheMap("a", null) just drops "a".
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(key, map);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for an unknown name, or before any map has been
     * registered.
     */
    static public AudioCacheMap getCacheMap(String key) {
        return (key != null && key.length() > 0 && cacheRegistry != null) ?
                cacheRegistry.get(key) : null;
    }

    /**
     * Prefix of the preference keys that markNotFound writes; a cache file named x is flagged as
     * notfound_x = true.
     */
    private static String AUDIOCACHE_NOT_FOUND_PREFIX = "notfound_";
    /**
     * Records in preferences that the cache file behind key has been merged away or was not found.
     * apply writes asynchronously and reports no failure, and an empty key writes nothing.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor preferencesEditor = settings.edit();
                if (preferencesEditor != null) {
                    String id = AUDIOCACHE_NOT_FOUND_PREFIX + key;
                    preferencesEditor.putBoolean(id, true);
                    preferencesEditor.apply();
                }
            }
        }
    }

    /**
     * The set ignores duplicates, so a URI added both by download and by the DOWNLOADING reply
     * stays a single entry and is removed once.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is empty or is already loading. Only
     * one load is tracked: starting another file replaces loadingFilename. After that, cancel and
     * error replies for the earlier file are ignored, and its LOADED reply counts only if it is
     * the current file.
     */
    final void loadFile(String filename) {
        boolean startLoading = (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename));

        if (startLoading) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            // A load that was waiting for the save to end no longer needs to wait once it has been
            // started here.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Saves the current map under currentFilename, but only when a status change has happened
     * since the last successful save.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Skips an empty filename, a null map, or a file that is still being saved, until the saver
     * reports back.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // Only the file name travels in the intent, so the map is registered under that name
            // first, where a name lookup through getCacheMap can find it.
            putCacheMap(filename, map);

            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            // ContextCompat starts the saver as a foreground service on Android O and later, which
            // allows the start while the app is in the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under the given name rather than currentFilename. The map is also
     * registered under that name, so one map can end up listed under several names.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * After onDestroy there is no map, so callers get CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * These lookups answer false or an empty string when no map is current, and leave the per-key
     * answer to AudioCacheMap.
     */
    public final boolean isItemLoaded(String key) {
        return cacheMap != null ? cacheMap.isLoaded(key) : false;
    }

    public final boolean isItemCached(String key) {
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final String getItemDirectory(String key) {
        return cacheMap != null ? cacheMap.getDirectory(key) : "";
    }

    /**
     * The setters below do nothing without a current map. Otherwise they change the item in
     * whichever map is current at the time of the call.
     */
    public final void setItemState(String key, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setItemMerged(String key, boolean merged) {
        if (cacheMap != null) {
            cacheMap.setMerged(key, merged);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgressWithState(String key, int progress, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setProgressWithState(key, progress, state);
        }
    }

    /**
     * Returns true when the device is connected and the URI has an entry in the current map,
     * whether or not a file was there to remove. It returns false and changes nothing for an empty
     * URI, an unknown URI, no map, or no connection.
     */
    public final boolean deleteItem(String from_uri) {
        boolean deleting = false;
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            if (ConnectionUtils.isConnected()) {
                boolean contains = cacheMap.contains(from_uri);
                if (contains) {
                    final String path = cacheMap.getPath(from_uri);
                    final String filename = from_uri;
                    // An entry with no recorded path is counted as deleting but left untouched.
                    if (path != null && path.length() > 0) {
                        // Only an existing file needs the background FileDeleteTask, whose
                        // listener reports later. A path whose file is already gone resets the
                        // entry at once, without a broadcast.
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(final boolean success) {
                                    if (success) {
                                        // The deletion finishes asynchronously, so this uses
                                        // whichever map is current when it completes, not
                                        // necessarily the map that held the key at the start;
                                        // after onDestroy there is none left to update.
                                        if (cacheMap != null) {
                                            cacheMap.setMerged(filename, false);
                                            cacheMap.setState(filename,
                                                    CacheItem.State.READY);
                                        }
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastErrorMessage(filename,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The entry is kept but reset to unmerged and READY, which also lets a
                            // later download fetch the file again.
                            cacheMap.setMerged(filename, false);
                            cacheMap.setState(filename,
                                    CacheItem.State.READY);
                        }
                    }
                    deleting = true;

                }

            }
        }
        return deleting;
    }

    /**
     * Returns true when the URI is already pending, is cached with its file still on disk, or has
     * just had a download started. It returns false for an empty URI, no current map, or no
     * connection. For example, a cached URI whose file was removed from disk fails the exists
     * check and is downloaded again.
     */
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        boolean downloading = false;
        // A URI already pending is reported as downloading without a second FileDownloader being
        // started, even if overwrite is requested.
        if (isPending(from_uri)) {
            downloading = true;
        } else {
            if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
                // The contains check comes first, so getPath is asked only about a key the map
                // knows.
                if (overwrite || !cacheMap.contains(from_uri) ||
                        !(new File(cacheMap.getPath(from_uri))).exists()) {
                    if (ConnectionUtils.isConnected()) {
                        // The foreground notification, and activeDownloads, are raised only for a
                        // download that is started, so each one has a completion to lower them.
                        startForegroundNotification(getNotificationBuilder()
                                .setContentText("")
                                .build());
                        // The item is marked QUEUED and given a fresh path under the cache
                        // directory, which is created if missing. The path is stored before the
                        // intent is built, because the intent reads it back from the map.
                        cacheMap.setState(from_uri, CacheItem.State.QUEUED);
                        (new File(cacheMap.getDirectory())).mkdirs();
                        cacheMap.setPath(from_uri, cacheMap.createPath(from_uri));
                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, from_uri);
                        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(from_uri));
                        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // FileDownloaderReceiver compares this name with currentFilename to decide
                        // whether the result belongs to the current map or must be forwarded to
                        // AudioCacheUpdater.
                        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        intent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                        unacceptable_mime_types.add("text/html");
                        intent.putStringArrayListExtra(
                                EXTRA_UNACCEPTABLE_MIME_TYPES,
                                unacceptable_mime_types);
                        // FileDownloader runs as its own service and reports back only through the
                        // broadcasts that FileDownloaderReceiver handles.
                        startService(intent);
                        downloading = true;
                        // The URI is marked pending after the start, so a repeated request is
                        // absorbed by the isPending check above.
                        addPending(from_uri);
                    }
                } else {
                    // The cached copy is reused: the state is reset to READY and ALREADY_IN_CACHE
                    // is broadcast in place of a download.
                    String path = cacheMap.getPath(from_uri);
                    cacheMap.setState(from_uri,
                            CacheItem.State.READY);
                    broadcastAlreadyInCache(from_uri, path);
                    downloading = true;
                }
            }
        }
        return downloading;
    }

    /**
     * Directory of the current map, or empty after onDestroy; download creates it on demand before
     * assigning paths.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String from_uri) {
        return download(from_uri, false, false, null);
    }

    /**
     * Replaces any earlier listener, and null removes it. statusForwarder reads the field at each
     * change.
     */
    @Override
    public void setStatusListener(AudioCacheControl.StatusListener listener) {
        externalStatusListener = listener;
    }

    /**
     * Null-safe membership test, used both to absorb repeated download requests and to decide
     * whether a finished download lowers the active count.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Handles saver results only for the file in savingFilename; replies about other files are
     * ignored. Each outcome clears savingFilename so the same file can be saved again, and then
     * starts any waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIOCACHESAVER_INTENT_ACTION_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only SAVED advances lastSaveTime. After a cancel or an error the cache stays
                    // dirty, so the next saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFilename = "";
                    // A load that was waiting behind the save is started now that the save is
                    // over.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (AUDIOCACHESAVER_INTENT_ACTION_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (AUDIOCACHESAVER_INTENT_ACTION_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in three ways. A merge request folds another cache file into the
     * current map and discards that file. A load of the current file selects and merges its map. A
     * load of some other file that is still being tracked is only announced. Cancel, not-found and
     * error replies are ignored unless they concern loadingFilename, apart from the merge cases.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIOCACHELOADER_INTENT_ACTION_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE marks the loaded file as another cache to absorb into the
                    // current one, rather than a cache to switch to.
                    boolean externallyMerge = intent.getBooleanExtra(
                            EXTRA_MERGE_AND_DELETE,
                            false);
                    if (externallyMerge) {
                        // Merge the current cache into the loaded one, then drop the loaded file
                        boolean found = false;
                        // A merge request for the current file itself is ignored. Merging a file
                        // into itself and then deleting it would lose the current cache.
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFilename)) {
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = statusForwarder;
                                    // Entries of the previous current map go into the loaded map,
                                    // which becomes current but is registered under
                                    // currentFilename. From then on it is saved under the current
                                    // name.
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = loadedMap;
                                    putCacheMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the background delete is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public void onDeleteResult(boolean success) {
                                                }
                                            }).execute(path);
                                }

                                // The absorbed file is flagged in preferences and its own registry
                                // entry dropped, leaving only the current name pointing at the
                                // merged map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                }
                                found = true;
                            }
                        }
                        // Stamping lastUpdateTime makes the merged map dirty, so the next
                        // saveCurrent writes it out under the current name.
                        if (found) {
                            lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // The loader has registered the map, so a later selectCache finds it.
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if (AUDIOCACHELOADER_INTENT_ACTION_CANCELLED.equals(action)) {
                // A cancel is reported only for the file that is tracked as loading.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if (AUDIOCACHELOADER_INTENT_ACTION_FILE_NOT_FOUND.equals(action)) {
                // For a merge request, a missing file is only flagged in preferences and
                // loadingFilename is left as it is. For the tracked load, a generic error is
                // broadcast.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean externallyMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                        false);
                if (externallyMerge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            } else if (AUDIOCACHELOADER_INTENT_ACTION_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean externallyMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                        false);
                // Errors during a merge request are not reported; only the tracked load produces
                // an error broadcast.
                if (!externallyMerge && filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Applies FileDownloader results to the current map. A result counts as current when it was
     * started for currentFilename, or when the map has the URI loaded anyway. A DOWNLOADED result
     * started for another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Downloads started while another cache file was current carry that file's name and do
            // not count as current.
            boolean current = filename != null && filename.equals(currentFilename);
            // DOWNLOADING also marks the URI pending, which covers downloads that this instance
            // did not start itself.
            if (FILEDOWNLOADER_INTENT_ACTION_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isLoaded(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setState(fromUri,
                                CacheItem.State.DOWNLOADING);
                        addPending(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, path);
                    }
                }
            }
            // This is a separate if rather than an else if, but the actions are distinct, so only
            // one branch runs for each broadcast.
            if (FILEDOWNLOADER_INTENT_ACTION_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isLoaded(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is marked merged before it becomes DOWNLOADED. deleteItem
                        // clears the same flag when the file is removed.
                        cacheMap.setMerged(fromUri, true);
                        cacheMap.setState(fromUri,
                                CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The PendingIntent arrives inside the downloader's reply. A
                        // CanceledException means its target no longer accepts it, and the
                        // download result stands regardless.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // wasActive must be computed before the URI leaves pendingUrls, because
                        // isPending would be false afterwards.
                        boolean wasActive = current || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                        // For example, two downloads started give a count of 2. The first
                        // DOWNLOADED lowers it to 1, and the second reaches 0, which saves the
                        // cache and removes the notification. Clamping at zero keeps extra replies
                        // from pushing the count negative.
                        if (wasActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // This branch runs whenever the download was not started for the current file,
                    // even if the current map was updated above.
                    if (!current) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // The updater intent starts from a copy of every downloader extra, so
                            // autoplay settings travel along. It then sets the cache filename, the
                            // key and the path explicitly.
                            Intent updaterIntent = new Intent(
                                    AUDIOCACHEUPDATER_ACTION_SET_DOWNLOADED, null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if (FILEDOWNLOADER_INTENT_ACTION_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isLoaded(fromUri)) {
                        // Byte counts arrive as longs and are passed to setProgress as ints.
                        // Missing extras give 0 for both values.
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long max = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String toPath = "";
                        if (path != null) {
                            toPath = path;
                            // Only the file name is shown. For example, /music/cache/track.mp3
                            // becomes track.mp3. A backslash is looked for only when there is no
                            // slash, and a path with neither is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            pos = (pos >= 0) ? pos : toPath.lastIndexOf('\\');
                            toPath = (pos >= 0) ? toPath.substring(pos + 1) : toPath;
                        }
                        Notification downloadNotification =
                                getNotificationBuilder()
                                        .setContentText(toPath)
                                        .setProgress((int) max, (int) progress, false)
                                        .build();
                        // Reusing NOTIFICATION_ID updates the foreground notification in place.
                        notificationManager.notify(NOTIFICATION_ID, downloadNotification);
                    }
                }
            } else if (FILEDOWNLOADER_INTENT_ACTION_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The cancelled item keeps its entry with state CANCELLED. The pending set and
                    // the active count are lowered only if the download was active here.
                    if (current || cacheMap.isLoaded(fromUri)) {
                        cacheMap.setState(fromUri,
                                CacheItem.State.CANCELLED);
                        boolean wasActive = current || isPending(fromUri);
                        if (wasActive) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (FILEDOWNLOADER_INTENT_ACTION_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isLoaded(fromUri)) {
                        cacheMap.setState(fromUri,
                                CacheItem.State.ERROR);
                        // A message from the downloader is forwarded with the URI; without one,
                        // the generic error broadcast is sent.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, message);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        // Same bookkeeping as for a cancel: the URI leaves the pending set and the
                        // count drops, and reaching zero saves the cache and leaves the
                        // foreground.
                        boolean wasActive = current || isPending(fromUri);
                        if (wasActive) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. The current
     * map's items are not changed here; only the pending set, the active count and the broadcasts
     * are.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIOCACHEUPDATER_INTENT_ACTION_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // AUTOPLAY and its PendingIntent are read from the updater's reply. A
                    // cancelled PendingIntent is ignored.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key that was pending here lowers the active count. DOWNLOADED is broadcast
                    // in both cases, so listeners hear of the download either way.
                    boolean wasActive = isPending(key);
                    if (wasActive) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if (AUDIOCACHEUPDATER_INTENT_ACTION_CANCELLED.equals(action)) {
                // A cancelled update only undoes the pending bookkeeping and sends no broadcast.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    boolean wasActive = isPending(key);
                    if (wasActive) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if (AUDIOCACHEUPDATER_INTENT_ACTION_ERROR.equals(action)) {
                // A failed update is treated like a cancel: no broadcast, only the pending set and
                // the active count change.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    boolean wasActive = isPending(key);
                    if (wasActive) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
