package bratania.android.wls;

/**
 * A command that {@link WakeLockService#executeCommand(Runnable)} runs on the service's worker.
 */
public abstract class Commander implements Runnable {
}
