/*
 * Verifies that a broadcast sent through Gi3 reaches a receiver registered through Gi3 only when
 * its action matches the filter, and pins the name of the internal broadcast permission.
 */
package bratania.android.gi3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Gi3Test {

    @Test
    public void internalBroadcastReachesReceiverRegisteredThroughGi3() {
        final Context context = RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<>();
        // The receiver records each delivered action; the filter has a null first argument and the
        // single action test.ACTION.
        Gi3.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction());
            }
        }, Gi3.newIntentFilter(null, "test.ACTION"));

        Gi3.sendBroadcast(context, new Intent("test.ACTION"));
        // This action is outside the filter and must not be delivered.
        Gi3.sendBroadcast(context, new Intent("test.OTHER"));
        // Delivery is queued on the main looper, so the looper is drained before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("test.ACTION"), received);
        // The permission name is built under the application's package name.
        assertEquals("com.pririrex.thegrid.GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST",
                Gi3.getInternalBroadcastPermission(context));
    }
}
