package com.MiraLor.YoungBoyNBA.allsong;

import android.app.ListActivity;

/** SKELETON: to be written. */
public class Audioplayer_1587024413_ba98598c8b extends ListActivity {
    String failedTrackUri;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    boolean trackInfoReady;
    static void access$3300(Audioplayer_1587024413_ba98598c8b activity, AudioItem item, TrackResult result) {}
    static void access$5300(Audioplayer_1587024413_ba98598c8b activity) {}
    static void access$5100(Audioplayer_1587024413_ba98598c8b activity) {}
    static void access$5500(Audioplayer_1587024413_ba98598c8b activity) {}
}
