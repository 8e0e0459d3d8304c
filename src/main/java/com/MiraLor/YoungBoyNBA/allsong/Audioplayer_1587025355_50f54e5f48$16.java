package com.MiraLor.YoungBoyNBA.allsong;

/**
 * Listener for a track info lookup on one item; results are handed to the activity for that item.
 */
final class Audioplayer_1587025355_50f54e5f48$16 implements TrackResolver.TrackListener {

    final Audioplayer_1587025355_50f54e5f48 this$0;
    final AudioItem val$item;

    Audioplayer_1587025355_50f54e5f48$16(Audioplayer_1587025355_50f54e5f48 audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        Audioplayer_1587025355_50f54e5f48.access$3300(this$0, val$item, trackresult);
    }

    @Override
    public final void onTrackStatus(String s, int i) {
        // Only error codes -3 and -1 record their message; any other code is ignored.
        if (i == -3 || i == -1) {
            this$0.trackInfoError = s;
        }
    }
}
