/*
 * A generic RecyclerView adapter in which the caller supplies a Binder that fills the two text
 * lines of each row and a listener for taps. attachTo prepares a fragment_list layout: a vertical
 * layout manager, spacing decorations, this adapter, and an observer that toggles the empty text.
 * setItems swaps in a whole new list and redraws every row, which suits LiveData lists that arrive
 * complete.
 */
package io.fennovo.inventory.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.fennovo.inventory.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of items in two lines each; a tap hands the item and its view to the listener.
 */
public class ItemListAdapter<T> extends RecyclerView.Adapter<ItemListAdapter.Holder> {

    public interface Binder<T> {
        void bind(TextView text1, TextView text2, T item);
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View view, T item);
    }

    /**
     * setItems replaces this reference with the caller's list rather than copying its items.
     */
    public List<T> items = new ArrayList<>();
    public final Binder<T> binder;
    public final OnItemClickListener<T> listener;

    public ItemListAdapter(Binder<T> binder, OnItemClickListener<T> listener) {
        this.binder = binder;
        this.listener = listener;
    }

    /**
     * Shows this adapter in the list of a fragment_list view, spaced, with its empty text.
     */
    public void attachTo(View view) {
        RecyclerView list = view.findViewById(R.id.list);
        // Eight dp converted to pixels. At density 2.0 that gives 16 px vertical spacing and 32 px
        // horizontal spacing.
        int padding = Math.round(8 * view.getResources().getDisplayMetrics().density);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.addItemDecoration(new VerticalSpaceItemDecoration(padding, false));
        list.addItemDecoration(new HorizontalSpaceItemDecoration(2 * padding));
        list.setAdapter(this);
        // The observer catches later changes, and the immediate checkEmpty covers the state before
        // any data arrives.
        EmptyViewObserver observer = new EmptyViewObserver(this, view.findViewById(R.id.empty));
        registerAdapterDataObserver(observer);
        observer.checkEmpty();
    }

    public void setItems(List<T> items) {
        this.items = items;
        // The whole list is redrawn, with no per-row change animations.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The platform two-line layout supplies the text1 and text2 views that onBindViewHolder
        // fills.
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        T item = items.get(position);
        binder.bind(holder.itemView.findViewById(android.R.id.text1),
                holder.itemView.findViewById(android.R.id.text2), item);
        // The listener holds the item from this binding, and a rebind replaces it with the new
        // row's item.
        holder.itemView.setOnClickListener(view -> listener.onItemClick(view, item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
