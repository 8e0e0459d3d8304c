package com.MiraLor.YoungBoyNBA.allsong;

/**
 * The tags of a song that TrackResult read; a tag the song lacks is null.
 */
public class TrackDetails {
    public String artist;
    public String album;
    /**
     * Kept as the tag text the retriever gives, not parsed.
     */
    public String year;
    public String genre;
}
