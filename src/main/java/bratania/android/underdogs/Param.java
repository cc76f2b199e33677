package bratania.android.underdogs;

/**
 * Describes an extra or parameter: its direction, data types and whether it is required.
 */
public @interface Param {

    enum Type {
        INPUT, IN_OUT
    }

    Type type() default Type.INPUT;

    /**
     * Empty by default, meaning no data type is stated.
     */
    Class<?>[] dataTypes() default {};

    Class<?>[] itemDataTypes() default {};

    boolean required() default false;
}
