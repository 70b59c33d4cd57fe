/*
 * Wraps a data binding as a RecyclerView holder and sends each click on the item's root view,
 * together with the holder, to the handler, which can then ask the holder for its adapter
 * position.
 */
package com.prilezo.spanish.audio;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holds an item's binding; a click on the item goes to the click handler with this holder.
 */
public class ItemViewHolder<T extends ViewDataBinding> extends RecyclerView.ViewHolder {

    public final T binding;

    public ItemViewHolder(T binding, final ItemClickHandler<T> clickHandler) {
        super(binding.getRoot());
        this.binding = binding;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickHandler.onItemClick(v, ItemViewHolder.this);
            }
        });
    }
}
