// Stand-in for material's password-toggle end icon (shrunk name u_2): the icon is checked while the
// password shows.
package com.google.android.material.textfield;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

public class u_2 {
    public EditText f;
    public CompoundButton endIcon;

    public void q() {
        endIcon.setChecked(!(f.getTransformationMethod() instanceof PasswordTransformationMethod));
    }
}
