/*
 * Recomputes the span count whenever the grid is attached to a RecyclerView and, if the view has
 * no width yet, once more after its next global layout. The view is held only weakly and cleared
 * on detach. The spanCount field mirrors every setSpanCount call, so each recomputation starts
 * from the count last applied.
 */
package com.MiraLor.YoungBoyNBA.allsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on large screens, raises the span count so the columns come close to the
 * width a screen-wide grid would give on a normal screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the layout manager does not keep a view alive; computeSpanCount returns its default
     * while this is empty.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last value passed to setSpanCount, computed ones included, so a later attach or
     * layout pass starts from the already adjusted count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(final int defSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return defSpanCount;
        }
        int recyclerViewWidth = recyclerView.getWidth();
        // A width of 0 means the view has not been laid out yet; a one-shot listener repeats the
        // computation after layout, and the default is used until then.
        if(recyclerViewWidth == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return defSpanCount;
        }

        Context context = recyclerView.getContext();
        if(ScreenUtils.isLargeScreen(context)) {

            // A normal screen is at least 320dp wide. For example, 3 spans at mdpi give a 106px
            // target; an 800px RecyclerView then takes 8 spans, with 100px columns and a diff of 6.
            int screenTargetColumnWidth = (int) (320 * context.getResources().getDisplayMetrics().density) / defSpanCount;

            // try up to 9 larger span counts, stopping once the column width moves away from the target
            int      deltaSpanCount = 0;
            int minSpanCountDiff = Integer.MAX_VALUE;
            int optimalSpanCount = defSpanCount;
            int     prevSpanCountDiff = Integer.MAX_VALUE;

            // Stops at the first count whose difference is not a new minimum and is larger than
            // the one before it. In the 800px example, 9 spans give 88px columns and a diff of 18,
            // worse than 6, so the loop breaks there.
            while(deltaSpanCount < 9) {
                int  spanCount = defSpanCount + deltaSpanCount;
                int recyclerViewNewColumnWidth = recyclerViewWidth / spanCount;
                int spanCountDiff = Math.abs(recyclerViewNewColumnWidth - screenTargetColumnWidth);
                if(spanCountDiff < minSpanCountDiff) {
                    minSpanCountDiff = spanCountDiff;
                    optimalSpanCount = spanCount;
                }
                else {
                    if(spanCountDiff > prevSpanCountDiff) {
                        break;
                    }
                }
                deltaSpanCount++;
                prevSpanCountDiff = spanCountDiff;
            }

            return optimalSpanCount;
        }
        return defSpanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older releases use
            // the earlier name; removing first makes the listener run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Uses the outer instance's spanCount and weak reference, but applies the result to
            // whatever layout manager the view now has, cast to GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
