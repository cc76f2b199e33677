package bratania.android.underdogs;

/**
 * The exceptions an element may throw, with a reason for each.
 */
public @interface Throws {

    Class<? extends Throwable>[] exceptions();

    /**
     * Empty by default, so exceptions may be listed without reasons.
     */
    String[] reasons() default {};
}
