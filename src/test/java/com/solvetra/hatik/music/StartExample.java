/*
 * start hands an intent to its service and then, in rounds, runs every service started in turn and
 * idles the main looper, until the receiver sees a broadcast whose action ends with the awaited
 * suffix and sets awaited to null. Only one AudioCacheService instance is kept in audioCache, so
 * DOWNLOAD and SAVE_CACHE reach the instance created from START. The steps run in order: START,
 * then a download from a local HttpServer, then a save, then the server is stopped and a JSON
 * playlist file written to private storage is loaded. The last step prints the RecyclerView's
 * width and the span count.
 */
package com.solvetra.hatik.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The app's start in its host, Robolectric: starts AudioCacheService and the PlaylistManager from
 * their intents, starts in turn the services that they start, as Android does, and prints each
 * broadcast that comes back; then prints the span count that a ColumnGridLayoutManager picks.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String PLAYLIST_MANAGER_ACTIONS =
            PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String AUDIO_CACHE = "com.solvetra.hatik.music.AudioCache.";
    private static final String EXTRA = "com.solvetra.hatik.music.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the suffix that start waits for; the receiver sets it to null once a matching
     * broadcast arrives, which ends the wait.
     */
    private String awaited;

    @Test
    public void start() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "SAVED"}) {
            filter.addAction(AUDIO_CACHE + "broadcast." + name);
        }
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(PLAYLIST_MANAGER_ACTIONS + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
                // Both prefixes have an ERROR action, so a suffix is matched with endsWith no
                // matter which prefix sent it.
                if (intent.getAction().endsWith(awaited)) {
                    awaited = null;
                }
            }
        }, filter);

        byte[] song = "a few bytes of audio".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

        // START is sent with nothing to await, so start returns after the first round, once the
        // service exists.
        start(new Intent(AUDIO_CACHE + "action.START"), null);
        start(new Intent(AUDIO_CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri),
                "broadcast.DOWNLOADED");
        start(new Intent(AUDIO_CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME",
                "audio_cache.json"), "broadcast.SAVED");
        // The server is stopped only after the download and the save have both been seen.
        server.stop(0);

        try (OutputStream out = app.openFileOutput("playlist.json", Context.MODE_PRIVATE)) {
            // One track written in the fields the loader reads: id, name, and tracks with file,
            // title, description and type.
            out.write(("{\"id\":\"p1\",\"name\":\"Example\",\"tracks\":[{\"file\":\"song.mp3\","
                    + "\"title\":\"Song\",\"description\":\"A song\",\"type\":\"audio\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        start(PlaylistManager.createLoadIntent(app,
                "playlist.json"), "PLAYLIST_LOADED");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView,
                new ViewGroup.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("RecyclerView " + recyclerView.getWidth() + " px wide: span count "
                + manager.getSpanCount());
    }

    /**
     * Hands the intent to its service, as Android does with startService, then does the same for
     * each service that is started in turn, until the awaited broadcast has come.
     */
    private void start(Intent intent, String awaitedAction) throws Exception {
        awaited = awaitedAction;
        // An intent that already names a component keeps it; any other intent is sent to
        // AudioCacheService.
        app.startService(intent.getComponent() != null ? intent
                : intent.setClass(app, AudioCacheService.class));
        // Up to 1000 rounds with a 10 ms sleep in each, so roughly ten seconds before giving up.
        for (int i = 0; i < 1000; i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>)
                        Class.forName(next.getComponent().getClassName());
                // An AudioCacheService that already exists gets the intent through onStartCommand,
                // as Android does for a running service, so its in-memory cache map is kept
                // between steps.
                if (cls == AudioCacheService.class && audioCache != null) {
                    audioCache.onStartCommand(next, 0, 1);
                } else if (cls == AudioCacheService.class) {
                    audioCache = Robolectric.buildService(AudioCacheService.class, next).create()
                            .startCommand(0, 1).get();
                } else {
                    Robolectric.buildService(cls, next).create().startCommand(0, 1);
                }
            }
            // Idling delivers the local broadcasts, which may set awaited to null before it is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (awaited == null) {
                return;
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("no " + awaited);
    }

    /**
     * Stays null until the first intent for AudioCacheService builds the instance.
     */
    private AudioCacheService audioCache;
}
