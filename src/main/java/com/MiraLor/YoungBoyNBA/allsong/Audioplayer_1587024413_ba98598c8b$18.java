package com.MiraLor.YoungBoyNBA.allsong;

/**
 * Fallback that shows dialog 2 with only the item's title and path, leaving the other fields
 * empty.
 */
final class Audioplayer_1587024413_ba98598c8b$18
    implements Runnable
{

    Audioplayer_1587024413_ba98598c8b$18(Audioplayer_1587024413_ba98598c8b activity, com.MiraLor.YoungBoyNBA.allsong.AudioItem audioitem)
    {
         outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
         outer.removeDialog(3);
        Audioplayer_1587024413_ba98598c8b.access$5300( outer);
        Audioplayer_1587024413_ba98598c8b.access$5500( outer);
         outer.infoTitle = item.title;
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoYear = "";
         outer.infoComment = "";
         outer.infoPath = item.path;
        Audioplayer_1587024413_ba98598c8b.access$5100( outer);
         outer.trackInfoReady = true;
         outer.showDialog(2);
    }

    final Audioplayer_1587024413_ba98598c8b  outer;
    final com.MiraLor.YoungBoyNBA.allsong.AudioItem item;
}
