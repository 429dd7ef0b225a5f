/*
 * Spaces list rows by giving every row after the first a top offset, converted from dp to pixels
 * on each call.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telvenia.radioxdevel.utils.AppUtils;

/**
 * Leaves a gap of SPACING_DP above every row but the first.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private static final int SPACING_DP = 8;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0 gets no gap, and so does a view with no adapter position (-1).
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = AppUtils.dpToPx(view.getContext(), SPACING_DP);
        }
    }
}
