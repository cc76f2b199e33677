package bratania.android.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * This service provides inter-process controlling for
 * {@link android.app.NotificationManager Notification Manager}.<br>
 * <br>
 * To notify or cancel notifications, create an intent with either {@link #ACTION_NOTIFY} or
 * {@link #ACTION_CANCEL},
 * {@link android.content.Intent#putExtra(String, android.os.Parcelable) putExtra()} some necessary
 * information for the action, and call
 * {@link android.content.Context#startService(Intent) startService()}.
 */
public class NotifService extends WakeLockService {

    /**
     * Action to cancel all notifications.
     */
    public static final String ACTION_CANCEL_ALL = NotifService.class.getName() + ".CANCEL_ALL";

    /**
     * The notification ID.
     */
    @Param(dataTypes = int.class, required = true, type = Param.Type.INPUT)
    private static final String EXTRA_ID = NotifService.class.getName() + ".ID";

    /**
     * The notification object.
     */
    @Param(dataTypes = Notification.class, required = true, type = Param.Type.INPUT)
    public static final String EXTRA_NOTIFICATION = NotifService.class.getName() + ".NOTIFICATION";

    /**
     * Notification tag. If {@code null} or empty ({@link android.text.TextUtils#isEmpty(CharSequence)
     * TextUtils#isEmpty()}), {@link android.app.NotificationManager#notify(int, Notification)
     * NotificationManager.notify(int, Notification)}/{@link
     * android.app.NotificationManager#cancel(int)
     * NotificationManager.cancel(int)} will be used; otherwise
     * {@link android.app.NotificationManager#notify(String, int, Notification)
     * NotificationManager.notify(String, int, Notification)}/{@link
     * android.app.NotificationManager#cancel(String, int) NotificationManager.cancel(String,
     * int)} will be used instead.
     */
    @Param(dataTypes = String.class, type = Param.Type.INPUT)
    public static final String EXTRA_TAG = NotifService.class.getName() + ".TAG";

    /**
     * Posts a notification.<br>
     * <br>
     * When calling the {@code notify()} and {@code cancel()} methods in
     * {@link android.app.NotificationManager NotificationManager}, both the
     * {@link #EXTRA_ID ID} and {@link #EXTRA_TAG tag} of the notification are used. If
     * {@link #ACTION_CANCEL} is used with both extras having the same values as of a notification
     * (previously posted), that notification will be cancelled.
     *
     * @see #ACTION_CANCEL
     * @see #ACTION_CANCEL_ALL
     */
    public static final String ACTION_NOTIFY = NotifService.class.getName() + ".NOTIFY";

    /**
     * Cancels a notification with both {@link #EXTRA_ID ID} and {@link #EXTRA_TAG tag}.
     *
     * @see #ACTION_NOTIFY
     * @see #ACTION_CANCEL_ALL
     */
    public static final String ACTION_CANCEL = NotifService.class.getName() + ".CANCEL";

    /**
     * Class name.
     */
    private static final String CLASSNAME = NotifService.class.getName();

    /**
     * Cancels a notification by data of the intent.
     */
    public class Canceller extends CommandHandler {

        /**
         * Class name, used in log messages.
         */
        private final String CLASSNAME = Canceller.class.getName();

        /**
         * Constructor.
         *
         * @param intent  the intent.
         * @param flags   additional data about this request.
         * @param startId a unique integer representing this specific request to start.
         */
        public Canceller(Intent intent, int flags, int startId) {
            // The base handler keeps the intent, flags and start ID used by getIntent() and
            // sendPostPendingIntents().
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                // The action is read again here, so this handler covers both ACTION_CANCEL and
                // ACTION_CANCEL_ALL.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String action = getIntent().getAction();
                if (NotifService.ACTION_CANCEL.equals(action)) {
                    // The tag must match the one used when posting; a null or empty tag cancels
                    // the untagged notification with this ID.
                    String tag = getIntent().getStringExtra(EXTRA_TAG);
                    // A missing ID defaults to 0, which then cancels notification 0.
                    int id = getIntent().getIntExtra(EXTRA_ID, 0);
                    if (TextUtils.isEmpty(tag))
                        notificationManager.cancel(id);
                    else
                        notificationManager.cancel(tag, id);
                } else if (NotifService.ACTION_CANCEL_ALL.equals(action))
                    notificationManager.cancelAll();
                else {
                    // An unknown action returns early, so post pending intents are not sent for
                    // it.
                    Log.e("WLS::AA65E7A2::12.16.0", CLASSNAME + "#run() >> unknown action: " + action);
                    return;
                }

                // Post pending intents are sent only after the notification manager call returns
                // without an exception.
                sendPostPendingIntents();
            } catch (Throwable e) {
                // Any failure, including a missing notification manager, is logged and swallowed
                // so the service keeps handling other commands.
                Log.e("WLS::AA65E7A2::12.16.0", e.getMessage(), e);
            }
        }

    }

    /**
     * Posts a notification by data of the intent.
     */
    public class Notifier extends CommandHandler {

        /**
         * Constructor.
         *
         * @param intent  the intent.
         * @param flags   additional data about this request.
         * @param startId a unique integer representing this specific request to start.
         */
        public Notifier(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                // The notification may be null if the extra is missing; the notify call then
                // throws and the catch below logs it.
                Notification notification = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
                String tag = getIntent().getStringExtra(EXTRA_TAG);
                // A missing ID defaults to 0, so notifications built without setId() all share ID
                // 0 and replace each other.
                int id = getIntent().getIntExtra(EXTRA_ID, 0);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // A null or empty tag selects the untagged overload, matching how Canceller picks
                // its cancel overload.
                if (TextUtils.isEmpty(tag))
                    notificationManager.notify(id, notification);
                else
                    notificationManager.notify(tag, id, notification);

                // Post pending intents are sent only after the notification is posted without an
                // exception.
                sendPostPendingIntents();
            } catch (Throwable e) {
                // Errors are logged instead of thrown so a bad notification does not stop the
                // service.
                Log.e("WLS::AA65E7A2::12.16.0", e.getMessage(), e);
            }
        }

    }

    /**
     * Creates new intent for this service class. These intents needs extras to tell this service
     * class what to do. These methods return this
     * {@link bratania.android.wls.NotifService.IntentBuilder builder} allowing you to change some
     * settings later.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Constructor.
         *
         * @param context operational context.
         * @param action  the action.
         */
        private IntentBuilder(@NonNull Context context, @NonNull String action) {
            // The extra parameter is passed as null, leaving the base builder's default for it.
            super(context, NotifService.class, action, null);
            // A URI is built automatically for pending intents, so intents that differ only in
            // extras are not merged into one PendingIntent.
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * Creates new intent for {@link android.app.NotificationManager#cancelAll() cancelling all
         * notification}.
         *
         * @param context operational context.
         * @return new intent.
         */
        @NonNull
        public static IntentBuilder newAllCanceller(@NonNull Context context) {
            // Takes no ID or tag, since cancelAll() ignores them.
            return new IntentBuilder(context, ACTION_CANCEL_ALL);
        }

        /**
         * Creates new intent for {@link android.app.NotificationManager#cancel(int) cancelling a
         * notification}.
         *
         * @param context operational context.
         * @param id      the notification {@link #EXTRA_ID ID}.
         * @return new intent.
         */
        @NonNull
        public static IntentBuilder newCanceller(@NonNull Context context, int id) {
            // A null tag makes the service call the untagged cancel(int).
            return newCanceller(context, null, id);
        }

        /**
         * Creates new intent for {@link
         * android.app.NotificationManager#cancel(String, int) cancelling a notification}.
         *
         * @param context operational context.
         * @param tag     the notification {@link #EXTRA_TAG tag}.
         * @param id      the notification {@link #EXTRA_ID ID}.
         * @return new intent.
         */
        @NonNull
        public static IntentBuilder newCanceller(@NonNull Context context, @Nullable String tag, int id) {
            // The tag and ID must equal those used when posting, or a different notification, or
            // none, is cancelled.
            return new IntentBuilder(context, ACTION_CANCEL)
                    .setTag(tag)
                    .setId(id);
        }

        /**
         * Creates new intent for {@link android.app.NotificationManager#notify(int, Notification)
         * posting a notification}.
         *
         * @param context      operational context.
         * @param notification the {@link #EXTRA_NOTIFICATION notification object}.
         * @param id           the notification {@link #EXTRA_ID ID}.
         * @return new intent.
         */
        @NonNull
        public static IntentBuilder newNotifier(@NonNull Context context, @NonNull Notification notification,
                                                int id) {
            // A null tag makes the service call the untagged notify(int, Notification).
            return newNotifier(context, notification, null, id);
        }

        /**
         * Creates new intent for {@link
         * android.app.NotificationManager#notify(String, int, Notification) posting a
         * notification}.
         *
         * @param context      operational context.
         * @param notification the {@link #EXTRA_NOTIFICATION notification object}.
         * @param tag          the notification {@link #EXTRA_TAG tag}.
         * @param id           the notification {@link #EXTRA_ID ID}.
         * @return new intent.
         */
        @NonNull
        public static IntentBuilder newNotifier(@NonNull Context context, @NonNull Notification notification,
                                                @Nullable String tag, int id) {
            // The notification, tag and ID are stored as extras so a later canceller with the same
            // tag and ID can remove this notification.
            return new IntentBuilder(context, ACTION_NOTIFY)
                    .setNotif(notification)
                    .setTag(tag)
                    .setId(id);
        }

        /**
         * Sets the {@link #EXTRA_ID notification ID}.
         *
         * @param id the notification {@link #EXTRA_ID ID}.
         * @return this builder.
         */
        @NonNull
        public <T extends IntentBuilder> T setId(int id) {
            // The cast to T is unchecked; the caller chooses T, and a wrong choice fails with
            // ClassCastException at the call site.
            getIntent().putExtra(EXTRA_ID, id);
            return (T) this;
        }

        /**
         * Sets the {@link #EXTRA_NOTIFICATION notification object}.
         *
         * @param notif the notification object.
         * @return this builder.
         */
        @NonNull
        public <T extends IntentBuilder> T setNotif(@NonNull Notification notif) {
            // The notification is put as a Parcelable extra, so it must be parcelable to cross
            // processes.
            getIntent().putExtra(EXTRA_NOTIFICATION, notif);
            return (T) this;
        }

        /**
         * Sets the {@link #EXTRA_TAG notification tag}.
         *
         * @param tag the notification {@link #EXTRA_TAG tag}.
         * @return this builder.
         */
        @NonNull
        public <T extends IntentBuilder> T setTag(@Nullable String tag) {
            // A null tag is stored as a null extra, which the service reads back as null and
            // treats like an empty tag.
            getIntent().putExtra(EXTRA_TAG, tag);
            return (T) this;
        }

    }

    /**
     * A null intent, for example after a restart, is passed to the base class untouched.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();
        if (ACTION_NOTIFY.equals(action)) {
            // Notify and cancel commands are not sticky, so a killed process does not receive them
            // again.
            executeCommand(new Notifier(intent, flags, startId));
            return START_NOT_STICKY;
        }
        if (ACTION_CANCEL.equals(action) || ACTION_CANCEL_ALL.equals(action)) {
            executeCommand(new Canceller(intent, flags, startId));
            return START_NOT_STICKY;
        }
        // Actions this class does not know, such as base class commands, go to WakeLockService.
        return super.onStartCommand(intent, flags, startId);
    }

}
