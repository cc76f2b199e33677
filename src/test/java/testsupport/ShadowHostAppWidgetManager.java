package testsupport;

import android.appwidget.AppWidgetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.widget.RemoteViews;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The widget host as it really is, in another process: it gets a parceled copy of the RemoteViews
 * (and of their bitmaps), so an updater that recycles its own bitmaps after sending them leaves the
 * host's intact.
 */
@Implements(AppWidgetManager.class)
public class ShadowHostAppWidgetManager extends ShadowAppWidgetManager {

    /** How many times each widget was updated (updaters may run on their own threads). */
    public static final Map<Integer, AtomicInteger> UPDATES = new ConcurrentHashMap<>();

    public static int updates(int appWidgetId) {
        // A widget never updated reads 0, and the counter created here is the one later updates
        // increment.
        return UPDATES.computeIfAbsent(appWidgetId, id -> new AtomicInteger()).get();
    }

    /**
     * Waits until the widget has been updated more than {@code count} times.
     */
    public static void awaitUpdate(int appWidgetId, int count) {
        // Passes only once updates exceed count, so callers pass the value read before triggering
        // an update; thirty-second deadline.
        final long end = System.nanoTime() + 30_000_000_000L;
        while (updates(appWidgetId) <= count) {
            if (System.nanoTime() > end) throw new AssertionError("widget " + appWidgetId + " not updated");
            Hosts.idleMain();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static RemoteViews parceled(RemoteViews views) {
        final Parcel parcel = Parcel.obtain();
        try {
            views.writeToParcel(parcel, 0);
            // Rewinds so reading starts at the first written byte rather than at the end.
            parcel.setDataPosition(0);
            return RemoteViews.CREATOR.createFromParcel(parcel);
        } finally {
            // In finally, so the parcel is recycled even if reading it back throws.
            parcel.recycle();
        }
    }

    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        // The copy is taken before returning, so bitmaps the updater recycles afterwards do not
        // reach the host's views.
        final RemoteViews copy = parceled(views);
        // the host applies the views on its own main thread, whatever thread sent them
        onMainThread(() -> {
            super.updateAppWidget(appWidgetId, copy);
            // Counted after the views are applied, so awaitUpdate returning means they are in
            // place.
            UPDATES.computeIfAbsent(appWidgetId, id -> new AtomicInteger()).incrementAndGet();
        });
    }

    private static void onMainThread(Runnable runnable) {
        // On the main thread it runs at once; from any other thread it waits for the next
        // idleMain.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implementation
    @Override
    protected void updateAppWidget(int[] appWidgetIds, RemoteViews views) {
        final RemoteViews copy = parceled(views);
        // This form applies the views but counts no update, so awaitUpdate does not see it.
        onMainThread(() -> super.updateAppWidget(appWidgetIds, copy));
    }
}
