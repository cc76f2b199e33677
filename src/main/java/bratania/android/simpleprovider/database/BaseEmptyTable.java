package bratania.android.simpleprovider.database;

/**
 * The base of every table interface: a table with only the columns it declares.
 */
public interface BaseEmptyTable {
}
