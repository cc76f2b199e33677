package bratania.android.res;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class helps you generate ids for views, resources, things like that, which are based on int.
 * <p>This class is thread-safe.</p>
 *
 * @see #newEvenUid()
 * @see #newOddUid()
 * @see #newUid()
 */
public final class Ids {

    private Ids() {
    }

    /**
     * One shared counter serves all three generators, so their ids never repeat one another until
     * the int range wraps.
     */
    private static final AtomicInteger UID = new AtomicInteger(0);

    /**
     * Returns a unique even <code>int</code> to be used by your views or resources.
     *
     * @return an <code>int</code> that is uniquely used and even.
     */
    public static final int newEvenUid() {
        // Odd values taken from the counter are skipped and discarded, so the ids handed out here
        // can have gaps larger than 2 when other threads draw at the same time.
        while (true) {
            final int result = UID.getAndIncrement();
            // The interrupt check runs only after a value of the wrong parity is drawn, which lets
            // an interrupted thread leave the loop instead of continuing to spin.
            if (result % 2 == 0)
                return result;
            else if (Thread.currentThread().isInterrupted())
                throw new RuntimeException(new InterruptedException());
        }
    }

    /**
     * Returns a unique odd <code>int</code> to be used by your views or resources.
     *
     * @return an <code>int</code> that is uniquely used and odd.
     */
    public static final int newOddUid() {
        // Mirrors newEvenUid() but keeps odd values. Even values drawn here are consumed and never
        // returned by any generator.
        while (true) {
            final int result = UID.getAndIncrement();
            if (result % 2 == 1)
                return result;
            else if (Thread.currentThread().isInterrupted())
                throw new RuntimeException(new InterruptedException());
        }
    }

    /**
     * Returns a unique <code>int</code> to be used by your views or resources.
     *
     * @return an <code>int</code> that is uniquely used.
     */
    public static final int newUid() {
        // Returns any parity. Each value is consumed, so it is never returned again by
        // newEvenUid() or newOddUid().
        return UID.getAndIncrement();
    }

}
