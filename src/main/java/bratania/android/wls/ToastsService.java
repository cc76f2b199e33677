package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.StringRes;
import bratania.android.underdogs.UiThread;

/**
 * ToastsService is used for showing Toasts, of course.
 */
public class ToastsService extends Service {

    /**
     * Class name, used as prefix of the action and extras.
     */
    private static final String CLASSNAME = ToastsService.class.getName();

    /**
     * Show toast with the {@link #EXTRA_MESSAGE message extra}.
     */
    public static final String ACTION_SHOW_TOAST = CLASSNAME + ".SHOW_TOAST";

    /**
     * (int) Toast duration. Use {@code 0} for {@link android.widget.Toast#LENGTH_SHORT}, and other
     * values for {@link android.widget.Toast#LENGTH_LONG}.
     */
    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_DURATION = CLASSNAME + ".DURATION";

    /**
     * (String) Toast message, or (int) string resource ID.
     */
    @Param(dataTypes = {CharSequence.class, int.class}, type = Param.Type.INPUT, required = true)
    public static final String EXTRA_MESSAGE = CLASSNAME + ".MESSAGE";

    /**
     * This field is used for method {@link #toast(Context, CharSequence, boolean) toast()} only.
     * <p/>
     * The last shown Toast is cancelled before a new one is shown, so that only one is showing at
     * a time.
     */
    private static Toast toast;

    /**
     * Starts to show <b>long</b> {@link android.widget.Toast Toast} with the given message resource
     * ID.
     *
     * @param context     operational context.
     * @param messageId   the message resource ID.
     */
    public static void startToShowLongToast(@NonNull Context context, @StringRes int messageId) {
        // The service is started with an intent instead of showing the toast directly, so it can
        // be called from a context that is not on the UI thread.
        new IntentBuilder(context)
                .setMessage(messageId)
                .setDuration(Toast.LENGTH_LONG)
                .start();
    }

    /**
     * Starts to show <b>long</b> {@link android.widget.Toast Toast} with the given message.
     *
     * @param context      operational context.
     * @param message      the message.
     */
    public static void startToShowLongToast(@NonNull Context context, @Nullable CharSequence message) {
        new IntentBuilder(context)
                .setMessage(message)
                .setDuration(Toast.LENGTH_LONG)
                .start();
    }

    /**
     * Starts to show <b>short</b> {@link android.widget.Toast Toast} with the given message
     * resource ID.
     *
     * @param context        operational context.
     * @param messageId      the message resource ID.
     */
    public static void startToShowShortToast(@NonNull Context context, @StringRes int messageId) {
        new IntentBuilder(context)
                .setMessage(messageId)
                .setDuration(Toast.LENGTH_SHORT)
                .start();
    }

    /**
     * Starts to show <b>short</b> {@link android.widget.Toast Toast} with the given message.
     *
     * @param context      operational context.
     * @param message      the message.
     */
    public static void startToShowShortToast(@NonNull Context context, @Nullable CharSequence message) {
        new IntentBuilder(context)
                .setMessage(message)
                .setDuration(Toast.LENGTH_SHORT)
                .start();
    }

    /**
     * Shows toast message with string resource.
     *
     * @param context  operational context.
     * @param resId    string resource ID.
     * @param isShort  {@code true} to show a short toast, {@code false} for a long one.
     * @see android.widget.Toast#LENGTH_LONG
     * @see android.widget.Toast#LENGTH_SHORT
     */
    @UiThread
    public static void toast(@NonNull final Context context, @StringRes final int resId, final boolean isShort) {
        // The resource is resolved here with the given context, then shown with the same
        // cancel-and-replace rule.
        toast(context, context.getText(resId), isShort);
    }

