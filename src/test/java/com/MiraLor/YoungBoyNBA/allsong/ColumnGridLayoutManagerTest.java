/*
 * Checks the span count that ColumnGridLayoutManager settles on for a RecyclerView 800px wide,
 * under a large and a normal screen qualifier, with the manager set either before or after the
 * view's first layout. showRecyclerView builds the window and idles the main looper so that layout
 * runs, and spanCount reads the result back.
 */
package com.MiraLor.YoungBoyNBA.allsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** An 800px wide RecyclerView in a window; the manager is given before or after its first layout. */
    private static RecyclerView showRecyclerView(boolean managerBeforeLayout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        if (managerBeforeLayout) {
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        }
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(800, 100));
        activity.setContentView(frame);
        if (managerBeforeLayout) {
            // The count is still the 3 passed in before layout has run, so any raise must come
            // from the layout pass.
            assertEquals(3, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
        }
        // Idling the main looper runs the layout passes that setContentView leaves pending.
        shadowOf(Looper.getMainLooper()).idle();
        if (!managerBeforeLayout) {
            // Set after the looper has been idled, so the manager arrives at a RecyclerView that
            // already has its 800px width.
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        }
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    // On a normal 320dp screen 3 spans give 106px columns; the screen-wide 800px RecyclerView gives
    // 266 (diff 160) with 3 spans, ... 114 (diff 8) with 7, 100 (diff 6) with 8, 88 (diff 18) with 9,
    // where the search stops: 8 spans.
    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-mdpi")
    public void largeScreenRaisesTheSpanCount() {
        assertEquals(8, spanCount(showRecyclerView(false)));
    }

    /**
     * Same window and width but a normal screen size, which keeps the 3 spans it was given.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-normal-mdpi")
    public void normalScreenKeepsTheSpanCount() {
        assertEquals(3, spanCount(showRecyclerView(false)));
    }

    /**
     * The manager is present before layout, and the check inside showRecyclerView shows it still
     * at 3 then, so the 8 comes from the first layout.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-mdpi")
    public void countIsComputedOnceTheFirstLayoutHappens() {
        assertEquals(8, spanCount(showRecyclerView(true)));
    }
}
