package com.solvetra.hatik.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

/**
 * A playlist: its tracks are the keys of titles, descriptions and trackTypes, which map each
 * track's file to its title, description and type in playlist order.
 */
public class Playlist
{
    public String id;
    public String name;
    /** The name of the playlist's file in the app's files. */
    public String sourceFile;
    public LinkedHashMap<String, String> titles;
    public LinkedHashMap<String, String> descriptions;
    public LinkedHashMap<String, String> trackTypes;

    /**
     * Builds the playlist that the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context)
    {
        this(loader.id, loader.name, loader.sourceFile, loader.titles, loader.descriptions, loader.trackTypes);
    }

    Playlist(String id, String name, String sourceFile, LinkedHashMap<String, String> titles,
             LinkedHashMap<String, String> descriptions, LinkedHashMap<String, String> trackTypes)
    {
        this.id = id;
        this.name = name;
        this.sourceFile = sourceFile;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files:
     * {"id":..,"name":..,"tracks":[{"file":..,"title":..,"description":..,"type":..}]}.
     */
    public static class PlaylistLoader
    {
        /** FINISHED ends a load that read a whole playlist, or a save. */
        public enum LoaderState
        {
            LOADING, SAVING, CANCELLED, FINISHED
        }

        public volatile LoaderState state;
        /** The time of the file last loaded. */
        public long lastModified;
        String id;
        String name;
        String sourceFile;
        LinkedHashMap<String, String> titles;
        LinkedHashMap<String, String> descriptions;
        LinkedHashMap<String, String> trackTypes;

        /** A loader that loads a playlist. */
        public PlaylistLoader()
        {
            state = LoaderState.LOADING;
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            state = LoaderState.SAVING;
            id = playlist.id;
            name = playlist.name;
            sourceFile = playlist.sourceFile;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the playlist file of the given name; returns early, leaving the state CANCELLED,
         * when the load is cancelled.
         *
         * @throws FileNotFoundException if there is no such file
         * @throws IOException if the file cannot be read as a playlist
         */
        public void load(Context context, String fileName) throws IOException
        {
            lastModified = context.getFileStreamPath(fileName).lastModified();
            String text;
            try (InputStream in = context.openFileInput(fileName))
            {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            try
            {
                JSONObject json = new JSONObject(text);
                id = json.getString("id");
                name = json.getString("name");
                sourceFile = fileName;
                titles = new LinkedHashMap<>();
                descriptions = new LinkedHashMap<>();
                trackTypes = new LinkedHashMap<>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    if (isCancelled())
                    {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    String file = track.getString("file");
                    titles.put(file, track.getString("title"));
                    descriptions.put(file, track.getString("description"));
                    trackTypes.put(file, track.getString("type"));
                }
            }
            catch (JSONException e)
            {
                throw new IOException("Cannot read playlist " + fileName, e);
            }
            if (!isCancelled())
            {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * Writes the playlist to the file of the given name, replacing it.
         */
        public void save(Context context, String fileName) throws IOException
        {
            String text;
            try
            {
                JSONArray tracks = new JSONArray();
                for (String file : titles.keySet())
                {
                    tracks.put(new JSONObject().put("file", file).put("title", titles.get(file))
                            .put("description", descriptions.get(file)).put("type", trackTypes.get(file)));
                }
                text = new JSONObject().put("id", id).put("name", name).put("tracks", tracks).toString();
            }
            catch (JSONException e)
            {
                throw new IOException("Cannot write playlist " + fileName, e);
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            state = LoaderState.FINISHED;
        }
    }

    /**
     * Adds tracks to a playlist: set sourceFile, titles, descriptions and trackTypes to the
     * playlist's, then expand(...).build() gives the expanded playlist, or null if the expander was
     * cancelled or the arrays differ in length. The maps it started from are left unchanged.
     */
    public static class PlaylistExpander
    {
        public enum ExpanderState
        {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String sourceFile;
        public LinkedHashMap<String, String> titles;
        public LinkedHashMap<String, String> descriptions;
        public LinkedHashMap<String, String> trackTypes;
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Appends the given tracks to copies of the maps; does nothing if the arrays differ in
         * length or the expander is cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (isCancelled() || files.length != titles.length || files.length != descriptions.length ||
                    files.length != trackTypes.length)
            {
                return this;
            }
            state = ExpanderState.RUNNING;
            this.titles = new LinkedHashMap<>(this.titles);
            this.descriptions = new LinkedHashMap<>(this.descriptions);
            this.trackTypes = new LinkedHashMap<>(this.trackTypes);
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                this.titles.put(files[i], titles[i]);
                this.descriptions.put(files[i], descriptions[i]);
                this.trackTypes.put(files[i], trackTypes[i]);
            }
            if (!isCancelled())
            {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        /**
         * The expanded playlist, or null unless expand finished.
         */
        public Playlist build()
        {
            return state == ExpanderState.FINISHED ?
                    new Playlist(id, name, sourceFile, titles, descriptions, trackTypes) : null;
        }
    }
}
