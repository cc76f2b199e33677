package bratania.android.jrae;

import bratania.android.underdogs.NonNull;

import java.math.BigInteger;

/**
 * A Base36 encoding utility built on Java's {@link BigInteger}.
 *
 */
public final class Base36
{

    private Base36()
    {
    }

    /**
     * Encodes a byte array into a Base36 string.
     *
     * @param data the byte array to encode
     * @return the Base36-encoded string
     */
    public static @NonNull String toBase36(@NonNull final byte[] data)
    {
        // Empty input maps to an empty string, because BigInteger rejects a zero-length array.
        if (data.length == 0)
            return new String();
        // Bytes are read as signed two's complement, so a high first bit gives a leading '-', and
        // leading zero bytes vanish: {0x00, 0x01} encodes as "1".
        return new BigInteger(data).toString(JrAE.BASE36);
    }

    /**
     * Decodes a Base36 string into a byte array.
     *
     * @param data the Base36 string to decode
     * @return the decoded byte array
     */
    public static @NonNull byte[] toBytes(@NonNull final String data)
    {
        if (data.trim().length() == 0)
            return new byte[0];
        return new BigInteger(data, JrAE.BASE36).toByteArray();
    }
}
