package bratania.android.geohash12;

import bratania.android.underdogs.NonNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Encode and decode Geohash of 12 characters length. See
 * <a href="http://en.wikipedia.org/wiki/Geohash" target="_blank">http://en.wikipedia.org/wiki/Geohash</a>
 * for more information about Geohash.
 * <p/>
 * <p>For this library, decoding will execute quicker if you use
 * <a href="http://en.wikipedia.org/wiki/Integer_(computer_science)" target="_blank">integer</a>
 * value instead of
 * <a href="http://en.wikipedia.org/wiki/String_(computer_science)" target="_blank">String</a>
 * value. While in encoding process, String builder will be used and should cause a slight overhead
 * in your application.</p>
 */
public final class Geohash12 {

    public static final double MIN_LATITUDE = -90d;

    public static final double MAX_LATITUDE = -MIN_LATITUDE;

    public static final double MIN_LONGITUDE = -180d;

    public static final double MAX_LONGITUDE = -MIN_LONGITUDE;

    /**
     * The length of Geohash string value. Note that this library does not support to encode
     * strings with different length. Only the length of 12 characters is supported.
     */
    public static final int GEOHASH_LEN = 12;

    /**
     * The number of bits needed to store an encoded Geohash string value.
     */
    public static final int GEOHASH_BITS = 5 * GEOHASH_LEN;

    /**
     * The index of the last bit in a Geohash bit set.
     */
    public static final int GEOHASH_BITS_HI = GEOHASH_BITS - 1;

    /**
     * Number of bits of a Geohash character (base-32).
     */
    public static final int GEOBYTE_SIZE = 5;

    /**
     * The maximum number that can be encoded from an integer value. The value is equal to {@code
     * 2^GEOHASH_BITS - 1}.
     */
    public static final long MAX_INT_GEOHASH = (1l << GEOHASH_BITS) - 1l;

    /**
     * The name of the library.
     */
    @NonNull
    public static final String LIB_NAME = "Geohash12";

    /**
     * The version of the library. See <a href="http://semver.org" target="_blank">Semantic
     * Versioning</a> for more information.
     */
    @NonNull
    public static final String LIB_VERSION_NAME = "4.1.0";

    /**
     * Tag of the library.
     */
    @NonNull
    public static final String TAG = "GH12_9DB4F976_" + LIB_VERSION_NAME;

    /**
     * Unique ID of the library.
     */
    @NonNull
    public static final String UUID = "bc9e0bb5-4d58-4543-98c9-bb3defd351e4";

