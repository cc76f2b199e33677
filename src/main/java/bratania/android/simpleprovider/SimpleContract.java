package bratania.android.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.lang.reflect.Field;

/**
 * URIs, MIME types and SQL of the tables that a {@link SimpleProvider} serves.
 */
public final class SimpleContract {

    private SimpleContract() {
    }

    /**
     * {@code content://<authority>/<table's path part>}, the authority being the provider's.
     */
    @NonNull
    public static Uri getContentUri(@NonNull Context context,
                                    @NonNull Class<? extends ContentProvider> providerClass,
                                    @NonNull Class<? extends BaseEmptyTable> tableClass) {
        // The authority comes from the provider class, so items of one table served by two
        // providers get two different URIs.
        return getContentItemBaseUri(SimpleProvider.getAuthorities(context, providerClass), tableClass);
    }

    /**
     * {@code content://<authority>/<table's path part>/<id>}.
     */
    @NonNull
    public static Uri getContentItemUri(@NonNull Context context,
                                        @NonNull Class<? extends ContentProvider> providerClass,
                                        @NonNull Class<? extends BaseEmptyTable> tableClass, long id) {
        return ContentUris.withAppendedId(getContentUri(context, providerClass, tableClass), id);
    }

    /**
     * The URI that item ids are appended to.
     */
    @NonNull
    public static Uri getContentItemBaseUri(@Nullable String authority,
                                            @NonNull Class<? extends BaseEmptyTable> tableClass) {
        // The table class must carry Table; without it the annotation is null and reading its
        // value throws NullPointerException.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(getAuthorityPathPart(tableClass.getAnnotation(Table.class))).build();
    }

    @NonNull
    public static String getAuthorityPathPart(@NonNull Table table) {
        return table.value();
    }

    @NonNull
    public static String getContentType(@NonNull String authority) {
        // With authority "a.b" this gives "vnd.android.cursor.dir/vnd.a.b"; the item type below
        // gives "vnd.android.cursor.item/vnd.a.b".
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + authority;
    }

    @NonNull
    public static String getContentItemType(@NonNull String authority) {
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + authority;
    }

    /**
     * A query parameter as a boolean: missing gives the default, "false" and "0" give false.
     */
    public static boolean getBooleanQueryParameter(@NonNull Uri uri, @NonNull String key,
                                                   boolean defaultValue) {
        // The match ignores case, and any other present value gives true.
        return uri.getBooleanQueryParameter(key, defaultValue);
    }

    /**
     * The CREATE TABLE statement of a table class, from its base interfaces and its {@link Column}
     * constants; {@code null} for a class without {@link Table}.
     *
     * @param hasForeignKeys its first element is set when the table declares foreign keys.
     */
    @Nullable
    public static String buildSqlCreator(@NonNull Class<?> tableClass, @NonNull boolean[] hasForeignKeys) {
        final Table table = tableClass.getAnnotation(Table.class);
        if (table == null) return null;

        // Column order is _id, then the two timing columns, then the Column constants.
        final StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.value()).append(" (");
        // BaseTimingTable extends BaseTable, so a timing table always gets _id as well.
        if (BaseTable.class.isAssignableFrom(tableClass))
            sql.append(BaseTable._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        if (BaseTimingTable.class.isAssignableFrom(tableClass))
            sql.append(BaseTimingTable._DATE_CREATED).append(" INTEGER, ")
                    .append(BaseTimingTable._DATE_MODIFIED).append(" INTEGER, ");
        // getFields also returns the constants inherited from the base interfaces; _ID and the
        // timing names carry no Column, so they are not added twice. Its order is not fixed by
        // Java, so the declared columns' order may differ from the source.
        for (Field field : tableClass.getFields()) {
            final Column column = field.getAnnotation(Column.class);
            if (column == null) continue;
            try {
                // Interface constants are static, so the value is read with a null receiver; it is
                // the column name, followed by its type, e.g. "title TEXT, ".
                sql.append(field.get(null)).append(' ').append(column.type()).append(", ");
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Every column ends in ", ", so this cuts the last one: "(_id INTEGER PRIMARY KEY
        // AUTOINCREMENT, title TEXT" then ");".
        sql.setLength(sql.length() - 2);
        // Always cleared, since this method writes no foreign keys.
        hasForeignKeys[0] = false;
        return sql.append(");").toString();
    }
}
