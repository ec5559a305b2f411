/*
 * Shows a text-entry dialog and hands the typed string to a scanner callback, as if it had been
 * scanned. Builder collects the settings, and show copies them into an InputDialog, builds the
 * view and wires the listeners. Both the OK button and the keyboard's go action end in the same
 * editor-action listener, which reports the text and closes the dialog. An optional end icon
 * toggles between a numeric and a text keyboard, and setInputType keeps the icon and suffix in
 * step with the mode.
 */
package io.fennovo.inventory.ui;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import io.fennovo.inventory.R;
import io.fennovo.inventory.scanner.Scanner;

public class InputDialog {
    public Context context;
    public boolean allowSwitch;
    public Scanner.Callback callback;
    public String title, value;

    public boolean selectInput;

    public static class Builder {
        public Context context;
        public boolean allowSwitch = false;
        public Scanner.Callback callback;
        public String title, value;
        public boolean selectInput = false;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * callback must be set before the user confirms, since the editor-action listener calls it
         * without a check.
         */
        public void show() {
            InputDialog inputDialog = new InputDialog(this);
            AlertDialog alert;
            View view = LayoutInflater.from(inputDialog.context).inflate(R.layout.dialog_keyboard_input, null);
            final TextInputLayout input = view.findViewById(R.id.input);
            final EditText editText = input.getEditText();
            // If the layout's TextInputLayout has no EditText, nothing is shown and the callback
            // is never called.
            if (editText == null) {
                return;
            }
            if (inputDialog.value != null) {
                editText.setText(inputDialog.value);
            }
            if (inputDialog.selectInput) {
                editText.setSelectAllOnFocus(true);
            }
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(inputDialog.context);
            alertDialogBuilder.setTitle(inputDialog.title);
            alertDialogBuilder.setView(view);
            alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // OK is routed through the editor action so the text is reported by a single
                // listener.
                editText.onEditorAction(EditorInfo.IME_ACTION_GO);
                dialog.dismiss();
            });
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
            alert = alertDialogBuilder.create();
            if (inputDialog.allowSwitch) {
                input.setEndIconVisible(true);
                input.setEndIconOnClickListener(endIcon -> {
                    // The mask test reads the current mode: TYPE_CLASS_NUMBER (2) ANDed with the
                    // text type set in setInputType gives 0, so a tap in text mode switches to
                    // numbers, while the plain numeric type gives 2 and a tap switches to text.
                    inputDialog.setInputType(input, editText, !((editText.getInputType() & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER));
                });
            } else {
                input.setEndIconVisible(false);
            }
            // This runs after the end icon's visibility is set, because setInputType reads that
            // visibility to choose the suffix. With the switch, the saved "keyboard_input_numbers"
            // preference (default true) picks the starting mode; without it the field is always
            // numeric.
            inputDialog.setInputType(input, editText, inputDialog.allowSwitch ? PreferenceManager.getDefaultSharedPreferences(inputDialog.context).getBoolean("keyboard_input_numbers", true) : true);
            editText.setImeOptions(EditorInfo.IME_ACTION_GO);
            editText.setOnEditorActionListener((textView, i, keyEvent) -> {
                // Any editor action ends here, whatever its action id.
                inputDialog.callback.onScanResult(editText.getEditableText().toString());
                alert.dismiss();
                return true;
            });
            // Posted to the view's message queue so the keyboard request runs after focus is
            // requested and the dialog is shown below.
            editText.post(() -> {
                InputMethodManager imm = (InputMethodManager) inputDialog.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            editText.requestFocus();
            alert.show();
        }
    }

    public InputDialog(Builder builder) {
        this.context = builder.context;
        this.allowSwitch = builder.allowSwitch;
        this.callback = builder.callback;
        this.title = builder.title;
        this.value = builder.value;
        this.selectInput = builder.selectInput;
    }

    /**
     * The end icon and the suffix show the mode a tap switches to: numeric mode shows the letters
     * icon and "ABC", text mode the digits icon and "123". Without the switch there is no word.
     */
    public final void setInputType(TextInputLayout inputLayout, EditText editText, boolean numbers) {
        if (numbers) {
            inputLayout.setEndIconDrawable(R.drawable.ic_action_keyboard_abc);
            inputLayout.setSuffixText(inputLayout.isEndIconVisible() ? "ABC" : null);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            inputLayout.setEndIconDrawable(R.drawable.ic_action_keyboard_123);
            inputLayout.setSuffixText(inputLayout.isEndIconVisible() ? "123" : null);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }
}
