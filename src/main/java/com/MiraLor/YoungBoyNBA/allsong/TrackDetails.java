package com.MiraLor.YoungBoyNBA.allsong;

/** SKELETON: to be written. */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
