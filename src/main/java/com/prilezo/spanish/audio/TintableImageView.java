/*
 * Draws its image tinted with a colour state list taken from the tint attribute. Both constructors
 * read that attribute, and applyTint sets a colour filter using the colour for the current
 * drawable state. drawableStateChanged reapplies the tint when the state changes and the list is
 * stateful.
 */
package com.prilezo.spanish.audio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * Stays null when no tint is set or the resource is missing, and then no filter is applied.
     */
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colours with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    @SuppressWarnings("UnusedDeclaration")
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // 0 is the fallback when no state matches; with SRC_IN that colour makes the image fully
        // transparent.
        if (this.tintList != null)
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null)
            try {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int tintResId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource reference is resolved through AppCompatResources; otherwise an inline
                // colour value is read.
                if (tintResId != 0)
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                else
                    tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                typedArray.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
                // Tint resource is missing, leave the image untinted
            }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // tintList is still null while the superclass constructor runs, so this guard also blocks
        // an early applyTint call.
        if ((this.tintList != null) && (this.tintList.isStateful()))
            applyTint();
    }
}
