package com.MiraLor.YoungBoyNBA.allsong;

import android.app.ListActivity;

/** SKELETON: to be written. */
public class Audioplayer_1587025355_50f54e5f48 extends ListActivity {
    String trackInfoError;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation;
    boolean trackInfoReady;
    static void access$3300(Audioplayer_1587025355_50f54e5f48 activity, AudioItem item, TrackResult result) {}
    static void access$5300(Audioplayer_1587025355_50f54e5f48 activity) {}
    static void access$5100(Audioplayer_1587025355_50f54e5f48 activity) {}
    static void access$5500(Audioplayer_1587025355_50f54e5f48 activity) {}
}
