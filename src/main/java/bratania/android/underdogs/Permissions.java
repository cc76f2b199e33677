package bratania.android.underdogs;

/**
 * The permissions an element uses.
 */
public @interface Permissions {

    String[] names();

    /**
     * True by default, so the permissions count as needed unless stated otherwise.
     */
    boolean required() default true;

    String description() default "";
}
