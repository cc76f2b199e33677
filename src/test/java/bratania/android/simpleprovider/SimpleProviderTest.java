/*
 * Robolectric tests for SimpleProvider through the WallpapersProvider table. Inserts fill the two
 * timing columns and notify, item URIs confine updates and deletes to one row, foreign keys stay
 * on across reopens, and downgrades call the provider's hook or fail. Query parameters add limit,
 * group-by, replace and conflict handling; batches roll back unless a failure is allowed; raw SQL
 * is refused in an exported provider. Unknown paths are not served, CPOExecutor applies batches
 * from a service, and CREATE TABLE text is built from a table class.
 */
package bratania.android.simpleprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.Strings;

import com.pririrex.piptec.providers.WallpapersProvider;
import com.pririrex.piptec.providers.WallpapersProvider.Wallpapers;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleProviderTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The URI is built from the provider and table classes; the first test pins it to the package
     * name plus .wallpapers as authority and wallpapers as path.
     */
    private final Uri uri = SimpleContract.getContentUri(context, WallpapersProvider.class, Wallpapers.class);

    /**
     * The row holds only name and author; _id and the timing columns are left to the provider.
     */
    private static ContentValues row(String name, String author) {
        final ContentValues values = new ContentValues();
        values.put(Wallpapers.COLUMN_NAME, name);
        values.put(Wallpapers.COLUMN_AUTHOR, author);
        return values;
    }

    private int count(Uri uri) {
        // try-with-resources closes the cursor. A null cursor here would throw, so count is used
        // only with URIs the provider serves.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void insertAndBulkInsertFillTimingColumnsAndNotify() {
        assertEquals("content://com.pririrex.thegrid.wallpapers/wallpapers", uri.toString());
        final Uri item = resolver.insert(uri, row("a", "x"));
        // bulkInsert returns the number of rows inserted.
        assertEquals(2, resolver.bulkInsert(uri, new ContentValues[]{row("b", "y"), row("c", "y")}));
        // The test expects two notifications in all after one insert and one bulk insert of two
        // rows.
        assertEquals(2, shadowOf(resolver).getNotifiedUris().size());

        try (Cursor c = resolver.query(item, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a", c.getString(c.getColumnIndexOrThrow(Wallpapers.COLUMN_NAME)));
            // The timing columns were never put in the values, yet both hold positive times.
            assertTrue(c.getLong(c.getColumnIndexOrThrow("_date_created")) > 0);
            assertTrue(c.getLong(c.getColumnIndexOrThrow("_date_modified")) > 0);
        }
        // Item URIs get the item MIME type and the table URI the dir type, both built from the
        // authority.
        assertEquals("vnd.android.cursor.item/vnd.com.pririrex.thegrid.wallpapers", resolver.getType(item));
        assertEquals("vnd.android.cursor.dir/vnd.com.pririrex.thegrid.wallpapers", resolver.getType(uri));
    }

    @Test
    public void itemUriUpdateAndDeleteTouchOneRow() {
        final Uri a = resolver.insert(uri, row("a", "x"));
        resolver.insert(uri, row("b", "x"));
        final ContentValues values = new ContentValues();
        values.put(Wallpapers.COLUMN_AUTHOR, "z");
        assertEquals(1, resolver.update(a, values, null, null));
        // The extra selection name = 'b' is combined with the row id, so no row matches and 0 is
        // returned.
        assertEquals(0, resolver.update(a, values, Strings.join(Wallpapers.COLUMN_NAME, '=', "'b'"), null));
        try (Cursor c = resolver.query(uri, null, "author='z'", null, null)) {
            assertEquals(1, c.getCount());
        }
        // Even with an OR, the selection stays confined to the row of the item URI: 1 row changes,
        // not 2.
        assertEquals(1, resolver.update(a, values, "name='a' OR name='b'", null));
        try (Cursor c = resolver.query(uri, null, "author='z'", null, null)) {
            assertEquals("an OR in the selection stays within the row", 1, c.getCount());
        }
        // Delete confines the selection the same way, leaving only b in the table.
        assertEquals(1, resolver.delete(a, "name='a' OR name='b'", null));
        assertEquals(1, count(uri));
    }

    /** A provider whose own SQL declares a foreign key, and which handles downgrades. */
    public static class Linked extends WallpapersProvider {
        /**
         * Null until a downgrade runs; after that it holds {oldVersion, newVersion}.
         */
        int[] downgraded;

        @Override
        public String getDatabaseFileName() {
            return "linked.db";
        }

        @Override
        public void onAfterDatabaseCreated(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE parents (_id INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE children (_id INTEGER PRIMARY KEY, parent INTEGER REFERENCES parents(_id))");
        }

        @Override
        public void onDatabaseDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            downgraded = new int[]{oldVersion, newVersion};
        }
    }

    private static Linked linked() {
        final ProviderInfo info = new ProviderInfo();
        info.authority = "linked";
        // The provider is built with its own authority, so it does not clash with the registered
        // wallpapers provider.
        return Robolectric.buildContentProvider(Linked.class).create(info).get();
    }

    @Test
    public void foreignKeysHoldOnEveryOpen() {
        final Linked provider = linked();
        final ContentValues orphan = new ContentValues();
        orphan.put("parent", 9);
        // parent 9 has no row in parents, so the foreign key rejects the insert and insert returns
        // -1.
        assertEquals(-1, provider.getDbHelper().getWritableDatabase().insert("children", null, orphan));
        // After restart the database is opened again, and the constraint must still be enforced.
        provider.restart();
        assertEquals(-1, provider.getDbHelper().getWritableDatabase().insert("children", null, orphan));
    }

    @Test
    public void downgradeRunsTheProvidersHookOrFails() {
        // Both files are created first with version 2, above what the providers expect, so opening
        // them is a downgrade.
        for (String file : new String[]{"wallpapers.db", "linked.db"}) {
            final SQLiteDatabase db = context.openOrCreateDatabase(file, 0, null);
            db.setVersion(2);
            db.close();
        }
        try {
            // WallpapersProvider handles no downgrade, so the first query on wallpapers.db fails
            // with SQLiteException.
            count(uri);
            fail();
        } catch (SQLiteException expected) {
        }
        final Linked provider = linked();
        provider.getDbHelper().getWritableDatabase();
        // Linked's hook runs with old version 2 and new version 1.
        assertArrayEquals(new int[]{2, 1}, provider.downgraded);
    }

    @Test
    public void limitGroupByReplaceAndOnConflict() {
        resolver.bulkInsert(uri, new ContentValues[]{row("a", "x"), row("b", "x"), row("c", "y")});
        // Three rows exist: LIMIT 2 returns two of them, and grouping by author folds x, x, y into
        // two groups.
        assertEquals(2, count(uri.buildUpon().appendQueryParameter(SimpleProvider.PARAM_LIMIT, "2").build()));
        assertEquals(2, count(uri.buildUpon().appendQueryParameter(SimpleProvider.PARAM_GROUP_BY, Wallpapers.COLUMN_AUTHOR).build()));

        final ContentValues dup = row("d", "w");
        dup.put("_id", 1);
        // _id 1 is taken, so a plain insert fails and returns null.
        assertNull(resolver.insert(uri, dup));
        final Uri replace = uri.buildUpon().appendQueryParameter(SimpleProvider.PARAM_REPLACE, "true").build();
        // With PARAM_REPLACE the conflicting row is replaced and keeps id 1.
        assertEquals(1, ContentUris.parseId(resolver.insert(replace, dup)));
        final ContentValues ignored = row("e", "v");
        ignored.put("_id", 1);
        // CONFLICT_IGNORE, passed as its integer value, drops this insert and leaves row 1 as d.
        final Uri ignore = uri.buildUpon().appendQueryParameter(SimpleProvider.PARAM_ON_CONFLICT,
                String.valueOf(SQLiteDatabase.CONFLICT_IGNORE)).build();
        resolver.insert(ignore, ignored);
        try (Cursor c = resolver.query(ContentUris.withAppendedId(uri, 1), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("d", c.getString(c.getColumnIndexOrThrow(Wallpapers.COLUMN_NAME)));
        }
        // Replacing did not add a row, so three remain.
        assertEquals(3, count(uri));
    }

    @Test
    public void applyBatchRollsBackOrSkipsAllowedFailure() throws Exception {
        final ContentProviderOperation insert = ContentProviderOperation.newInsert(uri).withValues(row("a", "x")).build();
        // Expecting 5 affected rows when at most one exists makes this operation fail.
        final ContentProviderOperation failing = ContentProviderOperation.newUpdate(uri)
                .withValue(Wallpapers.COLUMN_AUTHOR, "z").withExpectedCount(5).build();
        try {
            resolver.applyBatch(uri.getAuthority(), new ArrayList<>(Arrays.asList(insert, failing)));
            fail();
        } catch (OperationApplicationException expected) {
            // The whole batch is rolled back, including the insert before the failing step.
            assertEquals(0, count(uri));
        }

        // This parameter on the failing operation's URI lets the batch go on past that failure, so
        // the insert is kept.
        final Uri allowing = uri.buildUpon()
                .appendQueryParameter(SimpleProvider.PARAM_ALLOW_OPERATION_APPLICATION_EXCEPTION, "true").build();
        final ContentProviderOperation skipped = ContentProviderOperation.newUpdate(allowing)
                .withValue(Wallpapers.COLUMN_AUTHOR, "z").withExpectedCount(5).build();
        resolver.applyBatch(uri.getAuthority(), new ArrayList<>(Arrays.asList(insert, skipped)));
        assertEquals(1, count(uri));
    }

    @Test
    public void rawSqlOnlyInProviderNotExported() {
        resolver.insert(uri, row("a", "x"));
        // With PARAM_USE_RAW_SQL, the selection argument is run as a whole SQL statement.
        final Uri raw = uri.buildUpon().appendQueryParameter(SimpleProvider.PARAM_USE_RAW_SQL, "true").build();
        try (Cursor c = resolver.query(raw, null, "SELECT COUNT(*) FROM wallpapers", null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }

        final ProviderInfo info = new ProviderInfo();
        info.authority = "exported.wallpapers";
        // This exported provider instance is built directly, with its own authority.
        info.exported = true;
        final WallpapersProvider exported = Robolectric.buildContentProvider(WallpapersProvider.class).create(info).get();
        try {
            // query is called on the instance, not through the resolver. The raw-SQL parameter is
            // refused with a SecurityException carrying a fixed message.
            exported.query(raw, null, "SELECT 1", null, null);
            fail();
        } catch (SecurityException e) {
            assertEquals(SimpleProvider.ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER, e.getMessage());
        }
    }

    @Test
    public void unknownUrisAreNotServed() {
        final Uri unknown = Uri.parse("content://" + uri.getAuthority() + "/nothing");
        // An unmatched path yields null for query, insert and getType, and -1 for delete and
        // update.
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.insert(unknown, row("a", "x")));
        assertEquals(-1, resolver.delete(unknown, null, null));
        assertEquals(-1, resolver.update(unknown, row("a", "x"), null, null));
        assertNull(resolver.getType(unknown));
    }

    @Test
    public void cpoExecutorAppliesBatchWhenItsServiceRuns() {
        // Building and starting the batch only starts CPOExecutor with an intent carrying the
        // operations; nothing is applied yet.
        CPOExecutor.IntentBuilder.newBatchOperations(context, null, uri.getAuthority())
                .addOperations(ContentProviderOperation.newInsert(uri).withValues(row("a", "x")).build())
                .start();
        final Intent started = shadowOf(context).getNextStartedService();
        assertNotNull(started);
        assertEquals(0, count(uri));

        // The recorded intent is handed to the service, which applies the batch.
        Robolectric.buildIntentService(CPOExecutor.class, started).create().handleIntent();
        assertEquals(1, count(uri));
    }

    @Test
    public void sqlCreatorFromTableConstants() {
        // _id comes first as the autoincrement key, then the other columns in name order.
        assertEquals("CREATE TABLE wallpapers (_id INTEGER PRIMARY KEY AUTOINCREMENT, _date_created INTEGER,"
                        + " _date_modified INTEGER, author TEXT, name TEXT, thumbnail_url TEXT, url TEXT);",
                SimpleContract.buildSqlCreator(Wallpapers.class, new boolean[1]));
        // A class without table constants gives null.
        assertNull(SimpleContract.buildSqlCreator(String.class, new boolean[1]));
        // join puts one space on each side of the operator.
        assertEquals("a = 5", Strings.join("a", '=', 5));
    }
}
