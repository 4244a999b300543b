/*
 * Binds each playlist item to a two-line row: the title, in bold for the current track, and a
 * cache status label from the CacheController. Taps and long presses call back with the row's
 * position, which the listeners look up. setPlaylist and setCacheController redraw every row, so
 * the captured positions stay in step with the list.
 */
package com.mivorio.dev739265.app951308;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list: a row per playlist item with its title and its cache status. A tap selects
 * the episode; a long press builds the row's menu through the ContextMenuCreator.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.EpisodeHolder> {

    public interface EpisodeClickListener {
        void onEpisodeSelected(int trackIndex);
    }

    public interface ContextMenuCreator {
        void buildContextMenu(ContextMenu menu, int index);
    }

    static class EpisodeHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        EpisodeHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            status = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private CacheController cacheController;
    public Playlist playlist;

    public PodcastAdapter(Context context, EpisodeClickListener clickListener, ContextMenuCreator menuCreator,
                          Playlist playlist, CacheController cacheController) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.cacheController = cacheController;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No playlist means no rows, so onBindViewHolder is never called while playlist is null.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The platform layout simple_list_item_2 supplies the text1 and text2 views that
        // EpisodeHolder looks up.
        return new EpisodeHolder(LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        // An out-of-range position shows an empty row instead of throwing.
        holder.title.setText(item == null ? "" : item.title);
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        // The status is blank until a controller is set, and a later setCacheController redraws
        // the rows.
        holder.status.setText(item == null || cacheController == null ? ""
                : cacheController.getStatus(item.uri).getLabel(context));
        // Listeners are set again on every bind because holders are recycled; each holds the
        // position it was bound with.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onEpisodeSelected(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuCreator.buildContextMenu(menu, position);
            }
        });
    }
}
