package bratania.android.simpleprovider.utils;

import android.net.Uri;
import android.text.TextUtils;

import bratania.android.underdogs.NonNull;

/**
 * Utility class for {@link Uri}.
 *
 * @see Uri
 */
@SuppressWarnings("WeakerAccess")
public final class Uris {

  private Uris() {
  }

  /**
   * Gets a {@link Double double} value from query parameter.
   *
   * @param uri
   *          the URI.
   * @param key
   *          the query parameter name.
   * @return the value, {@code 0} if key was not found or empty.
   * @throws NumberFormatException
   *           if the value is not a valid double.
   */
  public static double getDoubleQueryParameter(@NonNull Uri uri, @NonNull String key) {
    // The default is 0, so a missing key cannot be told apart from an explicit "0"; use the
    // overload with defaultValue when that matters.
    return getDoubleQueryParameter(uri, key, 0);
  }

  /**
   * Gets a {@link Double double} value from query parameter.
   *
   * @param uri
   *          the URI.
   * @param key
   *          the query parameter name.
   * @param defaultValue
   *          the default value if key was not found or empty.
   * @return the value.
   * @throws NumberFormatException
   *           if the value is not a valid double.
   */
  public static double getDoubleQueryParameter(@NonNull Uri uri, @NonNull String key, double
          defaultValue) {
    String result = uri.getQueryParameter(key);
    // A missing key and a key with an empty value both yield defaultValue; whitespace is not empty
    // here, so " " reaches the parser.
    if (TextUtils.isEmpty(result)) return defaultValue;
    // Any other text is parsed as is, so "abc" throws NumberFormatException and is not replaced by
    // the default.
    return Double.parseDouble(result);
  }

  /**
   * Gets a {@link Float float} value from query parameter.
   *
   * @param uri
   *          the URI.
   * @param key
   *          the query parameter name.
   * @return the value, {@code 0} if key was not found or empty.
   * @throws NumberFormatException
   *           if the value is not a valid float.
   */
  public static float getFloatQueryParameter(@NonNull Uri uri, @NonNull String key) {
    return getFloatQueryParameter(uri, key, 0);
  }

  /**
   * Gets a {@link Float float} value from query parameter.
   *
   * @param uri
   *          the URI.
   * @param key
   *          the query parameter name.
   * @param defaultValue
   *          the default value if key was not found or empty.
   * @return the value.
   * @throws NumberFormatException
   *           if the value is not a valid float.
   */
  public static float getFloatQueryParameter(@NonNull Uri uri, @NonNull String key, float
          defaultValue) {
    String result = uri.getQueryParameter(key);
    if (TextUtils.isEmpty(result)) return defaultValue;
    // Parsing follows Float.parseFloat, so "1e3" gives 1000.0 and text that is not a number
    // throws.
    return Float.parseFloat(result);
  }

  /**
   * Gets a {@link Integer integer} value from query parameter.
   *
   * @param uri
   *          the URI.
   * @param key
   *          the query parameter name.
   * @return the value, {@code 0} if key was not found or empty.
   * @throws NumberFormatException
   *           if the value is not a valid integer.
   */
  public static int getIntQueryParameter(@NonNull Uri uri, @NonNull String key) {
    return getIntQueryParameter(uri, key, 0);
  }

  /**
   * Gets a {@link Integer integer} value from query parameter.
   *
   * @param uri
   *          the URI.
   * @param key
   *          the query parameter name.
   * @param defaultValue
   *          the default value if key was not found or empty.
   * @return the value.
   * @throws NumberFormatException
   *           if the value is not a valid integer.
   */
  public static int getIntQueryParameter(@NonNull Uri uri, @NonNull String key, int
          defaultValue) {
    String result = uri.getQueryParameter(key);
    if (TextUtils.isEmpty(result)) return defaultValue;
    // Integer.parseInt takes no decimals or values past the int range: "1.5" and "3000000000" both
    // throw.
    return Integer.parseInt(result);
  }

  /**
   * Gets a {@link Long long} value from query parameter.
   *
   * @param uri
   *          the URI.
   * @param key
   *          the query parameter name.
   * @return the value, {@code 0} if key was not found or empty.
   * @throws NumberFormatException
   *           if the value is not a valid long.
   */
  public static long getLongQueryParameter(@NonNull Uri uri, @NonNull String key) {
    return getLongQueryParameter(uri, key, 0);
  }

  /**
   * Gets a {@link Long long} value from query parameter.
   *
   * @param uri
   *          the URI.
   * @param key
   *          the query parameter name.
   * @param defaultValue
   *          the default value if key was not found or empty.
   * @return the value.
   * @throws NumberFormatException
   *           if the value is not a valid long.
   */
  public static long getLongQueryParameter(@NonNull Uri uri, @NonNull String key, long
          defaultValue) {
    String result = uri.getQueryParameter(key);
    if (TextUtils.isEmpty(result)) return defaultValue;
    // Long.parseLong rejects decimals and values past the long range, throwing
    // NumberFormatException instead of returning the default.
    return Long.parseLong(result);
  }

}
