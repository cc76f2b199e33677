package bratania.android.jrae;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is a simple AES wrapper for quick and easy use in apps. Using this library is easy:
 * <ul>
 * <li>Use {@link #encrypt(byte[], byte[], byte[])} to <b>encrypt</b>, and use
 * {@link #decrypt(byte[], byte[], byte[], byte[])} to <b>decrypt</b>.</li>
 * </ul>
 */
public final class JrAE
{

    /**
     * The release date, in {@link Calendar} type.
     */
    public static final @NonNull Calendar RELEASE_DATE = new GregorianCalendar(2018, Calendar.JUNE, 25);

    /**
     * The library name.
     */
    public static final @NonNull String LIB_NAME = "JR Android Encrypter";

    /** A comprehensible text, usually use for debugging. */
    public static final @NonNull String TAG = "JRAE_B5D107CF_" + JrAE.LIB_VERSION_NAME;

    /**
     * The library version name.
     */
    public static final @NonNull String LIB_VERSION_NAME = "6.2.0";

    /**
     * <b>UUID</b> of this library.
     * <p>
     * <b>WARNING:</b> <u><i>Do NOT edit</i></u> this!
     * </p>
     */
    public static final @NonNull String UUID = "d9a18c5b-9c3d-4a9a-a985-5233f6186480";

    /**
     * The transformation used to encrypt data.
     */
    private static final @NonNull String TRANSFORMATION = "AES/CFB8/NoPadding";

    /**
     * The algorithm of the secret key used to encrypt data.
     */
    private static final @NonNull String SECRET_KEY_SPEC_ALGORITHM = "AES";

    public static final int BASE2 = 2;

    public static final int BASE8 = 8;

    public static final int BASE10 = 10;

    public static final int BASE16 = 16;

    public static final int BASE32 = 32;

    public static final int BASE36 = 36;

    public static final int BASE64 = 64;

    /**
     * A default secret key length.
     */
    public static final int SECRET_KEY_LEN = 32;

    /**
     * A default number of iteration.
     */
    public static final int DEFAULT_ITERATION_COUNT = 1;

    /**
     * A default initialization vector length.
     */
    public static final int IV_LEN = 16;

    /**
     * Message-digest algorithm: MD5.
     */
    public static final @NonNull String MD5 = "MD5";

    /**
     * Message-digest algorithm: SHA-1.
     */
    public static final @NonNull String SHA1 = "SHA-1";

    /**
     * Message-digest algorithm: SHA-256.
     */
    public static final @NonNull String SHA256 = "SHA-256";

    /**
     * Message-digest algorithm: SHA-384.
     */
    public static final @NonNull String SHA384 = "SHA-384";

    /**
     * Message-digest algorithm: SHA-512.
     */
    public static final @NonNull String SHA512 = "SHA-512";

    /**
     * Message-digest algorithm: SHA3-224.
     */
    public static final @NonNull String SHA3_224 = "SHA3-224";

    /**
     * Message-digest algorithm: SHA3-256.
     */
    public static final @NonNull String SHA3_256 = "SHA3-256";

    /**
     * Message-digest algorithm: SHA3-384.
     */
    public static final @NonNull String SHA3_384 = "SHA3-384";

    /**
     * Message-digest algorithm: SHA3-512.
     */
    public static final @NonNull String SHA3_512 = "SHA3-512";

    /**
     * UTF-8 charset name.
     */
    public static final @NonNull String UTF8 = "UTF-8";

    /**
     * The buffer size for I/O.
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    /**
     * Calculates a CRC-32 checksum.
     *
     * @param data the byte array to checksum
     */
    public static final long crc32(@NonNull final byte[] data)
    {
        final CRC32 crc32 = new CRC32();
        crc32.update(data);
        return crc32.getValue();
    }

    /**
     * Decrypts data.
     *
     * @deprecated The key is derived from the app's first signature, which is not secret.
     */
    @Deprecated
    public static final @NonNull byte[] decrypt(final @NonNull Context context, final int numberOfDigests,
                                                final @NonNull byte[] iv, final @NonNull byte[] cipherBytes,
                                                final @Nullable byte[] checksum)
    {
        try
        {
            return decrypt(digest(JrAE.SHA256, JrAE.getFirstSignature(context), numberOfDigests), iv, cipherBytes, checksum);
        } catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts data. If {@code checksum} is given and does not match the SHA-1 of the decrypted data, returns
     * {@code null}.
     */
    public static final @NonNull byte[] decrypt(final @NonNull byte[] key, final @NonNull byte[] iv,
                                                final @NonNull byte[] cipherBytes, final @Nullable byte[] checksum)
    {
        final CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(cipherBytes),
                JrAE.getCipher(Cipher.DECRYPT_MODE, key, iv));
        try
        {
            try
            {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try
                {
                    final MessageDigest sha1 = MessageDigest.getInstance(JrAE.SHA1);
                    int len;
                    final byte[] buffer = new byte[JrAE.IO_BUFFER_SIZE];
                    while ((len = cis.read(buffer)) >= 0)
                    {
                        baos.write(buffer, 0, len);
                        sha1.update(buffer, 0, len);
                    }
                    return checksum == null ? baos.toByteArray()
                            : (Arrays.equals(sha1.digest(), checksum) ? baos.toByteArray() : null);
                } finally
                {
                    baos.close();
                }
            } finally
            {
                cis.close();
            }
        } catch (final IOException e)
        {
            throw new RuntimeException(e);
        } catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Message digests the input. If you want the result as a hex string, this parameter,
     * {@code hexDigest}, must be set to {@code true}.
     */
    public static final @NonNull Object digest(@NonNull final String algorithm, @NonNull byte[] data,
                                               final int numberOfDigests, final boolean hexDigest) throws NoSuchAlgorithmException
    {
        final MessageDigest digester = MessageDigest.getInstance(algorithm);
        for (int i = 0; i < numberOfDigests; ++i)
        {
            digester.update(data);
            data = digester.digest();
        }
        if (hexDigest)
            return String.format("%0" + (digester.getDigestLength() * 2) + "x", new BigInteger(1, data));
        return data;
    }

    /**
     * Message digests the input using {@link #DEFAULT_ITERATION_COUNT} times.
     *
     * @param algorithm one of {@code #MD5}, {@code #SHA1}, {@code #SHA256}, {@code #SHA384}, {@code #SHA512},
     *                  {@code #SHA3_224}, {@code #SHA3_256}, {@code #SHA3_384}, or {@code #SHA3_512}.
     * @param data      the byte array
     * @return the message digest
     * @throws NoSuchAlgorithmException
     */
    public static final @NonNull byte[] digest(@NonNull final String algorithm, @NonNull final byte[] data)
            throws NoSuchAlgorithmException
    {
        return digest(algorithm, data, JrAE.DEFAULT_ITERATION_COUNT);
    }

    /**
     * Message digests the input.
     *
     * @throws NoSuchAlgorithmException
     */
    public static final @NonNull byte[] digest(@NonNull final String algorithm, @NonNull final byte[] data,
                                               final int numberOfDigests) throws NoSuchAlgorithmException
    {
        return (byte[]) digest(algorithm, data, numberOfDigests, false);
    }

    /**
     * Encrypts data.
     *
     * @deprecated The key is derived from the app's first signature, which is not secret.
     */
    @Deprecated
    public static final @NonNull byte[] encrypt(final @NonNull Context context, final int numberOfDigests,
                                                final @NonNull byte[] iv, final @NonNull byte[] plainBytes)
    {
        try
        {
            return encrypt(digest(JrAE.SHA256, JrAE.getFirstSignature(context), numberOfDigests), iv, plainBytes);
        } catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts data.
     */
    public static final @NonNull byte[] encrypt(final @NonNull byte[] key, final @NonNull byte[] iv,
                                                final @NonNull byte[] plainBytes)
    {
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try
            {
                final CipherOutputStream cos = new CipherOutputStream(baos, JrAE.getCipher(Cipher.ENCRYPT_MODE, key, iv));
                try
                {
                    cos.write(plainBytes);
                } finally
                {
                    cos.close();
                }
            } finally
            {
                baos.close();
            }
            return baos.toByteArray();
        } catch (final Throwable t)
        {
            throw new RuntimeException(t);
        }
    }

    /**
     * Separates hex string into pairs of hex digit, for instance "A12B..." becomes "A1:2B:..."
     */
    public static final @NonNull String formatHexDigestAsFingerprint(final @NonNull CharSequence hex)
    {
        final StringBuilder sb = new StringBuilder(hex);
        for (int i = 1, len = sb.length() / 2 - 1; i <= len; ++i)
            sb.insert(i * 3 - 1, ':');
        return sb.toString();
    }

    /**
     * Initializes a new {@link Cipher} instance, with hard-code transformation
     * {@link JrAE#TRANSFORMATION}.
     */
    public static final @NonNull Cipher getCipher(final int opmode, final @NonNull byte[] secretKeyBytes,
                                                  final @NonNull byte[] iv)
    {
        final Cipher cipher;
        try
        {
            cipher = Cipher.getInstance(JrAE.TRANSFORMATION);
        } catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        } catch (final NoSuchPaddingException e)
        {
            throw new RuntimeException(e);
        }

        final SecretKeySpec secretKeySpec;
        try
        {
            secretKeySpec = new SecretKeySpec(
                    (secretKeyBytes.length != JrAE.SECRET_KEY_LEN ? JrAE.digest(JrAE.SHA256, secretKeyBytes) : secretKeyBytes),
                    JrAE.SECRET_KEY_SPEC_ALGORITHM);
        } catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }

        try
        {
            cipher.init(opmode, secretKeySpec, new IvParameterSpec(iv.length != JrAE.IV_LEN ? JrAE.digest(JrAE.MD5, iv) : iv));
        } catch (final InvalidKeyException e)
        {
            throw new RuntimeException(e);
        } catch (final InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e);
        } catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        return cipher;
    }

    /**
     * Initializes a new {@link Cipher} instance from a {@link Context}, with hard-code transformation
     * {@link JrAE#TRANSFORMATION}.
     */
    public static final @NonNull Cipher getCipher(final @NonNull Context context, final int opmode, final int numberOfDigests,
                                                  final byte[] iv)
    {
        try
        {
            return getCipher(opmode, digest(JrAE.SHA256, JrAE.getFirstSignature(context), numberOfDigests), iv);
        } catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the first signature of the app's package.
     */
    public static final @NonNull byte[] getFirstSignature(final @NonNull Context context)
    {
        final PackageInfo packageInfo;
        try
        {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (final PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        return packageInfo.signatures[0].toByteArray();
    }

    /**
     * Calculates a CRC-32 checksum and returns result as a hex string.
     */
    public static final @NonNull String hexCrc32(final @NonNull byte[] data)
    {
        return String.format("%08x", crc32(data));
    }

    /**
     * Message digests the input and returns result as an hex string.
     *
     * @throws NoSuchAlgorithmException
     */
    public static final @NonNull String hexDigest(@NonNull final String algorithm, @NonNull final byte[] data)
            throws NoSuchAlgorithmException
    {
        return hexDigest(algorithm, data, JrAE.DEFAULT_ITERATION_COUNT);
    }

    /**
     * Message digests the input and returns result as a hex string.
     *
     * @throws NoSuchAlgorithmException
     */
    public static final @NonNull String hexDigest(@NonNull final String algorithm, @NonNull final byte[] data,
                                                  final int numberOfDigests) throws NoSuchAlgorithmException
    {
        return (String) digest(algorithm, data, numberOfDigests, true);
    }

    /**
     * Completes the given digest and returns result as a hex string.
     */
    public static final @NonNull String hexDigest(@NonNull final MessageDigest messageDigest)
    {
        return String.format("%0" + (messageDigest.getDigestLength() * 2) + "x",
                new BigInteger(1, messageDigest.digest()));
    }

    /**
     * Message digests the input and returns result as a hex string, separated by pair of hex digits.
     */
    public static final @NonNull String hexDigestAsFingerprint(final @NonNull String algorithm, final @NonNull byte[] data)
            throws NoSuchAlgorithmException
    {
        return hexDigestAsFingerprint(algorithm, data, JrAE.DEFAULT_ITERATION_COUNT);
    }

    /**
     * Message digests the input and returns result as a hex string, separated by pair of hex digits.
     */
    public static final @NonNull String hexDigestAsFingerprint(final @NonNull String algorithm, final @NonNull byte[] data,
                                                               final int numberOfDigests) throws NoSuchAlgorithmException
    {
        return formatHexDigestAsFingerprint(hexDigest(algorithm, data, numberOfDigests));
    }

    /**
     * Completes the given digest and returns result as a hex string, separated by hex digit pairs.
     */
    public static final @NonNull String hexDigestAsFingerprint(final @NonNull MessageDigest messageDigest)
    {
        return formatHexDigestAsFingerprint(hexDigest(messageDigest));
    }

    private JrAE()
    {
    }
}
