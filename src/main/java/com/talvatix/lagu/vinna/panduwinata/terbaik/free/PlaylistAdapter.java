/*
 * Shows each track of a playlist as a row of title and description, with the current track's title
 * in bold. Row clicks and context menus go to the two listeners with the row's adapter position,
 * which is the track's index in tracks. Swapping the playlist through setPlaylist redraws every
 * row.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of a playlist: title and description, the current track in bold. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Assigning this field directly does not refresh the list; setPlaylist does.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent only supplies
        // layout parameters.
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is below getItemCount, so itemAt returns an item as long as the playlist did
        // not shrink without a notify.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // With no current track currentIndex() is -1, so no row is bold; the typeface is set both
        // ways because rows are reused.
        boolean current = position == playlist.currentIndex();
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives no rows, so onBindViewHolder is never asked to read it.
        return playlist == null ? 0 : playlist.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.playlist_item_title);
            description = (TextView) itemView.findViewById(R.id.playlist_item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION while the row is being removed or before layout has caught up; the click
            // is then dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                selectedListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuListener.onCreateTrackMenu(menu, position);
            }
        }
    }
}
