/*
 * Checks the Geohash12 string and integer encodings against a known coordinate, and that both
 * decode to the same point.
 */
package bratania.android.geohash12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Geohash12Test {

    @Test
    public void encodesKnownPlaceAndDecodesInsideItsCell() {
        final String hash = Geohash12.encode(57.64911, 10.40744);
        // Only eleven characters are pinned, as a prefix of the produced hash.
        assertTrue(hash, hash.startsWith("u4pruydqqvj"));

        final double[] decoded = Geohash12.decode(hash);
        // Decoding yields a point inside the cell, within 1e-5 degrees of the input.
        assertEquals(57.64911, decoded[0], 1e-5);
        assertEquals(10.40744, decoded[1], 1e-5);

        // The integer encoding decodes to the same point as the string one, to within 1e-9.
        final double[] fromInt = Geohash12.decode(Geohash12.encodeInt(57.64911, 10.40744));
        assertEquals(decoded[0], fromInt[0], 1e-9);
        assertEquals(decoded[1], fromInt[1], 1e-9);
    }
}
