package bratania.android.gi3;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * <p>
 * This library provides easy functions to deal with Broadcast Receiver and Intent.
 * </p>
 * 
 */
public final class Gi3
{

    /**
     * The release date, in {@link Calendar} type.
     */
    public static final @NonNull Calendar RELEASE_DATE = new GregorianCalendar(2016, Calendar.JULY, 13);

    /**
     * The library name.
     */
    public static final @NonNull String LIB_NAME = "Gi3";

    /** A comprehensible text, usually use for debugging. */
    public static final @NonNull String TAG = "GI3_E97F0800_" + Gi3.LIB_VERSION_NAME;

    /**
     * The library version name.
     */
    public static final @NonNull String LIB_VERSION_NAME = "1.0.1";

    /**
     * Unique identifier, using UUID.
     * <p>
     * <b>WARNING:</b> <u><i>Do NOT edit</i></u> this!
     * </p>
     */
    public static final @NonNull String UUID = "fe8ac018-d1fa-4683-98c9-02d777cd118b";

    private Gi3()
    {}

    /**
     * For internal broadcasting.
     */
    public static final @NonNull String getInternalBroadcastPermission(@NonNull final Context context)
    {
        return context.getPackageName() + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
    }

    /**
     * Creates, fills up then returns {@link IntentFilter} for actions and/or categories.
     * 
     * <p>
     * Register the filter created by this using
     * {@link #registerReceiver(Context, BroadcastReceiver, IntentFilter)}
     * or {@link #registerReceiver(Context, BroadcastReceiver, IntentFilter, Handler)}. Otherwise, nobody can receive
     * the broadcasts, because they are sent internally.
     * </p>
     * 
     * @param categories
     *            the categories
     * @param actions
     *            the actions
     */
    public static @NonNull IntentFilter newIntentFilter(final @Nullable String[] categories,
                                                        final @NonNull String... actions)
    {
        final IntentFilter intentFilter = new IntentFilter();
        if (categories != null)
            for (final String category : categories)
                intentFilter.addCategory(category);
        for (final String action : actions)
            intentFilter.addAction(action);
        return intentFilter;
    }

    /**
     * Receive broadcast within the app.
     */
    public static @Nullable Intent registerReceiver(final @NonNull Context context,
            final @NonNull BroadcastReceiver receiver, final @NonNull IntentFilter newFilter)
    {
        return Gi3.registerReceiver(context, receiver, newFilter, null);
    }

    /**
     * Receive broadcast within the app.
     */
    public static @Nullable Intent registerReceiver(final @NonNull Context context,
            final @NonNull BroadcastReceiver receiver, final @NonNull IntentFilter newFilter,
            final @Nullable Handler handler)
    {
        return context.registerReceiver(receiver, newFilter, getInternalBroadcastPermission(context), handler);
    }

    /**
     * Sends a broadcast within the app.
     * 
     * @see Context#sendBroadcast(Intent, String)
     */
    public static void sendBroadcast(final @NonNull Context context, final @NonNull Intent intent)
    {
        context.sendBroadcast(intent.setPackage(context.getPackageName()), getInternalBroadcastPermission(context));
    }

    /**
     * Sends a broadcast within the app, to the given user.
     * 
     * @see Context#sendBroadcastAsUser(Intent, UserHandle, String)
     */
    @TargetApi(17)
    @Api(level = 17)
    public static void sendBroadcastAsUser(final @NonNull Context context,
                                           final @NonNull Intent intent,
                                           final @NonNull UserHandle user)
    {
        context.sendBroadcastAsUser(intent.setPackage(context.getPackageName()), user, getInternalBroadcastPermission(context));
    }

    /**
     * Sends an ordered broadcast within the app.
     * 
     * @see Context#sendOrderedBroadcast(Intent, String)
     */
    public static void sendOrderedBroadcast(final @NonNull Context context, final @NonNull Intent intent)
    {
        context.sendOrderedBroadcast(intent.setPackage(context.getPackageName()), getInternalBroadcastPermission(context));
    }

    /**
     * Sends an ordered broadcast within the app.
     * 
     * @see Context#sendOrderedBroadcast(Intent, String, BroadcastReceiver, Handler, int, String, Bundle)
     */
    public static void sendOrderedBroadcast(final @NonNull Context context,
                                            final @NonNull Intent intent,
                                            final @Nullable BroadcastReceiver resultReceiver,
                                            final @Nullable Handler scheduler,
                                            final int initialCode,
                                            final @Nullable String initialData,
                                            final @Nullable Bundle initialExtras)
    {
        context.sendOrderedBroadcast(intent.setPackage(context.getPackageName()), getInternalBroadcastPermission(context),
                resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    /**
     * Sends an ordered broadcast within the app, to the given user.
     * 
     * @see Context#sendOrderedBroadcastAsUser(Intent, UserHandle, String, BroadcastReceiver, Handler, int, String, Bundle)
     */
    @TargetApi(17)
    @Api(level = 17)
    public static void sendOrderedBroadcastAsUser(final @NonNull Context context,
                                                  final @NonNull Intent intent,
                                                  final @NonNull UserHandle user,
                                                  final @Nullable BroadcastReceiver resultReceiver,
                                                  final @Nullable Handler scheduler,
                                                  final int initialCode,
                                                  final @Nullable String initialData,
                                                  final @Nullable Bundle initialExtras)
    {
        context.sendOrderedBroadcastAsUser(intent.setPackage(context.getPackageName()), user,
                getInternalBroadcastPermission(context),
                resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }
}
