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
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
