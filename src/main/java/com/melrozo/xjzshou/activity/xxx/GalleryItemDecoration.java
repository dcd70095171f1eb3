/*
 * Works in two steps: getItemOffsets gives each end item a gap worked out from that item's width,
 * and onDraw checks on every draw whether the stored gap still matches the end item's current
 * width. When it does not, onDraw invalidates all decorations, which makes the RecyclerView call
 * getItemOffsets again. For example, a list 1080 wide with an end item 600 wide gives a gap of 240
 * on that side.
 */
package com.melrozo.xjzshou.activity.xxx;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Carousel spacing for a horizontal RecyclerView: the first item gets a left gap and the last item
 * a right gap of half the free width, so each end item can sit in the centre, where a snap helper
 * settles the items and the list's scroll listener scales them.
 */
public class GalleryItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A fixed layout width is used as it is; MATCH_PARENT and WRAP_CONTENT are negative, so
        // they fall through to the measured widths below.
        int width = view.getLayoutParams().width;
        if (width <= 0) {
            // Wrap content: the width of the last layout, or before the first one, the width a
            // horizontal list measures without a limit.
            width = view.getWidth();
        }
        if (width <= 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = view.getMeasuredWidth();
        }
        // The gap is clamped to zero when the item is wider than the list, or when the list has
        // not been laid out yet.
        int edge = Math.max(0, (parent.getWidth() - width) / 2);
        // Middle items get no offset, and the only item of a one-item list gets gaps on both
        // sides.
        outRect.set(position == 0 ? edge : 0, 0, position == state.getItemCount() - 1 ? edge : 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The gaps are kept per item until invalidated. When an end item's size changed after its
        // gap was worked out (the scroll listener resizes items), work the gaps out again.
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            int edge = Math.max(0, (parent.getWidth() - child.getWidth()) / 2);
            if ((position == 0 && lm.getLeftDecorationWidth(child) != edge)
                    || (position == state.getItemCount() - 1 && lm.getRightDecorationWidth(child) != edge)) {
                // A single invalidation recomputes the gaps of every item, so the loop can stop
                // here.
                parent.invalidateItemDecorations();
                return;
            }
        }
    }
}
