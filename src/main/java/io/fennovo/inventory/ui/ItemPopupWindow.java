/*
 * Shows a popup of item actions whose buttons each report a fixed integer id to one
 * OnMenuItemClickListener, and the listener's return value decides whether the popup closes. The
 * count layout in the inflated view is hidden from the start.
 */
package io.fennovo.inventory.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import io.fennovo.inventory.R;

public class ItemPopupWindow extends PopupWindow {

    public interface OnMenuItemClickListener {
        /**
         * Returning true dismisses the popup; false leaves it open.
         */
        boolean onMenuItemClick(PopupWindow popupWindow, int id);
    }

    public View anchor;
    @SuppressLint("RtlHardcoded")
    public int gravity = Gravity.RIGHT;
    public ItemPopupWindow.OnMenuItemClickListener listener;

    public ItemPopupWindow(@NonNull Context context, @NonNull View anchor) {
        super(context, null, R.attr.popupMenuStyle);
        this.anchor = anchor;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View popupView = layoutInflater.inflate(R.layout.popup_edit_item, null);

        View countLayout = popupView.findViewById(R.id.layout_count);
        countLayout.setVisibility(View.GONE);

        // Each button is bound to a fixed id (set 4, inc 3, dec 0, delete 1, close 2), so handlers
        // must match on these numbers rather than on view ids.
        popupView.findViewById(R.id.button_set).setOnClickListener(view -> {
            onMenuItemClick(4);
        });
        popupView.findViewById(R.id.button_inc).setOnClickListener(view -> {
            onMenuItemClick(3);
        });
        popupView.findViewById(R.id.button_dec).setOnClickListener(view -> {
            onMenuItemClick(0);
        });
        popupView.findViewById(R.id.button_delete).setOnClickListener(view -> {
            onMenuItemClick(1);
        });
        popupView.findViewById(R.id.button_close).setOnClickListener(view -> {
            onMenuItemClick(2);
        });

        setContentView(popupView);
        setOutsideTouchable(true);
    }

    public final void onMenuItemClick(int id) {
        // listener must be assigned before any button is tapped; even the close button closes the
        // popup only when the listener returns true.
        if (listener.onMenuItemClick(this, id)) {
            dismiss();
        }
    }
}