    /**
     * Shows toast message, cancelling the previously shown one.
     *
     * @param context  operational context.
     * @param message  the message.
     * @param isShort  {@code true} to show a short toast, {@code false} for a long one.
     * @see android.widget.Toast#LENGTH_LONG
     * @see android.widget.Toast#LENGTH_SHORT
     */
    @UiThread
    public static void toast(@NonNull final Context context, @Nullable final CharSequence message, final boolean isShort) {
        // The previous toast is cancelled first, so only one toast from this class is on screen at
        // a time.
        if (toast != null)
            toast.cancel();
        // ToastsService passes true when the duration extra is LENGTH_SHORT.
        toast = Toast.makeText(context, message, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        // The static field keeps the new toast so the next call can cancel it.
        toast.show();
    }

    /**
     * Shows LONG toast message with string resource.
     *
     * @param context  operational context.
     * @param resId    string resource ID.
     */
    @UiThread
    public static void toastLong(@NonNull final Context context, @StringRes final int resId) {
        toast(context, resId, false);
    }

    /**
     * Shows LONG toast message.
     *
     * @param context  operational context.
     * @param message  the message.
     */
    @UiThread
    public static void toastLong(@NonNull final Context context, @Nullable final CharSequence message) {
        toast(context, message, false);
    }

    /**
     * Shows short toast message with string resource.
     *
     * @param context  operational context.
     * @param resId    string resource ID.
     */
    @UiThread
    public static void toastShort(@NonNull final Context context, @StringRes final int resId) {
        toast(context, resId, true);
    }

    /**
     * Shows short toast message.
     *
     * @param context  operational context.
     * @param message  the message.
     */
    @UiThread
    public static void toastShort(@NonNull final Context context, @Nullable final CharSequence message) {
        toast(context, message, true);
    }

    /**
     * Handles intent, then stops this service.
     *
     * @param intent    the intent parsed to this service object by the OS.
     */
    public void handleCommand(@Nullable Intent intent) {
        // A null intent, for example after a restart, has nothing to show, so the service stops at
        // once.
        if (intent == null) {
            stopSelf();
            return;
        }

        String action = intent.getAction();

        if (ACTION_SHOW_TOAST.equals(action)) {
            // A missing message extra leaves message null, and the toast is shown with empty text.
            CharSequence message = null;
            if (intent.hasExtra(EXTRA_MESSAGE)) {
                // The extra is read as Object because it may hold an Integer resource ID or a
                // CharSequence.
                Object obj = intent.getExtras().get(EXTRA_MESSAGE);
                // An Integer is taken as a string resource ID; anything else is cast to
                // CharSequence and throws ClassCastException if it is not one.
                message = (obj instanceof Integer ? getString((int) obj) : (CharSequence) obj);
            }
            // Only LENGTH_SHORT, also when no duration is given, gives a short toast; any other
            // value, including LENGTH_LONG, gives a long one.
            toast(this, message, intent.getIntExtra(EXTRA_DURATION, Toast.LENGTH_SHORT) == Toast.LENGTH_SHORT);
        }

        // The service stops after every command, even an unknown action, so it never stays
        // running.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; commands arrive only through startService.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // This path serves callers of the old onStart entry point and shares the same handling.
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // Not sticky: a toast command is not redelivered after the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Creates new intent for {@link ToastsService}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Constructor.
         *
         * @param context operational context.
         */
        public IntentBuilder(@NonNull Context context) {
            // The base IntentBuilder is reused here, so this intent is built like a
            // WakeLockService intent, with ToastsService as its target.
            super(context, ToastsService.class, ACTION_SHOW_TOAST, null);
            // The automatic URI keeps pending intents with different messages apart.
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * Sets the Toast duration.
         *
         * @param duration the duration.
         * @return this builder.
         */
        public <T extends IntentBuilder> T setDuration(int duration) {
            //noinspection unchecked
            getIntent().putExtra(EXTRA_DURATION, duration);
            // The cast to T is unchecked; the caller chooses T.
            return (T) this;
        }

        /**
         * Sets the message to show from a string resource.
         *
         * @param resId the string resource ID.
         * @return this builder.
         */
        @NonNull
        public <T extends IntentBuilder> T setMessage(@StringRes int resId) {
            //noinspection unchecked
            if (resId != 0)
                getIntent().putExtra(EXTRA_MESSAGE, resId);
            else
                getIntent().removeExtra(EXTRA_MESSAGE);
            // A resource ID of 0 removes the extra, so no resource lookup happens and the toast
            // has empty text.
            return (T) this;
        }

        /**
         * Sets the message to show.
         *
         * @param message message to show.
         * @return this builder.
         */
        @NonNull
        public <T extends IntentBuilder> T setMessage(@Nullable CharSequence message) {
            //noinspection unchecked
            if (message != null)
                getIntent().putExtra(EXTRA_MESSAGE, message);
            else
                getIntent().removeExtra(EXTRA_MESSAGE);
            // A null message removes the extra rather than storing null, so the service sees no
            // message.
            return (T) this;
        }

    }

}
