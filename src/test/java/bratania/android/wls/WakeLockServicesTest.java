/*
 * Robolectric tests for the wake-lock services. ToastsService, NotifService,
 * AmateurClipboardService and IntentExecutorService each take a request as a started-service
 * intent and act on it when the service runs. IntentExecutorService also reports its state to
 * listeners over its binder. CommandReceiver schedules a command with an alarm that, when fired,
 * queues a job and holds a wake lock. Hosts runs the recorded service intents so each check sees
 * the work done.
 */
package bratania.android.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.pririrex.thegrid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.Hosts;

@RunWith(RobolectricTestRunner.class)
public class WakeLockServicesTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void toastsFromTextAndFromResource() {
        // Text is shown as given, while a string resource id is resolved first, here to the app
        // name.
        ToastsService.startToShowShortToast(context, "Hello");
        Hosts.runStartedServices();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        ToastsService.startToShowLongToast(context, R.string.app_name);
        Hosts.runStartedServices();
        assertEquals("The Grid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notifyCancelWithAndWithoutTagAndCancelAll() {
        final Notification notification = new Notification.Builder(context, "c")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build();
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Three notifications are posted: id 1 untagged, id 2 with tag t, and id 3 untagged.
        NotifService.IntentBuilder.newNotifier(context, notification, 1).start();
        NotifService.IntentBuilder.newNotifier(context, notification, "t", 2).start();
        NotifService.IntentBuilder.newNotifier(context, notification, 3).start();
        Hosts.runStartedServices();
        assertEquals(3, shadowOf(manager).size());

        // A canceller must match the tag: the untagged one removes 1 and the tagged one removes
        // t/2, leaving 3.
        NotifService.IntentBuilder.newCanceller(context, 1).start();
        NotifService.IntentBuilder.newCanceller(context, "t", 2).start();
        Hosts.runStartedServices();
        assertEquals(1, shadowOf(manager).size());
        assertNotNull(shadowOf(manager).getNotification(3));

        // The all-canceller clears what is left.
        NotifService.IntentBuilder.newAllCanceller(context).start();
        Hosts.runStartedServices();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void clipboardTakesClipThenUriThenText() {
        final ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        // All three sources are set, and the clip data takes priority.
        new AmateurClipboardService.IntentBuilder(context).setText("text")
                .setUri(Uri.parse("content://x/1")).setClipData(ClipData.newPlainText("l", "clip")).start();
        Hosts.runStartedServices();
        assertEquals("clip", clipboard.getPrimaryClip().getItemAt(0).getText());

        // Without clip data, the URI wins over the text.
        new AmateurClipboardService.IntentBuilder(context).setText("text").setUri(Uri.parse("content://x/1")).start();
        Hosts.runStartedServices();
        assertEquals(Uri.parse("content://x/1"), clipboard.getPrimaryClip().getItemAt(0).getUri());

        new AmateurClipboardService.IntentBuilder(context).setText("text").start();
        Hosts.runStartedServices();
        assertEquals("text", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void intentExecutorStartsActivityBroadcastAndServiceThenPostIntents() {
        final PendingIntent post = PendingIntent.getBroadcast(context, 0, new Intent("test.POST"),
                PendingIntent.FLAG_IMMUTABLE);
        // The activity request carries a post pending intent, sent after the activity is started.
        final IntentExecutorService.IntentBuilder activity = new IntentExecutorService.IntentBuilder(context, "a")
                .setTargetIntent(new Intent(context, Activity.class), IntentExecutorService.IntentType.ACTIVITY);
        activity.addPostPendingIntents(post);
        activity.start();
        new IntentExecutorService.IntentBuilder(context, "b")
                .setTargetIntent(new Intent("test.BROADCAST"), IntentExecutorService.IntentType.BROADCAST).start();
        final Intent service = new Intent(context, ToastsService.class);
        new IntentExecutorService.IntentBuilder(context, "c")
                .setTargetIntent(service, IntentExecutorService.IntentType.SERVICE).start();
        // The three executor intents are taken and run in order. What the executors start is
        // recorded after them, so the next started service afterward is the one started by the
        // third request.
        for (int i = 0; i < 3; i++)
            Hosts.runService(shadowOf(context).getNextStartedService());

        assertEquals(Activity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        final List<String> broadcasts = new ArrayList<>();
        for (Intent i : shadowOf(context).getBroadcastIntents()) broadcasts.add(i.getAction());
        // The first request's post broadcast comes before the second request's broadcast, so
        // requests run in the order they were started.
        assertEquals(List.of("test.POST", "test.BROADCAST"), broadcasts);
        assertEquals(ToastsService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void listenerThroughBinderSeesWorkingThenIdle() throws Exception {
        final IntentExecutorService service = Robolectric.buildService(IntentExecutorService.class).create().get();
        // The binder is wrapped as the AIDL interface, as a client would use it.
        final IBinder binder = service.onBind(new Intent());
        final IWakeLockService remote = IWakeLockService.Stub.asInterface(binder);
        final List<Integer> states = new ArrayList<>();
        remote.registerEventListener(new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onMessage(android.os.Message msg) {
            }
        });
        // The latch keeps the command running so its working state can be read; countDown lets it
        // finish.
        final CountDownLatch release = new CountDownLatch(1);
        service.executeCommand(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // await cleared the interrupt flag, so it is set again here.
                Thread.currentThread().interrupt();
            }
        });
        assertEquals(WakeLockService.SERVICE_STATE_WORKING, remote.getServiceState());
        release.countDown();
        // The check waits until the service is idle before reading the recorded states.
        Hosts.awaitIdle(service);
        // The listener saw two changes, -2 then -1, and -1 is also the state reported once idle.
        assertEquals(List.of(-2, -1), states);
        assertEquals(-1, remote.getServiceState());
    }

    @Test
    public void commandReceiverFiresScheduledCommandWithWakeLock() throws Exception {
        // Acquiring the wake lock needs the WAKE_LOCK permission.
        shadowOf(context).grantPermissions(android.Manifest.permission.WAKE_LOCK);
        final PendingIntent command = PendingIntent.getBroadcast(context, 0, new Intent("test.COMMAND"),
                PendingIntent.FLAG_IMMUTABLE);
        // The alarm is set to trigger at 1000 ms.
        CommandReceiver.scheduleCommand(context, command, "tag", 1000L, 30000L);
        final android.app.AlarmManager alarms = context.getSystemService(android.app.AlarmManager.class);
        final org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(1000L, alarm.getTriggerAtMs());

        // Sending the alarm's pending intent simulates the alarm firing; idling the main looper
        // delivers the broadcast to CommandReceiver.
        alarm.operation.send();
        Hosts.idleMain();
        // Firing queues the dispatcher job under JOB_ID and acquires a wake lock that is still
        // held.
        assertTrue(context.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs()
                .stream().anyMatch(j -> j.getId() == JobDispatcherService.JOB_ID));
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());

        // Cancelling with the same command and tag removes the alarm.
        CommandReceiver.cancelScheduleForCommand(context, command, "tag");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
