package com.pririrex.libs.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.pririrex.libs.commons.services.JobSchedulerService;
import com.pririrex.piptec.aclock.AnalogClockWidget;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetCommonsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    public static class RecordingJobService extends JobService {
        static final List<JobParameters> JOBS = new ArrayList<>();

        @Override
        public boolean onStartJob(JobParameters job) {
            JOBS.add(job);
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters job) {
            return false;
        }
    }

    public static class RecordingClockWidget extends AnalogClockWidget {
        static final List<String> CALLS = new ArrayList<>();

        @Override
        protected void deleteAppWidgetsSettings(Context context, int[] ids) {
            CALLS.add("deleted " + ids[0]);
        }

        @Override
        protected void stopUpdating(Context context) {
            CALLS.add("stopped");
        }
    }

    private JobParameters runStartedJob() {
        final Intent intent = shadowOf(context).getNextStartedService();
        RecordingJobService.JOBS.clear();
        Robolectric.buildService(RecordingJobService.class, intent).create().startCommand(0, 1);
        return RecordingJobService.JOBS.get(0);
    }

    @Test
    public void jobSchedulerStartsJobServiceNowAndAfterDelay() throws Exception {
        new JobSchedulerService.Builder(context, RecordingJobService.class)
                .appWidgetIds(new int[]{3, 1}).action("act").addExtra("flag", true).schedule();
        JobParameters job = runStartedJob();
        assertArrayEquals(new int[]{3, 1}, job.getExtras().getIntArray(JobSchedulerService.EXTRA_APP_WIDGET_IDS));
        assertEquals("act", job.getExtras().getString(JobSchedulerService.EXTRA_ACTION));
        assertTrue(job.getExtras().getBoolean("flag"));

        new JobSchedulerService.Builder(context, RecordingJobService.class)
                .appWidgetIds(new int[]{1}).delay(30).schedule();
        assertNull(shadowOf(context).getNextStartedService());
        final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.getTriggerAtMs());
        // a newer job for the same ids replaces the pending one
        new JobSchedulerService.Builder(context, RecordingJobService.class)
                .appWidgetIds(new int[]{1}).delay(40).schedule();
        assertEquals(1, alarms.getScheduledAlarms().size());

        alarms.getNextScheduledAlarm().operation.send();
        job = runStartedJob();
        assertArrayEquals(new int[]{1}, job.getExtras().getIntArray(JobSchedulerService.EXTRA_APP_WIDGET_IDS));
    }

    @Test
    public void deletedWidgetAndDisabledProviderReachTheirHooks() {
        final RecordingClockWidget provider = new RecordingClockWidget();
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(List.of("deleted 7", "stopped"), RecordingClockWidget.CALLS);
    }
}
