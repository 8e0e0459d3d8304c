package com.MiraLor.YoungBoyNBA.allsong;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports failure with a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1587025355_50f54e5f48$19 implements Runnable {

    final Audioplayer_1587025355_50f54e5f48 this$0;

    Audioplayer_1587025355_50f54e5f48$19(Audioplayer_1587025355_50f54e5f48 audioplayer) {
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
