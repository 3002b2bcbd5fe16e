package com.melvadex.libsmileid.core.consent.util;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * applies margin to the RecyclerView items
 */
public class RecyclerViewMargin extends RecyclerView.ItemDecoration {

    /**
     * Number of items per row. The modulo and first-row checks need it above zero.
     */
    private final int spanCount;
    private int margin;

    public RecyclerViewMargin(@IntRange(from = 0) int margin, @IntRange(from = 0) int spanCount) {
        this.margin = margin;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        // Every item gets right and bottom margins, so neighbours are one margin apart rather than
        // two. Example: with margin 8 and spanCount 2, position 0 gets 8 on all four sides and
        // position 3 gets only right and bottom.
        outRect.right = margin;
        outRect.bottom = margin;

        // add top margin only for the first row to keep spacing regular
        if (position < spanCount) {
            outRect.top = margin;
        }

        // add left margin only for the first column items
        if (position % spanCount == 0) {
            outRect.left = margin;
        }
    }
}
