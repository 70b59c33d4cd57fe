/*
 * Sizes the image request from the aspect ratio and the screen, so Glide decodes it no larger than
 * it is shown or than a texture can hold.
 */
package com.prilezo.spanish.audio;

import android.databinding.ViewDataBinding;

import com.bumptech.glide.Glide;
import com.prilezo.spanish.audio.databinding.DashboardItemBinding;

/**
 * Binds a dashboard entry: its title, and its image loaded by Glide and cropped to the
 * dashboard's aspect ratio, as wide as the screen at most (and no larger than MaxTextureSize).
 * The AspectRatioImageView then takes the image's proportions.
 */
public class DashboardItemBindingUtils extends ItemBindingUtils {

    @Override
    public void bindItem(ViewDataBinding binding, String title, int imageResId, String aspectRatio) {
        DashboardItemBinding b = (DashboardItemBinding) binding;
        b.itemTitle.setText(title);
        String[] ratio = aspectRatio.split(":");
        // aspectRatio must read "width:height" with a number on each side; "16:9" gives w 16 and h
        // 9.
        float w = Float.parseFloat(ratio[0]);
        float h = Float.parseFloat(ratio[1]);
        int width = Math.min(b.itemImage.getResources().getDisplayMetrics().widthPixels, MaxTextureSize.width);
        int height = Math.round(width * h / w);
        // A tall ratio can pass the texture limit: "1:2" at 1440px wide gives 2880, cut to a
        // height of 2048 with a width of 1024.
        if (height > MaxTextureSize.height) {
            height = MaxTextureSize.height;
            width = Math.round(height * w / h);
        }
        Glide.with(b.itemImage.getContext()).load(imageResId).centerCrop().override(width, height).into(b.itemImage);
    }
}
