/*
 * Shows the wallpapers from the wallpapers content provider in a RecyclerView, laid out as a
 * single list or a grid of two or three columns taken from a saved preference that a menu dialog
 * can change. Once the activity is created, the fragment binds to the wallpaper updater service
 * and starts a cursor loader. The loader callbacks switch between an inner progress view, the
 * list, and a retry group shown when the cursor is empty; the retry button asks the service to
 * update. A listener registered with the bound service posts state changes to the UI thread to
 * show or hide an outer downloading indicator. onDestroy unregisters that listener and unbinds.
 */
package com.pririrex.piptec.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.AnalyticsTrackers;
import com.pririrex.piptec.R;
import com.pririrex.piptec.fragment.adapters.WallListAdapter;
import com.pririrex.piptec.providers.WallpapersProvider;
import com.pririrex.piptec.services.RemoteWallpapersUpdaterService;
import com.pririrex.piptec.util.PrefHelper;

import bratania.android.fad7.widgets.LoadingView;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.res.Ids;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.ToastsService;
import bratania.android.wls.WakeLockService;

public class WallpaperFrag extends Fragment implements ServiceConnection,
        LoaderManager.LoaderCallbacks<Cursor> {
    public static final String FRAG_TAG = "wallpaper";

    private final Handler mUiHandler = new Handler();
    /**
     * A loader id drawn per instance from Ids.newUid(); onCreateLoader, onLoadFinished and
     * onLoaderReset act only when the loader carries this id.
     */
    private final int mIdLoaderData = Ids.newUid();

    private RecyclerView mRecyclerView;
    private WallListAdapter mWallListAdapter;
    private LoadingView mLoadingViewInner, mLoadingViewOuter;
    private View mViewGroupRetry;
    private IWakeLockService mRemoteWallpapersUpdaterService;
    /**
     * The service invokes this callback through the binder interface, so it may run off the UI
     * thread; that is why view work is posted to mUiHandler rather than done here.
     */
    private final IWakeLockServiceEventListener mRemoteWallpapersUpdaterServiceEventListener
            = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(final int newState) throws RemoteException {
            // Events that arrive while the fragment is not attached are dropped before anything is
            // posted.
            if (!isAdded() || isRemoving() || isDetached())
                return;

            // mUiHandler was created with the Looper of the thread that constructed the fragment,
            // so the runnable runs there and can touch mLoadingViewOuter.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached since the event was posted.
                    if (!isAdded()) return;
                    switch (newState) {
                        // Working shows the downloading progress, idle hides it, and any other
                        // state leaves the outer view unchanged.
                        case WakeLockService.SERVICE_STATE_WORKING:
                            mLoadingViewOuter.showProgressBarAndTextView(true,
                                    getString(R.string.text__dowloading_wallpapers));
                            break;
                        case WakeLockService.SERVICE_STATE_IDLE:
                            mLoadingViewOuter.hide();
                            break;
                    }
                }
            });
        }

        @Override
        public void onMessage(Message msg) throws RemoteException {
            // Messages from the service are ignored; only state changes affect the screen.
            if (!isAdded() || isRemoving() || isDetached())
                return;
        }
    };

    public WallpaperFrag() {
        super();
        // Without this, the host would not call onPrepareOptionsMenu or onOptionsItemSelected for
        // the fragment.
        setHasOptionsMenu(true);
    }

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_retry:
                    // Nothing on screen changes here: onStateChanged shows the downloading
                    // indicator while the service works, and the retry group is replaced only when
                    // the loader delivers a cursor with rows.
                    RemoteWallpapersUpdaterService.startToUpdateWallpapers(getContext());
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View contentView = inflater.inflate(R.layout.fragment_wall_list, container, false);

        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        mLoadingViewInner = (LoadingView) contentView.findViewById(R.id.loading_view_inner);
        mLoadingViewOuter = (LoadingView) contentView.findViewById(R.id.loading_view_outer);
        mViewGroupRetry = contentView.findViewById(R.id.view_group_retry);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRecyclerView.setHasFixedSize(true);

        // Installs the layout manager for the saved column count before the adapter is attached.
        updateRecyclerViewColumns();

        mWallListAdapter = new WallListAdapter(getActivity());
        mRecyclerView.setAdapter(mWallListAdapter);

        view.findViewById(R.id.button_retry).setOnClickListener(mButtonsOnClickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // BIND_AUTO_CREATE starts the service if it is not running; the listener is registered
        // only later, in onServiceConnected.
        getContext().bindService(
                new Intent(getContext(), RemoteWallpapersUpdaterService.class), this,
                Context.BIND_AUTO_CREATE);
        // Reuses an existing loader with this id if there is one; otherwise it calls
        // onCreateLoader, and results arrive in onLoadFinished.
        getLoaderManager().initLoader(mIdLoaderData, null, this);

        YoYo.with(Techniques.SlideInUp).duration(1000).playOn(mRecyclerView);
    }


    @Override
    public void onStart() {
        super.onStart();


        // Sends a UI/Open analytics event labelled with FRAG_TAG each time the fragment starts.
        AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(
                new HitBuilders.EventBuilder("UI", "Open")
                        .setLabel(WallpaperFrag.FRAG_TAG).build());
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is inflated only when the columns item is missing, so repeated prepare calls do
        // not add duplicate items.
        MenuItem menuItem = menu.findItem(R.id.menu_item_columns);
        if (menuItem == null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getMenuInflater().inflate(R.menu.wall_menu, menu);
                menuItem = menu.findItem(R.id.menu_item_columns);
            }
        }
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        Log.i("wallpaper", "onOptionsItemSelected");
        switch (item.getItemId()) {
            case R.id.menu_item_columns: {
                Theme theme;
                // A stored theme of 0 gives a light dialog; any other value gives a dark one.
                if (CommonSettings.getAppTheme(getActivity()) == 0) {
                    theme = Theme.LIGHT;
                } else {
                    theme = Theme.DARK;
                }
                int columnIndex;

                // Maps the stored column count to a dialog index: 1 gives 0, 2 gives 1, and
                // anything else, including 3, gives 2.
                if (PrefHelper.getConfigColumns(getActivity()) == 1) {
                    columnIndex = 0;
                } else if (PrefHelper.getConfigColumns(getActivity()) == 2) {
                    columnIndex = 1;
                } else {
                    columnIndex = 2;
                }

                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title("Columns")
                        .items(getResources().getStringArray(R.array.column_options))
                        .content("How many Columns would you like to view wallpapers")
                        .itemsCallbackSingleChoice(columnIndex, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                                AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(
                                        new HitBuilders.EventBuilder("UX", "Wallpaper Column Change")
                                                .setLabel(Integer.toString(which)).build());

                                // Reverses the mapping: picking index 1 stores 2 columns, and
                                // updateRecyclerViewColumns then installs a two-span
                                // GridLayoutManager; any index past 1 stores 3.
                                if (which == 0) {
                                    PrefHelper.setConfigColumns(getActivity(), 1);
                                } else if (which == 1) {
                                    PrefHelper.setConfigColumns(getActivity(), 2);
                                } else {
                                    PrefHelper.setConfigColumns(getActivity(), 3);
                                }

                                updateRecyclerViewColumns();
                                dialog.dismiss();

                                return true;
                            }
                        })
                        .positiveText(getString(R.string.okay))
                        .theme(theme)
                        .build();
                dialog.show();
                result = true;
                break;
            }

            default:
                // Items other than the columns item are passed to the default handling.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onDestroy() {
        // The whole teardown is wrapped so that neither a RemoteException from unregistering nor
        // an IllegalArgumentException from unbinding an unbound connection can skip
        // super.onDestroy.
        try {
            // The service would otherwise keep calling this fragment's listener.
            if (mRemoteWallpapersUpdaterService != null)
                mRemoteWallpapersUpdaterService.unregisterEventListener(
                        mRemoteWallpapersUpdaterServiceEventListener);
            getContext().unbindService(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface returns the local object or a proxy, depending on where the binder lives.
        mRemoteWallpapersUpdaterService = IWakeLockService.Stub.asInterface(service);

        try {
            // A failed registration is treated like a lost connection: the fragment shows an error
            // toast and closes its activity.
            mRemoteWallpapersUpdaterService.registerEventListener(
                    mRemoteWallpapersUpdaterServiceEventListener);
        } catch (RemoteException e) {
            e.printStackTrace();
            toastUnknownErrorAndFinishParentActivity();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the reference makes onDestroy skip unregistering from a service that is gone.
        mRemoteWallpapersUpdaterService = null;
        toastUnknownErrorAndFinishParentActivity();
    }

    private void toastUnknownErrorAndFinishParentActivity() {
        ToastsService.startToShowShortToast(getContext(),
                getString(R.string.text__unknown_error_try_again));
        // Finishing is skipped when the fragment is no longer attached to an activity.
        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null) {
            parentActivity.finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader result = null;
        // Any other id yields null.
        if (id == mIdLoaderData) {
            // Hides the list and the retry group and shows the inner progress view until
            // onLoadFinished decides which one to reveal.
            mViewGroupRetry.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            mLoadingViewInner.showProgressBar();
            Uri uri = SimpleContract.getContentUri(getContext(),
                    WallpapersProvider.class, WallpapersProvider.Wallpapers.class);
            result = new CursorLoader(getContext(), uri, null, null, null, null);
        }

        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == mIdLoaderData) {
            mWallListAdapter.changeCursor(data);

            // The item count is read after the cursor swap, so an empty provider shows the retry
            // group instead of an empty list.
            if (mWallListAdapter.getItemCount() == 0) {
                mLoadingViewInner.hide();
                mRecyclerView.setVisibility(View.GONE);
                mViewGroupRetry.setVisibility(View.VISIBLE);
            } else {
                mLoadingViewInner.hide();
                mViewGroupRetry.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == mIdLoaderData) {
            // Drops the adapter's hold on the cursor the loader is about to release.
            mWallListAdapter.changeCursor(null);
        }
    }


    private void updateRecyclerViewColumns() {
        // The default branch covers 3 and any unexpected stored value, so the grid never gets more
        // than three columns.
        int column = PrefHelper.getConfigColumns(getActivity());

        switch (column) {
            case 1:
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                break;
            case 2:
                mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                break;
            default:
                mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                break;
        }

    }

}
