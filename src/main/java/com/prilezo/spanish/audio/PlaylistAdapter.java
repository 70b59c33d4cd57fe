/*
 * Shows a Playlist in a RecyclerView, one row per item, and hands taps and long presses back to
 * the owning screen through two listeners, passing the row's adapter position. Every bind reads
 * the playlist afresh. When the current track or the items change in place, the owner must notify
 * the adapter itself; setPlaylist does this for a whole new playlist.
 */
package com.prilezo.spanish.audio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title and description, the current track marked (activated,
 * title in bold). A tap asks to play the row; a long press opens the row's context menu, which
 * the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemPlayListener {
        void onItemPlay(int position);
    }

    public interface OnCreateItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemPlayListener playListener;
    private final OnCreateItemMenuListener menuListener;
    /**
     * Assigning this field directly does not refresh the rows; setPlaylist does.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnItemPlayListener playListener,
            OnCreateItemMenuListener menuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.playListener = playListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Never null, because RecyclerView binds only positions below getItemCount.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A missing or empty description is hidden with GONE so that it takes no space in the row.
        holder.description.setVisibility(item.description == null || item.description.length() == 0
                ? View.GONE : View.VISIBLE);
        // The activated state lets the row's background show the current track.
        holder.itemView.setActivated(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending,
            // and the listener receives that value as it is.
            playListener.onItemPlay(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener adds the menu items for the row at this position.
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
