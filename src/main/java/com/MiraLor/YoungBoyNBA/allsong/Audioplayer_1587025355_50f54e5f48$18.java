package com.MiraLor.YoungBoyNBA.allsong;

/**
 * Fallback that shows dialog 2 with only the item's title and location, leaving the other fields
 * blank.
 */
final class Audioplayer_1587025355_50f54e5f48$18 implements Runnable {

    final Audioplayer_1587025355_50f54e5f48 this$0;
    final AudioItem val$item;

    Audioplayer_1587025355_50f54e5f48$18(Audioplayer_1587025355_50f54e5f48 audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1587025355_50f54e5f48.access$5300(this$0);
        Audioplayer_1587025355_50f54e5f48.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = val$item.path;
        Audioplayer_1587025355_50f54e5f48.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
