// Stand-in for material's date picker dialog (shrunk name v_2): the input-mode toggle that
// ViewClickListener case 1 drives. v0 is the mode: 0 calendar, 1 text input.
package com.google.android.material.datepicker;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

public class v_2 {
    public View E0; // confirm button
    public ToggleButton C0; // mode toggle
    public TextView header;
    public int v0;
    public final Selection selection = new Selection();

    public Selection I() {
        return selection;
    }

    public void M(ToggleButton toggle) {
        toggle.setContentDescription(toggle.isChecked() ? "Switch to calendar input mode" : "Switch to text input mode");
    }

    public void L() {
        header.setText(v0 == 1 ? "Enter date" : "Select date");
    }

    public static final class Selection {
        public Long day;

        public boolean c() {
            return day != null;
        }
    }
}
