package com.belvadex.rayyan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid manager that, when DisplayUtils allows it, raises the span count so each column's width
 * comes close to the screen width divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int spanCount;

	/**
	 * With no attached view, the span count comes back unchanged. A zero width means the view has
	 * not been laid out yet, so the count is worked out again on the next global layout.
	 */
	protected final int computeSpanCount(int spanCount) {
		int resultSpanCount = spanCount;

		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
			return resultSpanCount;

		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
			return resultSpanCount;
		}

		Context context = recyclerView.getContext();
		if (DisplayUtils.shouldAdaptColumns(context)) {
			int recyclerViewSizePx  = recyclerView.getWidth();
			int colSizePx = DisplayUtils.getScreenWidthPx(context) / spanCount;

			// Try up to 9 span counts and keep the one whose column width comes closest to colSizePx.
			int lastDifference = Integer.MAX_VALUE;
			int currentDifference = Integer.MAX_VALUE;
			// Example: a 1080 px screen with spanCount 3 gives colSizePx 360. A 1600 px view then
			// tries 4 (400, off by 40), 5 (320, a tie that keeps 4) and 6 (266, off by 94), so it
			// stops at 4.
			for (int iCol = 0; iCol < 9; iCol++) {
				int iColSpanCount = spanCount + iCol;
				currentDifference = Math.abs(recyclerViewSizePx / iColSpanCount - colSizePx);

				if (currentDifference < lastDifference) {
					resultSpanCount = iColSpanCount;
					lastDifference = currentDifference;
				}
				else if (currentDifference > lastDifference) {
					return resultSpanCount;
				}
			}
		}

		return resultSpanCount;
	}

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		this.recyclerViewRef = new WeakReference<>(recyclerView);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);

		this.recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);

		// Stored so the next recompute starts from the count most recently asked for; the adapted
		// count is applied through super.setSpanCount and not stored.
		this.spanCount = spanCount;
	}

	protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {

			// The listener is removed first so the recompute runs for only one layout pass.
			// From API 16 on, ViewTreeObserver.removeOnGlobalLayoutListener()
			// replaces the deprecated ViewTreeObserver.removeGlobalOnLayoutListener()
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

}
