/*
 * Robolectric tests that start the app from its launcher entry and check the icon-pack pager, the
 * icon-pack update service, the change-log screen and that no ads are built. Robolectric does not
 * run the services the app starts, so Hosts acts for the system: it runs each started service and
 * waits until it is idle. Grid contents are read by laying out the RecyclerView and collecting
 * each row's name text. The read polls, because rows arrive from a loader. Row counts are queried
 * straight from the IconPacksProvider URI, so the update service can be checked apart from the UI.
 */
package com.pririrex.piptec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.fragment.IconsGrid;
import com.pririrex.piptec.providers.IconPacksProvider;
import com.pririrex.piptec.services.IconPacksService;
import com.pririrex.piptec.util.AppSettings;

import bratania.android.simpleprovider.SimpleContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Hosts;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The activities, the resolver queries, the preferences and the started-service queue read by
     * shadowOf(context) all go through this application.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Resolves the package's launch intent and asserts that it names MainActivity, so the
     * manifest's launcher entry is tested too; setup() takes the activity through create, start
     * and resume.
     */
    private MainActivity launch() {
        final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * A RecyclerView has no child views until it is measured and laid out, so this forces a
     * fixed-size layout first; only rows that fit in that area are collected, in child order.
     */
    private static List<String> names(RecyclerView grid) {
        final List<String> names = new ArrayList<>();
        grid.measure(1000, 4000);
        grid.layout(0, 0, 1000, 4000);
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.text_name)).getText().toString());
        return names;
    }

    /** The grid's loader reads on its own thread, so this waits for its rows to come. */
    private static void assertNames(List<String> expected, RecyclerView grid) throws InterruptedException {
        // 10_000_000_000 ns is a 10-second deadline. The sleep gives the loader thread time, and
        // idling the main looper delivers whatever it posted. The last assertEquals reports the
        // names actually shown if time runs out.
        final long end = System.nanoTime() + 10_000_000_000L;
        while (!expected.equals(names(grid)) && System.nanoTime() < end) {
            Thread.sleep(10);
            Hosts.idleMain();
        }
        assertEquals(expected, names(grid));
    }

    /**
     * Counts every row of the icon-packs table; try-with-resources closes the cursor even if
     * getCount throws.
     */
    private int rows() {
        try (Cursor c = context.getContentResolver().query(SimpleContract.getContentUri(context,
                IconPacksProvider.class, IconPacksProvider.IconPacks.class), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void launcherShowsIconPackPagesWithTheirIcons() throws InterruptedException {
        final MainActivity activity = launch();
        final ViewPager pager = activity.findViewById(R.id.view_pager);
        final List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i));
        // The pager must offer exactly these four pages, in this order.
        assertEquals(List.of("New", "All", "Apps", "System"), titles);

        // Launching must have started exactly two services; running them fills the provider that
        // the grids below read from.
        assertEquals(2, Hosts.runStartedServices());
        // instantiateItem gives the fragment for page 0, whose view is the grid itself, hence the
        // cast of getView().
        final IconsGrid first = (IconsGrid) pager.getAdapter().instantiateItem(pager, 0);
        assertNames(List.of("Camera", "Clock"), (RecyclerView) first.getView());
        // Selecting page 1 and idling the main looper lets the pager attach that page, so its
        // fragment has a view to lay out.
        pager.setCurrentItem(1);
        Hosts.idleMain();
        final IconsGrid all = (IconsGrid) pager.getAdapter().instantiateItem(pager, 1);
        assertNames(List.of("Camera", "Clock", "Mail", "Maps", "Music", "Phone"), (RecyclerView) all.getView());
    }

    @Test
    public void iconPacksServiceSkipsWhenUpToDateAndRefillsShortTable() {
        // The first update goes through the started-service queue and is run by hand so that its
        // return code can be checked.
        IconPacksService.IntentBuilder.newIconPacksUpdater(context).start();
        final Intent update = shadowOf(context).getNextStartedService();
        final IconPacksService service = Robolectric.buildService(IconPacksService.class, update).create().get();
        assertEquals("the update is delivered again if the process dies", Service.START_REDELIVER_INTENT,
                service.onStartCommand(update, 0, 1));
        // Waits for the service's background work before counting rows; 8 rows are expected from a
        // full fill.
        Hosts.awaitIdle(service);
        assertEquals(8, rows());
        // Kept so that the last step can restore the first run's timestamp.
        final long stamp = AppSettings.getIconPacksLastUpdate(context);

        // Deleting three rows leaves 5; the next run must refill the table to 8 even though a
        // timestamp is stored.
        context.getContentResolver().delete(SimpleContract.getContentUri(context, IconPacksProvider.class,
                IconPacksProvider.IconPacks.class), "name IN ('Mail', 'Maps', 'Music')", null);
        assertEquals(5, rows());
        IconPacksService.IntentBuilder.newIconPacksUpdater(context).start();
        Hosts.runStartedServices();
        assertEquals(8, rows());

        // With the first run's timestamp back and a single row gone, the run must leave 7 rows, as
        // the assertion message states.
        AppSettings.setIconPacksLastUpdate(context, stamp);
        context.getContentResolver().delete(SimpleContract.getContentUri(context, IconPacksProvider.class,
                IconPacksProvider.IconPacks.class), "name = 'Mail'", null);
        IconPacksService.IntentBuilder.newIconPacksUpdater(context).start();
        Hosts.runStartedServices();
        assertEquals("up to date and still as many rows as icons: no refill", 7, rows());
    }

    @Test
    public void changeLogFollowsThemeAndCloses() {
        // With no theme stored, the change log loads the light asset, and the embedded new-icons
        // grid has group id 0.
        ActivityController<ChangeLogActivity> controller = Robolectric.buildActivity(ChangeLogActivity.class).setup();
        WebView web = ((ChangeLogActivity.ChangeLogFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment__change_log)).getWebView();
        assertEquals("file:/android_asset/changelog_light.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(0, ((IconsGrid) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment__new_icons)).getGroupId());

        // commit() writes synchronously, so the second activity built below reads theme 1 and
        // loads the dark asset.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(CommonSettings.KEY_APP_THEME, 1).commit();
        controller = Robolectric.buildActivity(ChangeLogActivity.class).setup();
        web = ((ChangeLogActivity.ChangeLogFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment__change_log)).getWebView();
        assertEquals("file:/android_asset/changelog_dark.html", shadowOf(web).getLastLoadedUrl());

        // The close button must finish the activity.
        controller.get().findViewById(R.id.button__close).performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void thisAppShowsNoAds() {
        // The static flag must be off, and after idling the container must stay empty.
        assertFalse(BaseAdsActivity.isThisAppWithAds());
        final MainActivity activity = launch();
        Hosts.idleMain();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_view_container)).getChildCount());
        // The fields are read by name through reflection, so renaming them in MainActivity breaks
        // these checks.
        assertNull("no banner created", ReflectionHelpers.getField(activity, "mAdMobAdView"));
        assertNull("no interstitial created", ReflectionHelpers.getField(activity, "mAdMobInterstitialAd"));
    }
}
