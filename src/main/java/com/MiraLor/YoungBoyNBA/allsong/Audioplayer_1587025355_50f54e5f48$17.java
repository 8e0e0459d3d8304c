package com.MiraLor.YoungBoyNBA.allsong;

/**
 * Fills the track info fields from the details, or blanks them when none came, then shows dialog
 * 2.
 */
final class Audioplayer_1587025355_50f54e5f48$17 implements DetailsCallback {

    final Audioplayer_1587025355_50f54e5f48 this$0;
    final AudioItem val$item;

    Audioplayer_1587025355_50f54e5f48$17(Audioplayer_1587025355_50f54e5f48 audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails trackdetails) {
        // Dialog 3 is removed first so it never stays visible beneath dialog 2.
        this$0.removeDialog(3);
        Audioplayer_1587025355_50f54e5f48.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackdetails != null) {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoGenre = trackdetails.genre;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = val$item.path;
        Audioplayer_1587025355_50f54e5f48.access$5100(this$0);
        // trackInfoReady is set only after every field is filled, just before dialog 2 is shown.
        this$0.trackInfoReady = true;
        Audioplayer_1587025355_50f54e5f48.access$5500(this$0);
        this$0.showDialog(2);
    }
}
