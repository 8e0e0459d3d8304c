package com.MiraLor.YoungBoyNBA.allsong;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
final class Audioplayer_1587024413_ba98598c8b$19
    implements Runnable
{

    Audioplayer_1587024413_ba98598c8b$19(Audioplayer_1587024413_ba98598c8b activity)
    {
         outer = activity;
    }

    @Override
    public final void run()
    {
         outer.removeDialog(3);
        Toast.makeText( outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1587024413_ba98598c8b  outer;
}
