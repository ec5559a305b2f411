/*
 * Gives each RecyclerView item equal left and right spacing by rewriting the item view's own
 * padding during layout, keeping its top and bottom padding as they were.
 */
package io.fennovo.inventory.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {
    public final int paddingLeft, paddingRight;

    public HorizontalSpaceItemDecoration(int padding) {
        this.paddingLeft = padding;
        this.paddingRight = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // outRect is left untouched, so the spacing sits inside each view's padding rather than as
        // an offset between items.
        int[] padding = new int[] {view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
        padding[0] = paddingLeft;
        padding[2] = paddingRight;
        view.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }
}
