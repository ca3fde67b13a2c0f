package app.ui;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
        Object obj = target;
        switch (action) {
            case 0:
                int i = MainActivity.initMarker;
                ((MainActivity) obj).requestPermissionsAndScan();
                return;

            case 1:
                v_2 picker = (v_2) obj;
                picker.E0.setEnabled(picker.I().c());
                picker.C0.toggle();
                int i2 = picker.v0;
                picker.v0 = i2 == 1 ? 0 : 1;
                picker.M(picker.C0);
                picker.L();
                return;

            case 2:
                com.google.android.material.textfield.c clearTextEndIconView = (com.google.android.material.textfield.c) obj;
                EditText editText = clearTextEndIconView.i;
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
                ((i_2) obj).u();
                return;

            default:
                u_2 delegate = (u_2) obj;
                if (delegate.f != null) {
                    int selectionEnd = delegate.f.getSelectionEnd();
                    TextView textView = delegate.f;
                    if (textView != null && (textView.getTransformationMethod() instanceof PasswordTransformationMethod)) {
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
