package bratania.android.tfp;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.File;
import java.util.UUID;

/**
 * A provider to manage temporary files.
 * <p>
 * For multiple providers, create subclasses of it so that they will have
 * individual URIs.
 * </p>
 */
public class TempFileProvider extends SimpleProvider {

    /**
     * Interface definition of a {@code temp_files} table.
     */
    @Table("temp_files")
    public interface TempFiles extends BaseTimingTable {

        /**
         * Column type: TEXT.
         * <p>
         * The absolute path to the file.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_FILE_PATH = "file_path";

        /**
         * Column type: INTEGER. Stored exactly as passed to newTempFile or update, in
         * milliseconds, and read as the last time the file is in use.
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_EXPIRATION_DATE = "expiration_date";

        /**
         * Column type: TEXT. Optional; newTempFile writes it only when a tag is given, while every
         * update overload writes it and a null tag clears it.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_TAG = "tag";
    }

    /**
     * The name of the directory to place temporary files.
     */
    @NonNull
    public static final String DIR_TEMP_FILES = Strings.joinWith('.',
                                                          "temp-file-provider", // namespace
                                                          "12a35856-47d4-4822-a439-7b20b82ecdf9", // temp file provider id
                                                          "temp-files");

    // STATIC METHODS

    /**
     * Depending on current implementation, temporary files are located in the
     * app data directory of your app; they would be deleted when the app is
     * uninstalled.
     * <p>
     * This method deletes the temporary file, and its record in the table.
     * </p>
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param file
     *            the temporary file.
     * @see #deleteTempFiles(Context, Long...)
     */
    public static void deleteTempFile(@NonNull Context context,
                                      @NonNull final File file) {
        // Uses the base provider class, so this only affects records of TempFileProvider itself;
        // subclasses must use the overload that takes their own class.
        deleteTempFile(context, TempFileProvider.class, file);
    }

    /**
     * Depending on current implementation, temporary files are located in the
     * app data directory of your app; they would be deleted when the app is
     * uninstalled.
     * <p>
     * This method deletes the temporary file, and its record in the table.
     * </p>
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param file
     *            the temporary file.
     * @see #deleteTempFiles(Context, Class, Long...)
     */
    public static void deleteTempFile(@NonNull Context context,
                                      @NonNull Class<? extends TempFileProvider> providerClass,
                                      @NonNull final File file) {
        // The file is deleted first and the delete result is ignored, so the record is removed
        // even if the file was already gone or could not be deleted.
        file.delete();
        // The URI comes from providerClass, so the provider authority, and therefore the database,
        // changes with the subclass passed in.
        Uri uri = SimpleContract.getContentUri(context, providerClass, TempFiles.class);
        // The path is escaped and quoted as an SQL string literal, so a quote inside a file name
        // cannot end the selection early; matching is on the exact absolute path stored at
        // creation.
        ContentProviderOperation cpo = CPOBuilder.newDelete(uri, TempFiles.COLUMN_FILE_PATH + "="
                + DatabaseUtils.sqlEscapeString(file.getAbsolutePath()))
                                                 .build();
        // The delete runs in a batch started through CPOExecutor, so the record may still be
        // present when this method returns.
        CPOExecutor.IntentBuilder.newBatchOperations(context, null, uri.getAuthority())
                                 .addOperations(cpo)
                                 .start();
    }

    /**
     * Deletes temporary files by ids.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param ids
     *            array of ids.
     * @see #deleteTempFile(Context, File)
     */
    public static void deleteTempFiles(@NonNull Context context, @NonNull final Long... ids) {
        // Binds the call to the base provider class; subclass records need the overload that takes
        // the provider class.
        deleteTempFiles(context, TempFileProvider.class, ids);
    }

    /**
     * Deletes temporary files by ids.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param ids
     *            array of ids.
     * @see #deleteTempFile(Context, File)
     */
    public static void deleteTempFiles(@NonNull Context context,
                                       @NonNull Class<? extends TempFileProvider> providerClass,
                                       @NonNull final Long... ids) {
        // Deletion by id goes to TempFileCleanerService, so the files and records are removed
        // after this method returns, not during the call.
        TempFileCleanerService.IntentBuilder.newCleaner(context)
                                            .setTempFileProviderClass(providerClass)
                                            .setTempFileIds(ids)
                                            .start();
    }

