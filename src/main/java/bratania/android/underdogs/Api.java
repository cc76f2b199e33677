package bratania.android.underdogs;

/**
 * The API level an element needs, and whether that level is required.
 */
public @interface Api {

    int level();

    /**
     * True by default, so the level counts as needed unless stated otherwise.
     */
    boolean required() default true;
}
