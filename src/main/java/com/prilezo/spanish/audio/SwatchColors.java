/*
 * Colours for tinting a screen's icons and controls, read from the current theme.
 */
package com.prilezo.spanish.audio;

import android.content.Context;

/**
 * Colours that screens tint their icons and controls with.
 */
public final class SwatchColors {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private SwatchColors() {
    }

    /** The toolbar's colour: the theme's colorPrimary. */
    public static int getDefaultSwatchColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }
}
