/*
 * GridLayoutManager that, on tablets, recalculates its column count from the RecyclerView's real
 * width each time it is attached to a window. If the view has no width yet, a one-shot
 * global-layout listener waits for layout and then applies the count. On other devices the count
 * stays as set. The view is held weakly and cleared on detach, so no calculation runs for a
 * detached view.
 */
package com.ixlerel.dev14664.app718152;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the count set through setSpanCount and is the starting point for calculateSpanCount.
     */
    protected  int spanCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Starts from the current count; when the width is still 0 this returns it unchanged and
        // the listener finishes the job later.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, calculateSpanCount returns the prior count unchanged.
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Removes itself on its first callback, so each listener recalculates exactly once.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        @SuppressLint("NewApi")
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected final int calculateSpanCount(int priorSpanCount) {
        int newSpanCount;
        RecyclerView view = recyclerRef.get();

        if (view == null) {
            return priorSpanCount;
        }

        // Recalculate once the view has been laid out
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(view));
            return priorSpanCount;
        }

        Context context = view.getContext();
        if (DeviceInfo.isTablet(context)) {
            final int maxSpans = 9;
            int deviceWidth = DeviceInfo.getScreenWidth(context);
            // Example: a 1200 px screen and 3 prior spans suggest 400 px columns; in a 1000 px
            // container 3 spans give 333 (delta 67) and 4 give 250 (delta 150), which is larger,
            // so the loop stops and keeps 3.
            int suggestedColumnWidth = deviceWidth / priorSpanCount;
            int currentSpanCount;
            int currentDelta = Integer.MAX_VALUE;
            int oldDelta = Integer.MAX_VALUE;

            int containerWidth = view.getWidth();
            newSpanCount = priorSpanCount;

            // Pick the span count whose column width is closest to the suggested one
            for (int i = 0; i < maxSpans; i++) {
                currentSpanCount = priorSpanCount + i;
                int currentItemWidth = containerWidth / currentSpanCount;
                int absDelta = Math.abs( currentItemWidth - suggestedColumnWidth );
                if (absDelta < currentDelta) {
                    currentDelta = absDelta;
                    newSpanCount = currentSpanCount;
                }
                else if (absDelta > oldDelta) {
                    break;
                }

                oldDelta = absDelta;
            }
        }
        else {
            newSpanCount = priorSpanCount;
        }

        return newSpanCount;
    }

}
