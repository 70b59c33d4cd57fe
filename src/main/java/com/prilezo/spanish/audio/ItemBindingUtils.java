package com.prilezo.spanish.audio;

import android.databinding.ViewDataBinding;

/**
 * Puts an item's data into its binding.
 */
public abstract class ItemBindingUtils {

    /**
     * Shows title and the image imageResId, cropped to aspectRatio ("width:height").
     */
    public abstract void bindItem(ViewDataBinding binding, String title, int imageResId, String aspectRatio);
}
