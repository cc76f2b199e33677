/*
 * Exercises the JrAE helpers: an encrypt/decrypt round trip guarded by a checksum, known digest
 * and CRC values, the colon-separated fingerprint form, and the Base36 byte codec.
 */
package bratania.android.jrae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class JrAETest {

    private static final byte[] DATA = "The Grid".getBytes(StandardCharsets.UTF_8);

    @Test
    public void encryptDecryptRoundTripChecksChecksum() throws Exception {
        // The key is the 32-byte SHA-256 of a passphrase, and the IV is IV_LEN bytes long.
        final byte[] key = JrAE.digest(JrAE.SHA256, "key".getBytes(StandardCharsets.UTF_8));
        final byte[] iv = new byte[JrAE.IV_LEN];
        final byte[] cipher = JrAE.encrypt(key, iv, DATA);
        final byte[] checksum = JrAE.digest(JrAE.SHA1, DATA);

        // decrypt returns the plaintext when the SHA-1 checksum of the plaintext matches, and also
        // when no checksum is given. It returns null when a 20-byte checksum does not match.
        assertArrayEquals(DATA, JrAE.decrypt(key, iv, cipher, checksum));
        assertArrayEquals(DATA, JrAE.decrypt(key, iv, cipher, null));
        assertNull(JrAE.decrypt(key, iv, cipher, new byte[20]));
    }

    @Test
    public void digestsFingerprintsAndCrc() throws Exception {
        final byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
        // MD5 of abc is a standard test vector; the fingerprint form below is the same hex split
        // into byte pairs joined by colons.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", JrAE.hexDigest(JrAE.MD5, abc));
        // two rounds: the digest of the digest
        assertArrayEquals(JrAE.digest(JrAE.SHA1, JrAE.digest(JrAE.SHA1, abc)), JrAE.digest(JrAE.SHA1, abc, 2));
        assertEquals("90:01:50:98:3c:d2:4f:b0:d6:96:3f:7d:28:e1:7f:72",
                JrAE.hexDigestAsFingerprint(JrAE.MD5, abc));
        // CRC-32 of abc comes back as a long, so the unsigned value fits.
        assertEquals(0x352441C2L, JrAE.crc32(abc));
    }

    @Test
    public void base36RoundTrip() {
        final String encoded = Base36.toBase36(DATA);
        assertArrayEquals(DATA, Base36.toBytes(encoded));
        // Empty input encodes to an empty string, and a lone space decodes to no bytes.
        assertEquals("", Base36.toBase36(new byte[0]));
        assertEquals(0, Base36.toBytes(" ").length);
    }
}
