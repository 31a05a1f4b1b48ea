/*
 * Binds a Playlist to RecyclerView rows. Each row is inflated from the layout id given at
 * construction and filled with an item's title and description. Only the row at the playlist's
 * current index can show a state icon. The adapter keeps no copy of the items and reads the
 * Playlist on every call, so a new list must go through setPlaylist to be redrawn. Each ViewHolder
 * reports clicks and context-menu creation on its row to the two listeners, with the row's adapter
 * position.
 */
package com.velvivia.musicalexaamazik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one row per playlist item in the screen's row layout, and reports taps and context-menu
 * requests to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null. getItem and getItemCount then report no items, so RecyclerView asks for no
     * rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, because the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    // The item at the position, or null.
    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Passing parent with attachToRoot false lets the row layout's params apply, while
        // RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // RecyclerView binds only positions below getItemCount, which is zero for a null playlist,
        // so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The current row shows whether its track plays, is paused or is being prepared.
        AudioService.PlaybackState state = position == playlist.getCurrentIndex()
                ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        // INVISIBLE rather than GONE keeps the icon's space, so the text lines up across rows.
        // Every state other than Stopped and Paused shows the play icon. For example, current
        // index 2 in state Paused gives row 2 a pause icon and hides the icon on every other row.
        holder.state.setVisibility(state == AudioService.PlaybackState.Stopped ? View.INVISIBLE : View.VISIBLE);
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) for a row being removed
            // or not yet laid out, and that value is passed on unchecked.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
