package bratania.android.simpleprovider;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import bratania.android.res.Ids;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.Api;
import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.Throws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A simple annotation based provider for SQLite databases.<br>
 * It does not require you to write any SQL statement, except for writing
 * annotations to define tables. All things'll be done for you.
 * <p>
 * {@link #setupContracts()} and {@link #getTableClassesContainers()} help you
 * build databases easier.
 * <p>
 * Since {@link #PARAM_USE_RAW_SQL} is an open query parameter, it's a
 * potentional security issue because anyone can use it to execute raw SQL,
 * which can lead to wipe out tables, or even the whole SQLite database,
 * especially when the provider is exported. Any attempts to use this parameter
 * will throw {@code SecurityException} within an exported
 * {@link SimpleProvider}.
 * <p>
 * More information about this feature is provided in
 * {@link #PARAM_USE_RAW_SQL} javadoc.
 */
abstract public class SimpleProvider extends ContentProvider
{

    private final static String CLASSNAME = SimpleProvider.class.getName();

    /**
     * Query parameter's constant whether the result should be created from raw
     * SQL.
     * <p>
     * If the value of this parameter is {@code true} then
     * {@link #query(Uri, String[], String, String[], String) query(...)} method
     * will use {@code rawQuery(selection, selectionArgs)}. Remember to write
     * all SQL statement including {@code SELECT}.<br>
     * <u><i><b>NOTE</b></i></u><br>
     * Remember, {@code PRAGMA} statement is allowed to input.
     * 
     * <pre>
     * Uri uri1 = ...
     * 
     * Uri uri2 = uri1.buildUpon()
     *                .appendQueryParameter(SimpleProvider.<b>PARAM_USE_RAW_SQL</b>, &quot;true&quot;)
     *                .build();
     * 
     * provider.query(uri2, null, &quot;SELECT * FROM table1&quot;, null, null);
     * </pre>
     * <p>
     * Using this parameter within an exported {@link SimpleProvider} will
     * throw {@code SecurityException} with <cite>reason</cite> is
     * {@value #ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER}.
     */
    @Throws(exceptions = SecurityException.class, reasons = "Using within an *exported* provider")
    @Param(type = Param.Type.INPUT, dataTypes = { boolean.class })
    public final static String PARAM_USE_RAW_SQL = "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql";

    /** Needed data type is {@code String} or {@code int}. */
    @Param(type = Param.Type.INPUT, dataTypes = { String.class, int.class })
    public final static String PARAM_LIMIT = "8f0c7dd3-8671-464d-982e-fa8d93658938.limit";

    /** Needed data type is {@code String}. */
    @Param(type = Param.Type.INPUT, dataTypes = { String.class })
    public final static String PARAM_GROUP_BY = "8f0c7dd3-8671-464d-982e-fa8d93658938.group_by";

    /** Needed data type is {@code String}. */
    @Param(type = Param.Type.INPUT, dataTypes = { String.class })
    public final static String PARAM_HAVING = "8f0c7dd3-8671-464d-982e-fa8d93658938.having";

    @Param(type = Param.Type.INPUT, dataTypes = { boolean.class })
    public final static String PARAM_REPLACE = "8f0c7dd3-8671-464d-982e-fa8d93658938.replace";

    @Api(level = Build.VERSION_CODES.FROYO)
    @Param(type = Param.Type.INPUT, dataTypes = { int.class })
    public final static String PARAM_ON_CONFLICT = "8f0c7dd3-8671-464d-982e-fa8d93658938.on_conflict";

    @Param(type = Param.Type.INPUT, dataTypes = { boolean.class })
    public final static String PARAM_ALLOW_OPERATION_APPLICATION_EXCEPTION = "8f0c7dd3-8671-464d-982e-fa8d93658938.allow_operation_application_exception";

    /**
     * Name of metadata <a href=
     * "http://developer.android.com/guide/topics/manifest/meta-data-element.html"
     * > android:name</a> where to get database filename.
     * 
     * @see SimpleProvider#getDatabaseFileName()
     */
    public final static String METADATA_DATABASE_FILENAME = "databaseFileName";

    protected final static int INVALID_URI = -1;

    private final static AtomicReference<Map<ComponentName, String>> MAP_COMPONENT_NAMES_AUTHORITIES = new AtomicReference<Map<ComponentName, String>>();

    private final SparseArray<Contract> mapContracts = new SparseArray<Contract>();

    private final UriMatcher uriMatcher = new UriMatcher(INVALID_URI);

    private volatile SQLiteOpenHelper dbHelper;

    @NonNull
    public final static String ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER = "Using parameter '"
            + PARAM_USE_RAW_SQL + "' within an exported provider is NOT allowed";

    private final AtomicBoolean exported = new AtomicBoolean(false);

    /**
     * Gets authorities of the provider component.
     * 
     * @param context
     *            any context (e.g. current activity).
     * @param componentName
     *            the provider's {@link ComponentName component}.
     * @return authorities string, or {@code null} if not found.
     */
    public static @Nullable
    String getAuthorities(@NonNull Context context,
            @NonNull ComponentName componentName)
    {
        // Results are cached per component, including null for an unknown provider, so a failed
        // lookup is not retried.
        final Map<ComponentName, String> reg = getMapComponentNamesAuthorities();
        if (reg.containsKey(componentName))
            return reg.get(componentName);

        final ProviderInfo info = getProviderInfo(context, componentName, 0);
        final String auth = info != null ? info.authority : null;
        reg.put(componentName, auth);
        return auth;
    }

    /**
     * Gets authorities of the provider of given class.
     * 
     * @param context
     *            any context (e.g. current activity).
     * @param cls
     *            the provider's class (child of {@link ContentProvider}).
     * @return authorities string, or {@code null} if not found.
     */
    public static @Nullable
    String getAuthorities(@NonNull Context context,
            @NonNull Class<? extends ContentProvider> cls)
    {
        return getAuthorities(context, new ComponentName(context, cls));
    }

    @NonNull
    public final static Map<ComponentName, String> getMapComponentNamesAuthorities()
    {
        Map<ComponentName, String> result;
        do
        {
            // Lazy creation without a lock: if another thread installs a map first, compareAndSet
            // fails and the loop returns that thread's map, so every caller shares one instance.
            result = MAP_COMPONENT_NAMES_AUTHORITIES.get();
            if (result != null)
                return result;

            // Synchronized because callers read and write the shared map from any thread.
            result = Collections
                    .synchronizedMap(new HashMap<ComponentName, String>());
            if (MAP_COMPONENT_NAMES_AUTHORITIES.compareAndSet(null, result))
                return result;
        }
        while (true);
    }

    /**
     * Gets provider information.
     * <p>
     * If the provider is not found, {@code null} is returned.
     * 
     * @param context
     *            any context (e.g. current activity).
     * @param componentName
     *            the provider's componenet name.
     * @param flags
     *            you can combine any flags.
     * @return provider info, or {@code null} if not found.
     * @see android.content.pm.PackageManager#getProviderInfo(ComponentName, int)
     */
    public static @Nullable
    ProviderInfo getProviderInfo(@NonNull Context context,
            @NonNull ComponentName componentName, int flags)
    {
        try
        {
            return context.getPackageManager().getProviderInfo(componentName,
                    flags);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("SP_EAFFE9CF_31.1.1", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Gets the provider information for given provider class.
     * <p>
     * Where it comes from? Look at {@link #getProviderInfo(Context, ComponentName, int)
     * getProviderInfo(Context, ComponentName, int)}.
     * 
     * @param context
     *            any context (e.g. current activity).
     * @param cls
     *            the provider's class.
     * @param flags
     *            optional flags, please look at {@link #getProviderInfo(Context, ComponentName, int)
     *            getProviderInfo(Context, ComponentName, int)}.
     * @return the provider info, or {@code null} if not found.
     */
    public static @Nullable
    ProviderInfo getProviderInfo(@NonNull Context context,
            @NonNull Class<? extends ContentProvider> cls, int flags)
    {
        return getProviderInfo(context, new ComponentName(context, cls), flags);
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException
    {
        // All operations run in one transaction, so a thrown exception rolls back every earlier
        // operation in the batch.
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();

        db.beginTransaction();
        try
        {
            final int len = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[len];
            for (int i = 0; i < len; i++)
            {
                final ContentProviderOperation op = operations.get(i);
                try
                {
                    // Passing the results array lets later operations refer back to earlier
                    // results by index.
                    results[i] = op.apply(this, results, i);
                }
                catch (OperationApplicationException e)
                {
                    Log.e("SP_EAFFE9CF_31.1.1", e.getMessage(), e);
                    // An operation whose URI carries
                    // PARAM_ALLOW_OPERATION_APPLICATION_EXCEPTION=true is logged and skipped,
                    // leaving a null slot in results while the batch still commits.
                    if (!SimpleContract.getBooleanQueryParameter(op.getUri(),
                            PARAM_ALLOW_OPERATION_APPLICATION_EXCEPTION, false))
                        throw e;
                }
            }
            db.setTransactionSuccessful();
            return results;
        }
        finally
        {
            db.endTransaction();
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        super.attachInfo(context, info);
        // Recorded here because query() refuses raw SQL whenever the provider is exported.
        exported.set(info.exported);
    }

    @TargetApi(8)
    @Api(level = Build.VERSION_CODES.FROYO)
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        int result = 0;

        final int uriId = getUriId(uri);
        // Bulk inserts are allowed only on directory URIs; item URIs and unknown URIs insert
        // nothing and return 0.
        if (uriId == INVALID_URI || !isContentUriId(uriId))
            return result;

        final Contract contract = getContract(uriId);
        if (contract.table.readOnly())
            return result;

        final String table = contract.table.value();
        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final String onConflictParam = uri.getQueryParameter(PARAM_ON_CONFLICT);
        // A non-numeric on-conflict value throws NumberFormatException before the transaction
        // starts.
        final Integer onConflict = TextUtils.isEmpty(onConflictParam) ? null
                : Integer.valueOf(Integer.parseInt(onConflictParam));
        // An explicit conflict algorithm takes precedence and PARAM_REPLACE is ignored.
        final boolean replace = onConflict != null ? false
                : SimpleContract.getBooleanQueryParameter(uri, PARAM_REPLACE,
                        false);

        db.beginTransaction();
        try
        {
            for (ContentValues v : values)
            {
                // Timing tables get both timestamps filled in only when the caller left them out,
                // so values supplied by the caller are kept.
                if (BaseTimingTable.class.isAssignableFrom(contract.tableClass))
                {
                    final long now = System.currentTimeMillis();
                    for (String col : new String[] { BaseTimingTable._DATE_CREATED,
                                                    BaseTimingTable._DATE_MODIFIED })
                        if (!v.containsKey(col))
                            v.put(col, now);
                }

                // Rows that fail return -1 and are just left out of the count; the rest of the
                // batch is still committed.
                final long rowId = onConflict != null ? db.insertWithOnConflict(
                        table, null, v, onConflict) : replace ? db.replace(
                        table, null, v) : db.insert(table, null, v);
                if (rowId >= 0)
                    result++;
            }

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        // Observers are notified once per batch, and only when at least one row went in.
        if (result > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        final int uriId = getUriId(uri);
        // Unknown URIs give -1, not 0, so callers can tell them apart from "nothing deleted".
        if (uriId == INVALID_URI)
            return -1;

        final Contract contract = getContract(uriId);
        if (contract.table.readOnly())
            return 0;

        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final int result;
        if (isContentUriId(uriId))
        {
            result = db.delete(contract.table.value(), selection,
                    selectionArgs);
        }
        else
        {
            // The last path segment is spliced into SQL as is; the matcher's "#" pattern makes
            // sure it is numeric. The selection is parenthesized so an OR in it stays within the
            // row.
            final String where = BaseColumns._ID + "=" + uri.getLastPathSegment()
                    + (selection != null ? (" AND (" + selection + ")") : "");
            result = db.delete(contract.table.value(), where,
                    selectionArgs);
        }

        // A delete with no selection notifies observers even when no rows were removed.
        if (result > 0 || selection == null)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    /**
     * @see #getContract(Uri)
     * @see #getUriId(Uri)
     * @param uriId
     *            the URI ID, which can be got via {@link #getUriId(Uri)
     *            getUriId(Uri)}.
     * @return the contract, or {@code null} if not found.
     */
    public final @Nullable
    Contract getContract(int uriId)
    {
        return mapContracts.get(uriId);
    }

    /**
     * This is shortcut of {@link #getContract(int) getContract(getUriId(uri))}.
     * 
     * @param uri
     *            the {@code content://} {@link Uri}.
     * @return the {@link Contract}, or {@code null} if not found.
     */
    public final @Nullable
    Contract getContract(@NonNull Uri uri)
    {
        return getContract(getUriId(uri));
    }

    /**
     * Gets filename of this provider's databases.
     * <p>
     * Default implementation is to get from metadata
     * {@link #METADATA_DATABASE_FILENAME databaseFileName}. If it is not
     * provided, then return {@code null}.
     * <p>
     * Sample on {@code AndroidManifest.xml} with {@code databaseFileName}
     * defined.<br>
     * <i><b>NOTE</b> Remember <b>android:exported</b> <u>MUST</u> be set to
     * {@code false} or {@link SecurityException} when using
     * {@link #PARAM_USE_RAW_SQL} {@code true}</i>
     * 
     * <pre>
     * <b>&lt;provider</b>
     *      <b>android:name=</b>&quot;my.package.HelloProvider&quot;
     *      <b>android:authorities=</b>&quot;my.package.provider&quot;
     *      <b>android:exported=</b>&quot;android:integer/notexported&quot;<b>&gt;</b>
     *  <b>&lt;meta-data</b> <b>android:name=</b>&quot;databaseFileName&quot; <b>android:resource=</b>&quot;@string/hello_database_filename&quot; <b>/&gt;</b>
     * <b>&lt;/provider&gt;</b>
     * </pre>
     * 
     * <b>res/values/strings.xml</b>
     * 
     * <pre>
     * ...
     * &lt;integer name=&quot;notexported&quot;&gt;0&lt;/integer&gt;
     * &lt;string name=&quot;hello_database_filename&quot;&gt;hello.db&lt;/string&gt;
     * ...
     * </pre>
     * 
     * Sample on {@code AndroidManifest.xml} without {@code databaseFileName}
     * defined (not recommended).
     * 
     * <pre>
     * <b>&lt;provider</b>
     *      <b>android:name=</b>&quot;my.package.HelloProvider&quot;
     *      <b>android:authorities=</b>&quot;my.package.provider&quot; <b>/&gt;</b>
     * </pre>
     * 
     * @return the filename, or {@code null} otherwise.
     * @see #PARAM_USE_RAW_SQL
     * @see #getProviderInfo(Context, ComponentName, int)
     */
    public @Nullable
    String getDatabaseFileName()
    {
        final ProviderInfo info = getProviderInfo(getContext(), getClass(),
                PackageManager.GET_META_DATA);
        if (info == null)
            return null;

        if (info.metaData == null)
            return null;

        final BaseBundle b = info.metaData;
        // The value can be a resource ID (android:resource) or a literal (android:value); integers
        // are resolved as string resources.
        final Object meta = b.get(METADATA_DATABASE_FILENAME);
        if (meta == null)
            return null;
        if (meta instanceof Integer)
        {
            try
            {
                // Any failure to resolve the resource is logged and gives null, which
                // SQLiteOpenHelper treats as an in-memory database.
                return getContext().getString(((Integer) meta).intValue());
            }
            catch (Throwable e)
            {
                Log.e("SP_EAFFE9CF_31.1.1", e.getMessage(), e);
                return null;
            }
        }

        return meta.toString();
    }

    /**
     * Call this when you need to answer the question <cite>What {@link SQLiteDatabase}
     * version to create or update to?</cite>.
     * <p>
     * This value should be increased when you change tables' definition,
     * otherwise, the database version will stand.
     * <p>
     * By default, {@code 1} is returned.
     * 
     * @return the version that database needs to upgrade to.
     * @see SQLiteOpenHelper
     */
    public int getDatabaseVersion()
    {
        return 1;
    }

    /**
     * Gets the {@link SQLiteOpenHelper} of this provider.
     */
    public final @NonNull
    SQLiteOpenHelper getDbHelper()
    {
        // The lock is on the class object, so instances of the same provider class share it.
        if (dbHelper == null)
        {
            synchronized (getClass())
            {
                if (dbHelper != null)
                    return dbHelper;
                // Runs before the helper is constructed, so overrides can change the file name or
                // version it reads.
                onPrepareDatabase();
                dbHelper = new SqliteDbHelper(getContext());
            }
        }

        return dbHelper;
    }

    /**
     * This method lists all classes containing table class in them.
     * <p>
     * This method returns a one-value array that contains this provider's
     * class. If you have more table classes defined in other classes, you can
     * override this method.
     * 
     * @return list of classes that contain tables.
     */
    public @Nullable
    Class<?>[] getTableClassesContainers()
    {
        return new Class<?>[] { getClass() };
    }

    /**
     * 
     * @see ContentProvider#getStreamTypes(Uri, String)
     */
    @Override
    public String getType(Uri uri)
    {
        final int uriId = getUriId(uri);
        if (uriId == INVALID_URI)
            return null;

        if (isContentUriId(uriId))
            return SimpleContract.getContentType(uri.getAuthority());
        if (isContentItemUriId(uriId))
            return SimpleContract.getContentItemType(uri.getAuthority());

        return null;
    }

    /**
     * Gets id of such URI. If not found, then {@link #INVALID_URI} is
     * returned.
     */
    public int getUriId(@NonNull Uri uri)
    {
        return uriMatcher.match(uri);
    }

    /**
     * @see ContentProvider#insert(Uri, ContentValues)
     */
    @TargetApi(8)
    @Api(level = Build.VERSION_CODES.FROYO)
    @Override
    public Uri insert(Uri uri, ContentValues cv)
    {
        Uri result = null;

        // Inserts accept only directory URIs; item URIs return null.
        final int uriId = getUriId(uri);
        if (uriId == INVALID_URI || !isContentUriId(uriId))
            return result;

        final Contract contract = getContract(uriId);
        if (contract.table.readOnly())
            return result;

        // Timing tables get both timestamps only when the caller left them out, and the caller's
        // ContentValues is modified in place.
        if (BaseTimingTable.class.isAssignableFrom(contract.tableClass))
        {
            final long now = System.currentTimeMillis();
            for (String col : new String[] { BaseTimingTable._DATE_CREATED,
                                            BaseTimingTable._DATE_MODIFIED })
            {
                if (!cv.containsKey(col))
                    cv.put(col, now);
            }
        }

        final boolean replace;
        final String onConflictParam = uri.getQueryParameter(PARAM_ON_CONFLICT);
        final Integer onConflict = TextUtils.isEmpty(onConflictParam) ? null
                : Integer.valueOf(Integer.parseInt(onConflictParam));
        if (onConflict != null)
        {
            replace = false;
        }
        else
        {
            replace = SimpleContract.getBooleanQueryParameter(uri,
                    PARAM_REPLACE, false);
        }

        final SQLiteDatabase db = getDbHelper().getWritableDatabase();

        final long rowId = onConflict != null ? db.insertWithOnConflict(
                contract.table.value(), null, cv, onConflict) : replace ? db
                .replace(contract.table.value(), null, cv) : db.insert(
                contract.table.value(), null, cv);
        if (rowId >= 0)
        {
            // The returned URI is built from the table's item base URI rather than from the
            // incoming URI, so any query parameters are dropped.
            result = ContentUris.withAppendedId(SimpleContract
                    .getContentItemBaseUri(uri.getAuthority(),
                                           contract.tableClass), rowId);
            // Observers are notified about the new row's URI, not the directory URI.
            getContext().getContentResolver().notifyChange(result, null);
        }

        return result;
    }

    /**
     * Is the specified {@code uri} is content item?
     * <p>
     * This is shortcut of {@link #isContentItemUriId(int)
     * isContentItemUriId(getUriId(uri))}.
     */
    public final boolean isContentItemUri(@NonNull Uri uri)
    {
        return isContentItemUriId(getUriId(uri));
    }

    /**
     * Is the specified URI ID is content item?
     */
    public final boolean isContentItemUriId(int uriId)
    {
        return Contract.isContentItemUriId(uriId);
    }

    /**
     * Is the specified {@code uri} is content?
     * <p>
     * This is shortcut of {@link #isContentUriId(int)
     * isContentUriId(getUriId(uri))}.
     */
    public final boolean isContentUri(@NonNull Uri uri)
    {
        return isContentUriId(getUriId(uri));
    }

    /**
     * Is the specified URI ID is content?
     */
    public final boolean isContentUriId(int uriId)
    {
        return Contract.isContentUriId(uriId);
    }

    /**
     * This is called when the database is created.
     * <p>
     * This method is called after all {@code CREATE TABLE} statements are run.
     * <p>
     * Please call the super method when overriding.
     */
    public void onAfterDatabaseCreated(@NonNull SQLiteDatabase db)
    {
    }

    /**
     * This is called when the database is created.
     * <p>
     * This method is called before all {@code CREATE TABLE} statements are run.
     * <p>
     * Please call the super method when overriding.
     */
    public void onBeforeDatabaseCreate(@NonNull SQLiteDatabase db)
    {
    }

    /**
     * Sets up the contracts via {@link #setupContracts()}.
     */
    @CallSuper
    @Override
    public boolean onCreate()
    {
        setupContracts();
        return true;
    }

    /**
     * This is the same with
     * {@link SQLiteOpenHelper#onDowngrade(SQLiteDatabase, int, int)
     * SQLiteOpenHelper.onDowngrade(SQLiteDatabase, int, int)}.
     */
    public void onDatabaseDowngrade(@NonNull SQLiteDatabase db, int oldVersion,
            int newVersion)
    {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to "
                + newVersion);
    }

    /**
     * This is the same with
     * {@link SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)
     * SQLiteOpenHelper.onUpgrade(SQLiteDatabase, int, int)}.
     */
    public void onDatabaseUpgrade(@NonNull SQLiteDatabase db, int oldVersion,
            int newVersion)
    {
    }

    /**
     * This is called in {@link #getDbHelper()} when {@link #getDbHelper()} is
     * not initialized, i.e. right before first SQL statement of this provider.
     */
    public void onPrepareDatabase()
    {
    }

    /**
     * <b>Exception:</b><br>
     * Using {@link #PARAM_USE_RAW_SQL} within an <b><u>exported</u></b>
     * {@link SimpleProvider}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        Cursor c = null;

        final int uriId = getUriId(uri);
        if (uriId == INVALID_URI)
            return c;

        final SQLiteDatabase db = getDbHelper().getReadableDatabase();

        // Does user want to use raw SQL to query?
        boolean useRawQuery = SimpleContract.getBooleanQueryParameter(uri,
                PARAM_USE_RAW_SQL, false);
        if (useRawQuery)
        {
            // Raw SQL is refused whenever the manifest exports the provider, and this check runs
            // before any SQL reaches the database.
            if (exported.get())
                throw new SecurityException(
                        ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER);

            // In raw mode the selection is the whole statement, and projection, sort order and the
            // URI's table are ignored.
            c = db.rawQuery(selection, selectionArgs);
        }
        else
        {
            final Contract contract = getContract(uriId);

            final SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();

            sqb.setTables(contract.table.value());

            // Item URIs restrict to the row with the ID from the path; the caller's selection is
            // added with AND by the builder.
            if (!isContentUriId(uriId))
                sqb.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());

            // The table's default sort order applies only when the caller gave none.
            if (TextUtils.isEmpty(sortOrder)
                    && !TextUtils.isEmpty(contract.table.defaultSortOrder()))
            {
                sortOrder = contract.table.defaultSortOrder();
            }
            // An empty sort order means no explicit ordering.
            if (TextUtils.isEmpty(sortOrder))
                sortOrder = null;

            // Absent parameters are null, which SQLiteQueryBuilder treats as no clause.
            final String groupBy = uri.getQueryParameter(PARAM_GROUP_BY);
            final String having = uri.getQueryParameter(PARAM_HAVING);
            final String limit = uri.getQueryParameter(PARAM_LIMIT);
            c = sqb.query(db, projection, selection, selectionArgs, groupBy,
                    having, sortOrder, limit);
        }

        // Registering the URI lets notifyChange from writes refresh this cursor.
        if (c != null)
            c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Registers the {@link Contract} with URI id belongs to this provider's
     * {@link #getAuthorities(Context, Class) authorities}.
     */
    public final void registerContract(@NonNull Contract contract)
    {
        // Authority is looked up from the manifest through a cached map; if the provider is not
        // found it is null and the URIs are registered under a null authority.
        final String authority = getAuthorities(getContext(), getClass());
        registerContract(authority, contract);
    }

    /**
     * This is shortcut of
     * {@code registerContract(getAuthorities(getContext(), getClass()), tableClass)}.
     * 
     * @param tableClass
     *            the table class that implements {@link BaseEmptyTable}.
     */
    public final void registerContract(
            @NonNull Class<? extends BaseEmptyTable> tableClass)
    {
        final String authority = getAuthorities(getContext(), getClass());
        registerContract(authority, tableClass);
    }

    /**
     * Call this method to register a specific {@link Contract} in an authority.
     * 
     * @param authority
     *            the authority to register the table in. For example: {@code
     *            my.app.sample.provider}.
     * @param contract
     *            the table's {@link Contract}.
     */
    public final void registerContract(@NonNull String authority,
            @NonNull Contract contract)
    {
        // Both IDs point at the same contract so getContract needs no parity check.
        mapContracts.put(contract.uriIdContent, contract);
        mapContracts.put(contract.uriIdContentItem, contract);

        // The directory path maps to the even ID and "path/#" to the odd ID, so one contract
        // answers both URIs and getContract works with either ID.
        uriMatcher.addURI(authority, contract.auth, contract.uriIdContent);
        uriMatcher.addURI(authority, contract.auth + "/#",
                contract.uriIdContentItem);
    }

    /**
     * This is shortcut of
     * {@code registerContract(authority, new Contract(tableClass))}.
     * 
     * @param authority
     *            the authority to register the table in. For example: {@code
     *            my.app.sample.provider}.
     * @param tableClass
     *            the table class that implements {@link BaseEmptyTable}.
     */
    public final void registerContract(@NonNull String authority,
            @NonNull Class<? extends BaseEmptyTable> tableClass)
    {
        registerContract(authority, new Contract(tableClass));
    }

    /**
     * Closes {@link SQLiteOpenHelper} so that it'll be re-created at next
     * query.
     * 
     * @see #getDbHelper()
     */
    public final void restart()
    {
        // The same class lock as getDbHelper, so a helper is not closed while another is built.
        synchronized (getClass())
        {
            if (dbHelper == null)
                return;
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * This is where you would put your {@link Contract contract(s)}.
     * <p>
     * Default implementation is to register all inner {@link BaseEmptyTable
     * tables} of each class in {@link #getTableClassesContainers()
     * getTableClassesContainers()}.
     * 
     * @see #getTableClassesContainers()
     */
    @SuppressWarnings("unchecked")
    public void setupContracts()
    {
        // Only nested classes that extend BaseEmptyTable and carry @Table are registered; other
        // nested classes are skipped without error.
        for (Class<?> container : getTableClassesContainers())
        {
            for (Class<?> c : container.getDeclaredClasses())
            {
                if (BaseEmptyTable.class.isAssignableFrom(c)
                        && c.isAnnotationPresent(Table.class))
                    registerContract((Class<BaseEmptyTable>) c);
            }
        }
    }

    @TargetApi(8)
    @Api(level = Build.VERSION_CODES.FROYO)
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        final int uriId = getUriId(uri);
        // Unknown URIs give -1, as in delete.
        if (uriId == INVALID_URI)
            return -1;

        final Contract contract = getContract(uriId);
        if (contract.table.readOnly())
            return 0;

        final SQLiteDatabase db = getDbHelper().getWritableDatabase();

        // Only _date_modified is filled in; _date_created is left alone on updates.
        if (BaseTimingTable.class.isAssignableFrom(contract.tableClass))
            // Last modified date is REQUIRED. We just set it the moment this
            // record is saved.
            if (!values.containsKey(BaseTimingTable._DATE_MODIFIED))
                values.put(BaseTimingTable._DATE_MODIFIED,
                        System.currentTimeMillis());

        final String onConflictParam = uri.getQueryParameter(PARAM_ON_CONFLICT);
        final Integer onConflict = TextUtils.isEmpty(onConflictParam) ? null
                : Integer.valueOf(Integer.parseInt(onConflictParam));

        final String table = contract.table.value();

        final int result;
        if (isContentUriId(uriId))
        {
            result = onConflict != null ? db.updateWithOnConflict(table,
                    values, selection, selectionArgs, onConflict) : db.update(
                    table, values, selection, selectionArgs);
        }
        else
        {
            final String idSelection = BaseColumns._ID + "=" + uri.getLastPathSegment();
            // Strings.join puts spaces between parts, giving "_id=N AND (selection)".
            selection = selection != null ? Strings.join(idSelection, "AND",
                    "(" + selection + ")") : idSelection;
            result = onConflict != null ? db.updateWithOnConflict(table,
                    values, selection, selectionArgs, onConflict) : db.update(
                    table, values, selection, selectionArgs);
        }

        // Unlike delete, an update with no selection notifies only when rows changed.
        if (result > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

    public class SqliteDbHelper extends SQLiteOpenHelper
    {

        public SqliteDbHelper(Context context)
        {
            // File name and version are read once, when the helper is built; after restart() they
            // are read again.
            super(context, getDatabaseFileName(), null, getDatabaseVersion());
        }

        public void buildDatabase(@NonNull SQLiteDatabase db)
        {
            final List<String> sqlCreators = new ArrayList<String>();

            boolean useFKConstraintDefinition = false;

            // Collect CREATE statements of all classes declared in the
            // table classes containers.
            for (Class<?> clsMain : getTableClassesContainers())
            {
                for (Class<?> cls : clsMain.getDeclaredClasses())
                {
                    // A one-slot array is used so buildSqlCreator can report foreign keys back as
                    // an out parameter.
                    final boolean[] hasFKConstraints = new boolean[] { false };
                    final String creator = SimpleContract.buildSqlCreator(cls,
                            hasFKConstraints);
                    // Classes that yield no CREATE statement, such as ones without a table
                    // annotation, are skipped.
                    if (!TextUtils.isEmpty(creator))
                    {
                        sqlCreators.add(creator);

                        if (hasFKConstraints[0])
                            useFKConstraintDefinition = true;
                    }
                }
            }

            if (useFKConstraintDefinition)
                db.execSQL(Strings.join("PRAGMA", "foreign_keys = ON;"));

            // Now run all sql creators!
            for (String query : sqlCreators)
                db.execSQL(query);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            onBeforeDatabaseCreate(db);
            buildDatabase(db);
            onAfterDatabaseCreated(db);
        }

        @Override
        public void onConfigure(SQLiteDatabase db)
        {
            // Foreign keys are off on each new connection, and the pragma is a no-op inside the
            // create transaction, so they are turned on here, on every open.
            db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // onDatabaseDowngrade stands in for the base class's, which only throws.
            onDatabaseDowngrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // No default schema migration is done; anything beyond a version bump is up to
            // onDatabaseUpgrade.
            onDatabaseUpgrade(db, oldVersion, newVersion);
        }

    }

    public static class Contract
    {

        /** Even {@code UID}. */
        private final int uriIdContent;

        /** Odd {@code UID}. */
        private final int uriIdContentItem;

        @NonNull
        final public Class<? extends BaseEmptyTable> tableClass;

        /**
         * This is the result of
         * {@link #tableClass tableClass}.getAnnotation(Table.class).
         */
        @NonNull
        final public Table table;

        /**
         * This is the result of {@link SimpleContract#getAuthorityPathPart(Table)}
         * .
         */
        @NonNull
        final public String auth;

        public Contract(@NonNull Class<? extends BaseEmptyTable> tableClass)
        {
            this.tableClass = tableClass;
            // Null if the class lacks @Table; setupContracts only registers annotated classes.
            this.table = tableClass.getAnnotation(Table.class);
            this.auth = SimpleContract.getAuthorityPathPart(table);

            // Get Even uid.
            uriIdContent = Ids.newEvenUid();
            // Get Odd uid.
            uriIdContentItem = Ids.newOddUid();
        }

        public final static boolean isContentItemUriId(int uriId)
        {
            // Content-item IDs come from Ids.newOddUid(), so any odd match means a single-row URI
            // ("table/#"); INVALID_URI (-1) is also odd, so callers check for it first.
            return uriId % 2 != 0;
        }

        public final static boolean isContentUriId(int uriId)
        {
            // Content IDs come from Ids.newEvenUid(); parity alone tells the two URI kinds apart
            // without a lookup.
            return uriId % 2 == 0;
        }

    }// END class Contract

}// END class SimpleProvider
