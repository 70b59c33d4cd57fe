/*
 * Builds the dashboard's entries from three parallel arrays read once in the constructor (class
 * names, titles and image ids) and binds each position through the click handler's
 * ItemBindingUtils.
 */
package com.prilezo.spanish.audio;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.prilezo.spanish.audio.databinding.DashboardItemBinding;

/**
 * One entry per class the provider names: the title from activity_000_titles and the image
 * from activity_000_images at the same index. Item ids are the positions.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder<DashboardItemBinding>> {

    private final ItemClickHandler<DashboardItemBinding> clickHandler;
    private final String aspectRatio;
    private final String[] classNames;
    private final String[] titles;
    private final int[] imageResIds;

    public <A extends Context & ClassNamesProvider> DashboardAdapter(A context,
            ItemClickHandler<DashboardItemBinding> clickHandler, String aspectRatio) {
        this.clickHandler = clickHandler;
        this.aspectRatio = aspectRatio;
        // The provider's array sets the item count, so the title and image arrays need at least as
        // many entries.
        classNames = context.getClassNamesArray(context);
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
        TypedArray images = context.getResources().obtainTypedArray(R.array.activity_000_images);
        imageResIds = new int[images.length()];
        for (int i = 0; i < imageResIds.length; i++) {
            // 0 when an entry is not a resource reference; the ids are copied out so that the
            // TypedArray can be recycled.
            imageResIds[i] = images.getResourceId(i, 0);
        }
        images.recycle();
        // Positions serve as ids, which stay stable because the arrays never change after
        // construction.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder<DashboardItemBinding> onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ItemViewHolder<>(binding, clickHandler);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder<DashboardItemBinding> holder, int position) {
        // Every entry gets the same aspect ratio string, so all images crop alike.
        clickHandler.getItemBindingUtils().bindItem(holder.binding, titles[position], imageResIds[position], aspectRatio);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }
}
