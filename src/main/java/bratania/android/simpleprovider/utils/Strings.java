package bratania.android.simpleprovider.utils;

import bratania.android.underdogs.NonNull;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * Joins the parts with one space between them: {@code join("a", '=', 5)} gives {@code "a = 5"}.
     */
    @NonNull
    public static String join(@NonNull Object... parts) {
        return joinWith(' ', parts);
    }

    /**
     * Joins the parts with the separator between them.
     */
    @NonNull
    public static String joinWith(char separator, @NonNull Object... parts) {
        final StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // The separator goes before every part but the first; no parts give "", and a null
            // part prints as "null".
            if (sb.length() > 0) sb.append(separator);
            sb.append(part);
        }
        return sb.toString();
    }
}
