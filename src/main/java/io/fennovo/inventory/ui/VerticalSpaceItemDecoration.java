/*
 * Adds vertical spacing to RecyclerView items by rewriting each item view's top and bottom padding
 * during layout.
 */
package io.fennovo.inventory.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
    public final int paddingTop, paddingBottom;
    public final boolean bothSides;

    public VerticalSpaceItemDecoration(int padding, boolean bothSides) {
        this.paddingTop = padding;
        this.paddingBottom = padding;
        this.bothSides = bothSides;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int[] padding = new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};

        // With bothSides false, the first item keeps its own top padding and the last its own
        // bottom, so the spacing appears only between items: with three items, position 0 gets
        // bottom only, 1 gets both and 2 gets top only.
        if (this.bothSides || parent.getChildAdapterPosition(view) != 0) {
            padding[1] = paddingTop;
        }

        // If the adapter is null and bothSides is false, the bottom padding stays as it was.
        if (this.bothSides || (parent.getAdapter() != null && parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1)) {
            padding[3] = paddingBottom;
        }
        view.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }
}
