// Stand-in for material's dropdown end icon (shrunk name i_2): u() opens or closes the dropdown.
package com.google.android.material.textfield;

public class i_2 {
    public boolean dropdownShown;

    public void u() {
        dropdownShown = !dropdownShown;
    }
}
