/*
 * Binds the rows of a Playlist that may be null, in which case the list shows no rows. Each bind
 * reads the item at the row's position and compares that position with the playlist's current
 * index to choose the background. RowHolder reports taps and context-menu requests to the two
 * listeners with the holder's adapter position, so the listeners must look the row up again
 * through getItem. setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev781143.app1014473;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description; the playlist's current
 * row is marked. A tap goes to the RowClickListener, a long press opens the row's context menu,
 * whose entries the RowContextMenuListener adds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface RowClickListener {
        void onRowClick(int row);
    }

    public interface RowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int row);
    }

    private final LayoutInflater inflater;
    private final RowClickListener clickListener;
    private final RowContextMenuListener contextMenuListener;
    private final int rowLayout;
    private final int currentRowColor;
    /**
     * May be null; every read below checks for null and treats it as an empty playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, RowClickListener clickListener,
            RowContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // The highlight colour is resolved once, from the context given here.
        this.currentRowColor = ContextCompat.getColor(context, R.color.row_current);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because both the row count and the current row can differ in the
        // new playlist.
        notifyDataSetChanged();
    }

    /**
     * The track of a row, null when there is no such row.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item sets empty text, clearing what a recycled holder showed for an earlier row.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // The background is set on every bind, including 0 (transparent) for rows that are not
        // current, so a recycled view does not keep an old highlight; with current index 3, only
        // row 3 gets the colour.
        holder.itemView.setBackgroundColor(
                playlist != null && playlist.currentIndex() == position ? currentRowColor : 0);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            // The holder registers itself once per created view, so rebinding never adds
            // listeners.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time and may be RecyclerView.NO_POSITION (-1) while the
            // row is being removed; it is passed on unchanged.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same adapter-position lookup as onClick, so the listener may also receive
            // NO_POSITION here.
            contextMenuListener.onCreateRowContextMenu(menu, getAdapterPosition());
        }
    }
}
