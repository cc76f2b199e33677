package bratania.android.simpleprovider.services;

import android.Manifest;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Permissions;

/**
 * Implements a helper with useful features.
 *
 * By default the service holds a wake lock during its entire lifetime, if your app can use the permission
 * {@link android.Manifest.permission#WAKE_LOCK android.permission.WAKE_LOCK}. In case your app doesn't have that
 * permission, the service just ignores it. To disable the wake lock, declare the meta-data
 * {@code shouldUseWakeLock=false} in your manifest.
 * <pre class="prettyprint"><code>Example:
 * {@literal <}service android:name="com.example.BooService">
 *     {@literal <}meta-data android:name="shouldUseWakeLock" android:value="false">
 * {@literal </}service>{@literal
 * <}uses-permission android:name="android.permission.WAKE_LOCK" />
 *         </code></pre>
 */
@Permissions (names = {
        Manifest.permission.WAKE_LOCK }, required = false, description = "Used for the service's entire lifetime")
public abstract class BaseIntentService extends IntentService {

  private static final String CLASSNAME = "bratania.android.simpleprovider.services.BaseIntentService";

  /**
   * The information here is for reading only. To change these values, change them directly in AndroidManifest.xml.
   */
  public static final String METADATA_SHOULD_USE_WAKE_LOCK = "shouldUseWakeLock";

  private boolean destroyed = false;

  private WakeLock wakeLock;

  /**
   * Read the docs of the superclass for more information.
   *
   * @param name
   *          the tag.
   */
  public BaseIntentService(@NonNull String name) {
    super(name);
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Reset on every create, since isDestroyed stays true after an earlier onDestroy.
    destroyed = false;
    // The wake lock is taken only when the meta-data allows it and the permission is granted, so
    // an app without WAKE_LOCK never reaches newWakeLock or acquire.
    if (shouldUseWakeLock() &&
        checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
      wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
      wakeLock.acquire();
    }
  }

  @Override
  public void onDestroy() {
    try {
      // Release happens only if the lock exists and is still held; a failure here is logged rather
      // than thrown, so destroyed is still set and super.onDestroy still runs.
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    } catch (Throwable t) {
      Log.e("SP_EAFFE9CF_31.1.1", t.getMessage(), t);
    }
    // Set before super.onDestroy so isDestroyed already reports true while the superclass tears
    // down.
    destroyed = true;
    super.onDestroy();
  }

  /**
   * Checks if it's desired that the service should use {@link WakeLock} during its entire lifetime. This is read from
   * the {@link #METADATA_SHOULD_USE_WAKE_LOCK meta-data} in your manifest, and defaults to {@code true}. The wake lock
   * is only used if your app holds the permission {@link Manifest.permission#WAKE_LOCK}.
   *
   * @return the meta-data value, or {@code true} if it is not declared.
   */
  public boolean shouldUseWakeLock() {
    try {
      ServiceInfo si = getPackageManager().getServiceInfo(new ComponentName(this, getClass()), PackageManager
          .GET_META_DATA);
      // A service declared without any meta-data has a null bundle, which falls through to the
      // default of true below.
      if (si.metaData != null) return si.metaData.getBoolean(METADATA_SHOULD_USE_WAKE_LOCK, true);
    } catch (PackageManager.NameNotFoundException e) {
      // If the component cannot be found, the lookup error is logged and the wake lock still
      // defaults to on.
      Log.e("SP_EAFFE9CF_31.1.1", e.getMessage(), e);
    }
    return true;
  }

}