    /**
     * Creates a new temporary file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @return the new temporary file.
     * @see #newTempFile(Context, long, CharSequence)
     * @see #newTempFile(Context, long, CharSequence, CharSequence, CharSequence)
     * @see #newTempFile(Context, File, long)
     * @see #newTempFile(Context, File, long, CharSequence)
     * @see #newTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
                                   final long expirationDate) {
        // No tag: same as passing a null tag.
        return newTempFile(context, expirationDate, null);
    }

    /**
     * Creates a new temporary file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @param tag
     *            optional tag to add to a file.
     * @return the new temporary file.
     * @see #newTempFile(Context, long)
     * @see #newTempFile(Context, long, CharSequence, CharSequence, CharSequence)
     * @see #newTempFile(Context, File, long)
     * @see #newTempFile(Context, File, long, CharSequence)
     * @see #newTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
                                   final long expirationDate,
                                   @Nullable CharSequence tag) {
        // Null prefix and suffix leave the generated name as the UUID and the timestamp only.
        return newTempFile(context, expirationDate, null, null, tag);
    }

    /**
     * Creates a new temporary file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @param prefix
     *            prefix of the file.
     * @param suffix
     *            suffix of the file.
     * @param tag
     *            optional tag to add to a file.
     * @return the new temporary file.
     * @see #newTempFile(Context, long)
     * @see #newTempFile(Context, long, CharSequence)
     * @see #newTempFile(Context, File, long)
     * @see #newTempFile(Context, File, long, CharSequence)
     * @see #newTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
                                   final long expirationDate,
                                   @Nullable CharSequence prefix,
                                   @Nullable CharSequence suffix,
                                   @Nullable CharSequence tag) {
        // Records go to the base provider class, and the file is placed in its default private
        // directory.
        return newTempFile(context, TempFileProvider.class, expirationDate, prefix, suffix, tag);
    }

    /**
     * Creates a new temporary file in some directory.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param parentDir
     *            directory to place the file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @return the new temporary file.
     * @see #newTempFile(Context, long)
     * @see #newTempFile(Context, long, CharSequence)
     * @see #newTempFile(Context, long, CharSequence, CharSequence, CharSequence)
     * @see #newTempFile(Context, File, long, CharSequence)
     * @see #newTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
                                   @NonNull final File parentDir,
                                   final long expirationDate) {
        // No tag: same as passing a null tag.
        return newTempFile(context, parentDir, expirationDate, null);
    }

    /**
     * Creates a new temporary file in some directory.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param parentDir
     *            directory to place the file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @param tag
     *            optional tag to add to a file.
     * @return the new temporary file.
     * @see #newTempFile(Context, long)
     * @see #newTempFile(Context, long, CharSequence)
     * @see #newTempFile(Context, long, CharSequence, CharSequence, CharSequence)
     * @see #newTempFile(Context, File, long)
     * @see #newTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
                                   @NonNull final File parentDir,
                                   final long expirationDate,
                                   @Nullable CharSequence tag) {
        // Null prefix and suffix keep the generated name to the UUID and the timestamp.
        return newTempFile(context, parentDir, expirationDate, null, null, tag);
    }

    /**
     * Creates a new temporary file in some directory.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param parentDir
     *            directory to place the file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @param prefix
     *            prefix of the file.
     * @param suffix
     *            suffix of the file.
     * @param tag
     *            optional tag to add to a file.
     * @return the new temporary file.
     * @see #newTempFile(Context, long)
     * @see #newTempFile(Context, long, CharSequence)
     * @see #newTempFile(Context, long, CharSequence, CharSequence, CharSequence)
     * @see #newTempFile(Context, File, long, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
                                   @NonNull final File parentDir,
                                   final long expirationDate,
                                   @Nullable CharSequence prefix,
                                   @Nullable CharSequence suffix,
                                   @Nullable CharSequence tag) {
        // Same directory handling as the overload with the provider class; only the provider is
        // fixed to the base class.
        return newTempFile(context,
                           TempFileProvider.class,
                           parentDir,
                           expirationDate,
                           prefix,
                           suffix,
                           tag);
    }

    /**
     * Creates a new temporary file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @return the new temporary file.
     * @see #newTempFile(Context, long)
     * @see #newTempFile(Context, long, CharSequence)
     * @see #newTempFile(Context, long, CharSequence, CharSequence, CharSequence)
     * @see #newTempFile(Context, File, long)
     * @see #newTempFile(Context, File, long, CharSequence)
     * @see #newTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
                                   @NonNull Class<? extends TempFileProvider> providerClass,
                                   final long expirationDate) {
        // No tag: same as passing a null tag.
        return newTempFile(context, providerClass, expirationDate, null);
    }

    /**
     * Creates a new temporary file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @param tag
     *            optional tag to add to a file.
     * @return the new temporary file.
     * @see #newTempFile(Context, long)
     * @see #newTempFile(Context, long, CharSequence)
     * @see #newTempFile(Context, long, CharSequence, CharSequence, CharSequence)
     * @see #newTempFile(Context, File, long)
     * @see #newTempFile(Context, File, long, CharSequence)
     * @see #newTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
                                   @NonNull Class<? extends TempFileProvider> providerClass,
                                   final long expirationDate,
                                   @Nullable CharSequence tag) {
        // Null prefix and suffix keep the generated name to the UUID and the timestamp.
        return newTempFile(context, providerClass, expirationDate, null, null, tag);
    }

    /**
     * Creates a new temporary file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @param prefix
     *            prefix of the file.
     * @param suffix
     *            suffix of the file.
     * @param tag
     *            optional tag to add to a file.
     * @return the new temporary file.
     * @see #newTempFile(Context, long)
     * @see #newTempFile(Context, long, CharSequence)
     * @see #newTempFile(Context, long, CharSequence, CharSequence, CharSequence)
     * @see #newTempFile(Context, File, long)
     * @see #newTempFile(Context, File, long, CharSequence)
     * @see #newTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
                                   @NonNull Class<? extends TempFileProvider> providerClass,
                                   final long expirationDate,
                                   @Nullable CharSequence prefix,
                                   @Nullable CharSequence suffix,
                                   @Nullable CharSequence tag) {
        // Context.getDir creates the private directory DIR_TEMP_FILES when it does not exist yet,
        // so the file's parent exists before the name is chosen.
        return newTempFile(context,
                           providerClass,
                           context.getDir(DIR_TEMP_FILES, Context.MODE_PRIVATE),
                           expirationDate,
                           prefix,
                           suffix,
                           tag);
    }

    /**
     * Creates a new temporary file in some directory.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param parentDir
     *            directory to place the file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @return the new temporary file.
     * @see #newTempFile(Context, long)
     * @see #newTempFile(Context, long, CharSequence)
     * @see #newTempFile(Context, long, CharSequence, CharSequence, CharSequence)
     * @see #newTempFile(Context, File, long)
     * @see #newTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
                                   @NonNull Class<? extends TempFileProvider> providerClass,
                                   @NonNull final File parentDir,
                                   final long expirationDate) {
        // No tag: same as passing a null tag.
        return newTempFile(context, providerClass, parentDir, expirationDate, null);
    }

    /**
     * Creates a new temporary file in some directory.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param parentDir
     *            directory to place the file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @param tag
     *            optional tag to add to a file.
     * @return the new temporary file.
     * @see #newTempFile(Context, long)
     * @see #newTempFile(Context, long, CharSequence)
     * @see #newTempFile(Context, long, CharSequence, CharSequence, CharSequence)
     * @see #newTempFile(Context, File, long)
     * @see #newTempFile(Context, File, long, CharSequence)
     * @see #newTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
                                   @NonNull Class<? extends TempFileProvider> providerClass,
                                   @NonNull final File parentDir,
                                   final long expirationDate,
                                   @Nullable CharSequence tag) {
        // Null prefix and suffix keep the generated name to the UUID and the timestamp.
        return newTempFile(context, providerClass, parentDir, expirationDate, null, null, tag);
    }

    /**
     * Picks an unused file name in parentDir and records it with its expiration date and optional
     * tag. The file itself is never created, so the caller must create it. Returns null only when
     * the thread is interrupted while a name is being chosen.
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
                                   @NonNull Class<? extends TempFileProvider> providerClass,
                                   @NonNull final File parentDir,
                                   final long expirationDate,
                                   @Nullable CharSequence prefix,
                                   @Nullable CharSequence suffix,
                                   @Nullable final CharSequence tag) {
        File file = null;
        // Keeps trying until it finds a name that does not exist yet. Another writer can still
        // take the same name between this check and the moment the caller creates the file.
        while (file == null || file.exists()) {
            // Checked on every try so that an interrupted thread can leave the loop; it returns
            // null and no record is inserted.
            if (Thread.currentThread().isInterrupted())
                return null;
            UUID uuid = UUID.randomUUID();
            long currentTimeMillis = System.currentTimeMillis();
            // For example, prefix "img", suffix "jpg", a random UUID u and time 1700000000000 give
            // the name "img__u__1700000000000__jpg".
            String name = uuid + "__" + currentTimeMillis;
            if (prefix != null)
                name = prefix + "__" + name;
            if (suffix != null)
                name = name + "__" + suffix;
            // The prefix and suffix are used as they are; a path separator inside them changes
            // where the file ends up.
            file = new File(parentDir, name);
        }

        // Runs after the loop, so a record is inserted only for a name that was free when checked.
        Uri uri = SimpleContract.getContentUri(context, providerClass, TempFiles.class);
        ContentProviderOperation.Builder cpo = CPOBuilder.newInsert(uri)
                                                         .withValue(TempFiles.COLUMN_FILE_PATH, file.getAbsolutePath())
                                                         .withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        // A null tag leaves the column out of the insert, so it keeps the table's default value.
        if (tag != null)
            cpo.withValue(TempFiles.COLUMN_TAG, tag.toString());
        // The insert runs in a batch started through CPOExecutor, so the record may not exist yet
        // when the file is returned.
        CPOExecutor.IntentBuilder.newBatchOperations(context, null, uri.getAuthority())
                                 .addOperations(cpo.build())
                                 .start();
        return file;
    }

    /**
     * Updates a temp file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param id
     *            id of the working temp file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @see #newTempFile(Context, File, long)
     * @see #update(Context, long, CharSequence)
     * @see #update(Context, long, Long, CharSequence)
     * @see #update(Context, File, long)
     * @see #update(Context, File, CharSequence)
     * @see #update(Context, File, Long, CharSequence)
     */
    public static void update(@NonNull Context context,
                              long id,
                              final long expirationDate) {
        // Passing null for the tag clears any tag already stored, so this call does not keep the
        // existing tag.
        update(context, id, expirationDate, null);
    }

