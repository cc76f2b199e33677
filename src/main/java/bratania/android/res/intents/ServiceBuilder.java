/*
 * Builds intents that target a service, reusing IntentBuilder for extras, flags and categories.
 * Its own methods only forward to the inherited service start and service PendingIntent paths, so
 * they share its wrapped intent and its auto-URI setting.
 */
package bratania.android.res.intents;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

public class ServiceBuilder extends IntentBuilder {

    /**
     * See {@link IntentBuilder#IntentBuilder(Context, Intent) IntentBuilder(Context, Intent)}.
     */
    public ServiceBuilder(@NonNull Context context, @NonNull Intent intent) {
        super(context, intent);
    }/*===== "ServiceBuilder(Context, Intent)" =====*/

    /**
     * Creates a builder with an explicit {@link Intent} for {@code serviceClass}.
     */
    public ServiceBuilder(@NonNull Context context, @NonNull Class<? extends Service> serviceClass) {
        // The explicit component set here becomes the first path segment when Intents.buildUri
        // fills in missing data.
        this(context, new Intent(context, serviceClass));
    }/*===== "ServiceBuilder(Context, Class)" =====*/

    @NonNull
    public PendingIntent buildPendingIntent(int requestCode, int flags) {
        // If auto-URI building is on, the intent's data may be filled in before
        // PendingIntent.getService is called.
        return buildServicePendingIntent(requestCode, flags);
    }/*===== "buildPendingIntent(int, int)" =====*/

    @Nullable
    public ComponentName start() {
        return startService();
    }/*===== "start()" =====*/

    @Nullable
    @Api(level = 26, required = false)
    public ComponentName startForeground() {
        // Below API 26 this falls back to a plain startService.
        return startForegroundService();
    }/*===== "startForeground()" =====*/

}
