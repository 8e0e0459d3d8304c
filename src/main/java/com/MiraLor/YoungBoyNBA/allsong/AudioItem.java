package com.MiraLor.YoungBoyNBA.allsong;

/**
 * One song of a playlist: its title, the path or URL it plays from, a description and a track type.
 */
public class AudioItem {
    /**
     * The player screens list title and look up track info from path.
     */
    public String title;
    public String path;
    public String description;
    public String type;
}
