package com.MiraLor.YoungBoyNBA.allsong;

final class Audioplayer_1587024413_ba98598c8b$17
    implements DetailsCallback
{

    Audioplayer_1587024413_ba98598c8b$17(Audioplayer_1587024413_ba98598c8b activity, com.MiraLor.YoungBoyNBA.allsong.AudioItem audioitem)
    {
         outer = activity;
        item = audioitem;
    }

    /**
     * Closes dialog 3, fills the track info fields and then shows dialog 2. Missing details leave
     * artist, album and year empty.
     */
    @Override
    public final void onDetailsLoaded(TrackDetails trackdetails)
    {
         outer.removeDialog(3);
        Audioplayer_1587024413_ba98598c8b.access$5300( outer);
         outer.infoTitle = item.title;
        if(trackdetails != null)
        {
             outer.infoArtist = trackdetails.artist;
             outer.infoAlbum = trackdetails.album;
             outer.infoYear = trackdetails.year;
        } else
        {
             outer.infoArtist = "";
             outer.infoAlbum = "";
             outer.infoYear = "";
        }
         outer.infoComment = "";
         outer.infoPath = item.path;
        Audioplayer_1587024413_ba98598c8b.access$5100( outer);
         // The ready flag is set only after every info field has been assigned.
         outer.trackInfoReady = true;
        Audioplayer_1587024413_ba98598c8b.access$5500( outer);
         outer.showDialog(2);
    }

    final Audioplayer_1587024413_ba98598c8b  outer;
    final com.MiraLor.YoungBoyNBA.allsong.AudioItem item;
}
