/*
 * Runs commands one at a time on a background HandlerThread, counting the pending ones to decide
 * when the service is busy. The first pending command takes a partial wake lock and marks the
 * service working. When the last one finishes, the service goes idle, releases the lock and
 * schedules itself to stop after a delay. Each state change is broadcast to the listeners
 * registered through the binder. The worker thread exists from onCreate to onDestroy, so
 * executeCommand only works inside that window.
 */
package bratania.android.wls;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import bratania.android.res.intents.ServiceBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * The base of services that run commands one after another on a worker thread, hold a partial wake
 * lock while working, tell their state to the listeners bound through {@link IWakeLockService},
 * and stop themselves once idle.
 */
public abstract class WakeLockService extends Service {

    private static final String CLASSNAME = WakeLockService.class.getName();

    /**
     * No command is running.
     */
    public static final int SERVICE_STATE_IDLE = -1;

    /**
     * A command is running.
     */
    public static final int SERVICE_STATE_WORKING = -2;

    /**
     * How long an idle service waits before it stops itself.
     */
    public static final long DELAY_TO_STOP_SELF = 10 * 1000;

    /**
     * Posts run on the main thread: the self-stop timer and postToUiThread use it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final RemoteCallbackList<IWakeLockServiceEventListener> listeners = new RemoteCallbackList<>();
    /**
     * Checks the state again when it fires, so a command that started during the delay keeps the
     * service alive.
     */
    private final Runnable selfStopper = new Runnable() {
        @Override
        public void run() {
            if (getServiceState() == SERVICE_STATE_IDLE) stopSelf();
        }
    };
    private HandlerThread worker;
    private Handler workerHandler;
    private PowerManager.WakeLock wakeLock;
    /**
     * Number of commands posted but not yet finished; it is read and changed only while holding
     * the service's own lock.
     */
    private int pendingCommands;
    /**
     * Volatile because binder threads, the worker and the main thread all read it without taking
     * the lock.
     */
    private volatile int serviceState = SERVICE_STATE_IDLE;

    private final IWakeLockService.Stub binder = new IWakeLockService.Stub() {
        @Override
        public boolean registerEventListener(IWakeLockServiceEventListener l) {
            // A null listener is refused and gives false instead of being passed to the callback
            // list.
            return l != null && listeners.register(l);
        }

        @Override
        public boolean unregisterEventListener(IWakeLockServiceEventListener l) {
            return l != null && listeners.unregister(l);
        }

        @Override
        public int getServiceState() {
            return WakeLockService.this.getServiceState();
        }

        @Override
        public boolean getBooleanValue(String key) {
            // This and the other typed value getters below answer with the type's default (false,
            // 0 or null) for every key.
            return false;
        }

        @Override
        public float getFloatValue(String key) {
            return 0;
        }

        @Override
        public double getDoubleValue(String key) {
            return 0;
        }

        @Override
        public int getIntValue(String key) {
            return 0;
        }

        @Override
        public long getLongValue(String key) {
            return 0;
        }

        @Override
        public String getStringValue(String key) {
            return null;
        }

        @Override
        public CharSequence getCharSequenceValue(String key) {
            return null;
        }

        @Override
        public Bundle getBundleValue(String key) {
            return null;
        }
    };

    /**
     * Holds a partial wake lock for {@code millis}, released by the system after that.
     */
    public static void acquirePartialWakeLock(@NonNull Context context, @NonNull String id, long millis) {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME + "#" + id).acquire(millis);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new HandlerThread(getClass().getName());
        worker.start();
        workerHandler = new Handler(worker.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that posts no command would otherwise never end; while working, the last
        // finishing command schedules the stop instead.
        if (getServiceState() == SERVICE_STATE_IDLE) scheduleToStopSelf();
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelScheduleToStopSelf();
        // Quitting the HandlerThread's looper drops commands that were posted but have not
        // started.
        worker.quit();
        releaseWakeLock();
        // Unregisters every listener so the callback list holds none after destruction.
        listeners.kill();
        super.onDestroy();
    }

    /**
     * Runs the command on the worker thread, after the ones given before it.
     */
    public void executeCommand(@NonNull final Runnable command) {
        // Cancelled before the counter rises, so a timer that is already waiting cannot stop the
        // service while this command is queued.
        cancelScheduleToStopSelf();
        synchronized (this) {
            // Only the step from 0 to 1 acquires the lock and broadcasts; for example, with two
            // commands queued the counter goes 1, 2, and then back to 1 without another broadcast.
            if (pendingCommands++ == 0) {
                acquireWakeLock();
                setServiceState(SERVICE_STATE_WORKING);
            }
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } catch (Throwable t) {
                    Log.e(CLASSNAME, t.getMessage(), t);
                } finally {
                    synchronized (WakeLockService.this) {
                        // Only the last finishing command goes idle; for example, with two
                        // commands in flight the first finish leaves 1 and changes nothing.
                        if (--pendingCommands == 0) {
                            setServiceState(SERVICE_STATE_IDLE);
                            releaseWakeLock();
                            scheduleToStopSelf();
                        }
                    }
                }
            }
        });
    }

    /**
     * {@link #SERVICE_STATE_WORKING} while a command runs, else {@link #SERVICE_STATE_IDLE}.
     */
    public int getServiceState() {
        return serviceState;
    }

    @NonNull
    public Context getContext() {
        return this;
    }

    public void postToUiThread(@NonNull Runnable runnable) {
        uiHandler.post(runnable);
    }

    public boolean sendPostPendingIntents(@NonNull Intent intent) {
        return ServiceBuilder.sendPostPendingIntents(intent);
    }

    /**
     * Removing the pending stopper first keeps at most one stop queued and restarts the 10-second
     * wait.
     */
    public void scheduleToStopSelf() {
        uiHandler.removeCallbacks(selfStopper);
        uiHandler.postDelayed(selfStopper, DELAY_TO_STOP_SELF);
    }

    public void cancelScheduleToStopSelf() {
        uiHandler.removeCallbacks(selfStopper);
    }

    /**
     * Whether a partial wake lock is held while commands run (WAKE_LOCK must be granted too).
     */
    protected boolean shouldUseWakeLock() {
        return true;
    }

    private void setServiceState(int state) {
        serviceState = state;
        // RemoteCallbackList allows only one broadcast at a time, so a change from the worker and
        // one from another thread are made to take turns.
        synchronized (listeners) {
            final int count = listeners.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    try {
                        // A listener that throws RemoteException is logged and the rest still get
                        // the new state.
                        listeners.getBroadcastItem(i).onStateChanged(state);
                    } catch (RemoteException e) {
                        Log.e(CLASSNAME, e.getMessage(), e);
                    }
                }
            } finally {
                listeners.finishBroadcast();
            }
        }
    }

    private void acquireWakeLock() {
        // Without the permission or when a subclass opts out, wakeLock stays null and
        // releaseWakeLock has nothing to do.
        if (!shouldUseWakeLock() || checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK)
                != PackageManager.PERMISSION_GRANTED)
            return;
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        // The isHeld check keeps release from being called on a lock that is no longer held.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    /**
     * Builds the intents of a {@link WakeLockService} (or of any service the subclass names).
     */
    public static class IntentBuilder extends ServiceBuilder {

        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends Service> serviceClass,
                             @Nullable String action, @Nullable Uri data) {
            super(context, serviceClass);
            setAction(action);
            setData(data);
        }
    }
}
