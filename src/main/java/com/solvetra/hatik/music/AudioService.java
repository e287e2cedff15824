package com.solvetra.hatik.music;

// A stand-in for the app's player, which this code base does not hold.
public class AudioService
{
    private static Playlist playlist;

    /**
     * Takes a newly loaded playlist as the one to play.
     */
    public static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    /**
     * Takes the playlist handed over after an expansion as the one to play.
     */
    public static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    /**
     * The playlist last handed over.
     */
    static Playlist getPlaylist()
    {
        return playlist;
    }
}
