/*
 * Robolectric tests for the loading widget and the toolbar helper. One test drives a LoadingView
 * through its progress, text-only and hidden states and checks that each state shows or hides a
 * partner view the other way round. The other checks that inflating a layout without the requested
 * toolbar fails with an error naming that id.
 */
package bratania.android.fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import bratania.android.fad7.utils.Themes;
import bratania.android.fad7.widgets.LoadingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Fad7Test {

    /**
     * setup() creates, starts and resumes a bare Activity, which supplies the context every view
     * here is built from.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void loadingViewStatesToggleItsPartner() {
        // Partner and loading view share one parent; the partner gets a generated id because
        // setPartnerView takes an id, not a view.
        final FrameLayout container = new FrameLayout(activity);
        final View partner = new View(activity);
        partner.setId(View.generateViewId());
        final LoadingView loadingView = new LoadingView(activity);
        container.addView(partner);
        container.addView(loadingView);
        loadingView.setPartnerView(partner.getId());
        // The loading view carries a fixed library id after construction, with no setId call here.
        assertEquals(R.id.fad7_f5f48ccd__widget__loading_view, loadingView.getId());

        // Arguments 10 and 4 give a determinate bar whose progress reads back as 4, while the
        // partner is hidden with GONE.
        loadingView.showProgressBarAndTextView(10, 4, "Loading");
        assertEquals(View.VISIBLE, loadingView.getVisibility());
        assertEquals(View.GONE, partner.getVisibility());
        assertFalse(loadingView.getProgressBar().isIndeterminate());
        assertEquals(4, loadingView.getProgressBar().getProgress());
        assertEquals("Loading", loadingView.getTextView().getText().toString());

        // Text-only mode removes the progress bar with GONE.
        loadingView.showTextView("Failed");
        assertEquals(View.GONE, loadingView.getProgressBar().getVisibility());

        // hide() reverses the toggle: the loading view goes GONE and the partner is VISIBLE again.
        loadingView.hide();
        assertEquals(View.GONE, loadingView.getVisibility());
        assertEquals(View.VISIBLE, partner.getVisibility());
    }

    @Test
    public void inflateToolbarRefusesLayoutWithoutToolbar() {
        try {
            Themes.inflateToolbar(activity, android.R.layout.simple_list_item_1,
                    R.id.fad7_f5f48ccd__widget__loading_view, false);
            // AssertionError is not an IllegalArgumentException, so it passes the catch and fails
            // the test if no exception was thrown.
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException e) {
            // The message must carry the resource entry name of the missing id, not just its
            // number.
            assertTrue(e.getMessage(), e.getMessage().contains("fad7_f5f48ccd__widget__loading_view"));
        }
    }
}
