/*
 * Keeps a placeholder view in step with a RecyclerView adapter: after a full change, an insertion
 * or a removal, the placeholder is shown when the adapter holds no items and hidden otherwise.
 */
package io.fennovo.inventory.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyViewObserver extends RecyclerView.AdapterDataObserver {
    public View emptyView;
    public RecyclerView.Adapter adapter;

    public EmptyViewObserver(RecyclerView.Adapter adapter, View emptyView) {
        this.adapter = adapter;
        this.emptyView = emptyView;
    }

    @Override
    public void onChanged() {
        checkEmpty();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        checkEmpty();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        checkEmpty();
    }

    /**
     * Can be called directly, for example right after registering, because nothing runs until the
     * adapter sends its first notification.
     */
    public void checkEmpty() {
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
