/*
 * Tests the temporary file registry. TempFileProvider records each new temp file with an
 * expiration and a tag, and update and delete change or remove that record. TempFileCleanerService
 * deletes expired files, by tag if one is set, then schedules an alarm for the next expiration.
 * Writes go through started services, so each step runs them before checking the table.
 */
package bratania.android.tfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import testsupport.Hosts;

@RunWith(RobolectricTestRunner.class)
public class TempFilesTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final Uri uri = SimpleContract.getContentUri(context, TempFileProvider.class, TempFileProvider.TempFiles.class);

    /**
     * newTempFile returns a path for the file; the test creates its parent folder and the empty
     * file itself.
     */
    private File newFile(long expiration, String tag) throws Exception {
        final File file = TempFileProvider.newTempFile(context, expiration, tag);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    /** file path -> "expiration|tag|id" */
    private List<String> rows() {
        final List<String> rows = new ArrayList<>();
        // Ordering by _id keeps the list in insertion order.
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, "_id")) {
            while (c.moveToNext())
                rows.add(c.getString(c.getColumnIndexOrThrow("file_path")) + "|"
                        + c.getLong(c.getColumnIndexOrThrow("expiration_date")) + "|"
                        + c.getString(c.getColumnIndexOrThrow("tag")));
        }
        return rows;
    }

    @Test
    public void newTempFileUpdateAndDelete() throws Exception {
        final File file = newFile(5000L, "tag");
        // The record is written only when the started service runs.
        Hosts.runStartedServices();
        assertEquals(List.of(file.getAbsolutePath() + "|5000|tag"), rows());

        // update replaces both the expiration and the tag on the existing record.
        TempFileProvider.update(context, file, 7000L, "other");
        Hosts.runStartedServices();
        assertEquals(List.of(file.getAbsolutePath() + "|7000|other"), rows());

        TempFileProvider.deleteTempFile(context, file);
        Hosts.runStartedServices();
        // Deleting removes both the file on disk and its record.
        assertFalse(file.exists());
        assertEquals(List.of(), rows());
    }

    @Test
    public void cleanerDeletesExpiredFilesByTagAndSchedulesNextCleanUp() throws Exception {
        final long now = System.currentTimeMillis();
        // Two files have already expired, with different tags; one expires later with tag a, and
        // one expires last with no tag.
        final File expiredA = newFile(now - 1000, "a");
        final File expiredB = newFile(now - 1000, "b");
        final File laterA = newFile(now + 5000, "a");
        final File latest = newFile(now + 9000, null);
        Hosts.runStartedServices();

        // Cleaning with tag a removes only expiredA; expiredB has expired too but carries another
        // tag.
        TempFileCleanerService.IntentBuilder.newCleaner(context).setTempFileTag("a").start();
        Hosts.runStartedServices();
        assertFalse(expiredA.exists());
        assertTrue(expiredB.exists() && laterA.exists() && latest.exists());
        final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The next clean-up is scheduled for the earliest remaining future expiration, now + 5000.
        assertEquals(now + 5000, alarms.getNextScheduledAlarm().getTriggerAtMs());

        // Without a tag, the cleaner also takes expiredB.
        TempFileCleanerService.IntentBuilder.newCleaner(context).start();
        Hosts.runStartedServices();
        assertFalse(expiredB.exists());
        // Three records stayed after the first pass, and one more is gone now.
        assertEquals(3 - 1, rows().size());
    }
}
