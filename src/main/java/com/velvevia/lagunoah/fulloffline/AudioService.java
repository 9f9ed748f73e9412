/*
 * Loading and expanding both just replace the volatile static playlist, so any thread that reads
 * it sees the latest one.
 */
package com.velvevia.lagunoah.fulloffline;

/**
 * Keeps the playlist that playback would use. No playback is written here.
 */
public final class AudioService
{
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}
