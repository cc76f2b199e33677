package bratania.android.res.intents;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bratania.android.underdogs.NonNull;

/**
 * This class is provided for the sake of convenience. You can use it to build an {@linkplain Intent} to broadcast it to
 * a {@linkplain BroadcastReceiver}.
 */
public class BroadcastBuilder extends IntentBuilder {

    /**
     * The constructor.
     *
     * @param context
     *         context.
     * @param intent
     *         an existing intent. The builder will be built upon this.
     */
    public BroadcastBuilder(@NonNull Context context, @NonNull Intent intent) {
        // Delegates to IntentBuilder, which keeps the context and the intent for the methods
        // below.
        super(context, intent);
    }// BroadcastBuilder()

    /**
     * The constructor.
     *
     * @param context
     *         context.
     * @param receiverClass
     *         the destination broadcast receiver.
     */
    public BroadcastBuilder(@NonNull Context context, @NonNull Class<? extends BroadcastReceiver> receiverClass) {
        // The explicit component sends the broadcast only to receiverClass.
        this(context, new Intent(context, receiverClass));
    }// BroadcastBuilder()

    /**
     * Builds a {@link PendingIntent} to broadcast this (hidden) {@linkplain Intent}.
     *
     * @param requestCode
     *         use it to get {@linkplain PendingIntent} later.
     * @param flags
     *         flags for {@link PendingIntent#getBroadcast(Context, int, Intent, int)}.
     * @return the {@linkplain PendingIntent}. It never returns {@code null}.
     * @see IntentBuilder#buildBroadcastPendingIntent(int, int)
     */
    @NonNull
    public PendingIntent buildPendingIntent(int requestCode, int flags) {
        // The same requestCode and flags let the same PendingIntent be looked up or replaced
        // later.
        return buildBroadcastPendingIntent(requestCode, flags);
    }// buildPendingIntent()

}