    /**
     * Updates a temp file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param id
     *            id of the working temp file.
     * @param tag
     *            tag for the file.
     * @see #newTempFile(Context, File, long)
     * @see #update(Context, long, long)
     * @see #update(Context, long, Long, CharSequence)
     * @see #update(Context, File, long)
     * @see #update(Context, File, CharSequence)
     * @see #update(Context, File, Long, CharSequence)
     */
    public static void update(@NonNull Context context,
                              long id,
                              @Nullable CharSequence tag) {
        // Passing null for the expiration date leaves the stored date unchanged.
        update(context, id, null, tag);
    }

    /**
     * Updates a temp file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param id
     *            id of the working temp file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used. Leaving it {@code null} means "do not
     *            update this column".
     * @param tag
     *            tag for the file. A {@code null} value clears the tag.
     * @see #newTempFile(Context, File, long)
     * @see #update(Context, long, long)
     * @see #update(Context, long, CharSequence)
     * @see #update(Context, File, long)
     * @see #update(Context, File, CharSequence)
     * @see #update(Context, File, Long, CharSequence)
     */
    public static void update(@NonNull Context context,
                              long id,
                              @Nullable Long expirationDate,
                              @Nullable CharSequence tag) {
        // Acts on the base provider class by id.
        update(context, TempFileProvider.class, id, expirationDate, tag);
    }

