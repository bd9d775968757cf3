/*
 * Adapts a Playlist to a RecyclerView: each row is inflated from the given layout, bound with the
 * track's title, and activated with a play or pause icon when it is the current row. Clicks and
 * context-menu creation go to the two listeners with the row's adapter position. setPlaylist()
 * swaps the data and redraws every row; a change made to the same playlist in place, such as a new
 * current row or player state, shows only after the adapter is notified.
 */
package com.mivorio.dev706374.app743157;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in a page's row layout (R.id.row_title, R.id.row_state). The current
 * row is activated and shows the playlist's player state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		// A null playlist shows as an empty list instead of failing.
		return playlist != null ? playlist.getItem(position) : null;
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
		holder.title.setText(item != null ? item.title : "");
		// playlist can't be null here, since with no playlist getItemCount() is 0 and no row is
		// ever bound.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		int icon = 0;
		if (current) {
			// Preparing shows the play icon too, so a track still loading already looks started;
			// every other state gets no icon.
			switch (playlist.playerState) {
				case Preparing:
				case Playing:
					icon = android.R.drawable.ic_media_play;
					break;
				case Paused:
					icon = android.R.drawable.ic_media_pause;
					break;
				default:
					break;
			}
		}
		holder.state.setImageResource(icon);
		// INVISIBLE rather than GONE keeps the icon's space, so the title doesn't shift when the
		// current row changes.
		holder.state.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (ImageView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition() is RecyclerView.NO_POSITION (-1) while a change is pending, and
			// is passed on as it is.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
