package bratania.android.simpleprovider.database;

/**
 * A table with an auto-increment primary key {@link #_ID}.
 */
public interface BaseTable extends BaseEmptyTable {

    /**
     * Created as INTEGER PRIMARY KEY AUTOINCREMENT by buildSqlCreator.
     */
    String _ID = "_id";
}
