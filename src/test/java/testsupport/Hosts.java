package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import bratania.android.wls.WakeLockService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Plays the host's part in tests: starts the services the app asked for, as the system would, and
 * waits for their work.
 */
public final class Hosts {

    private Hosts() {
    }

    /**
     * Runs every started service until none is left to start; returns how many ran.
     */
    public static int runStartedServices() {
        final Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        // Idles first so main-thread work that starts services runs before the queue is read.
        idleMain();
        // Re-reads the queue after each run, so services started by other services also run and
        // are counted.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++)
            runService(intent);
        return count;
    }

    /**
     * Creates the service the intent names, hands it the intent and waits until it is idle.
     */
    @SuppressWarnings("unchecked")
    public static Service runService(Intent intent) {
        final Class<? extends Service> cls;
        try {
            // The named class must be on the test classpath; otherwise the test fails with an
            // AssertionError.
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        final Service service;
        // IntentService instances go through handleIntent; other services get onStartCommand with
        // flags 0 and start id 1.
        if (IntentService.class.isAssignableFrom(cls)) {
            service = Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create()
                    .handleIntent().get();
        } else {
            service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        }
        // A WakeLockService works off the main thread, so its commands are waited for.
        if (service instanceof WakeLockService) awaitIdle((WakeLockService) service);
        idleMain();
        return service;
    }

    /**
     * Waits until the service runs no command.
     */
    public static void awaitIdle(WakeLockService service) {
        // Twenty-second deadline; throws instead of hanging on a stuck service.
        final long end = System.nanoTime() + 20_000_000_000L;
        while (service.getServiceState() != WakeLockService.SERVICE_STATE_IDLE) {
            if (System.nanoTime() > end) throw new AssertionError("service still working: " + service);
            idleMain();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle delivers results the service posted while it went idle.
        idleMain();
    }

    /**
     * Adds an app widget of the provider as a launcher does: the widget is bound with the
     * provider's info, then the provider is asked to update it. Returns its id.
     */
    public static int addWidget(Class<? extends AppWidgetProvider> provider, int initialLayout) {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int id = widgets.createWidget(provider, initialLayout);
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        info.initialLayout = initialLayout;
        // Stores the info so the manager returns this provider and layout for the id.
        widgets.putWidgetInfo(id, info);
        return id;
    }

    public static android.view.View widgetView(int appWidgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(appWidgetId);
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
