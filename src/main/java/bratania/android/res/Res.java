/*
 * Holds fixed identity constants for the library: its name, version name, code name, an identifier
 * string, a tag built from the version name, and a release calendar value.
 */
package bratania.android.res;

import bratania.android.underdogs.NonNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class Res {

    /**
     * The private constructor blocks instances, as the class only carries static constants.
     */
    private Res() {
    }

    @NonNull
    public static final String LIB_NAME = "Res";
    @NonNull
    public static final String LIB_VERSION_NAME = "9.7.0";
    @NonNull
    public static final String LIB_CODE_NAME = "res";
    @NonNull
    public static final String UUID = "e1ef30a9-6dbb-414b-90dc-37dda77a7eda";
    /**
     * The tag combines a library code with LIB_VERSION_NAME.
     */
    @NonNull
    public static final String TAG = "RES_F869B0AB_" + LIB_VERSION_NAME;

    /**
     * Calendar months count from zero, so the named month constant is passed rather than a literal
     * number.
     */
    @NonNull
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2019, Calendar.SEPTEMBER, 12);

}
