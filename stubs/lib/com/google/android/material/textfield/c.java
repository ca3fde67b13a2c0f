// Stand-in for material's clear-text end icon (shrunk name c): the icon shows while there is text.
package com.google.android.material.textfield;

import android.view.View;
import android.widget.EditText;

public class c {
    public EditText i;
    public View endIcon;

    public void q() {
        endIcon.setVisibility(i.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }
}
