package bratania.android.res.intents;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import bratania.android.res.Res;
import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Wraps one Intent and edits it in place, so every builder call changes the same object that
 * build() and getIntent() return. Chained setters cast this to T unchecked, so a caller choosing
 * the wrong subtype gets a ClassCastException at the assignment.
 */
public class IntentBuilder {

    /**
     * Never read in this class.
     */
    private static final String CLASSNAME = "bratania.android.res.intents.IntentBuilder";

    /** Use preface {@link #isAutoBuildUriForPendingIntent()} */
    private boolean autoBuildUriForPendingIntent = false;

    /** The extra for caller's attachment, which is just a normal caller's value,
     * without any specified meaning. */
    @Param(dataTypes = {
            Byte.class, byte.class, byte[].class,
            Short.class, short.class, short[].class,
            Integer.class, int.class, int[].class,
            Long.class, long.class, long[].class,
            Float.class, float.class, float[].class,
            Double.class, double.class, double[].class,
            Character.class, char[].class,
            String.class, String[].class,
            CharSequence.class, CharSequence[].class,
            Boolean.class, boolean[].class,
            Serializable.class, Bundle.class,
            Parcelable.class, Parcelable[].class
    }, type = Param.Type.IN_OUT)
    public static final String EXTRA_CALLER_ATTACHMENT = IntentBuilder.class.getName() + ".CALLER_ATTACHMENT";

    /**
     * An array list of {@link Messenger Messengers} to notify.
     */
    @Param(dataTypes = ArrayList.class, itemDataTypes = Messenger.class, type = Param.Type.INPUT)
    public static final String EXTRA_MESSENGERS = IntentBuilder.class.getName() + ".MESSENGERS";

    /**
     * An array list of {@link PendingIntent PendingIntents} to send, usually after the job is done.
     */
    @Param(dataTypes = ArrayList.class, itemDataTypes = PendingIntent.class, type = Param.Type.INPUT)
    public static final String EXTRA_POST_PENDING_INTENTS = IntentBuilder.class.getName() + ".POST_PENDING_INTENTS";

    @NonNull
    private final Context context;
    @NonNull
    private final Intent   intent;

    /**
     * Starts from an empty Intent with no action, data or component; callers must set a target
     * before starting or building a PendingIntent.
     */
    public IntentBuilder(@NonNull Context context) {
        this(context, new Intent());
    }

    /**
     * Keeps the caller's Intent itself, so changes made through the builder show up in that Intent
     * too.
     */
    public IntentBuilder(@NonNull Context context, @NonNull Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Adds {@link #EXTRA_MESSENGERS}.
     *
     * @param messengers the {@link Messenger} to add.
     */
    public static void addMessengers(@NonNull Intent intent, @NonNull Messenger... messengers) {
        // The stored list may be null when the extra is absent, so an empty list is used instead.
        ArrayList<Messenger> messengerList = getMessengers(intent);
        if (messengerList == null) messengerList = new ArrayList<Messenger>();

        // Passing through a HashSet drops duplicates, so adding the same Messenger twice keeps one
        // copy. It also loses the previous order, so the stored list has no guaranteed order after
        // this call.
        Set<Messenger> messengerSet = new HashSet<Messenger>(messengerList);
        Collections.addAll(messengerSet, messengers);

        // A new list is written back in all cases, replacing any earlier list under the same key.
        intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, new ArrayList<Messenger>(messengerSet));
    }/*===== "addMessengers(@NonNull Intent, Messenger...)" =====*/

    /**
     * Adds {@link #EXTRA_POST_PENDING_INTENTS}.
     *
     * @param pendingIntents the pending intents to add.
     */
    public static void addPostPendingIntents(@NonNull Intent intent,
                                             @NonNull PendingIntent... pendingIntents) {
        // Unlike messengers, pending intents keep insertion order and duplicates; adding one twice
        // means it is sent twice.
        ArrayList<PendingIntent> postPendingIntents = getPostPendingIntents(intent);
        if (postPendingIntents == null) postPendingIntents = new ArrayList<PendingIntent>();

        // Appends to the list read from the extras and writes it back, so the stored list ends in
        // the given order.
        Collections.addAll(postPendingIntents, pendingIntents);

        intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, postPendingIntents);
    }/*===== "addPostPendingIntents(Intent, PendingIntent...)" =====*/

    /**
     * Clears {@link #EXTRA_MESSENGERS}.
     */
    public static void clearMessengers(@NonNull Intent intent) {
        intent.removeExtra(EXTRA_MESSENGERS);
    }/*===== "clearMessengers(Intent)" =====*/

