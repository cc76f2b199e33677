/*
 * Binds wallpaper rows from a cursor to list items showing each wallpaper's name and author. The
 * owner passes cursors in through changeCursor; with no cursor the list is empty.
 */
package com.pririrex.piptec.fragment.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririrex.piptec.R;
import com.pririrex.piptec.providers.WallpapersProvider.Wallpapers;

/**
 * The wallpapers' rows: name and author of each.
 */
public class WallListAdapter extends RecyclerView.Adapter<WallListAdapter.WallHolder> {

    /**
     * Created once from the constructor's context and reused for every row.
     */
    private final LayoutInflater inflater;
    private Cursor cursor;

    public WallListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * The previous cursor is not closed here; whoever supplied it stays responsible for closing
     * it.
     */
    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public WallHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WallHolder(inflater.inflate(R.layout.item_wallpaper, parent, false));
    }

    @Override
    public void onBindViewHolder(WallHolder holder, int position) {
        // Columns are looked up by name on each bind. getColumnIndexOrThrow throws
        // IllegalArgumentException if the cursor's projection lacks the name or author column.
        cursor.moveToPosition(position);
        holder.name.setText(cursor.getString(cursor.getColumnIndexOrThrow(Wallpapers.COLUMN_NAME)));
        holder.author.setText(cursor.getString(cursor.getColumnIndexOrThrow(Wallpapers.COLUMN_AUTHOR)));
    }

    @Override
    public int getItemCount() {
        // A null cursor yields 0 rows, so onBindViewHolder is never called without one.
        return cursor != null ? cursor.getCount() : 0;
    }

    static class WallHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView author;

        WallHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.text_name);
            author = (TextView) itemView.findViewById(R.id.text_author);
        }
    }
}
