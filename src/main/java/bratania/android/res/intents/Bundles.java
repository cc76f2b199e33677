package bratania.android.res.intents;

import android.os.Bundle;
import android.os.Message;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * The class contains utility convenience methods for using with {@linkplain Bundle}.
 */
public final class Bundles {

    private Bundles() {/**/}// constructor

    /**
     * Clones a {@code Message} extra.
     * <p/>
     * You must use {@link Message#obtain(Message)} to clone a message. You can not call {@code new Message(Message)}.
     * This method will check pass that kind of checking.
     *
     * @param bundle
     *         the bundle.
     * @param key
     *         the key.
     * @return the cloned message, or {@code null} if not found.
     */
    @Nullable
    public static Message cloneMessage(@NonNull Bundle bundle, @NonNull String key) {
        // getParcelable returns null when the key is absent. The returned Message may still be
        // owned by the bundle.
        final Message msg = bundle.getParcelable(key);
        // Message.obtain copies the fields into a pooled instance, so the caller gets its own
        // Message separate from the bundled one.
        return msg != null ? Message.obtain(msg) : null;
    }// cloneMessage()

}
