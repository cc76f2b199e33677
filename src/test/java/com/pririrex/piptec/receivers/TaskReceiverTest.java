/*
 * Tests TaskReceiver's alarm handling with the shadow AlarmManager. Scheduling and then cancelling
 * a task under the same name must leave no alarm. Scheduling it again must set an alarm whose
 * trigger time is the given 2000 ms. Firing that alarm must broadcast the task's intent and leave
 * a wake lock held.
 */
package com.pririrex.piptec.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import testsupport.Hosts;

@RunWith(RobolectricTestRunner.class)
public class TaskReceiverTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void schedulesCancelsAndRunsTask() throws Exception {
        // Granted first, because firing the alarm takes a wake lock.
        shadowOf(context).grantPermissions(android.Manifest.permission.WAKE_LOCK);
        final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        final PendingIntent task = PendingIntent.getBroadcast(context, 0, new Intent("test.TASK"),
                PendingIntent.FLAG_IMMUTABLE);

        // Cancelling under the same name "one" must remove the alarm just set.
        TaskReceiver.scheduleTask(context, task, "one", 2000L);
        TaskReceiver.cancelScheduleForTask(context, task, "one");
        assertNull(alarms.getNextScheduledAlarm());

        TaskReceiver.scheduleTask(context, task, "one", 2000L);
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The 2000 ms argument reaches the alarm unchanged as its trigger time.
        assertEquals(2000L, alarm.getTriggerAtMs());
        // Sending the alarm's operation delivers it to the receiver; idling the main looper runs
        // its onReceive.
        alarm.operation.send();
        Hosts.idleMain();

        assertTrue(shadowOf(context).getBroadcastIntents().stream().anyMatch(i -> "test.TASK".equals(i.getAction())));
        // The wake lock taken while the task runs must still be held afterward.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
