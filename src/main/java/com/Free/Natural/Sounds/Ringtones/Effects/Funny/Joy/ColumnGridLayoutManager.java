/*
 * Adapts a grid's column count to its RecyclerView's measured width on large screens. When
 * attached, it holds the view weakly and sets a span count computed from the configured one. If
 * the view has no width yet, a one-shot global layout listener repeats the calculation after
 * layout. Computed counts go straight to the superclass, so the configured count in spanCount
 * stays the starting point of every search.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	/**
	 * One-shot listener. It removes itself before recomputing, and the recomputation registers a
	 * fresh listener if the width is still 0.
	 */
	protected final class SpanAdjustListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanAdjustListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			/********** Stop listening for layout events **********/

			View view = this.recyclerView;
			// removeOnGlobalLayoutListener only exists from Jelly Bean on, so older releases use
			// the deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				// noinspection deprecation
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Returns the configured count unchanged when no view is held, the width is still 0, or the
	 * screen is not large. Otherwise itemWidth is the screen width over the configured count, and
	 * counts up to eight above it are tried, keeping the closest column width. Example: count 2,
	 * screen 1200, view 1800, so itemWidth is 600. Two columns give 900 (diff 300), three give 600
	 * (diff 0), four give 450 (diff 150, growing), so 3 is returned.
	 */
	protected final int calculateSpanCount(int spanCount) {
		RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null)
			return spanCount;
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanAdjustListener(recyclerView));
			return spanCount;
		}
		int itemWidth;
		int span_ = spanCount;
		final Context context = recyclerView.getContext();
		if (ScreenUtils.isLargeScreen(context)) {
			int minDiff = 0;
			int previousDiff = Integer.MAX_VALUE;
			int i, projectedSpanCount;
			/* Amplitud del RecyclerView (o GridView) */
			int recyclerWidth = recyclerView.getWidth();
			itemWidth = ScreenUtils.getScreenWidth(context) / spanCount;
			// Stops as soon as the difference starts growing again
			for (i = 0, minDiff = Integer.MAX_VALUE; i < 9; i += 1) {
				projectedSpanCount = spanCount + i;
				/* Amplitud del RecyclerView (o GridView) dividida por la cantidad de columnas */
				final int gridColumnWidth = recyclerWidth / projectedSpanCount;
				final int diff = Math.abs(gridColumnWidth - itemWidth);
				if (diff < minDiff) {
					minDiff = diff;
					span_ = projectedSpanCount;
				} else if (diff > previousDiff)
					break;
				previousDiff = diff;
			}
		}
		return span_;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// Held weakly and replaced by an empty reference on detach, so a search after detach
		// returns the configured count.
		this.recyclerViewRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// The configured count. Later searches start from it; computed counts bypass this method.
		this.spanCount = spanCount;
	}
}
