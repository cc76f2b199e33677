package bratania.android.jrae;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides some common key store types.
 */
public final class KeyStores
{

    /**
     * Bouncy Castle key store.
     */
    public static final String TYPE_BOUNCY_CASTLE = "BouncyCastle";

    /**
     * BKS KeyStore implementation
     */
    public static final String TYPE_BKS = "BKS";

    /**
     * The PKCS12 KeyStore: PKCS-12 public-key certificate file.
     */
    public static final String TYPE_PKCS12 = "PKCS12";

    /**
     * Implementation of PKCS#12.
     */
    @Deprecated
    public static final String TYPE_BCPKCS12 = "BCPKCS12";

    /**
     * Implementation of Default PKCS#12.
     */
    @Deprecated
    public static final String TYPE_PKCS12_DEF = "PKCS12-DEF";

    /**
     * Android CA store, available since API level 14.
     */
    @Api(level = 14)
    public static final String TYPE_ANDROID_CA_STORE = "AndroidCAStore";

    /**
     * Android key store, available since API level 18.
     */
    @Api(level = 18)
    public static final String TYPE_ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * Stays null until the first call to getSupportedTypes and then holds the shared unmodifiable
     * set.
     */
    private static final AtomicReference<Set<String>> SUPPORTED_TYPES = new AtomicReference<Set<String>>();

    /**
     * Gets key store types that a lot of applications can use effectively. This object is singleton and unmodifiable.
     * It contains {@link KeyStores#TYPE_ANDROID_CA_STORE}, {@link KeyStores#TYPE_ANDROID_KEY_STORE},
     * {@link KeyStores#TYPE_BKS}, {@link KeyStores#TYPE_BOUNCY_CASTLE} and {@link KeyStores#TYPE_PKCS12}.
     * <b>Note:</b> {@link #TYPE_ANDROID_KEY_STORE} is only available since <i>API level 18</i>.
     */
    public static @NonNull Set<String> getSupportedTypes()
    {
        Set<String> ret = SUPPORTED_TYPES.get();
        if (ret != null)
        {
            return ret;
        }

        final Set<String> newValue = new HashSet<String>();
        newValue.add(KeyStores.TYPE_ANDROID_CA_STORE);
        newValue.add(KeyStores.TYPE_ANDROID_KEY_STORE);
        newValue.add(KeyStores.TYPE_BKS);
        newValue.add(KeyStores.TYPE_BOUNCY_CASTLE);
        newValue.add(KeyStores.TYPE_PKCS12);
        ret = Collections.unmodifiableSet(newValue);

        // Threads that pass the null check together may each build a set. Only the first
        // compareAndSet stores its set, and the others return that stored set, so every caller
        // gets one shared instance.
        do
        {
            if (SUPPORTED_TYPES.compareAndSet(null, ret))
                return ret;
        } while ((ret = SUPPORTED_TYPES.get()) == null);
        // Nothing here resets the reference to null, so after a failed compareAndSet the re-read
        // is non-null and the loop exits at once.
        return ret;
    }

    private KeyStores()
    {
    }
}
