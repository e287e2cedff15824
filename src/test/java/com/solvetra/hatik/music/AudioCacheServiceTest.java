/*
 * Robolectric tests for AudioCacheService, AudioCacheMap and AudioCacheLoader, driven by intents
 * and by direct calls. A local HttpServer sends SONG for every path, but answers 404 for names
 * ending in missing.mp3 and sends text/html for names ending in page.mp3. Results are checked
 * through the local broadcasts gathered in received. await pumps the main looper and runs any
 * services the code started, because Robolectric only records startService calls and never runs
 * those services itself. Each test gets a freshly started and bound service. tearDown clears the
 * static cache maps so that no test sees another test's maps.
 */
package com.solvetra.hatik.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Joined with START, DOWNLOAD, SAVE_CACHE or DELETE to give the actions that the service
     * handles in onStartCommand.
     */
    private static final String ACTION = "com.solvetra.hatik.music.AudioCache.action.";
    private static final String BROADCAST = "com.solvetra.hatik.music.AudioCache.broadcast.";
    /**
     * The loader sends its broadcasts under a prefix of its own, so FILE_NOT_FOUND has to be added
     * to the filter separately.
     */
    private static final String LOADER_BROADCAST =
            "com.solvetra.hatik.music.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.solvetra.hatik.music.extra.";
    /**
     * The same bytes are sent for every request, and their length is sent as the content length,
     * so a downloaded file can be compared byte for byte.
     */
    private static final byte[] SONG = "not really audio".getBytes(StandardCharsets.UTF_8);

    /**
     * Filled by receiver when the main looper is idled; await takes matching intents out of it, so
     * each broadcast is used at most once.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(LOADER_BROADCAST + "FILE_NOT_FOUND");
        for (String name : new String[] {"SAVED", "ALREADY_IN_CACHE", "LOADED", "STATUS_CHANGE",
                "ERROR", "DOWNLOADING", "DOWNLOADED", "DELETED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = path.endsWith("missing.mp3") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
            // The body is written even with a 404 status, so the failed-download test depends on
            // the status or content type, not on an empty body.
            exchange.sendResponseHeaders(status, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();

        controller = startService();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // putCacheMap with null clears the static map for each file name the tests use; without
        // this, a map selected or loaded in one test would still be in memory in the next.
        for (String name : new String[] {"cache", "old", "other"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    /** Starts AudioCacheService from its START intent and binds to it, as a client does. */
    @SuppressWarnings("unchecked")
    private ServiceController<AudioCacheService> startService() {
        // Start id 1 is used here; the tests give start id 2 when they call onStartCommand
        // directly later on.
        ServiceController<AudioCacheService> started = Robolectric.buildService(
                AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        ServiceBinder<AudioCacheService> binder =
                (ServiceBinder<AudioCacheService>) started.get().onBind(new Intent());
        // The binder must give back the very instance that was built, so direct calls in the tests
        // reach the same service that handles the intents.
        assertEquals(started.get(), binder.getService());
        return started;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Does the host's part until the broadcast comes: starts each service that was started and
     * delivers the broadcasts.
     */
    @SuppressWarnings("unchecked")
    private Intent await(String action) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep in each, so a missing broadcast fails after roughly
        // ten seconds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    // The method returns right after the removal, so the for-each loop never goes
                    // on over the changed list; taking the intent out also means a second await
                    // for the same action, such as ERROR in the other-cache test, waits for a new
                    // broadcast.
                    received.remove(intent);
                    return intent;
                }
            }
            Intent next;
            // Each started intent gets a newly built instance of the class named in its component.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = (Class<? extends Service>)
                        Class.forName(next.getComponent().getClassName());
                Robolectric.buildService(cls, next).create().startCommand(0, 1);
            }
            // The sleep gives background download or load work time to finish before the next
            // round.
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action + " in " + received);
    }

    private void writeCacheFile(String name, String key, String path) throws IOException {
        // A 4-item map with no delete listener, written to the app's private file under name, so
        // that selectCache or the loader can read it by that name.
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setPath(key, path);
        map.setState(key, CacheItem.State.DOWNLOADED);
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    private AudioCacheMap readCacheFile(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(4, null);
        try (InputStream in = app.openFileInput(name)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void itemStateIsBroadcastAndReachesTheStatusListener() throws Exception {
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel has to exist once the service has been started from START in setUp.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        List<String> heard = new ArrayList<>();
        service.setStatusListener((key, state) -> heard.add(key + " " + state));

        service.setItemState("http://host/a.mp3", CacheItem.State.QUEUED);

        Intent change = await(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("[http://host/a.mp3 QUEUED]", heard.toString());
        assertEquals(CacheItem.State.QUEUED, service.getItem("http://host/a.mp3").state);
        assertTrue(service.isItemCached("http://host/a.mp3"));
        // A queued key counts as cached and has an empty path, so isItemCached only says the key
        // is in the map, not that a file has been downloaded.
        assertEquals("", service.getItemPath("http://host/a.mp3"));
        assertFalse(service.isItemCached("http://host/b.mp3"));
    }

    @Test
    public void mapPastItsSizeDropsTheEldestKeyAndItsFile() throws Exception {
        // With a size of 2, adding k3 evicts k1, the first key inserted; the service's delete
        // listener then deletes k1's file and broadcasts DELETED with the key as FROM_URI.
        AudioCacheMap map = new AudioCacheMap(2, service.cacheMap.deleteListener);
        File eldest = File.createTempFile("eldest", ".mp3");
        map.setPath("k1", eldest.getPath());
        map.setPath("k2", "");
        map.setPath("k3", "");

        Intent deleted = await(BROADCAST + "DELETED");
        assertEquals("k1", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(eldest.exists());
        assertFalse(map.contains("k1"));
        assertTrue(map.contains("k2") && map.contains("k3"));
    }

    @Test
    public void mapWrittenAndReadBackKeepsItsItems() throws IOException {
        writeCacheFile("cache", "k1", "/music/k1.mp3");
        AudioCacheMap read = readCacheFile("cache");
        assertEquals("/music/k1.mp3", read.getPath("k1"));
        assertEquals(CacheItem.State.DOWNLOADED, read.getItem("k1").state);
        // getDirectory gives the parent of the stored path: /music/k1.mp3 gives /music.
        assertEquals("/music", read.getDirectory("k1"));
    }

    @Test
    public void mergeKeepsTheKeysOfBothMaps() {
        AudioCacheMap loaded = new AudioCacheMap(4, null);
        loaded.setPath("k1", "/music/k1.mp3");
        AudioCacheMap held = new AudioCacheMap(4, null);
        held.setState("k2", CacheItem.State.DOWNLOADING);
        // The merge keeps k1's path and adds held's k2 with its DOWNLOADING state.
        loaded.mergeFrom(held);
        assertEquals("/music/k1.mp3", loaded.getPath("k1"));
        assertEquals(CacheItem.State.DOWNLOADING, loaded.getItem("k2").state);
    }

    @Test
    public void downloadEndsInTheCacheAndAutoplays() throws Exception {
        // The autoplay intent is sent through this PendingIntent, so it shows up among the shadow
        // application's broadcast intents rather than in received.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url("song.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 2);

        Intent downloaded = await(BROADCAST + "DOWNLOADED");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, service.getItemPath(url("song.mp3")));
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertEquals(new String(SONG, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url("song.mp3")).state);
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // No foreground notification is left once the download has finished.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A second request for a URI that is already downloaded still returns true and answers
        // with ALREADY_IN_CACHE and the same TO_PATH, without a new DOWNLOADED.
        assertTrue(service.downloadFile(url("song.mp3")));
        assertEquals(path, await(BROADCAST + "ALREADY_IN_CACHE")
                .getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            service.downloadFile(url(name));
            await(BROADCAST + "ERROR");
            assertEquals(CacheItem.State.ERROR, service.getItem(url(name)).state);
            // Whatever path is recorded for the failed item, no file may exist there.
            assertFalse(new File(service.getItemPath(url(name))).exists());
        }
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() throws Exception {
        service.selectCache("cache", false);
        // Choosing a cache file that has not been written yet gives an ERROR broadcast; it is
        // awaited so that it does not stay in received.
        await(BROADCAST + "ERROR"); // there is no such file yet
        service.setItemState("k1", CacheItem.State.DOWNLOADED);
        service.setItemMerged("k1", true);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 2);
        assertEquals("cache", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        controller.destroy();
        // Clearing the static map forces selectCache in the new service to read the saved file
        // instead of finding the map still in memory.
        AudioCacheService.putCacheMap("cache", null);
        controller = startService();
        service = controller.get();
        service.selectCache("cache", false);
        await(BROADCAST + "LOADED");
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem("k1").state);
        assertTrue(service.getItem("k1").merged);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File file = File.createTempFile("song", ".mp3");
        service.cacheMap.setPath("k1", file.getPath());
        service.setItemState("k1", CacheItem.State.DOWNLOADED);

        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", "k1"),
                0, 2);
        assertEquals(file.getPath(), await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertEquals(CacheItem.State.READY, service.getItem("k1").state);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download starts while other is selected and ends after cache has been selected, so
        // the test expects it to be written into the other file, marked merged, and left out of
        // the current map.
        service.selectCache("other", false);
        await(BROADCAST + "ERROR");
        service.downloadFile(url("song.mp3"));
        service.selectCache("cache", false);
        await(BROADCAST + "ERROR");

        String path = await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        AudioCacheMap other = readCacheFile("other");
        assertEquals(CacheItem.State.DOWNLOADED, other.getItem(url("song.mp3")).state);
        assertTrue(other.getItem(url("song.mp3")).merged);
        assertEquals(other.getPath(url("song.mp3")), path);
        assertFalse(service.isItemCached(url("song.mp3")));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentMap() throws Exception {
        service.selectCache("cache", false);
        await(BROADCAST + "ERROR");
        service.setItemState("k1", CacheItem.State.DOWNLOADED);
        writeCacheFile("old", "k2", "/music/k2.mp3");
        // MERGE_AND_DELETE asks the loader to fold old into the current map and then delete old;
        // app.startService only records the intent, and await is what runs the loader.
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);

        app.startService(merge);
        assertEquals("old", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("k1"));
        assertEquals("/music/k2.mp3", service.getItemPath("k2"));
        // After the merge, the service's map must still be the one registered under cache.
        assertEquals(service.cacheMap, AudioCacheService.getCacheMap("cache"));
        // The old file may be deleted some time after LOADED, so the test polls for up to about
        // one second.
        for (int i = 0; i < 100 && app.getFileStreamPath("old").exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.getFileStreamPath("old").exists());

        // Running the same merge a second time on a rewritten old file is expected to end in
        // FILE_NOT_FOUND, with k3 never reaching the map.
        writeCacheFile("old", "k3", "/music/k3.mp3");
        app.startService(merge);
        await(LOADER_BROADCAST + "FILE_NOT_FOUND");
        assertFalse(service.isItemCached("k3"));
    }
}
