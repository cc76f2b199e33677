package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a column: the annotated constant of a table interface holds the column's name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    enum Type {
        TEXT, INTEGER, REAL
    }

    /**
     * Written as is after the column name, e.g. "title TEXT".
     */
    Type type();
}
