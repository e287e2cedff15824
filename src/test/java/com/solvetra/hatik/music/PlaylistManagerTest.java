/*
 * Tests PlaylistManager by calling onHandleIntent directly on the test thread, then idling the
 * main looper so that local broadcasts reach receiver; handle checks the exact list of broadcast
 * actions. The current playlist is static state that AudioService.getPlaylist also returns, so
 * setUp clears it before every test. Playlists are written to private files with
 * Playlist.PlaylistLoader.save, then loaded by name through createLoadIntent or LOAD intents built
 * from getActionPrefix. readStatus and isLoadingOrExpanding show the service's state after each
 * handled intent.
 */
package com.solvetra.hatik.music;

import static com.solvetra.hatik.music.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String EXTRA = "com.solvetra.hatik.music.PlaylistManager.extra.";

    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    private Context context;
    private PlaylistManager service;

    @Before
    public void setUp()
    {
        // The playlist is cleared before the service is built, so no playlist left from an earlier
        // test is in place.
        setCurrentPlaylist(null);
        context = RuntimeEnvironment.getApplication();
        // The service is only created; intents are passed straight to onHandleIntent instead of
        // going through startCommand.
        service = Robolectric.buildService(PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter(ACTION_BROADCAST_ERROR);
        filter.addAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        filter.addAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // The service was built without keeping its controller, so onDestroy is called by hand.
        service.onDestroy();
    }

    @Test
    public void loadsPlaylistAndSavesItUnderAnotherName() throws Exception
    {
        new Playlist.PlaylistLoader(playlist("p1", "a.mp3", "b.mp3")).save(context, "one.json");

        assertEquals("p1", handle(createLoadIntent(context, "one.json"), ACTION_BROADCAST_PLAYLIST_LOADED)
                .getStringExtra(EXTRA_PLAYLIST_ID));
        // Once onHandleIntent has returned, a successful load leaves the status FRESH with nothing
        // still loading or expanding.
        assertEquals(LoadState.FRESH, readStatus(service));
        assertFalse(isLoadingOrExpanding(service));
        Playlist loaded = getCurrentPlaylist();
        // playlist() fills LinkedHashMaps, so this checks that the order a.mp3, b.mp3 survives
        // saving and loading.
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), new ArrayList<>(loaded.titles.keySet()));

        // SAVE with a FILENAME writes the current playlist under that name and sets the status to
        // SAVED.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "two.json"), ACTION_BROADCAST_PLAYLIST_SAVED);
        assertEquals(LoadState.SAVED, readStatus(service));
        assertEquals("p1", handle(createLoadIntent(context, "two.json"), ACTION_BROADCAST_PLAYLIST_LOADED)
                .getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(loaded.titles, getCurrentPlaylist().titles);
    }

    @Test
    public void staleMissingAndUnnamedFilesAreNotLoaded() throws Exception
    {
        new Playlist.PlaylistLoader(playlist("p1", "a.mp3")).save(context, "old.json");
        // The file is made 60000 ms old, so with a MAX_AGE_MILLISECS of 1000 the load is refused
        // as STALE.
        context.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 60000);

        Intent stale = action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L);
        assertEquals("STALE", handle(stale, ACTION_BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // A stale or missing file is reported as PLAYLIST_NOT_LOADED, while a load with no file
        // name is reported on ERROR as ERROR_LOADING.
        assertEquals("NOT_FOUND", handle(createLoadIntent(context, "missing.json"), ACTION_BROADCAST_PLAYLIST_NOT_LOADED)
                .getStringExtra(EXTRA_STATUS));
        assertEquals("ERROR_LOADING", handle(createLoadIntent(context, ""), ACTION_BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        // None of the three refused loads may set a current playlist.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandsCurrentPlaylistAndSavesIt()
    {
        // Expanding while there is no current playlist fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", handle(expandIntent(), ACTION_BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

        Playlist original = playlist("p1", "a.mp3");
        setCurrentPlaylist(original);
        // The two extra tracks from the resource arrays are appended after the playlist's own
        // track, which gives a.mp3, extra_track_1.mp3, extra_track_2.mp3.
        assertEquals("p1", handle(expandIntent(), ACTION_BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(LoadState.EXPANDED, readStatus(service));
        assertEquals(Arrays.asList("a.mp3", "extra_track_1.mp3", "extra_track_2.mp3"),
                new ArrayList<>(getCurrentPlaylist().titles.keySet()));
        assertEquals("Second extra track", getCurrentPlaylist().descriptions.get("extra_track_2.mp3"));
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
        // The playlist that was set still has one title, so expansion must build the larger
        // playlist without adding to the one it was given.
        assertEquals(1, original.titles.size());

        setCurrentPlaylist(playlist("p2", "b.mp3"));
        // With SAVE_AFTER_EXPANDING, EXPANDED has to come before SAVED; handle checks that order.
        handle(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "big.json"),
                ACTION_BROADCAST_PLAYLIST_EXPANDED, ACTION_BROADCAST_PLAYLIST_SAVED);
        Playlist expanded = getCurrentPlaylist();
        // Loading big.json back must give the same titles as the expanded playlist that was saved.
        handle(createLoadIntent(context, "big.json"), ACTION_BROADCAST_PLAYLIST_LOADED);
        assertEquals(Arrays.asList("b.mp3", "extra_track_1.mp3", "extra_track_2.mp3"),
                new ArrayList<>(getCurrentPlaylist().titles.keySet()));
        assertEquals(expanded.titles, getCurrentPlaylist().titles);
    }

    @Test
    public void cancelBeforeLoadOrExpansionEndsCancelsIt() throws Exception
    {
        new Playlist.PlaylistLoader(playlist("p1", "a.mp3")).save(context, "one.json");
        // A single CANCEL sent through onStartCommand makes both the next load and the next
        // expansion report that they were cancelled.
        service.onStartCommand(action("CANCEL"), 0, 1);

        assertEquals("CANCELLED_LOADING", handle(createLoadIntent(context, "one.json"), ACTION_BROADCAST_ERROR)
                .getStringExtra(EXTRA_STATUS));
        assertNull(getCurrentPlaylist());

        setCurrentPlaylist(playlist("p2", "b.mp3"));
        assertEquals("CANCELLED_EXPANDING", handle(expandIntent(), ACTION_BROADCAST_ERROR)
                .getStringExtra(EXTRA_STATUS));
        assertEquals(LoadState.CANCELLED_EXPANDING, readStatus(service));
    }

    /** Hands the intent to the service and checks the broadcasts' actions; gives the first broadcast. */
    private Intent handle(Intent intent, String... actions)
    {
        // Clearing first means only the broadcasts sent for this intent are compared.
        received.clear();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<>();
        for (Intent broadcast : received)
        {
            got.add(broadcast.getAction());
        }
        // Both the order and the count of broadcasts have to match the expected actions exactly.
        assertEquals(Arrays.asList(actions), got);
        return received.get(0);
    }

    private static Intent action(String name)
    {
        // Action names are the service's prefix, then action., then the name, such as LOAD, SAVE,
        // EXPAND or CANCEL.
        return new Intent(getActionPrefix() + "action." + name);
    }

    private static Intent expandIntent()
    {
        // The four resource arrays give the files, titles, descriptions and track types of the
        // extra tracks, matched by position.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_extra_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_extra_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_extra_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_extra_track_types);
    }

    private static Playlist playlist(String id, String... files)
    {
        // The LinkedHashMaps keep insertion order, which the tests' checks on title order depend
        // on; each file gets a title, a description and the type audio.
        Playlist playlist = new Playlist(id, "Playlist " + id, id + ".json", new LinkedHashMap<>(),
                new LinkedHashMap<>(), new LinkedHashMap<>());
        for (String file : files)
        {
            playlist.titles.put(file, "Title of " + file);
            playlist.descriptions.put(file, "About " + file);
            playlist.trackTypes.put(file, "audio");
        }
        return playlist;
    }
}
