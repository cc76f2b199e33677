package bratania.android.wls;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * Executes a target intent (activity, broadcast or service) as a command of
 * this wake lock service.
 */
public class IntentExecutorService extends WakeLockService {

    @SuppressWarnings("hiding")
    private static final String CLASSNAME = "bratania.android.wls.IntentExecutorService";

    /**
     * This will contain the "target intent", which will be executed by this
     * service.
     * <p>
     * Type: {@link Intent}
     */
    @Param(type = Param.Type.INPUT, required = true, dataTypes = Intent.class)
    public static final String EXTRA_TARGET_INTENT = CLASSNAME + ".TARGET_INTENT";

    /**
     * Intent type.
     * <p>
     * Type: {@link IntentType}
     */
    @Param(type = Param.Type.INPUT, required = true, dataTypes = IntentType.class)
    public static final String EXTRA_INTENT_TYPE = CLASSNAME + ".INTENT_TYPE";

    /**
     * Execution signature.
     * <p>
     * Type: {@link String}
     */
    @Param(type = Param.Type.INPUT, required = true, dataTypes = String.class)
    public static final String EXTRA_SIGNATURE = CLASSNAME + ".SIGNATURE";

    public static final String ACTION_EXECUTE_INTENT = CLASSNAME + ".EXECUTE_INTENT";

    @SuppressWarnings("hiding")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart of a sticky service, carries no command, so the
        // superclass decides.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        } else if (ACTION_EXECUTE_INTENT.equals(intent.getAction())) {
            // Only this action is handled here; every other action falls through to the
            // superclass.
            executeCommand(new IntentExecutor(intent, flags, startId));
            // Not sticky: if the process is killed, this command is not redelivered.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public enum IntentType {
        ACTIVITY,
        BROADCAST,
        SERVICE;
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Both arguments are required. The signature is stored as its toString(), so a null one
         * throws NullPointerException.
         */
        public IntentBuilder(@NonNull Context context, @NonNull Object signature) {
            super(context, IntentExecutorService.class, ACTION_EXECUTE_INTENT, null);

            setAutoBuildUriForPendingIntent(true);
            setSignature(signature);
        }

        /**
         * Sets the target intent, which will be executed by
         * {@link IntentExecutorService}.
         * 
         * @param target
         *            the target intent.
         * @return this object to work chain.
         */
        @NonNull
        public <T extends IntentBuilder> T setTargetIntent(@NonNull Intent target) {
            getIntent().putExtra(EXTRA_TARGET_INTENT, target);
            // Unchecked cast: the caller picks T, and a T that this builder is not fails with
            // ClassCastException at the call site.
            return (T) this;
        }

        /**
         * Sets intent type.
         * 
         * @param type
         *            the intent type.
         * @return this object to work chain.
         */
        @NonNull
        public <T extends IntentBuilder> T setIntentType(@NonNull IntentType type) {
            getIntent().putExtra(EXTRA_INTENT_TYPE, type);
            return (T) this;
        }

        /**
         * Shortcut for invoking these methods:
         * {@link #setTargetIntent(Intent)} and {@link #setIntentType(IntentType)}.
         * 
         * @param target
         *            the target intent.
         * @param type
         *            the intent type.
         * @return this object to work chain.
         */
        @NonNull
        public <T extends IntentBuilder> T setTargetIntent(@NonNull Intent target,
                @NonNull IntentType type) {
            setTargetIntent(target);
            return setIntentType(type);
        }

        @NonNull
        public final <T extends IntentBuilder> T setSignature(@NonNull Object object) {
            // Only the text form is kept, so objects with equal toString() output give the same
            // signature.
            getIntent().putExtra(EXTRA_SIGNATURE, object.toString());
            return (T) this;
        }
    }

    public class IntentExecutor extends CommandHandler {

        @NonNull
        private final Intent     targetIntent;
        @NonNull
        private final IntentType intentType;

        public IntentExecutor(Intent intent, int flags, int startId) {
            super(intent, flags, startId);

            // Either extra may be absent, in which case the field is null.
            targetIntent = intent.getParcelableExtra(EXTRA_TARGET_INTENT);
            intentType = (IntentType) intent.getSerializableExtra(EXTRA_INTENT_TYPE);
        }

        @Override
        public void run() {
            try {
                // A null type or target throws here. The catch below logs it, and the post pending
                // intents are then not sent.
                switch (intentType) {
                    case ACTIVITY:
                        // Starting an activity from a service context requires a new task.
                        // addFlags changes the target intent itself and returns it.
                        startActivity(targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    case BROADCAST:
                        sendBroadcast(targetIntent);
                        break;
                    case SERVICE:
                        startService(targetIntent);
                        break;
                    default:
                        break;
                }
                // Reached only after the target was dispatched without an exception.
                sendPostPendingIntents();
            } catch (Throwable e) {
                Log.e("WLS::AA65E7A2::12.16.0", e.getMessage(), e);
            }
        }
    }
}
