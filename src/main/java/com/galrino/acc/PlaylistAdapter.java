/*
 * Binds each row to the track at the same index of the current playlist, reading tracks live from
 * the Playlist rather than from a copy. Rows refresh only when bound again, for example through
 * setPlaylist. Each ViewHolder looks up its title and description views once and forwards clicks
 * and context-menu requests to the two listeners given to the constructor.
 */
package com.galrino.acc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in a screen's row layout (a title and a description TextView).
 * The row of the playlist's current track is activated. Taps and long-presses (the context menu)
 * are reported with the row's adapter position, which is -1 for a row that is no longer bound.
 */
public class PlaylistAdapter
  extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
  public interface OnItemClickListener
  {
    void onItemClick(int position);
  }

  public interface OnContextMenuListener
  {
    void onCreateContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final OnItemClickListener itemClickListener;
  private final OnContextMenuListener contextMenuListener;
  private final int rowLayoutId;
  private Playlist playlist;

  public PlaylistAdapter(Context context, OnItemClickListener itemClickListener, OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId)
  {
    this.inflater = LayoutInflater.from(context);
    this.itemClickListener = itemClickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutId = rowLayoutId;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // notifyDataSetChanged rebinds every row, which also updates which row is activated.
    notifyDataSetChanged();
  }

  /** The track at a position, or null when there is no playlist or no track there. */
  public AudioItem getItem(int position)
  {
    return this.playlist != null ? this.playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount()
  {
    // A null playlist shows an empty list.
    return this.playlist != null ? this.playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    return new ViewHolder(this.inflater.inflate(this.rowLayoutId, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position)
  {
    AudioItem item = getItem(position);
    holder.title.setText(item != null ? item.title : null);
    holder.description.setText(item != null ? item.description : null);
    // Reached only when getItemCount was positive, so playlist is non-null here.
    holder.itemView.setActivated(this.playlist.isCurrentIndex(position));
  }

  class ViewHolder
    extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnCreateContextMenuListener
  {
    final TextView title;
    final TextView description;

    ViewHolder(View row)
    {
      super(row);
      // The row layout must contain views with the ids title and description; both are cast to
      // TextView.
      this.title = (TextView) row.findViewById(R.id.title);
      this.description = (TextView) row.findViewById(R.id.description);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view)
    {
      // The position may be -1 (RecyclerView.NO_POSITION) for a row being removed, so the listener
      // must handle it.
      itemClickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
      contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
    }
  }
}
