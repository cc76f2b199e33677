/*
 * Runs temp file cleanup as a service command. A caller either schedules a cleanup for a given
 * time or starts the service with an intent from the nested builder, and onStartCommand hands that
 * intent to a TempFileCleaner through the base class's executeCommand. With ID or path extras the
 * cleaner deletes just those files and their provider rows; without them it sweeps every row whose
 * expiration has passed, optionally limited to one tag. Each path deletes the file on disk before
 * its row and keeps the row when the file cannot be deleted. After a sweep the cleaner schedules
 * the next run at the earliest expiration still ahead.
 */
package bratania.android.tfp;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.tfp.TempFileProvider.TempFiles;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.WakeLockService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import static android.content.ContentUris.withAppendedId;
import static android.database.DatabaseUtils.sqlEscapeString;
import static bratania.android.simpleprovider.SimpleContract.getContentUri;
import static bratania.android.simpleprovider.utils.Strings.join;
import static java.lang.Thread.currentThread;

public class TempFileCleanerService extends WakeLockService {

    private static final String CLASSNAME = TempFileCleanerService.class.getName();

    /**
     * Base URI for the intent data, so that pending intents of different commands don't match each other.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority("temp-file-provider.12a35856-47d4-4822-a439-7b20b82ecdf9")
            .appendPath(CLASSNAME).build();

    /** Action to clean up temp files. */
    public static final String ACTION_CLEAN_UP_TEMP_FILES = CLASSNAME + ".CLEAN_UP_TEMP_FILES";

    /**
     * {@link TempFileProvider} class. If not set, {@code TempFileProvider.class} will be used.
     */
    @Param(dataTypes = TempFileProvider.class, type = Param.Type.INPUT)
    public static final String EXTRA_TEMP_FILE_PROVIDER_CLASS = CLASSNAME + ".TEMP_FILE_PROVIDER_CLASS";

    /**
     * {@link ArrayList}&lt;Long> of temp file IDs. Use {@link IntentBuilder} to put this extra.
     */
    @Param(dataTypes = ArrayList.class, type = Param.Type.INPUT)
    public static final String EXTRA_TEMP_FILE_IDS = CLASSNAME + ".TEMP_FILE_IDS";

    /**
     * {@link ArrayList}&lt;{@link CharSequence}> of temp file paths. Use {@link IntentBuilder} to put this extra.
     */
    @Param(dataTypes = ArrayList.class, type = Param.Type.INPUT)
    public static final String EXTRA_TEMP_FILE_PATHS = CLASSNAME + ".TEMP_FILE_PATHS";

    /**
     * {@link CharSequence}. If specified, this service will only clean up with files that match this tag.
     */
    @Param(dataTypes = CharSequence.class, type = Param.Type.INPUT)
    public static final String EXTRA_TEMP_FILE_TAG = CLASSNAME + ".TEMP_FILE_TAG";

    /**
     * Schedules a sweep against the default TempFileProvider class, with the same behaviour as the
     * three-argument overload.
     */
    public static void scheduleToCleanupTempFiles(@NonNull final Context context, final long when) {
        scheduleToCleanupTempFiles(context, TempFileProvider.class, when);
    }// scheduleToCleanupTempFiles()

