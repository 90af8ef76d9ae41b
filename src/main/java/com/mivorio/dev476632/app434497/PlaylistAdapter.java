/*
 * Binds one row for each playlist item from the current Playlist and CacheSnapshot; either can be
 * replaced while running, which redraws every row. Each holder looks up its row views once, and
 * any of them may be missing from the layout, in which case setText and the null checks skip it.
 * Taps and context-menu requests are turned into the holder's current adapter position before they
 * reach the screen's listeners.
 */
package com.mivorio.dev476632.app434497;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivorio.dev476632.app434497.CacheItem.CacheState;

import java.text.DateFormat;
import java.util.Date;

/**
 * Rows of a podcast screen's episode list: title, description, date, and the item's cache state
 * (a progress bar while it is queued or downloading, the state's label otherwise). A tap opens the
 * episode, a long press asks the screen for the context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;
    /**
     * May be null, in which case every row is treated as CacheState.NONE.
     */
    private CacheSnapshot cache;
    /**
     * Inflated for every holder; any of the view ids that ViewHolder looks up may be absent from
     * it.
     */
    private final int layoutResId;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, CacheSnapshot cache, int layoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.layoutResId = layoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every change redraws all rows, since no difference between items is worked out.
        notifyDataSetChanged();
    }

    /**
     * A null cache shows no cache states.
     */
    public void setCache(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        setText(holder.titleText, item.title);
        // The description is read as HTML and reduced to plain text, so tags and entities from
        // feeds do not show; a null description hides the view.
        setText(holder.descriptionText, item.description != null ? Html.fromHtml(item.description).toString().trim() : "");
        String dateText = item.date;
        // A date that DateParser can read is shown in the device locale's medium format; otherwise
        // the raw date string is shown as it is.
        Date date = DateParser.parse(item.date);
        if (date != null) {
            dateText = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        }
        setText(holder.dateText, dateText);

        CacheState state = cache != null ? cache.getState(item.uri) : CacheState.NONE;
        if (holder.downloadProgress != null) {
            holder.downloadProgress.setVisibility(state == CacheState.QUEUED || state == CacheState.DOWNLOADING ? View.VISIBLE : View.GONE);
        }
        if (holder.statusText != null) {
            // Only states other than NONE, READY and STOPPED show a label, so text appears for
            // QUEUED, DOWNLOADING and any other state CacheState defines.
            boolean blank = state == null || state == CacheState.NONE || state == CacheState.READY || state == CacheState.STOPPED;
            setText(holder.statusText, blank ? "" : state.getLabel(context));
        }
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            // Null or empty text hides the view (GONE), so the row closes up instead of leaving a
            // blank space.
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleText;
        final TextView descriptionText;
        final TextView dateText;
        final TextView statusText;
        final ProgressBar downloadProgress;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            descriptionText = (TextView) itemView.findViewById(R.id.description_text);
            dateText = (TextView) itemView.findViewById(R.id.date_text);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
            downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION is returned while the holder's position is unknown, as after
            // notifyDataSetChanged before the next layout; the tap is then dropped rather than
            // sent with a wrong position.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onEpisodeClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen fills the menu; the holder only supplies the row's position.
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
