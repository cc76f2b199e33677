package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a table interface: its name, whether the provider refuses writes to it, and the sort
 * order that queries without one use.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * Both the SQL table name and the path part of the table's content URIs.
     */
    String value();

    boolean readOnly() default false;

    String defaultSortOrder() default "";
}
