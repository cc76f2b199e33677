package bratania.android.simpleprovider.database;

/**
 * A table whose rows keep when they were created and last modified, in milliseconds; the provider
 * fills both on insert and the latter on update.
 */
public interface BaseTimingTable extends BaseTable {

    /**
     * Both are created as INTEGER columns, ahead of the declared ones.
     */
    String _DATE_CREATED = "_date_created";

    String _DATE_MODIFIED = "_date_modified";
}
