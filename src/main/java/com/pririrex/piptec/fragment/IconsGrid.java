/*
 * Shows icons from the icon-packs content provider in a grid, loaded through a cursor loader. The
 * group id kept in the fragment's arguments picks the query: one pack's rows filtered by group id,
 * or, for -1, every icon grouped by resource id. The loader hands each finished cursor to the
 * adapter, which binds image and name by position; a reset empties the grid.
 */
package com.pririrex.piptec.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririrex.piptec.R;
import com.pririrex.piptec.providers.IconPacksProvider;
import com.pririrex.piptec.providers.IconPacksProvider.IconPacks;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;

/**
 * A grid of the icons of one icon pack (its group id), or of all icons (group id -1).
 */
public class IconsGrid extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * The id lives in the arguments bundle rather than a field, so it survives the fragment being
     * recreated.
     */
    private static final String ARG_GROUP_ID = IconsGrid.class.getName() + ".GROUP_ID";

    private final IconsAdapter mAdapter = new IconsAdapter();

    /**
     * Keeps any other arguments already set. It is best called before the fragment is added, as
     * setArguments can throw once the fragment is active.
     */
    public IconsGrid setGroupId(final int groupId)
    {
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putInt(ARG_GROUP_ID, groupId);
        setArguments(args);
        return this;
    }

    public int getGroupId()
    {
        // With no id set the value falls back to -1, so a fragment made without setGroupId shows
        // all icons.
        return getArguments() != null ? getArguments().getInt(ARG_GROUP_ID, -1) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        // The column count comes from a resource, so it can differ by screen configuration.
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(),
                getResources().getInteger(R.integer.icons_grid_columns)));
        recyclerView.setAdapter(mAdapter);
        return recyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with id 0 after the fragment is recreated, so the
        // data is not queried again on rotation.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Uri uri = SimpleContract.getContentUri(getContext(), IconPacksProvider.class, IconPacks.class);
        if (getGroupId() == -1)
        {
            // "All": every icon once, whatever packs it is in.
            uri = uri.buildUpon().appendQueryParameter(SimpleProvider.PARAM_GROUP_BY, IconPacks.COLUMN_RES_ID).build();
            return new CursorLoader(getContext(), uri, null, null, null, null);
        }
        // The group id is passed as a selection argument: group 2 gives "group_id=?" with {"2"}.
        return new CursorLoader(getContext(), uri, null, IconPacks.COLUMN_GROUP_ID + "=?",
                new String[]{String.valueOf(getGroupId())}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The loader owns the cursor and closes the old one itself, so the adapter only swaps the
        // reference.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Cleared on reset so the adapter never reads a cursor the loader is about to close;
        // getItemCount then reports 0.
        mAdapter.swapCursor(null);
    }

    private static class IconsAdapter extends RecyclerView.Adapter<IconsAdapter.IconHolder>
    {
        private Cursor mCursor;

        void swapCursor(Cursor cursor)
        {
            mCursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public IconHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new IconHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_icon, parent, false));
        }

        @Override
        public void onBindViewHolder(IconHolder holder, int position)
        {
            // The position is always within 0 to getCount()-1, because the item count comes from
            // this same cursor.
            mCursor.moveToPosition(position);
            // The res_id column holds a drawable resource id that is used directly.
            holder.mIcon.setImageResource(mCursor.getInt(mCursor.getColumnIndexOrThrow(IconPacks.COLUMN_RES_ID)));
            holder.mName.setText(mCursor.getString(mCursor.getColumnIndexOrThrow(IconPacks.COLUMN_NAME)));
        }

        @Override
        public int getItemCount()
        {
            return mCursor != null ? mCursor.getCount() : 0;
        }

        static class IconHolder extends RecyclerView.ViewHolder
        {
            final ImageView mIcon;
            final TextView mName;

            IconHolder(View itemView)
            {
                super(itemView);
                mIcon = (ImageView) itemView.findViewById(R.id.image_icon);
                mName = (TextView) itemView.findViewById(R.id.text_name);
            }
        }
    }
}
