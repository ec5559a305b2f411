/*
 * Builds Material alert dialogs that sit as a full-width sheet along the bottom of the screen. The
 * constructor strips the background's insets and, on Android P and later, its corner rounding;
 * create then sizes and places the dialog's window.
 */
package io.fennovo.inventory.ui;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.MaterialShapeDrawable;

public class MaterialAlertBottomDialogBuilder extends MaterialAlertDialogBuilder {
    public MaterialAlertBottomDialogBuilder(@NonNull Context context) {
        super(context, 0);

        // All four insets are zeroed so the background reaches the screen edges. Start and end
        // follow the layout direction, so both sides are cleared in either direction.
        setBackgroundInsetBottom(0);
        setBackgroundInsetEnd(0);
        setBackgroundInsetStart(0);
        setBackgroundInsetTop(0);

        // Below P, or when the background is not a MaterialShapeDrawable, the themed corners are
        // kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (getBackground() instanceof MaterialShapeDrawable) {
                ((MaterialShapeDrawable) getBackground()).setShapeAppearanceModel(((MaterialShapeDrawable) getBackground()).getShapeAppearanceModel().withCornerSize(0));
            }
        }
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();

        Window window = dialog.getWindow();
        if (window != null) {
            // These settings are applied after super.create, once the dialog's window exists: full
            // width, height from the content, anchored at the bottom, with the content behind
            // dimmed by 0.32.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.32f);
        }

        return dialog;
    }
}