    /**
     * Updates a temp file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param file
     *            the working temp file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @see #newTempFile(Context, File, long)
     * @see #update(Context, File, long)
     * @see #update(Context, File, CharSequence)
     * @see #update(Context, File, Long, CharSequence)
     * @see #update(Context, long, long)
     * @see #update(Context, long, CharSequence)
     * @see #update(Context, long, Long, CharSequence)
     */
    public static void update(@NonNull Context context,
                              @NonNull File file,
                              final long expirationDate) {
        // Passing null for the tag clears any tag already stored.
        update(context, file, expirationDate, null);
    }

    /**
     * Updates a temp file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param file
     *            the working temp file.
     * @param tag
     *            tag for the file.
     * @see #newTempFile(Context, File, long)
     * @see #update(Context, File, long)
     * @see #update(Context, File, Long, CharSequence)
     * @see #update(Context, long, long)
     * @see #update(Context, long, CharSequence)
     * @see #update(Context, long, Long, CharSequence)
     */
    public static void update(@NonNull Context context,
                              @NonNull File file,
                              @Nullable CharSequence tag) {
        // Passing null for the expiration date leaves the stored date unchanged.
        update(context, file, null, tag);
    }

    /**
     * Updates a temp file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param file
     *            the working temp file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @param tag
     *            tag for the file.
     * @see #newTempFile(Context, File, long)
     * @see #update(Context, File, long)
     * @see #update(Context, File, CharSequence)
     * @see #update(Context, long, long)
     * @see #update(Context, long, CharSequence)
     * @see #update(Context, long, Long, CharSequence)
     */
    public static void update(@NonNull Context context,
                              @NonNull File file,
                              @Nullable Long expirationDate,
                              @Nullable CharSequence tag) {
        // Acts on the base provider class, matching the row by absolute path.
        update(context, TempFileProvider.class, file, expirationDate, tag);
    }

