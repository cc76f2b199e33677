/*
 * Robolectric tests for the intent helpers: post pending intents and messengers stored on an
 * Intent, and a content URI derived from an Intent's action, categories and extras. Also covered
 * are the style and theme extras from ActivityBuilder and the recipient list and type from
 * EmailBuilder.
 */
package bratania.android.res.intents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void postPendingIntentsAndMessengers() {
        final Intent intent = new Intent();
        // With no post pending intents stored, sendPostPendingIntents sends nothing and returns
        // false.
        assertFalse(IntentBuilder.sendPostPendingIntents(intent));

        final PendingIntent post = PendingIntent.getBroadcast(context, 1, new Intent("test.POST"),
                PendingIntent.FLAG_IMMUTABLE);
        IntentBuilder.addPostPendingIntents(intent, post);
        // Once one is stored it is sent, here as the test.POST broadcast, and the call returns
        // true.
        assertTrue(IntentBuilder.sendPostPendingIntents(intent));
        assertEquals("test.POST", shadowOf(context).getBroadcastIntents().get(0).getAction());

        final Messenger a = new Messenger(new Handler(Looper.getMainLooper()));
        final Messenger b = new Messenger(new Handler(Looper.getMainLooper()));
        IntentBuilder.addMessengers(intent, a, b);
        IntentBuilder.removeMessengers(intent, a);
        // Removing a leaves only b, returned as a list.
        assertEquals(Arrays.asList(b), IntentBuilder.getMessengers(intent));
    }

    @Test
    public void buildUriIsStableWhateverTheOrder() {
        // The two intents differ only in the order of their categories and extras.
        final Intent one = new Intent("act").addCategory("B").addCategory("A")
                .putExtra("z", 1).putExtra("a", "x");
        final Intent two = new Intent("act").addCategory("A").addCategory("B")
                .putExtra("a", "x").putExtra("z", 1);
        // buildUri stores the URI as the intent's data. Categories are sorted into path segments
        // before the action, and extras become query parameters sorted by key: B, A and z, a give
        // /A/B/act?a=x&z=1 under the package authority.
        Intents.buildUri(context, one, "content");
        Intents.buildUri(context, two, "content");
        assertEquals("content://com.pririrex.thegrid/A/B/act?a=x&z=1", one.getData().toString());
        // So both orders give one URI.
        assertEquals(one.getData(), two.getData());
    }

    @Test
    public void activityBuilderStylesAndTheme() {
        final ActivityBuilder builder = new ActivityBuilder(context, Activity.class);
        builder.addStyles(1, 2);
        // insertStyles puts 7 and 8 at index 1, so [1, 2] becomes [1, 7, 8, 2].
        builder.insertStyles(1, 7, 8);
        builder.setTheme(5);
        final Intent intent = builder.build();
        assertEquals(Arrays.asList(1, 7, 8, 2), intent.getIntegerArrayListExtra(ActivityBuilder.EXTRA_STYLES));

        // A theme of 0 leaves out the theme extra, and null styles leave out the styles extra.
        builder.setTheme(0);
        builder.setStyles((int[]) null);
        assertFalse(builder.build().hasExtra(ActivityBuilder.EXTRA_THEME));
        assertNull(builder.build().getIntegerArrayListExtra(ActivityBuilder.EXTRA_STYLES));
    }

    @Test
    public void emailBuilderKeepsRecipientsInOrder() {
        final EmailBuilder builder = new EmailBuilder(context);
        builder.addRecipients("a@x");
        builder.addRecipients("b@x", "c@x");
        // An empty call adds nothing; recipients keep the order they were added in.
        builder.addRecipients();
        assertArrayEquals(new String[]{"a@x", "b@x", "c@x"},
                builder.build().getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("message/rfc822", builder.build().getType());
    }
}