    /**
     * Clears {@link #EXTRA_POST_PENDING_INTENTS}.
     */
    public static void clearPostPendingIntents(@NonNull Intent intent) {
        intent.removeExtra(EXTRA_POST_PENDING_INTENTS);
    }/*===== "clearPostPendingIntents(Intent)" =====*/

    /**
     * Gets {@link #EXTRA_MESSENGERS} from the input {@code intent}, or {@code null}
     * if it doesn't exist.
     */
    @Nullable
    public static ArrayList<Messenger> getMessengers(@NonNull Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_MESSENGERS);
    }/*===== "getMessengers(Intent)" =====*/

    /**
     * Gets {@link #EXTRA_POST_PENDING_INTENTS} from the input {@code intent},
     * or {@code null} if it doesn't exist.
     */
    @Nullable
    public static ArrayList<PendingIntent> getPostPendingIntents(@NonNull Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
    }/*===== "getPostPendingIntents(Intent)" =====*/

    /**
     * Removes specified {@link Messenger Messengers} from {@link #EXTRA_MESSENGERS}.
     *
     * @param messengers the {@link Messenger} to remove.
     */
    public static void removeMessengers(@NonNull Intent intent, @NonNull Messenger... messengers) {
        // Leaves the intent untouched when nothing is stored, so no empty extra is ever created
        // here.
        ArrayList<Messenger> messengersList = getMessengers(intent);
        if (messengersList == null || messengersList.isEmpty()) return;

        // ArrayList.remove drops only the first match per argument, which is enough because
        // addMessengers keeps no duplicates.
        for (Messenger e : messengers) messengersList.remove(e);
        intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, messengersList);
    }/*===== "removeMessengers(Intent, Messenger...)" =====*/

    /**
     * Removes specified {@link PendingIntent PendingIntents} from {@link #EXTRA_POST_PENDING_INTENTS}.
     *
     * @param pendingIntents the pending intents to remove.
     */
    public static void removePostPendingIntents(@NonNull Intent intent, @NonNull PendingIntent... pendingIntents) {
        ArrayList<PendingIntent> postPendingIntents = getPostPendingIntents(intent);

        // Returns early without writing, so an absent extra stays absent.
        if (postPendingIntents == null || postPendingIntents.isEmpty()) return;// Nothing to remove

        for (PendingIntent pendingIntent : pendingIntents) {
            // Removes one occurrence per argument; a pending intent added twice needs to be passed
            // twice to remove both.
            postPendingIntents.remove(pendingIntent);
        }
        intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, postPendingIntents);
    }/*===== "removePostPendingIntents(Intent, PendingIntent...)" =====*/

    /**
     * Sends all {@link PendingIntent PendingIntents} which are stored in
     * {@link #EXTRA_POST_PENDING_INTENTS}, by calling {@link PendingIntent#send()}.
     * Errors are ignored (but still logged to ADB).
     *
     * @return {@code true} if all the pending intents are sent successfully,
     * {@code false} otherwise (also when there are no pending intents).
     */
    public static boolean sendPostPendingIntents(@NonNull Intent intent) {
        return sendPostPendingIntents(intent, true);
    }/*===== "sendPostPendingIntents(Intent)" =====*/

    /**
     * Sends all {@link PendingIntent PendingIntents} which are stored in
     * {@link #EXTRA_POST_PENDING_INTENTS}, by calling {@link PendingIntent#send()}.
     *
     * @param ignoreErrors when there is an error when sending the pending intent,
     *                     this will ignore it (but still log to ADB) when sending others.
     * @return {@code true} if all the pending intents are sent successfully,
     * {@code false} otherwise (also when there are no pending intents).
     * @throws RuntimeException if {@code ignoreErrors} is {@code false} and there is an error
     * when sending the pending intent.
     */
    public static boolean sendPostPendingIntents(@NonNull Intent intent, boolean ignoreErrors) {
        ArrayList<PendingIntent> postPendingIntents = getPostPendingIntents(intent);
        // An empty or missing list returns false, the same result as a failure, so callers cannot
        // tell "nothing to send" from "some failed".
        if (postPendingIntents == null || postPendingIntents.isEmpty()) return false;

        int errors = 0;
        // Sends in list order. With ignoreErrors off, the first failure stops the loop, so intents
        // before it are sent and later ones are not.
        for (PendingIntent e : postPendingIntents) {
            try {
                e.send();
            } catch (Throwable t) {
                if (ignoreErrors) {
                    Log.e(Res.TAG, t.getMessage(), t);
                    ++errors;
                } else throw new RuntimeException(t);
            }
        }

        // True only if at least one intent was sent and none failed.
        return errors == 0;
    }/*===== "sendPostPendingIntents(Intent, boolean)" =====*/

    /**
     * @see Intent#addCategory(String)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T addCategories(@NonNull String... categories) {
        for (String s : categories) intent.addCategory(s);

        return (T) this;
    }/*===== addCategories(String...) =====*/

    /**
     * @see Intent#addFlags(int)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T addFlags(int flags) {
        intent.addFlags(flags);

        return (T) this;
    }/*===== addFlags(int) =====*/

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T addMessengers(@NonNull Messenger... messengers) {
        addMessengers(intent, messengers);

        return (T) this;
    }/*===== "addMessengers(Messenger...)" =====*/

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T addPostPendingIntents(@NonNull PendingIntent... pendingIntents) {
        addPostPendingIntents(intent, pendingIntents);

        return (T) this;
    }/*===== "addPostPendingIntents(PendingIntent...)" =====*/

    @NonNull
    public Intent build() {
        return intent;
    }/*===== "build()" =====*/

    @NonNull
    public PendingIntent buildActivityPendingIntent(int requestCode, int flags) {
        return buildActivityPendingIntent(requestCode, flags, null);
    }/*===== "buildActivityPendingIntent(int, int)" =====*/

    /**
     * The option Bundle is marked as not required and may be null.
     */
    @NonNull
    public PendingIntent buildActivityPendingIntent(int requestCode, int flags,
                                                    @Api(level = 16, required = false) @Nullable Bundle option) {
        // Must run before build() so that the rebuilt data Uri is part of the PendingIntent. This
        // changes the wrapped Intent's data for later use too.
        if (isAutoBuildUriForPendingIntent()) Intents.buildUri(context, intent, "res");

        return PendingIntent.getActivity(context, requestCode, build(), flags, option);
    }/*===== "buildActivityPendingIntent(int, int, Bundle)" =====*/

    @NonNull
    public PendingIntent buildBroadcastPendingIntent(int requestCode, int flags) {
        // Same order as for activities: the Uri is set before build().
        if (isAutoBuildUriForPendingIntent()) Intents.buildUri(context, intent, "res");

        return PendingIntent.getBroadcast(context, requestCode, build(), flags);
    }/*===== "buildBroadcastPendingIntent(int, int)" =====*/

    @NonNull
    public PendingIntent buildServicePendingIntent(int requestCode, int flags) {
        // Same order as for activities: the Uri is set before build().
        if (isAutoBuildUriForPendingIntent()) Intents.buildUri(context, intent, "res");

        return PendingIntent.getService(context, requestCode, build(), flags);
    }/*===== "buildServicePendingIntent(int, int)" =====*/

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T clearMessengers() {
        clearMessengers(intent);

        return (T) this;
    }/*===== "clearMessengers()" =====*/

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T clearPostPendingIntents() {
        clearPostPendingIntents(intent);

        return (T) this;
    }/*===== "clearPostPendingIntents()" =====*/

    /**
     * Clones a {@link Message} from {@code intent}.
     *
     * @param key the key to get {@link Message} from {@code intent}.
     * @return the cloned {@link Message}, or {@code null} if there is no value for {@code key}.
     * @see Message#obtain(Message) Message.obtain(Message)
     */
    @Nullable
    public Message cloneMessage(@NonNull String key) {
        return Intents.cloneMessage(intent, key);
    }/*===== "cloneMessage(String)" =====*/

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public Intent getIntent() {
        return intent;
    }

    /**
     * Final so that subclasses cannot change how the build methods decide whether to rebuild the
     * Uri.
     */
    public final boolean isAutoBuildUriForPendingIntent() {
        return autoBuildUriForPendingIntent;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T removeCategories(@NonNull String... categories) {
        for (String s : categories) intent.removeCategory(s);

        return (T) this;
    }/*===== "removeCategories(String...)" =====*/

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T removeMessengers(@NonNull Messenger... messengers) {
        removeMessengers(intent, messengers);

        return (T) this;
    }/*===== "removeMessengers(Messenger...)" =====*/

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T removePostPendingIntents(@NonNull PendingIntent... pendingIntents) {
        removePostPendingIntents(intent, pendingIntents);

        return (T) this;
    }/*===== "removePostPendingIntents(PendingIntent...)" =====*/

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T setAction(@Nullable String action) {
        intent.setAction(action);

        return (T) this;
    }/*=== "setAction(String)" =====*/

    /**
     * Set whether or not {@link Intents#buildUri(Context, Intent, String)} will be automatically called
     * by calling function {@link #buildActivityPendingIntent(int, int) buildActivityPendingIntent(...)},
     * {@link #buildBroadcastPendingIntent(int, int) buildBroadcastPendingIntent(...)},
     * {@link #buildServicePendingIntent(int, int) buildServicePendingIntent(...)} and
     * {@link ServiceBuilder#buildPendingIntent(int, int)}.
     *
     * @param autoBuildUriForPendingIntent {@code true} if you want the {@link Intent} built via
     *                                     these methods to be identifiable. {@code false}
     *                                     otherwise. Default is {@code false}.
     */
    public final void setAutoBuildUriForPendingIntent(boolean autoBuildUriForPendingIntent) {
        this.autoBuildUriForPendingIntent = autoBuildUriForPendingIntent;
    }/*===== "setAutoBuildUriForPendingIntent(boolean)" =====*/

    /**
     * Sets the {@link #EXTRA_CALLER_ATTACHMENT caller's attachment}.
     *
     * @param callerAttachment a normal value that caller drops to the {@link Intent}
     *         without any specified meaning.
     * @param <T> generic type.
     * @return this {@code IntentBuilder}.
     * @throws IllegalArgumentException if the class of {@code callerAttachment} is not supported.
     *         See {@link #EXTRA_CALLER_ATTACHMENT} for details.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T setCallerAttachment(Object callerAttachment) {
        // Order matters: the specific types are checked before Serializable and Parcelable. String
        // and the arrays are also Serializable, so moving Serializable higher would store them as
        // Serializable instead of their typed extras. Bundle is checked before Parcelable for the
        // same reason. A null value matches nothing and throws IllegalArgumentException.
        if (callerAttachment instanceof Character) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (char) (Character) callerAttachment);
        else if (callerAttachment instanceof char[]) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (char[]) callerAttachment);
        else if (callerAttachment instanceof String) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (String) callerAttachment);
        else if (callerAttachment instanceof String[]) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (String[]) callerAttachment);
        else if (callerAttachment instanceof CharSequence) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (CharSequence) callerAttachment);
        else if (callerAttachment instanceof CharSequence[]) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (CharSequence[]) callerAttachment);
        else if (callerAttachment instanceof Boolean) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (boolean) (Boolean) callerAttachment);
        else if (callerAttachment instanceof boolean[]) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (boolean[]) callerAttachment);
        else if (callerAttachment instanceof Byte) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (byte) (Byte) callerAttachment);
        else if (callerAttachment instanceof byte[]) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (byte[]) callerAttachment);
        else if (callerAttachment instanceof Short) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (short) (Short) callerAttachment);
        else if (callerAttachment instanceof short[]) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (short[]) callerAttachment);
        else if (callerAttachment instanceof Integer) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (int) (Integer) callerAttachment);
        else if (callerAttachment instanceof int[]) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (int[]) callerAttachment);
        else if (callerAttachment instanceof Long) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (long) (Long) callerAttachment);
        else if (callerAttachment instanceof long[]) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (long[]) callerAttachment);
        else if (callerAttachment instanceof Float) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (float) (Float) callerAttachment);
        else if (callerAttachment instanceof float[]) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (float[]) callerAttachment);
        else if (callerAttachment instanceof Double) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (double) (Double) callerAttachment);
        else if (callerAttachment instanceof double[]) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (double[]) callerAttachment);
        else if (callerAttachment instanceof Parcelable[]) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (Parcelable[]) callerAttachment);
        else if (callerAttachment instanceof Serializable) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (Serializable) callerAttachment);
        else if (callerAttachment instanceof Bundle) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (Bundle) callerAttachment);
        else if (callerAttachment instanceof Parcelable) intent.putExtra(EXTRA_CALLER_ATTACHMENT,
                (Parcelable) callerAttachment);
        else throw new IllegalArgumentException("Unsupported attachment: " + callerAttachment);

        return (T) this;
    }/*===== "setCallerAttachment(Object)" =====*/

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends IntentBuilder> T setData(@Nullable Uri data) {
        intent.setData(data);

        return (T) this;
    }/*===== "setData(Uri)" =====*/

    /**
     * Starts the activity with the wrapped Intent; a non-Activity context may need
     * FLAG_ACTIVITY_NEW_TASK added first.
     */
    public void startActivity() {
        context.startActivity(build());
    }/*===== "startActivity()" =====*/

    @Nullable
    @Api(level = 26, required = false)
    public ComponentName startForegroundService() {
        Intent intent = build();
        // On API 26 and later the platform needs startForegroundService for background starts.
        // Below 26 this falls back to a plain start.
        if (Build.VERSION.SDK_INT >= 26) return context.startForegroundService(intent);
        else return context.startService(intent);
    }/*===== "startForegroundService()" =====*/

    @Nullable
    public ComponentName startService() {
        return context.startService(build());
    }/*===== "startService()" =====*/

}