    /**
     * Every call builds the same action and data URI, so with request code 0 and
     * FLAG_UPDATE_CURRENT a matching pending intent has its extras replaced instead of a second
     * one being made. The data URI also goes to CommandReceiver with the wall-clock time. The
     * scheduled intent carries only the provider class, so the run it triggers is a sweep over all
     * tags.
     */
    public static void scheduleToCleanupTempFiles(@NonNull final Context context,
                                                  @Nullable final Class<? extends TempFileProvider> tfpClass,
                                                  final long when) {
        IntentBuilder ib = IntentBuilder.newCleaner(context).setTempFileProviderClass(tfpClass);
        CommandReceiver.scheduleCommand(context, ib.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT),
                ib.getIntent().getData(), when, 30000L);
    }// scheduleToCleanupTempFiles()

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // A null intent, or any action other than cleanup, falls through to the base class.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        if (ACTION_CLEAN_UP_TEMP_FILES.equals(action)) {
            executeCommand(new TempFileCleaner(intent));
            // START_NOT_STICKY: if the process is killed, the system does not recreate the service
            // to redeliver this command.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    @Override
    public boolean shouldUseWakeLock() {
        return false;
    }// shouldUseWakeLock()

    /**
     * Intent builder. It creates the required intent data automatically.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Gives each action its own data URI under DUMMY_URI, so intents for different actions
         * never match as pending intents.
         */
        private IntentBuilder(@NonNull final Context context,
                              @NonNull final String action) {
            this(context, action, DUMMY_URI.buildUpon().appendPath(action).build());
        }// ()

        private IntentBuilder(@NonNull final Context context,
                              @Nullable final String action,
                              @Nullable final Uri data) {
            super(context, TempFileCleanerService.class, action, data);
        }// ()

        //==========================================================================================

        @NonNull
        public static TempFileCleanerService.IntentBuilder newCleaner(@NonNull final Context context) {
            // All builders from this factory share one data URI, so their pending intents match
            // each other.
            return new TempFileCleanerService.IntentBuilder(context, ACTION_CLEAN_UP_TEMP_FILES);
        }// newCleaner()

        @NonNull
        public static TempFileCleanerService.IntentBuilder newCleaner(@NonNull final Context context,
                                                                      @NonNull Object data) {
            // Adds data.toString() as one more path segment. Cleaners with different strings get
            // distinct URIs and separate pending intents, while equal strings share one.
            return new TempFileCleanerService.IntentBuilder(context, ACTION_CLEAN_UP_TEMP_FILES,
                    DUMMY_URI.buildUpon().appendPath(ACTION_CLEAN_UP_TEMP_FILES).appendPath(data.toString()).build());
        }// newCleaner()

        //==========================================================================================

        @NonNull
        public <T extends TempFileCleanerService.IntentBuilder> T addTempFileIds(@Nullable final Collection<Long> tempFileIds) {
            // Appends to any IDs already in the intent rather than replacing them, and keeps
            // duplicates. Example: an extra holding [1, 2] plus [2, 3] becomes [1, 2, 2, 3]. Null
            // or empty input leaves the intent as it is.
            if (tempFileIds == null || tempFileIds.isEmpty())
                return (T) this;

            ArrayList<Long> tempFileIds_ = (ArrayList<Long>) getIntent().getSerializableExtra(EXTRA_TEMP_FILE_IDS);
            if (tempFileIds_ == null)
                return setTempFileIds(tempFileIds);

            tempFileIds_.addAll(tempFileIds);
            return setTempFileIds(tempFileIds_);
        }// addTempFileIds()

        @NonNull
        public <T extends TempFileCleanerService.IntentBuilder> T addTempFileIds(@Nullable final Long... tempFileIds) {
            if (tempFileIds == null || tempFileIds.length == 0)
                return (T) this;

            // Null elements are kept in the list; the cleaner skips them when it runs.
            ArrayList<Long> tempFileIds_ = new ArrayList<>();
            Collections.addAll(tempFileIds_, tempFileIds);
            return addTempFileIds(tempFileIds_);
        }// addTempFileIds()

        @NonNull
        public <T extends TempFileCleanerService.IntentBuilder> T addTempFilePaths(@Nullable final Collection<CharSequence> tempFilePaths) {
            // Uses the same merge rule as addTempFileIds, applied to paths: existing paths stay,
            // new ones are appended, and duplicates are kept.
            if (tempFilePaths == null || tempFilePaths.isEmpty())
                return (T) this;

            ArrayList<CharSequence> tempFilePaths_ =
                    getIntent().getCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS);
            if (tempFilePaths_ == null)
                return setTempFilePaths(tempFilePaths);

            tempFilePaths_.addAll(tempFilePaths);
            return setTempFilePaths(tempFilePaths_);
        }// addTempFilePaths()

        @NonNull
        public <T extends TempFileCleanerService.IntentBuilder> T addTempFilePaths(@Nullable final CharSequence... tempFilePaths) {
            if (tempFilePaths == null || tempFilePaths.length == 0)
                return (T) this;

            ArrayList<CharSequence> tempFilePaths_ = new ArrayList<>();
            Collections.addAll(tempFilePaths_, tempFilePaths);
            return addTempFilePaths(tempFilePaths_);
        }// addTempFilePaths()

        @NonNull
        public <T extends TempFileCleanerService.IntentBuilder> T setTempFileIds(@Nullable final ArrayList<Long> tempFileIds) {
            // A null list still stores the key. run() then sees hasExtra as true and takes the
            // targeted branch instead of the expiry sweep.
            getIntent().putExtra(EXTRA_TEMP_FILE_IDS, tempFileIds);
            return (T) this;
        }// setTempFileIds()

        @NonNull
        public <T extends TempFileCleanerService.IntentBuilder> T setTempFileIds(@Nullable final Collection<Long> tempFileIds) {
            // An ArrayList is passed straight through. Any other collection is first copied into
            // one, because the cleaner reads the extra back as an ArrayList<Long>.
            if (tempFileIds == null || tempFileIds instanceof ArrayList)
                return setTempFileIds((ArrayList<Long>) tempFileIds);

            ArrayList<Long> tempFileIds_ = new ArrayList<>();
            tempFileIds_.addAll(tempFileIds);
            return setTempFileIds(tempFileIds_);
        }// setTempFileIds()

        @NonNull
        public <T extends TempFileCleanerService.IntentBuilder> T setTempFileIds(@Nullable final Long... tempFileIds) {
            // A null array stores null under the key, unlike addTempFileIds, which leaves the
            // intent untouched on null.
            ArrayList<Long> tempFileIds_ = null;
            if (tempFileIds != null) {
                tempFileIds_ = new ArrayList<>();
                Collections.addAll(tempFileIds_, tempFileIds);
            }
            return setTempFileIds(tempFileIds_);
        }// setTempFileIds()

        @NonNull
        public <T extends TempFileCleanerService.IntentBuilder> T setTempFilePaths(@Nullable final ArrayList<CharSequence> tempFilePaths) {
            // Stored as a CharSequence list so the cleaner can read it back with
            // getCharSequenceArrayListExtra. Null is stored the same way as in setTempFileIds.
            getIntent().putCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS, tempFilePaths);
            return (T) this;
        }// setTempFilePaths()

        @NonNull
        public <T extends TempFileCleanerService.IntentBuilder> T setTempFilePaths(@Nullable final Collection<CharSequence> tempFilePaths) {
            if (tempFilePaths == null || tempFilePaths instanceof ArrayList)
                return setTempFilePaths((ArrayList<CharSequence>) tempFilePaths);

            ArrayList<CharSequence> tempFilePaths_ = new ArrayList<>();
            tempFilePaths_.addAll(tempFilePaths);
            return setTempFilePaths(tempFilePaths_);
        }// setTempFilePaths()

        @NonNull
        public <T extends TempFileCleanerService.IntentBuilder> T setTempFilePaths(@Nullable final CharSequence... tempFilePaths) {
            ArrayList<CharSequence> tempFilePaths_ = null;
            if (tempFilePaths != null) {
                tempFilePaths_ = new ArrayList<>();
                Collections.addAll(tempFilePaths_, tempFilePaths);
            }
            return setTempFilePaths(tempFilePaths_);
        }// setTempFilePaths()

        @NonNull
        public <T extends TempFileCleanerService.IntentBuilder> T setTempFileProviderClass(@Nullable final Class<? extends TempFileProvider> tfpClass) {
            // A null class is allowed; TempFileCleaner then falls back to TempFileProvider.class.
            getIntent().putExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS, tfpClass);
            return (T) this;
        }// setTempFileProviderClass()

        @NonNull
        public <T extends TempFileCleanerService.IntentBuilder> T setTempFileTag(@Nullable final CharSequence tag) {
            // Only the expiry sweep filters by this tag; ID and path cleanups ignore it.
            getIntent().putExtra(EXTRA_TEMP_FILE_TAG, tag);
            return (T) this;
        }// setTempFileTag()
    }// IntentBuilder

    /**
     * Non-static so it can reach the service's context and content resolver. It reads its settings
     * from the command intent once, at construction.
     */
    public class TempFileCleaner implements Runnable {

        @NonNull
        private final Intent intent;

        @NonNull
        private final Class<? extends TempFileProvider> tempFileProviderClass;

        @Nullable
        private final CharSequence tempFileTag;


        public TempFileCleaner(final Intent intent) {
            this.intent = intent;
            Class<? extends TempFileProvider> providerClass =
                    (Class<? extends TempFileProvider>) intent.getSerializableExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS);
            // A missing or null provider class falls back to TempFileProvider.class, so this field
            // is never null.
            tempFileProviderClass = providerClass == null ? TempFileProvider.class : providerClass;
            tempFileTag = intent.getCharSequenceExtra(EXTRA_TEMP_FILE_TAG);
        }// TempFileCleaner()

        /**
         * Queries each ID's own row URI for the file path, queues a delete of that row, and
         * applies every queued delete in one batch after the loop.
         */
        private void cleanupTempFileByIds(@NonNull final Collection<Long> tempFileIds) {
            final Uri tempFilesUrl =
                    getContentUri(getContext(), tempFileProviderClass, TempFileProvider.TempFiles.class);
            final String[] projection = {TempFiles.COLUMN_FILE_PATH};
            ArrayList<ContentProviderOperation> tfpOps = null;
            for (Long tempFileId : tempFileIds) {
                // An interrupt returns at once, before the batch below; files already deleted in
                // this call keep their rows.
                if (currentThread().isInterrupted()) return;
                if (tempFileId == null) continue;

                Uri tempFileUrl = withAppendedId(tempFilesUrl, tempFileId);
                Cursor cursor = getContentResolver().query(tempFileUrl, projection, null, null, null);
                // A null cursor or an ID with no row is skipped without queuing anything.
                if (cursor == null) continue;

                try {
                    if (!cursor.moveToFirst()) {
                        continue;
                    }

                    String path = cursor.getString(cursor.getColumnIndex(TempFiles.COLUMN_FILE_PATH));
                    // A row with an empty path, or one whose path is not an existing regular file,
                    // is removed without touching the disk. Only a failed file delete keeps the
                    // row.
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.isFile()) {
                            if (!file.delete()) continue;
                        }
                    }

                    if (tfpOps == null) {
                        // The operation list is created lazily, so an input with nothing to remove
                        // applies no batch.
                        tfpOps = CPOBuilder.newOperations();
                    }
                    tfpOps.add(CPOBuilder.newDelete(tempFileUrl).build());
                } finally {
                    cursor.close();
                }
            }
            if (tfpOps != null && !tfpOps.isEmpty()) {
                try {
                    // Sends one batch to the provider's authority. Any failure is printed and
                    // swallowed, so the rows of files already deleted stay in place.
                    getContentResolver().applyBatch(tempFilesUrl.getAuthority(), tfpOps);
                } catch (Throwable e) {
                    e.printStackTrace(System.err);
                }
            }
        }// cleanupTempFileByIds()

        /**
         * Follows the same flow as the ID cleanup but makes no query. Each path is deleted from
         * disk, and its rows are removed by matching the file path column.
         */
        private void cleanupTempFileByPaths(@NonNull final Collection<CharSequence> filePaths) {
            Uri tempFilesUrl =
                    getContentUri(getContext(), tempFileProviderClass, TempFileProvider.TempFiles.class);
            ArrayList<ContentProviderOperation> tfpOps = null;
            for (CharSequence path : filePaths) {
                if (currentThread().isInterrupted()) return;
                if (TextUtils.isEmpty(path)) continue;

                File file = new File(path.toString());
                // Any existing regular file at the path is deleted, whether or not a row refers to
                // it. A path with no row just yields a delete that matches nothing.
                if (file.isFile()) {
                    if (!file.delete()) continue;
                }

                if (tfpOps == null) {
                    tfpOps = CPOBuilder.newOperations();
                }
                // sqlEscapeString wraps the path in single quotes and doubles any inside it, so
                // the where clause treats the path as a literal. Example: it's becomes 'it''s'.
                tfpOps.add(CPOBuilder.newDelete(tempFilesUrl,
                        join(TempFiles.COLUMN_FILE_PATH, '=', sqlEscapeString(path.toString()))).build());
            }
            if (tfpOps != null && !tfpOps.isEmpty()) {
                try {
                    getContentResolver().applyBatch(tempFilesUrl.getAuthority(), tfpOps);
                } catch (Throwable e) {
                    e.printStackTrace(System.err);
                }
            }
        }// cleanupTempFileByPaths()

        /**
         * Sweeps expired rows in rounds of up to 300, re-querying after each applied batch, then
         * schedules the next run unless interrupted.
         */
        private void cleanupTempFiles() {
            final Uri tempFilesUrl =
                    getContentUri(getContext(), tempFileProviderClass, TempFileProvider.TempFiles.class);
            final String[] projection = {TempFiles._ID, TempFiles.COLUMN_FILE_PATH};
            // The cutoff is fixed once, so every round uses the same where clause; rows that
            // expire during the sweep wait for the next run.
            final long now = System.currentTimeMillis();
            final String where;
            // With a tag set, only that tag's expired rows are swept.
            if (TextUtils.isEmpty(tempFileTag)) {
                where = join(TempFiles.COLUMN_EXPIRATION_DATE, "<=", now);
            } else {
                where = join(TempFiles.COLUMN_EXPIRATION_DATE, "<=", now,
                        "AND", TempFiles.COLUMN_TAG, '=', sqlEscapeString(tempFileTag.toString()));
            }
            // The LIMIT rides on the sort order because this query call has no separate limit
            // argument. Each round gets at most 300 rows, oldest created first.
            final String sortOrder = join(TempFiles._DATE_CREATED, "LIMIT", 300);

            File bad = null;
            Cursor cursor = getContentResolver().query(tempFilesUrl, projection, where, null, sortOrder);
            while (true) {
                // Ends the sweep on a null cursor, including a null returned by a later re-query.
                if (cursor == null) break;

                ArrayList<ContentProviderOperation> tfpOps = null;
                try {
                    if (!cursor.moveToFirst()) break;

                    do {
                        // This break leaves only the row loop. Rows queued so far are still
                        // applied below, and then the interrupt check ends the sweep.
                        if (currentThread().isInterrupted()) break;
                        String path = cursor.getString(cursor.getColumnIndex(TempFiles.COLUMN_FILE_PATH));
                        File file;
                        // A file that exists but cannot be deleted keeps its row, so the row comes
                        // back in every later query; the first such file is remembered, and seeing
                        // it again only skips it, so the rows after it are still swept.
                        if (!TextUtils.isEmpty(path) && (file = new File(path)).isFile() && !file.delete()) {
                            // Remember the first file that can't be deleted; meeting it again skips it
                            if (bad == null)
                                bad = file;
                            else if (bad.equals(file))
                                continue;
                        } else {
                            // Reaching here means the path was empty, was not a regular file, or
                            // was deleted, so the row can go.
                            long id = cursor.getLong(cursor.getColumnIndex(TempFiles._ID));
                            if (tfpOps == null) {
                                tfpOps = CPOBuilder.newOperations();
                            }
                            tfpOps.add(CPOBuilder.newDelete(withAppendedId(tempFilesUrl, id)).build());
                        }
                    } while (cursor.moveToNext());
                } finally {
                    cursor.close();
                    cursor = null;
                }
                if (tfpOps != null && !tfpOps.isEmpty()) {
                    try {
                        getContentResolver().applyBatch(tempFilesUrl.getAuthority(), tfpOps);
                    } catch (Throwable e) {
                        e.printStackTrace(System.err);
                        // Nothing was removed, so querying again would return the same rows
                        break;
                    }
                }

                if (currentThread().isInterrupted()) break;
                // Nothing was removed in this pass, so querying again would return the same rows
                if (tfpOps == null || tfpOps.isEmpty()) break;
                // Rows just removed no longer match, so this returns the next batch of up to 300
                // expired rows.
                cursor = getContentResolver().query(tempFilesUrl, projection, where, null, sortOrder);
            }//while

            // An interrupted sweep schedules nothing.
            if (currentThread().isInterrupted()) return;

            // Takes a fresh time, later than now, and uses >= to find expirations still ahead,
            // with the same tag filter when a tag is set.
            String where2 =
                    join(TempFiles.COLUMN_EXPIRATION_DATE, ">=", System.currentTimeMillis());
            if (!TextUtils.isEmpty(tempFileTag))
                where2 = join(where2, "AND", TempFiles.COLUMN_TAG, '=', sqlEscapeString(tempFileTag.toString()));
            // Orders by expiration with LIMIT 1, so only the soonest row comes back. Example: rows
            // expiring at now+5000 and now+60000 schedule the next run at now+5000. If no row
            // comes back, nothing is scheduled.
            cursor = getContentResolver().query(tempFilesUrl, new String[]{TempFiles.COLUMN_EXPIRATION_DATE}, where2, null,
                    join(TempFiles.COLUMN_EXPIRATION_DATE, "LIMIT", 1));
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    long expirationDate = cursor.getLong(cursor.getColumnIndex(TempFiles.COLUMN_EXPIRATION_DATE));
                    scheduleToCleanupTempFiles(getContext(), tempFileProviderClass, expirationDate);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }// cleanupTempFiles()

        @Override
        public void run() {
            try {
                // Key presence decides the branch. Either extra present, even null or empty, means
                // a targeted cleanup with no expiry sweep and no rescheduling.
                if (intent.hasExtra(EXTRA_TEMP_FILE_IDS) || intent.hasExtra(EXTRA_TEMP_FILE_PATHS)) {
                    ArrayList<Long> tempFileIds = (ArrayList<Long>) intent.getSerializableExtra(EXTRA_TEMP_FILE_IDS);
                    if (tempFileIds != null && !tempFileIds.isEmpty()) {
                        // IDs are handled before paths, and both run when both are given.
                        cleanupTempFileByIds(tempFileIds);
                    }

                    ArrayList<CharSequence> tempFilePaths = intent.getCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS);
                    if (tempFilePaths != null && !tempFilePaths.isEmpty()) {
                        cleanupTempFileByPaths(tempFilePaths);
                    }
                } else {
                    cleanupTempFiles();
                }
            } finally {
                // The base class's post pending intents are sent whether the cleanup finished or
                // threw, but not after an interrupt.
                if (!currentThread().isInterrupted()) {
                    sendPostPendingIntents(intent);
                }
            }
        }// run()
    }// TempFileCleaner
}
