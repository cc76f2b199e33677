package com.pririrex.piptec.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pririrex.piptec.MainActivity;
import com.pririrex.piptec.R;
import com.pririrex.piptec.providers.WallpapersProvider;
import com.pririrex.piptec.services.RemoteWallpapersUpdaterService;
import com.pririrex.piptec.util.AppSettings;
import com.pririrex.piptec.util.PrefHelper;
import com.sun.net.httpserver.HttpServer;

import bratania.android.simpleprovider.SimpleContract;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Hosts;

@RunWith(RobolectricTestRunner.class)
public class WallpapersTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the server receives, failed ones included.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the test thread writes it and the server thread reads it.
     */
    private volatile int status = 200;
    /**
     * A latch with count 0 lets every response through at once; a test swaps in a count-1 latch to
     * hold responses until it counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private ServiceController<RemoteWallpapersUpdaterService> service;

    @Before
    public void setUp() throws Exception {
        final byte[] manifest = Files.readAllBytes(Paths.get("stubs/wallpapers-server/wallpapers.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/wallpapers.json", exchange -> {
            requests.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // For 200, the body length is the manifest size; -1 tells HttpServer that no body
            // follows.
            exchange.sendResponseHeaders(status, status == 200 ? manifest.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200) out.write(manifest);
            }
        });
        server.start();

        // Created only, not started; commands arrive through withIntent(...).startCommand.
        service = Robolectric.buildService(RemoteWallpapersUpdaterService.class).create();
        // Any bindService call for this component receives this one instance's binder.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, RemoteWallpapersUpdaterService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees port 18080 for the next test's setUp.
        server.stop(0);
    }

    /** Delivers the started update requests to the one service instance and waits for it. */
    private void runUpdates() {
        // Drains the whole started-service queue. Only intents for the updater are delivered; any
        // other started service is dropped from the queue.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; )
            if (RemoteWallpapersUpdaterService.class.getName().equals(intent.getComponent().getClassName()))
                service.withIntent(intent).startCommand(0, 1);
        Hosts.awaitIdle(service.get());
    }

    private int rows() {
        try (Cursor c = context.getContentResolver().query(SimpleContract.getContentUri(context,
                WallpapersProvider.class, WallpapersProvider.Wallpapers.class), null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Polls for up to 10 seconds, idling the main looper so that the results loaded in the
     * background reach the adapter.
     */
    private static void awaitItems(RecyclerView list, int count) throws InterruptedException {
        final long end = System.nanoTime() + 10_000_000_000L;
        while (list.getAdapter().getItemCount() != count && System.nanoTime() < end) {
            Hosts.idleMain();
            Thread.sleep(10);
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void wallpapersListDownloadedRowsWithProgressAndRetry() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_wallpapers);
        Hosts.idleMain();
        final WallpaperFrag frag = (WallpaperFrag) activity.getSupportFragmentManager()
                .findFragmentByTag(WallpaperFrag.FRAG_TAG);
        final View view = frag.getView();
        final RecyclerView list = view.findViewById(R.id.recycler_view);
        // Before any update has run, the list is empty and the retry group shows.
        awaitItems(list, 0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_group_retry).getVisibility());

        // The gate holds the server's response, so the loading view can be checked while the
        // request is in flight.
        gate = new CountDownLatch(1);
        view.findViewById(R.id.button_retry).performClick();
        // Same draining as runUpdates, but without waiting for idle, because the request must stay
        // blocked for now.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; )
            if (RemoteWallpapersUpdaterService.class.getName().equals(intent.getComponent().getClassName()))
                service.withIntent(intent).startCommand(0, 1);
        Hosts.idleMain();
        assertEquals(View.VISIBLE, view.findViewById(R.id.loading_view_outer).getVisibility());
        // Releasing the gate lets the response finish; once the service is idle, the loading view
        // hides and the three manifest entries appear.
        gate.countDown();
        Hosts.awaitIdle(service.get());
        assertEquals(View.GONE, view.findViewById(R.id.loading_view_outer).getVisibility());
        awaitItems(list, 3);
        assertEquals(View.GONE, view.findViewById(R.id.view_group_retry).getVisibility());
    }

    @Test
    public void updatesAreThrottledUnlessEmptyAndFailuresKeepRows() {
        RemoteWallpapersUpdaterService.startToUpdateWallpapers(context);
        // The first update makes one request and stores 3 rows.
        runUpdates();
        assertEquals(1, requests.get());
        assertEquals(3, rows());

        // A second start right away must make no request; the assertion message puts the window at
        // 12 hours.
        RemoteWallpapersUpdaterService.startToUpdateWallpapers(context);
        runUpdates();
        assertEquals("within 12 hours", 1, requests.get());

        // Emptying the table must force a request despite that window.
        context.getContentResolver().delete(SimpleContract.getContentUri(context, WallpapersProvider.class,
                WallpapersProvider.Wallpapers.class), null, null);
        RemoteWallpapersUpdaterService.startToUpdateWallpapers(context);
        runUpdates();
        assertEquals("an empty table forces it", 2, requests.get());
        assertEquals(3, rows());

        // A last-update time of 0 lifts the throttle, so a request is made; the 500 reply must
        // leave the 3 stored rows in place.
        status = 500;
        AppSettings.setWallpapersLastUpdate(context, 0);
        RemoteWallpapersUpdaterService.startToUpdateWallpapers(context);
        runUpdates();
        assertEquals(3, requests.get());
        assertEquals(3, rows());
    }

    @Test
    public void columnsDialogRelaysTheListOut() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_wallpapers);
        Hosts.idleMain();
        final RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The default column setting shows a 3-span grid.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Index 0 stores 1 column and index 1 stores 2, so the stored value is the index plus 1;
        // the loop ends on 2, hence the 2-span check.
        for (int which : new int[]{0, 1}) {
            shadowOf(activity).clickMenuItem(R.id.menu_item_columns);
            final MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            dialog.setSelectedIndex(which);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            Hosts.idleMain();
            assertEquals(which + 1, PrefHelper.getConfigColumns(activity));
        }
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Confirming the dialog with 1 column stored must switch to a plain list.
        PrefHelper.setConfigColumns(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_item_columns);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // GridLayoutManager extends LinearLayoutManager, so both checks are needed to prove that
        // the grid is gone.
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager
                && !(list.getLayoutManager() instanceof GridLayoutManager));
    }
}
