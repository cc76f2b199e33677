/*
 * Holds the Intent, flags and start id of one service command for Commander subclasses. It offers
 * read-only accessors and a shortcut that sends the intent's post pending intents. The shorter
 * constructors default flags and startId to 0.
 */
package bratania.android.wls;

import android.content.Intent;

import bratania.android.res.intents.IntentBuilder;
import bratania.android.underdogs.NonNull;

public abstract class CommandHandler extends Commander {

    @NonNull
    private final Intent intent;

    private final int flags;
    private final int startId;

    public CommandHandler(@NonNull Intent intent) {
        this(intent, 0);
    }

    public CommandHandler(@NonNull Intent intent, int flags) {
        this(intent, flags, 0);
    }

    public CommandHandler(@NonNull Intent intent, int flags, int startId) {
        this.intent = intent;
        this.flags = flags;
        this.startId = startId;
    }

    public final int getFlags() {
        return flags;
    }

    @NonNull
    public final Intent getIntent() {
        return intent;
    }

    public final int getStartId() {
        return startId;
    }

    /**
     * A shortcut to {@link IntentBuilder#sendPostPendingIntents(Intent)}.
     *
     * @return see {@link IntentBuilder#sendPostPendingIntents(Intent)}.
     * @see IntentBuilder#sendPostPendingIntents(Intent)
     */
    public boolean sendPostPendingIntents() {
        // Acts on the intent given at construction, so it fires the pending intents carried by
        // that command.
        return IntentBuilder.sendPostPendingIntents(getIntent());
    }
}
