/*
 * RecyclerView calls getItemCount, onCreateViewHolder and onBindViewHolder. Each holder wires its
 * own row to the two listeners, and they receive the holder's current adapter position, not the
 * position it was bound at. The playlist is the only mutable state and may be null, which shows an
 * empty list; setPlaylist swaps it and redraws every row. Both listeners are called without a null
 * check, so they must be set whenever rows can be tapped or long-pressed.
 */
package com.velsalor.avb;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, each on the row layout it is given (its R.id.title shows the title),
 * the current track in bold. A tap selects the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    /**
     * Fills the context menu of the track at position.
     */
    public interface ContextMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackSelectListener trackSelectListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Changed only through setPlaylist, which also refreshes the rows; null is allowed and counts
     * as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener trackSelectListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.trackSelectListener = trackSelectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        // With no playlist there is no track; otherwise whatever the playlist's get returns for
        // the position is passed on.
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView attaches the row itself, while parent still
        // supplies the row's layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    /**
     * A track without a title shows its uri.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.titleView != null && item != null) {
            // An empty title counts as none, so a track titled "" also shows its uri.
            holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
            // Both styles are set on every bind because holders are recycled; without the NORMAL
            // branch, a row bound once to the current track would stay bold for other tracks.
            holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        ViewHolder(View row) {
            super(row);
            // A row layout without R.id.title leaves titleView null, and binding then leaves the
            // row untouched.
            titleView = (TextView) row.findViewById(R.id.title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes when the row's item was removed, or when the data changed and has
            // not been laid out again, as right after setPlaylist; such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                trackSelectListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.buildContextMenu(menu, position);
            }
        }
    }
}