    /**
     * Updates a temp file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param id
     *            id of the working temp file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @see #newTempFile(Context, File, long)
     * @see #update(Context, long, long)
     * @see #update(Context, long, CharSequence)
     * @see #update(Context, File, long)
     * @see #update(Context, File, CharSequence)
     * @see #update(Context, File, Long, CharSequence)
     */
    public static void update(@NonNull Context context,
                              @NonNull Class<? extends TempFileProvider> providerClass,
                              long id,
                              final long expirationDate) {
        // Passing null for the tag clears any tag already stored.
        update(context, providerClass, id, expirationDate, null);
    }

    /**
     * Updates a temp file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param id
     *            id of the working temp file.
     * @param tag
     *            tag for the file.
     * @see #newTempFile(Context, File, long)
     * @see #update(Context, long, long)
     * @see #update(Context, long, Long, CharSequence)
     * @see #update(Context, File, long)
     * @see #update(Context, File, CharSequence)
     * @see #update(Context, File, Long, CharSequence)
     */
    public static void update(@NonNull Context context,
                              @NonNull Class<? extends TempFileProvider> providerClass,
                              long id,
                              @Nullable CharSequence tag) {
        // Passing null for the expiration date leaves the stored date unchanged.
        update(context, providerClass, id, null, tag);
    }

    /**
     * Updates a temp file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param id
     *            id of the working temp file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used. Leaving it {@code null} means "do not
     *            update this column".
     * @param tag
     *            tag for the file. A {@code null} value clears the tag.
     * @see #newTempFile(Context, File, long)
     * @see #update(Context, long, long)
     * @see #update(Context, long, CharSequence)
     * @see #update(Context, File, long)
     * @see #update(Context, File, CharSequence)
     * @see #update(Context, File, Long, CharSequence)
     */
    public static void update(@NonNull Context context,
                              @NonNull Class<? extends TempFileProvider> providerClass,
                              long id,
                              @Nullable Long expirationDate,
                              @Nullable CharSequence tag) {
        // The item URI targets a single row by id, so no selection is needed.
        Uri uri = SimpleContract.getContentItemUri(context, providerClass, TempFiles.class, id);
        // The tag is always written, so a null tag clears it instead of leaving it unchanged.
        ContentProviderOperation.Builder cpo = CPOBuilder.newUpdate(uri)
                                                         .withValue(TempFiles.COLUMN_TAG, tag != null ? tag.toString() : null);
        // Only a non-null date is written; null keeps the stored value.
        if (expirationDate != null)
            cpo.withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        // Runs in a batch started through CPOExecutor, so the change happens after this method
        // returns.
        CPOExecutor.IntentBuilder.newBatchOperations(context, null, uri.getAuthority())
                                 .addOperations(cpo.build())
                                 .start();
    }

