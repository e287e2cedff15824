package com.solvetra.hatik.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that picks the span count so that the column width comes close to a preferred width.
 * The span count is computed when attached to a RecyclerView, or after its first layout if it has no width yet.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * The RecyclerView is held weakly and cleared on detach, so this manager does not keep a
     * detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last value passed to setSpanCount; the fitted counts bypass it, so each fitting
     * uses it as the starting point and divisor for the preferred width.
     */
    protected int spanCount;

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context   Current context
     * @param spanCount The number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // removeOnGlobalLayoutListener exists only from API 16. Older releases need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int defaultValue)
    {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null)
        {
            return defaultValue;
        }

        // A zero width means the view has not been laid out yet. The count is deferred to a
        // one-shot layout listener, and the default is returned for now.
        if (recyclerView.getWidth() == 0)
        {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        }
        else
        {
            Context context = recyclerView.getContext();
            if (DisplaySettings.isColumnFittingEnabled(context))
            {
                final int width = recyclerView.getWidth();
                // The target column width is the preferred grid width split over the default span
                // count. For example, 1200 / 3 gives 400 per column.
                final int targetWidth = DisplaySettings.getPreferredGridWidth(context) / defaultValue;

                // try up to nine span counts from the default upwards, stopping once the column width moves away from the target
                final int startGridSize = defaultValue;
                // With a view 1080 wide, a target of 400 and a default of 2, the column widths are
                // 540 and 360, so the differences from the target are 140 and 40. For 4 the width
                // is 270, a difference of 130, which rises past 40, so the loop stops and returns
                // 3.
                final int endGridSize = defaultValue + 9;
                int bestSpanCount = defaultValue;
                int lastDifference = Integer.MAX_VALUE;
                int bestDifference = Integer.MAX_VALUE;
                int difference;
                for (int i = startGridSize; i < endGridSize; i++)
                {
                    int columnWidth = width / i;
                    difference = Math.abs(columnWidth - targetWidth);
                    if (difference < bestDifference)
                    {
                        bestDifference = difference;
                        bestSpanCount = i;
                    }
                    if (difference > lastDifference)
                    {
                        break;
                    }
                    lastDifference = difference;
                }
                return bestSpanCount;
            }
            else
            {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
