/*
 * A data binding for a dashboard item that holds its image, root and title views. inflate inflates
 * the layout and passes it to bind, and bind looks up each view by id once and keeps it in a
 * field.
 */
package com.prilezo.spanish.audio.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilezo.spanish.audio.AspectRatioImageView;
import com.prilezo.spanish.audio.R;

/**
 * The binding that the data-binding compiler generates from layout/dashboard_item.xml, written by
 * hand: one public final field per view with an id.
 */
public class DashboardItemBinding extends ViewDataBinding {

    public final AspectRatioImageView itemImage;
    public final View itemRoot;
    public final TextView itemTitle;

    protected DashboardItemBinding(Object bindingComponent, View root, AspectRatioImageView itemImage,
            View itemRoot, TextView itemTitle) {
        // The third argument is the count of observed local fields, which is zero because this
        // binding observes none.
        super(bindingComponent, root, 0);
        this.itemImage = itemImage;
        this.itemRoot = itemRoot;
        this.itemTitle = itemTitle;
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return bind(inflater.inflate(R.layout.dashboard_item, root, attachToRoot));
    }

    public static DashboardItemBinding bind(View view) {
        // A layout without one of these ids leaves its field null, and a view of another type
        // makes the cast throw.
        return new DashboardItemBinding(null, view,
                (AspectRatioImageView) view.findViewById(R.id.item_image),
                view.findViewById(R.id.item_root),
                (TextView) view.findViewById(R.id.item_title));
    }
}
