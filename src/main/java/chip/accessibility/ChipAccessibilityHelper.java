/*
 * Presents a chip to accessibility services as virtual views through two b_2 overrides. l lists
 * the ids: 0 always, and 1 only when a condition on the chip holds. o fills the node for each id.
 * Id 1 gets a description, bounds from Chip.a, the action c.e and the chip's enabled state, while
 * every other id gets an empty description and Chip.w_3 as bounds.
 */
package chip.accessibility;

import I.c;
import I.h_2;

import M.b_2;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;

import chip.accessibility.e_2;

public final class ChipAccessibilityHelper extends b_2 {
    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip host) {
        super(host);
        this.chip = chip;
    }

    @Override
    public final void l(ArrayList list) {
        list.add(0);
        Rect rect = Chip.w_3;
        Chip chip = this.chip;
        if (chip.c()) {
            e_2 chipDrawable = chip.e;
            if (chipDrawable != null && chipDrawable.I && chip.h != null) {
                list.add(1);
            }
        }
    }

    @Override
    public final void o(int virtualViewId, h_2 accessibilityNodeInfoWrapper) {
        AccessibilityNodeInfo accessibilityNodeInfo = accessibilityNodeInfoWrapper.a;
        if (virtualViewId != 1) {
            accessibilityNodeInfo.setContentDescription("");
            accessibilityNodeInfo.setBoundsInParent(Chip.w_3);
            return;
        }
        Chip chip = this.chip;
        CharSequence closeIconContentDescription = chip.getCloseIconContentDescription();
        if (closeIconContentDescription != null) {
            accessibilityNodeInfo.setContentDescription(closeIconContentDescription);
        } else {
            CharSequence text = chip.getText();
            // A null or empty text becomes "" and the formatted result is trimmed, so a chip
            // without text leaves no leading or trailing spaces.
            accessibilityNodeInfo.setContentDescription(chip.getContext().getString(2131689581, !TextUtils.isEmpty(text) ? text : "").trim());
        }
        Rect rect = Chip.a(chip);
        accessibilityNodeInfo.setBoundsInParent(rect);
        accessibilityNodeInfoWrapper.b(c.e);
        accessibilityNodeInfo.setEnabled(chip.isEnabled());
    }
}
