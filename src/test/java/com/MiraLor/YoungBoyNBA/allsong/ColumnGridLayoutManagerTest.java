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

    /** A 1000px wide RecyclerView in a window; the manager is given before or after its first layout. */
    private static RecyclerView showRecyclerView(boolean managerBeforeLayout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        if (managerBeforeLayout) {
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        }
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1000, 100));
        activity.setContentView(frame);
        if (managerBeforeLayout) {
            assertEquals(3, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!managerBeforeLayout) {
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        }
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    // An 800px screen with 3 spans gives 266px columns; 1000px gives 333 (diff 67) with 3 spans,
    // 250 (diff 16) with 4, 200 (diff 66) with 5, where the search stops: 4 spans.
    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-mdpi")
    public void largeScreenRaisesTheSpanCount() {
        assertEquals(4, spanCount(showRecyclerView(false)));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-normal-mdpi")
    public void normalScreenKeepsTheSpanCount() {
        assertEquals(3, spanCount(showRecyclerView(false)));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-mdpi")
    public void countIsComputedOnceTheFirstLayoutHappens() {
        assertEquals(4, spanCount(showRecyclerView(true)));
    }
}
