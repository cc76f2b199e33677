package bratania.android.res.intents;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Message;
import android.text.TextUtils;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.Arrays;
import java.util.Set;

/**
 * Static helpers only; the private constructor blocks creating instances.
 */
public final class Intents {

    /** @see <a href="https://www.ietf.org/rfc/rfc2368.txt">RFC 2368, "The mailto URL scheme"</a> */
    public static final String SCHEME_MAILTO = "mailto";

    public static final String SCHEME_PACKAGE = "package";

    public static final String SCHEME_TEL = "tel";

    private Intents() {}

    /**
     * Builds a {@link Uri} to identify {@code intent} by:
     * <ul>
     * <li>{@link Intent#getComponent() Component}</li>
     * <li>{@link Intent#getCategories() Categories}</li>
     * <li>{@link Intent#getAction() Action}</li>
     * <li>{@link Intent#getData() Data}</li>
     * <li>{@link Intent#getExtras() Extras}</li>
     * </ul>
     *
     * @param context {@link Context}.
     * @param intent {@link Intent}.
     * @param scheme scheme of the {@link Uri}, such as {@link ContentResolver#SCHEME_CONTENT}.
     * @return just the input {@code intent}.
     */
    @NonNull
    public static Intent buildUri(@NonNull Context context, @NonNull Intent intent,
                                  @Nullable String scheme) {
        // Existing data is kept as the base, so component, categories and action are used only
        // when there is no data yet.
        Uri uri = intent.getData();
        if (uri == null) {
            Uri.Builder uriBuilder = new Uri.Builder()
                    .authority(context.getPackageName());
            // An empty scheme leaves the Uri without a scheme instead of setting an empty one.
            if (!TextUtils.isEmpty(scheme)) uriBuilder.scheme(scheme);

            ComponentName componentName = intent.getComponent();

            if (componentName != null) {
                String className = componentName.getClassName();
                if (!TextUtils.isEmpty(className))
                    uriBuilder.appendPath(className);
            }

            Set<String> categories = intent.getCategories();
            if (categories != null) {
                // Categories come from a set with no fixed order; sorting makes the path stable,
                // so equal intents give equal Uris. For example, categories {B, A} always give
                // path /A/B.
                String[] arr = categories.toArray(new String[categories.size()]);
                Arrays.sort(arr); // This is why we convert to array.

                for (String category : arr) {
                    if (!TextUtils.isEmpty(category))
                        uriBuilder.appendPath(category);
                }
            }

            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) uriBuilder.appendPath(action);

            uri = uriBuilder.build();
        }

        BaseBundle bundle = intent.getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            // Keys are sorted for the same reason, so the query order does not depend on how the
            // Bundle stores them.
            String[] keys = bundle.keySet().toArray(new String[bundle.size()]);
            Arrays.sort(keys);

            Uri.Builder uriBuilder = uri.buildUpon();
            for (String key : keys)
                uriBuilder.appendQueryParameter(key, String.valueOf(bundle.get(key)));

            uri = uriBuilder.build();
        }

        // Overwrites the data. Calling this twice adds the query parameters again, because the Uri
        // from the first call becomes the base.
        intent.setData(uri);
        return intent;
    }/*===== buildUri(Context, Intent, String) =====*/

    /**
     * Clones a {@link Message} from {@code intent}.
     *
     * @param intent {@link Intent} to get the message from. This must not be {@code null}.
     * @param key the key to get {@link Message} from {@code intent}.
     * @return the cloned {@link Message}, or {@code null} if there is no value for {@code key}.
     * @see Message#obtain(Message) Message.obtain(Message)
     */
    @Nullable
    public static Message cloneMessage(@NonNull Intent intent, @NonNull String key) {
        // Returns a copy from Message.obtain, so recycling the copy does not affect the Message
        // stored in the intent.
        Message message = (Message) intent.getParcelableExtra(key);
        if (message != null) return Message.obtain(message);
        return null;
    }/*===== "cloneMessage(Intent, String)" =====*/

    /**
     * Short-hand for calling:
     * <blockquote><code>takePersistableUriPermission(resolver, intent,
     * {@link Intent#FLAG_GRANT_READ_URI_PERMISSION} |
     * {@link Intent#FLAG_GRANT_WRITE_URI_PERMISSION})</code></blockquote>
     *
     * @param resolver the {@link ContentResolver} from which {@link #takePersistableUriPermission(ContentResolver, Intent, int) takePersistableUriPermission(...)} is called.
     * @param intent the {@link Intent} which has the URI's flags and data.
     *
     * @see ContentResolver#takePersistableUriPermission(Uri, int)
     */
    @Api(level = 19)
    public static void takeAllPersistableUriPermissions(@NonNull ContentResolver resolver,
                                                        @NonNull Intent intent) {
        // The mask is ANDed with the intent's own flags, so only permissions actually granted on
        // the intent are requested.
        takePersistableUriPermission(resolver,
                intent,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }/*===== takeAllPersistableUriPermissions(ContentResolver, Intent) =====*/

    /**
     * See {@link #takeAllPersistableUriPermissions(ContentResolver, Intent) takeAllPersistableUriPermissions(ContentResolver, Intent)}.
     */
    @Api(level = 19)
    public static void takeAllPersistableUriPermissions(@NonNull Context context,
                                                        @NonNull Intent intent) {
        takeAllPersistableUriPermissions(context.getContentResolver(), intent);
    }/*===== takeAllPersistableUriPermissions(Context, Intent) =====*/

    /**
     * Executes {@link ContentResolver#takePersistableUriPermission(Uri, int)} with the Uri and flags
     * extracted from {@code intent}.
     *
     * @param resolver the {@link ContentResolver} from which {@link #takePersistableUriPermission(ContentResolver, Intent, int) takePersistableUriPermission(...)} is called.
     * @param intent the {@link Intent} which has the URI's flags and data.
     * @param modeFlags see {@link ContentResolver#takePersistableUriPermission(Uri, int)}.
     *
     * @see ContentResolver#takePersistableUriPermission(Uri, int)
     */
    @Api(level = 19)
    public static void takePersistableUriPermission(@NonNull ContentResolver resolver,
                                                    @NonNull Intent intent,
                                                    int modeFlags) {
        // Intersects the requested modes with the flags the intent carries; a mode not granted on
        // the intent is dropped here, not requested.
        resolver.takePersistableUriPermission(intent.getData(), intent.getFlags() & modeFlags);
    }/*===== takePersistableUriPermission(ContentResolver, Intent, int) =====*/

    /**
     * See {@link #takePersistableUriPermission(ContentResolver, Intent, int) takePersistableUriPermission(ContentResolver, Intent, int)}.
     */
    @Api(level = 19)
    public static void takePersistableUriPermission(@NonNull Context context,
                                                    @NonNull Intent intent,
                                                    int modeFlags) {
        takePersistableUriPermission(context.getContentResolver(), intent, modeFlags);
    }/*===== takePersistableUriPermission(Context, Intent, int) =====*/

}
