package com.MiraLor.YoungBoyNBA.allsong;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size facts for layouts.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Whether the configuration's screen size is large or larger. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size values rise from SMALL to XLARGE, so this also holds for XLARGE; UNDEFINED is 0 and
        // fails.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
