package bratania.android.underdogs;

/**
 * Marks an element for readers and lint tools; it has no effect at run time.
 */
public @interface XmlRes {
}
