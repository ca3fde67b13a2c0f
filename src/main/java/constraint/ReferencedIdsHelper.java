/*
 * Passes this helper's visibility and elevation on to views held by its parent ConstraintLayout,
 * looked up under the keys in the first b entries of a. g turns on one flag for each of the two
 * attributes it finds in XML, and onAttachedToWindow then applies whichever flags are on.
 * setElevation and setVisibility, like e, call d with the parent layout afterwards. Subclasses
 * supply updateLayout.
 */
package constraint;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintLayout;

import constraint.b_2;

public abstract class ReferencedIdsHelper extends b_2 {
    /**
     * Set by g when the elevation attribute appears; lets onAttachedToWindow add this helper's
     * elevation to each view it finds.
     */
    public boolean usesElevation;
    /**
     * Set by g when the visibility attribute appears; lets onAttachedToWindow copy this helper's
     * visibility to each view it finds.
     */
    public boolean usesVisibility;

    public ReferencedIdsHelper(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public final void e(ConstraintLayout constraintLayout) {
        d(constraintLayout);
    }

    @Override
    public void g(AttributeSet attributeSet) {
        super.g(attributeSet);
        // With null attributes both flags stay false, so attaching changes no other view.
        if (attributeSet != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, ConstraintAttrs.helperAttrs);
            int indexCount = typedArray.getIndexCount();
            // Only attributes present in the XML show up in this index loop, and their values are
            // never read, so presence alone turns a flag on.
            for (int i = 0; i < indexCount; i++) {
                int index = typedArray.getIndex(i);
                // positions of the visibility and elevation attributes in helperAttrs
                if (index == 6) {
                    this.usesVisibility = true;
                } else if (index == 22) {
                    this.usesElevation = true;
                }
            }
            // Must come after the loop, because a recycled TypedArray can no longer be read.
            typedArray.recycle();
        }
    }

    public abstract void updateLayout(p.g layoutMeasurer, int widthSpec, int heightSpec);

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.usesVisibility || this.usesElevation) {
            ViewParent parent = getParent();
            if (parent instanceof ConstraintLayout) {
                ConstraintLayout constraintLayout = (ConstraintLayout) parent;
                int visibility = getVisibility();
                float elevation = getElevation();
                // Keys with no view in the layout's map are skipped rather than causing a failure.
                for (int i = 0; i < this.b; i++) {
                    View view = constraintLayout.a.get(this.a[i]);
                    if (view != null) {
                        if (this.usesVisibility) {
                            view.setVisibility(visibility);
                        }
                        // Elevation is added to the view's current translationZ rather than
                        // replacing it, and only when positive. Example: translationZ 2 with
                        // elevation 4 gives 6; elevation 0 leaves it at 2.
                        if (this.usesElevation && elevation > 0.0F) {
                            view.setTranslationZ(view.getTranslationZ() + elevation);
                        }
                    }
                }
            }
        }
    }

    @Override // android.view.View
    public void setElevation(float elevation) {
        super.setElevation(elevation);
        ViewParent parent = getParent();
        // Without a ConstraintLayout parent, for example before the view is added to one, only the
        // new elevation is stored.
        if (parent != null && (parent instanceof ConstraintLayout)) {
            d((ConstraintLayout) parent);
        }
    }

    @Override // android.view.View
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        ViewParent parent = getParent();
        if (parent != null && (parent instanceof ConstraintLayout)) {
            d((ConstraintLayout) parent);
        }
    }
}
