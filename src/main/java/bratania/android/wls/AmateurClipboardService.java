/*
 * Copies clip data, a URI or plain text onto the system clipboard when started with a copy intent.
 * Callers fill the Intent through IntentBuilder, and each of its setters puts its extra, or
 * removes it when given null so a reused builder holds no stale value. onStartCommand hands copy
 * intents to a ClipboardSetter posted to the UI thread, which picks one source and then sends the
 * intent's post pending intents. Null intents and other actions fall through to WakeLockService.
 */
package bratania.android.wls;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * A service that places data onto the clipboard.
 */
public class AmateurClipboardService extends WakeLockService
{

    private static final String CLASSNAME = AmateurClipboardService.class.getName();

    // Action and extra keys
    public static final String ACTION_COPY_TO_CLIPBOARD = CLASSNAME + ".COPY_TO_CLIPBOARD";

    @Param(dataTypes = CharSequence.class, type = Param.Type.INPUT)
    public static final String EXTRA_LABEL = CLASSNAME + ".LABEL";
    @Param(dataTypes = CharSequence.class, type = Param.Type.INPUT)
    public static final String EXTRA_TEXT = CLASSNAME + ".TEXT";

    @Param(dataTypes = {android.content.ClipData.class}, type = Param.Type.INPUT)
    public static final String EXTRA_CLIP_DATA = CLASSNAME + ".CLIP_DATA";

    @Param(dataTypes = {android.net.Uri.class}, type = Param.Type.INPUT)
    public static final String EXTRA_URI = CLASSNAME + ".URI";

    // END Action and extra keys

    /**
     * Intent builder for {@link AmateurClipboardService}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder
    {

        public IntentBuilder(@NonNull final Context context)
        {
            super(context, AmateurClipboardService.class, ACTION_COPY_TO_CLIPBOARD, null);
            setAutoBuildUriForPendingIntent(true);
        }

        @TargetApi(11)
        @NonNull
        public <T extends IntentBuilder> T setClipData(@Nullable final ClipData clip)
        {
            if (clip != null)
                getIntent().putExtra(EXTRA_CLIP_DATA, clip);
            else
                getIntent().removeExtra(EXTRA_CLIP_DATA);
            // The unchecked cast lets a subclass builder keep chaining its own setters; the
            // caller's target type must match the real builder class.
            return (T)this;
        }

        @NonNull
        public <T extends IntentBuilder> T setLabel(@Nullable CharSequence label)
        {
            if (label != null)
                getIntent().putExtra(EXTRA_LABEL, label);
            else
                getIntent().removeExtra(EXTRA_LABEL);
            return (T)this;
        }

        @NonNull
        public <T extends IntentBuilder> T setText(@Nullable CharSequence text)
        {
            if (text != null)
                getIntent().putExtra(EXTRA_TEXT, text);
            else
                getIntent().removeExtra(EXTRA_TEXT);
            return (T)this;
        }

        @NonNull
        public <T extends IntentBuilder> T setUri(@Nullable Uri uri)
        {
            if (uri != null)
                getIntent().putExtra(EXTRA_URI, uri);
            else
                getIntent().removeExtra(EXTRA_URI);
            return (T)this;
        }

    }

    public class ClipboardSetter implements Runnable
    {

        @NonNull
        private final Intent intent;

        public ClipboardSetter(Intent intent)
        {
            this.intent = intent;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void run()
        {
            ClipboardManager manager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

            // Sources are tried in a fixed order (clip data, then URI, then text), and only the
            // first one present is used. For example, an intent carrying both EXTRA_URI and
            // EXTRA_TEXT copies only the URI. EXTRA_LABEL applies to the URI and text cases, and
            // reads as null if unset.
            if (intent.hasExtra(EXTRA_CLIP_DATA))
            {
                manager.setPrimaryClip((ClipData)intent.getParcelableExtra(EXTRA_CLIP_DATA));
            }
            else if (intent.hasExtra(EXTRA_URI))
            {
                manager.setPrimaryClip(ClipData
                                               .newUri(getContentResolver(),
                                                       intent.getCharSequenceExtra(EXTRA_LABEL),
                                                       (Uri)intent.getParcelableExtra(EXTRA_URI)));
            }
            else if (intent.hasExtra(EXTRA_TEXT))
            {
                manager.setPrimaryClip(ClipData
                                               .newPlainText(intent.getCharSequenceExtra(EXTRA_LABEL),
                                                             intent.getCharSequenceExtra(EXTRA_TEXT)));
            }

            // This runs even when no source extra was set, so callers are notified although the
            // clipboard was left unchanged.
            sendPostPendingIntents(intent);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent has no action to test, so it goes straight to the superclass.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        // Copy requests are handed to the UI thread rather than done here. Every other action
        // returns the superclass result.
        if (ACTION_COPY_TO_CLIPBOARD.equals(intent.getAction()))
            postToUiThread(new ClipboardSetter(intent));
        else
            return super.onStartCommand(intent, flags, startId);
        // Only copy requests reach this return, so the system will not restart the service to
        // redeliver one.
        return START_NOT_STICKY;
    }

}
