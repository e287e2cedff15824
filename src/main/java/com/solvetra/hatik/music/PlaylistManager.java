/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome through local broadcasts. Progress goes both
 * into the volatile status field and into private SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can read it through readStatus from other components. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE then work
 * on, so a load (or setCurrentPlaylist) must come first for either to succeed. Cancel requests are
 * acted on in onStartCommand on the main thread, which sets flags that the worker thread checks
 * between steps.
 */
package com.solvetra.hatik.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.solvetra.hatik.music.Playlist.PlaylistExpander;
import com.solvetra.hatik.music.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
    /**
     * Also returned by getActionPrefix and used to build every action and broadcast name below, so
     * receivers must match the full strings.
     */
    private static final String ACTION_PREFIX = "com.solvetra.hatik.music.Audioplayer_1585307275_1966e2b284.PlaylistManager.";
    private static final String PREFS_NAME = "com.solvetra.hatik.music.Audioplayer_1585307275_1966e2b284.PlaylistManager";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_FILENAME = "com.solvetra.hatik.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solvetra.hatik.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.solvetra.hatik.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solvetra.hatik.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvetra.hatik.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvetra.hatik.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.solvetra.hatik.music.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.solvetra.hatik.music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvetra.hatik.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "STATUS";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so after a cancel every later load or expand handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last state passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, so the status must be set before they are called.
     */
    private volatile LoadState status = LoadState.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue drains; getCurrentPlaylist and setCurrentPlaylist give the package access to it.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced on each request and read from the main thread by onStartCommand and onDestroy so
     * running work can be cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public PlaylistManager()
    {
        super("PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone so a save under way is not marked
        // cancelled; otherwise a loader still loading or saving is marked CANCELLED.
        if (status != LoadState.SAVING && loader != null &&
                (loader.state == PlaylistLoader.LoaderState.LOADING || loader.state == PlaylistLoader.LoaderState.SAVING))
        {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        // Only an expander that is still RUNNING or PENDING is cancelled.
        if (expander != null &&
                (expander.state == PlaylistExpander.ExpanderState.RUNNING ||
                 expander.state == PlaylistExpander.ExpanderState.PENDING))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename;
        // A null intent does nothing and writes no status.
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            Playlist playlist;
            // LOADING is written before the filename is checked, so a request with no filename
            // shows LOADING briefly and then ERROR_LOADING.
            setStatus(LoadState.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename))
            {
                setStatus(LoadState.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                // createLoadIntent passes a max age of 0, which turns off the age check in
                // loadPlaylist; only intents without the extra get the one-day limit.
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a result: a cancel flag, a cancelled loader, or an
                // expander left cancelled by an earlier expand all discard the loaded playlist and
                // leave currentPlaylist unchanged.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(LoadState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null)
                {
                    // Reached with STALE, NOT_FOUND or ERROR_LOADING set by loadPlaylist, or still
                    // LOADING when the loader ended in a state other than FINISHED; that status
                    // goes out in EXTRA_STATUS.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            Playlist playlist, expandedPlaylist = null;
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            boolean saveAfterExpanding;
            String originalPlaylistId = null;

            setStatus(LoadState.EXPANDING);
            // Expansion works on whatever currentPlaylist holds; with none, ERROR_EXPANDING is
            // broadcast with neither filename nor playlist id.
            playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(LoadState.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            originalPlaylistId = playlist.id;
            // Each of the four string-array resource ids is expected in the intent; a missing one
            // reads as 0.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename that is not empty; a null filename still passes
            // this test and is then rejected by savePlaylist with ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


            if (cancelled)
            {
                setStatus(LoadState.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // Stored in the field before expanding so onStartCommand or onDestroy can
                    // cancel it mid-run; it takes the source file, descriptions, titles and track
                    // types of the current playlist plus the four resource arrays.
                    expander = new PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null)
                    {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.sourceFile = playlist.sourceFile;
                        expander.descriptions = playlist.descriptions;
                        expander.titles = playlist.titles;
                        expander.trackTypes = playlist.trackTypes;

                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancelled expander drops even a built result, so currentPlaylist stays the
            // original and the error carries the original id.
            if (expander != null && expander.isCancelled())
            {
                setStatus(LoadState.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }

            if (expandedPlaylist == null)
            {
                setStatus(LoadState.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            else
            {
                // EXPANDED is recorded and AudioService handed the new playlist before
                // currentPlaylist is replaced and the broadcast sent.
                setStatus(LoadState.EXPANDED);
                // AudioService is given the expanded playlist, which currentPlaylist below
                // becomes too.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            }

            if (expandedPlaylist != null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }


            // Saves the expanded playlist under the request's filename; savePlaylist sets its own
            // SAVING, SAVED or error status and broadcasts.
            if (saveAfterExpanding)
            {
                savePlaylist(expandedPlaylist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Saves whatever currentPlaylist holds; a null playlist or a null or empty filename
            // ends in ERROR_SAVING.
            setStatus(LoadState.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running instead of waiting its turn; stopSelf then asks the service to end, which leads to
     * onDestroy, while the cancel intent is still queued by super and later does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored state, so it works from any component even when the service is not running;
     * UNKNOWN when nothing was written, and a stored name that matches no LoadState constant makes
     * valueOf throw.
     */
    static LoadState readStatus(ContextWrapper contextWrapper)
    {
        LoadState status = LoadState.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS))
        {
            status = LoadState.valueOf(sp.getString(STATUS, LoadState.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously on the worker thread, so the stored state is updated before any
     * broadcast that follows.
     */
    private void setStatus(LoadState state)
    {
        status = state;
        writeStatus(STATUS, state);
    }

    private void writeStatus(String key, LoadState state)
    {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString(key, state.name());
                ed.commit();
            }
        }
    }

    /********************************
     *          INTENT SERVICE
     ********************************
     **/

    static Intent createLoadIntent(Context context, String playlistFile)
    {
        // The max age of 0 turns off the staleness check, so any readable file loads.
        return new Intent(ACTION_LOAD, null, context, PlaylistManager.class).putExtra(EXTRA_FILENAME, playlistFile).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Nothing resets the stored state when the service stops, so a value such as EXPANDING stays
     * until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == LoadState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadState state = readStatus(contextWrapper);
        return state == LoadState.LOADING || state == LoadState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadState state = readStatus(contextWrapper);
        return state == LoadState.SAVING || state == LoadState.EXPANDING;
    }

    /*
     * Loads the playlist from the given file; a positive maxAge rejects playlists older than that
     */
    private Playlist loadPlaylist(String sourceFile, long maxAge)
    {
        Playlist playlist = null;
        long lastModified;
        // Stored in the field so a cancel from onStartCommand or onDestroy can reach it during
        // load.
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, sourceFile);
                // A loader state other than FINISHED is treated like a cancel: no playlist is built
                // and the status is left unchanged.
                if (loader.isCancelled() || loader.state != PlaylistLoader.LoaderState.FINISHED)
                {
                    return playlist;
                }

                lastModified = loader.lastModified;
                long age = now - lastModified;
                // Example: maxAge 86,400,000 ms (one day) and a file modified 25 hours earlier
                // give age 90,000,000, which exceeds maxAge, so STALE is set and null returned; a
                // modification time after now gives a negative age and is also STALE.
                if (maxAge > 0)
                {
                    if (age < 0 || age > maxAge)
                    {
                        setStatus(LoadState.STALE);
                        return playlist;
                    }
                }

                // Built only after the cancel and age checks; FRESH is set and AudioService told
                // before the caller runs its own cancel check.
                playlist = new Playlist(loader, this);
                setStatus(LoadState.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadState.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }


        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename is rejected before any loader is created.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadState.SAVING);
        // Replaces the loader field; while the status is SAVING, onDestroy does not mark it
        // cancelled.
        loader = new PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);
            setStatus(LoadState.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries only the filename; the SAVED state is readable through readStatus.
     */
    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Status is always attached, so callers set it first; filename and playlist id are added only
     * when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