    /**
     * Release date of the library.
     */
    @NonNull
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2017, Calendar.DECEMBER, 3);

    /**
     * An array that contains valid letters for Geohash strings. Valid letters are digits 0 to 9,
     * and lowercase letters from
     * {@code 'b'} to {@code 'z'} excluding letters {@code 'a'},
     * {@code 'i'}, {@code 'l'} and {@code 'o'}.
     */
    public static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private Geohash12() {
    }

    /**
     * Converts an integer to a latitude and a longitude.
     * <p/>
     * <p>The latitude is at index {@code 0} and the longitude is at index {@code 1}.</p>
     *
     * @param code the encoded integer.
     * @return the latitude and the longitude.
     * @see #decode(String)
     */
    public static double[] decode(long code) {
        return decodeBits(decodeToBits(code));
    }

    /**
     * Converts a Geohash string to a pair of latitude and longitude.
     * <p/>
     * <p>The latitude is at index {@code 0} and the longitude is at index {@code 1}.</p>
     *
     * @param code the Geohash string.
     * @return the latitude and the longitude.
     */
    public static double[] decode(@NonNull String code) {
        return decodeBits(decodeToBits(code));
    }

    /**
     * Decodes a bit set to geo values in arrays. The first element is the latitude, and the other
     * is longitude.
     *
     * @param bits the bit set.
     * @return the latitude and the longitude.
     */
    public static double[] decodeBits(@NonNull final byte[] bits) {
        final double[] retVal = new double[2];
        double[][] range = {
                {MIN_LATITUDE, MAX_LATITUDE},
                {MIN_LONGITUDE, MAX_LONGITUDE},
        };
        double mid = 0;
        for (int i = 0; i < 2; i++) {
            // Longitude bits are at even indices, latitude bits at odd ones.
            for (int j = i ^ 1; j < bits.length; j += 2) {
                // The range is halved once per bit: 1 keeps the upper half and 0 keeps the lower.
                // Each value is the centre of the final cell.
                mid = (range[i][0] + range[i][1]) / 2;
                if (bits[j] == 1) range[i][0] = mid;
                else range[i][1] = mid;
            }

            // With 30 bits per axis, the latitude cell is 180/2^30 degrees wide.
            retVal[i] = (range[i][0] + range[i][1]) / 2;
        } /* for (int i=0; ... */
        return retVal;
    }

    /**
     * Decodes to a bit set using integer value.
     *
     * @param code the encoded integer.
     * @return the bit set associated with the integer.
     */
    public static byte[] decodeToBits(final long code) {
        byte[] bits = new byte[GEOHASH_BITS];

        // Codes above 2^60-1 decode as all ones, which is the same as "zzzzzzzzzzzz".
        if (code > MAX_INT_GEOHASH) {
            /* This longitude and latitude are the same with the string
               "zzzzzzzzzzzz", so we do the same thing with the decodeToBits. */
            Arrays.fill(bits, (byte) 1);
            return bits;
        }

        long temp = code;
        int i = GEOHASH_BITS_HI;
        // Bits are written from the last index backwards, so the most significant bit lands at
        // index 0. A code of 0 or less leaves every bit 0. For example, code 5 sets indices 57 and
        // 59.
        while (temp > 0) {
            bits[i--] = (byte) (temp % 2);
            temp >>= 1;
        }
        return bits;
    }

    /**
     * Decodes to a bit set using Geohash string.
     *
     * @param code the Geohash string.
     * @return the bit set associated with the Geohash string.
     */
    public static byte[] decodeToBits(@NonNull String code) {
        final int len = code.length();
        // The length is not checked, so a string of n characters yields 5n bits. decodeBits still
        // works on any length, with less precision for shorter strings.
        byte[] bits = new byte[len * GEOBYTE_SIZE];
        for (int i = 0, c; i < len; i++) {
            c = BASE32.indexOf(code.charAt(i));
            // Each character's 5 bits are written with the most significant bit first. For
            // example, 'q' is index 22 = 10110b.
            for (int j = GEOBYTE_SIZE; j-- > 0; c >>= 1)
                bits[i * GEOBYTE_SIZE + j] = (byte) (c%2);
        }

        return bits;
    }

    /**
     * Encodes a pair of latitude and longitude to a Geohash string.
     * <p/>
     * <p>You can use {@link #encodeInt(double, double)} method to get the value as an
     * integer.</p>
     *
     * @param latitude  the latitude value to encode.
     * @param longitude the longitude value to encode.
     * @return the Geohash string.
     */
    public static String encode(double latitude, double longitude) {
        final byte[] bits = new byte[GEOHASH_BITS];
        encodeInt(latitude, longitude, bits);

        final StringBuilder retVal = new StringBuilder();
        int c;
        for (int i = 0, j; i < GEOHASH_LEN; i++) {
            c = 0;
            for (j = 0; j < GEOBYTE_SIZE; j++) {
                // Each group of 5 bits, most significant first, is one BASE32 index. For example,
                // bits 1,0,1,1,0 give 22, which is 'q'.
                if (bits[i * GEOBYTE_SIZE + j] != 0)
                    c += bits[i * GEOBYTE_SIZE + j]*(1l << (GEOBYTE_SIZE - j - 1));
            }

            retVal.append(BASE32.charAt(c));
        }

        return retVal.toString();
    }

    /**
     * Encodes a pair of latitude and longitude to an integer value.
     *
     * @param latitude  the latitude value to encode.
     * @param longitude the longitude value to encode.
     * @return the encoded integer
     */
    public static long encodeInt(double latitude, double longitude) {
        return encodeInt(latitude, longitude, null);
    }

    /**
     * Encodes a pair of latitude and longitude to an integer value.
     * <p/>
     * <p>This method allows you to convert to bits along with encoding.</p>
     *
     * @param latitude  the latitude value to encode.
     * @param longitude the longitude value to encode.
     * @param bits      (optional) the array that stores generated values, each is 0 or 1 per
     *                  position. Note: this array must have exactly {@link #GEOHASH_BITS} members.
     * @return the encoded integer
     */
    public static long encodeInt(double latitude, double longitude, byte[] bits) {
        // Longitude comes first, because Geohash interleaving starts with a longitude bit at index
        // 0.
        double[][] range = {
                {MIN_LONGITUDE, MAX_LONGITUDE},
                {MIN_LATITUDE, MAX_LATITUDE},
        };
        double[] val = {longitude, latitude};

        // A bits array of any other length is ignored without error, and only the integer is
        // returned.
        boolean mapResult = bits != null && bits.length == GEOHASH_BITS;

        long retVal = 0l;
        double mid = 0d;
        for (int i = 0, j = 0; i < GEOHASH_BITS / 2; i++) {
            for (int k = 0; k < 2; k++, j ^= 1) {
                mid = (range[j][0] + range[j][1]) / 2;

                // A value exactly on the midpoint goes to the lower half, so longitude 0 gives a
                // first bit of 0. Values outside the valid range are not rejected: they fall into
                // the edge cells, so latitude 95 encodes like latitude 90.
                if (val[j] <= mid) {
                    range[j][1] = mid;
                    if (mapResult) bits[i + i + k] = 0;
                } else /* val[j]>mid */ {
                    range[j][0] = mid;
                    if (mapResult) bits[i + i + k] = 1;
                    // Bit position p = 2i + k is stored at 2^(59-p), matching the order used by
                    // decodeToBits(long).
                    retVal += (1l << (GEOHASH_BITS_HI - (i + i + k)));
                }
            } /* for (int k=0; ... */
        } /* for (int i=0, ... */

        return retVal;
    }

}