    /**
     * Updates a temp file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param file
     *            the working temp file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @see #newTempFile(Context, File, long)
     * @see #update(Context, File, CharSequence)
     * @see #update(Context, File, Long, CharSequence)
     * @see #update(Context, long, long)
     * @see #update(Context, long, CharSequence)
     * @see #update(Context, long, Long, CharSequence)
     */
    public static void update(@NonNull Context context,
                              @NonNull Class<? extends TempFileProvider> providerClass,
                              @NonNull File file,
                              final long expirationDate) {
        // Passing null for the tag clears any tag already stored.
        update(context, providerClass, file, expirationDate, null);
    }

    /**
     * Updates a temp file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param file
     *            the working temp file.
     * @param tag
     *            tag for the file.
     * @see #newTempFile(Context, File, long)
     * @see #update(Context, File, long)
     * @see #update(Context, File, Long, CharSequence)
     * @see #update(Context, long, long)
     * @see #update(Context, long, CharSequence)
     * @see #update(Context, long, Long, CharSequence)
     */
    public static void update(@NonNull Context context,
                              @NonNull Class<? extends TempFileProvider> providerClass,
                              @NonNull File file,
                              @Nullable CharSequence tag) {
        // Passing null for the expiration date leaves the stored date unchanged.
        update(context, providerClass, file, null, tag);
    }

    /**
     * Updates a temp file.
     *
     * @param context
     *            the {@link Context}. To make sure this, make a call of
     *            {@link Context#getApplicationContext()}.
     * @param providerClass
     *            the provider class.
     * @param file
     *            the working temp file.
     * @param expirationDate
     *            this is the date in milliseconds. It is the last time this
     *            temp file is used.
     * @param tag
     *            tag for the file.
     * @see #newTempFile(Context, File, long)
     * @see #update(Context, File, long)
     * @see #update(Context, File, CharSequence)
     * @see #update(Context, long, long)
     * @see #update(Context, long, CharSequence)
     * @see #update(Context, long, Long, CharSequence)
     */
    public static void update(@NonNull Context context,
                              @NonNull Class<? extends TempFileProvider> providerClass,
                              @NonNull File file,
                              @Nullable Long expirationDate,
                              @Nullable CharSequence tag) {
        // Matches rows by the escaped absolute path, the same rule deleteTempFile uses; a file
        // given by a different path to the same place will not match.
        Uri uri = SimpleContract.getContentUri(context, providerClass, TempFiles.class);
        ContentProviderOperation.Builder cpo = CPOBuilder.newUpdate(uri,
                                                                    Strings.join(TempFiles.COLUMN_FILE_PATH,
                                                                                 '=',
                                                                                 DatabaseUtils.sqlEscapeString(file.getAbsolutePath())))
                                                         .withValue(TempFiles.COLUMN_TAG, tag != null ? tag.toString() : null);
        // Only a non-null date is written; null keeps the stored value.
        if (expirationDate != null)
            cpo.withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        // Runs in a batch started through CPOExecutor, so the change happens after this method
        // returns.
        CPOExecutor.IntentBuilder.newBatchOperations(context, null, uri.getAuthority())
                                 .addOperations(cpo.build())
                                 .start();
    }

    // END STATIC METHODS

    @Nullable
    @Override
    public String getDatabaseFileName() {
        // Built from the same parts as DIR_TEMP_FILES, so the database file and the temp directory
        // have the same name; change both together.
        return Strings.joinWith('.',
                                "temp-file-provider", // namespace
                                "12a35856-47d4-4822-a439-7b20b82ecdf9", // temp file provider id
                                "temp-files");
    }

    /**
     * Lists this class as the holder of the table interfaces, which makes TempFiles the table the
     * provider serves.
     */
    @Nullable
    @Override
    public Class<?>[] getTableClassesContainers() {
        // Always the base class, even in subclasses, so every subclass gets the same temp_files
        // table.
        return new Class<?>[] { TempFileProvider.class };
    }
}
