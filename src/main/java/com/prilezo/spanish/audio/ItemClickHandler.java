/*
 * Implemented by a list's screen: ItemViewHolder forwards clicks here, and adapters bind their
 * rows through getItemBindingUtils().
 */
package com.prilezo.spanish.audio;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Receives the clicks on a list's items and binds their data through getItemBindingUtils().
 */
public interface ItemClickHandler<T extends ViewDataBinding> {

    void onItemClick(View view, ItemViewHolder<T> anItemHolder);

    ItemBindingUtils getItemBindingUtils();
}
