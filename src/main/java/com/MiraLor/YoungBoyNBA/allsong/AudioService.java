package com.MiraLor.YoungBoyNBA.allsong;

/**
 * The hooks that the playlist managers call when a playlist is loaded or expanded. Playback is not
 * part of this code: the service only keeps the playlist it was told of.
 */
public class AudioService {

    /**
     * Volatile, so a playlist set on one thread is seen on others; loaded and expanded both
     * replace it.
     */
    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
