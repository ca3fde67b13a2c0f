/*
 * Routes a click to one of several targets by action code, casting the stored target to the type
 * that code expects, so pairing a code with the wrong target throws ClassCastException. Code 0
 * starts the activity's permission check and scan. Codes 1 and 3 call into v_2 and i_2 targets.
 * Code 2 clears an edit field. The default case toggles password masking.
 */
package app.ui;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.datepicker.v_2;
import com.google.android.material.textfield.i_2;
import com.google.android.material.textfield.u_2;

import top.braroLor.brainlink_hm.MainActivity;

public final class ViewClickListener implements View.OnClickListener {

    public final int action;
    public final Object target;

    public ViewClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                ((MainActivity) target).requestPermissionsAndScan();
                return;

            case 1:
                v_2 picker = (v_2) target;
                picker.E0.setEnabled(picker.I().c());
                picker.C0.toggle();
                // Flips v0: 1 becomes 0, and any other value becomes 1.
                picker.v0 = picker.v0 == 1 ? 0 : 1;
                picker.M(picker.C0);
                picker.L();
                return;

            case 2:
                com.google.android.material.textfield.c clearTextEndIconView = (com.google.android.material.textfield.c) target;
                EditText editText = clearTextEndIconView.i;
                // Without an EditText the click does nothing, and q() is not called either.
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    clearTextEndIconView.q();
                    return;
                }
                return;
            case 3:
                ((i_2) target).u();
                return;

            default:
                u_2 delegate = (u_2) target;
                if (delegate.f != null) {
                    // The selection end is saved first and put back after the switch, so the
                    // cursor keeps its place; a value of -1, meaning no selection, is not
                    // restored.
                    int selectionEnd = delegate.f.getSelectionEnd();
                    // Masked text becomes plain, and anything else becomes masked.
                    if (delegate.f.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        delegate.f.setTransformationMethod(null);
                    } else {
                        delegate.f.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        delegate.f.setSelection(selectionEnd);
                    }
                    delegate.q();
                    return;
                }
                return;
        }
    }
}
