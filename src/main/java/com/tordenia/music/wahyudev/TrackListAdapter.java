/*
 * Shows a Playlist in a RecyclerView and turns row events into calls on the two listeners. The
 * adapter reads the playlist field both for the row count and for each row, and setPlaylist swaps
 * that field and rebinds every row. Each ViewHolder hooks its own row view when it is created. On
 * a tap or a long press, the holder passes its current adapter position, so its handlers keep
 * following the right row as rows are rebound.
 */
package com.tordenia.music.wahyudev;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the playlist's tracks, the current one in bold. A tap goes to the ItemClickListener;
 * a long press opens the row's context menu: the ContextMenuListener's items, then the playback
 * and cache items (group = action, item id = position).
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Package-visible and read by the holders when an event happens; null gives an empty list.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since both the count and the bold current row may change with the new
        // list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = playlist.itemAt(position);
        // An item with a null or empty title shows its URI instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.title.setTypeface(null, position == playlist.currentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.type);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time rather than kept from binding, so it stays right
            // after rows move.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            // The listener's items come first; when itemAt gives null for the position, only they
            // are shown.
            menuListener.onCreateContextMenu(menu, position);
            final AudioItem item = playlist.itemAt(position);
            if (item == null) return;
            // Each item's group carries the action and its id carries the row, so the menu handler
            // reads both from the chosen MenuItem.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
            if (item.isStreamable() && !item.source.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_play_and_cache);
                menu.add(12, position, 0, R.string.audio_context_menu_cache);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_caching);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }
}
