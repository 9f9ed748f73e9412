/*
 * Chooses the grid's span count when the RecyclerView is attached: with the adaptive grid enabled,
 * it picks the count whose column width comes closest to the reference width divided by the
 * constructor's span count. If the view has no width yet, a one-shot global layout listener runs
 * the computation again after layout. The view is held weakly and dropped on detach, and then
 * computations fall back to the default span count.
 */
package com.velvevia.lagunoah.fulloffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Mirrors the value last passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor; every computation starts from it.
     */
    protected final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Counts below the default are never tried. Example: reference width 1080 and default 2 give a
     * target of 540; with a 1600 wide view, span 2 gives 800 (diff 260) and span 3 gives 533 (diff
     * 7, best), then span 4 gives 400 (diff 140), which is worse, so the loop stops and 3 is
     * returned.
     */
    protected final int computeSpanCount(int defaultSpanCount)
    {
        int result = defaultSpanCount;

        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView != null)
        {
            /*
             * The RecyclerView has no width yet, so the span count is
             * computed again once the global layout is complete
             */
            if (recyclerView.getWidth() == 0)
            {
                // A new listener is added on each zero-width call; each one removes itself after
                // its first callback.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
                return result;
            }

            final Context context = recyclerView.getContext();
            if (UiUtils.isAdaptiveGrid(context))
            {
                int recyclerWidth = recyclerView.getWidth();
                // Assumes the default span count is above zero, since it is used as a divisor
                // here.
                int columnWidth = UiUtils.getReferenceWidth(context) / defaultSpanCount;
                int bestSpanCount = defaultSpanCount;
                int bestSpanCountWidthDiff = Integer.MAX_VALUE;
                int prevSpanCountWidthDiff = Integer.MAX_VALUE;

                // try up to 9 span counts, stopping once the column width moves away from the target
                for (int span = defaultSpanCount; span < defaultSpanCount + 9; ++span)
                {
                    int widthOfColumn = recyclerWidth / span;
                    int diff = Math.abs(widthOfColumn - columnWidth);

                    if (diff < bestSpanCountWidthDiff)
                    {
                        bestSpanCount = span;
                        bestSpanCountWidthDiff = diff;
                    }
                    else if (diff > prevSpanCountWidthDiff)
                    {
                        break;
                    }

                    prevSpanCountWidthDiff = diff;
                }

                result = bestSpanCount;
            }
        }

        return result;
    }

    @Override
	public void onAttachedToWindow(RecyclerView view)
    {
		super.onAttachedToWindow(view);
		
		recyclerRef = new WeakReference<RecyclerView>(view);

		setSpanCount(computeSpanCount(defaultSpanCount));
	}

    @Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
		super.onDetachedFromWindow(view, recycler);
		
		// Clearing the reference makes later computations, including a pending listener's, return
		// the default.
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
    	private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

		@SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // Before API 16 only the deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Uses the view's current layout manager; computeSpanCount still reads this manager's
            // weak reference.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int newSpanCount = computeSpanCount(defaultSpanCount);
            layoutManager.setSpanCount(newSpanCount);
        }
    }
}
