package bratania.android.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bratania.android.fad7.R;
import bratania.android.underdogs.IdRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.StringRes;

/**
 * This view is designed to show that loading data is doing... As modern style, this view requires a
 * partner view. When `LoadingView` is visible, the partner view will be hidden; and when
 * `LoadingView` is hidden, the partner view will be shown.
 * <p/>
 * <p>Partner view can be set by ID from XML, or by the method {@link #setPartnerView(int)} or
 * {@link #setPartnerView(android.view.View)}. When you set the ID of the partner view, it must be
 * inside the same container with the `LoadingView`.</p>
 */
public class LoadingView extends LinearLayout {
    private View partnerView;
    private int partnerViewId = View.NO_ID;
    private ProgressBar progressBar;
    private TextView textInfo;

    /**
     * Shared by every constructor. It must run after super() so that getContext() and
     * getResources() are available.
     */
    private final void init(@Nullable AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.Fad7_f5f48ccd__widget__LoadingView);
            try {
                // NO_ID is the default, so without the XML attribute no partner view is looked up
                // until one is set.
                partnerViewId = a.getResourceId(
                        R.styleable.Fad7_f5f48ccd__widget__LoadingView_fad7_f5f48ccd__partnerView,
                        View.NO_ID);
            } finally {
                a.recycle();
            }
        }

        // A default ID is assigned only when the XML or caller gave none, so an explicit ID is
        // never overwritten.
        if (getId() == NO_ID) setId(R.id.fad7_f5f48ccd__widget__loading_view);
        setOrientation(LinearLayout.VERTICAL);

        int dimen = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__padding_large);
        setPadding(dimen, dimen, dimen, dimen);

        // attachToRoot is true, so the inflated children are added straight into this layout. The
        // lookups below depend on this having already happened.
        LayoutInflater.from(getContext()).inflate(R.layout.fad7_f5f48ccd__widget__loading_view, this,
                true);

        // These views come from the inflated layout. The show and hide methods dereference them
        // without null checks.
        progressBar = (ProgressBar) findViewById(R.id.fad7_f5f48ccd__widget__loading_view__progress_bar);
        textInfo = (TextView) findViewById(R.id.fad7_f5f48ccd__widget__loading_view__text__info);
    }

    public LoadingView(Context context) {
        super(context);
        init(null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(11)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Gets the partner view. If the partner view was not set directly, it is looked up inside the
     * parent of this view by the ID passed to the method {@link #setPartnerView(int)}, or the value of
     * {@link R.styleable#Fad7_f5f48ccd__widget__LoadingView #Fad7_f5f48ccd__widget__LoadingView_fad7_f5f48ccd__partnerView}
     * if it's set. If there's no partner view specified, or it is not found, this method returns
     * {@code null}.
     *
     * @return the partner view associates with this view.
     */
    @Nullable
    public View getPartnerView() {
        // The lookup is lazy and searches only the direct parent's subtree. Before this view is
        // attached, or if the ID is absent, the result stays null. Because nothing is cached, a
        // later call tries again.
        if (partnerView == null && partnerViewId != NO_ID) {
            ViewParent root = getParent();
            if (root instanceof View) partnerView = ((View) root).findViewById(partnerViewId);
        }

        return partnerView;
    }

    /**
     * Gets the progress bar inside this view.
     *
     * @return the progress bar.
     */
    @NonNull
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Gets the text view inside this view.
     *
     * @return the text view.
     */
    @NonNull
    public TextView getTextView() {
        return textInfo;
    }

    /**
     * Hides this view and make partner view visible back.
     */
    public void hide() {
        // This view is hidden first, then the partner is shown. With no partner view, only this
        // view changes.
        setVisibility(GONE);
        setPartnerViewVisibility(VISIBLE);
    }

    /**
     * Sets the ID of the partner view. Note that partner view must be located in the same view
     * hierarchy. When the partner view is needed the first time, the view with the ID will be got
     * and cached internally. To change the ID, do it again with the ID of the new view.
     *
     * @param id the ID of the partner view.
     */
    public void setPartnerView(@IdRes int id) {
        // The cached view is cleared so the next getPartnerView() resolves the new ID.
        this.partnerViewId = id;
        this.partnerView = null;
    }

    /**
     * Sets the partner view. Note that partner view must be located in the same view hierarchy.
     *
     * @param view the partner view.
     */
    public void setPartnerView(@Nullable View view) {
        this.partnerView = view;
        // The ID is kept in step with the view. A view without an ID yields NO_ID, and passing
        // null disables the partner.
        this.partnerViewId = partnerView != null ? partnerView.getId() : NO_ID;
    }

    /**
     * Sets visibility of the partner view.
     *
     * @param visibility the value to set.
     */
    public void setPartnerViewVisibility(int visibility) {
        final View partnerView = getPartnerView();
        if (partnerView != null) partnerView.setVisibility(visibility);
    }

    /**
     * Shows this view with an indeterminate progress bar, then hides partner view.
     * <p/>
     * <p>This is equivalent to calling {@link #showProgressBar(boolean) showProgressBar(true)}.</p>
     */
    public void showProgressBar() {
        showProgressBar(true);
    }

    /**
     * Shows this view with a determinate progress bar, then hides partner view.
     *
     * @param max      the progress maximum value.
     * @param progress the current progress.
     */
    public void showProgressBar(int max, int progress) {
        textInfo.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        // The max is set before the progress, because ProgressBar clamps progress to the current
        // max. For example, with an old max of 100, setProgress(150) before setMax(200) would
        // stick at 100.
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);

        // Every show method hides the partner before making this view visible.
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows this view with progress bar, then hides partner view. The indeterminate mode will be
     * set by the given `indeterminate` parameter. Note that in determinate mode, maximum and
     * current values can be changed by {@link #showProgressBar(int,int)} method.
     *
     * @param indeterminate whether progress bar is shown in indeterminate mode.
     */
    public void showProgressBar(boolean indeterminate) {
        textInfo.setVisibility(View.GONE);
        // The max and progress are left untouched, so determinate mode keeps whatever values were
        // last set.
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(View.VISIBLE);

        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows this view with an indeterminate progress bar and a text view, then hides partner view.
     *
     * @param str the resource of your message.
     */
    public void showProgressBarAndTextView(@StringRes int str) {
        showProgressBarAndTextView(getResources().getText(str));
    }

    /**
     * Shows this view with a determinate progress bar and a text view, then hides partner view.
     *
     * @param max      the progress maximum value.
     * @param progress the current progress value.
     * @param str      the resource of your message.
     */
    public void showProgressBarAndTextView(int max, int progress, @StringRes int str) {
        showProgressBarAndTextView(max, progress, getResources().getText(str));
    }

    /**
     * Shows this view with an indeterminate progress bar and a text view, then hides partner view.
     *
     * @param msg the message.
     */
    public void showProgressBarAndTextView(@Nullable CharSequence msg) {
        showProgressBarAndTextView(true, msg);
    }

    /**
     * Shows this view with a progress bar and a text view, then hides partner view. The indetermiate
     * mode will be set by the given `indeterminate` parameter.
     *
     * @param indeterminate whether a progress is shown in indeterminate mode.
     * @param msg           the message.
     */
    public void showProgressBarAndTextView(boolean indeterminate, @Nullable CharSequence msg) {
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(View.VISIBLE);
        // A null message is passed straight to setText, and the text view is still shown.
        textInfo.setText(msg);
        textInfo.setVisibility(View.VISIBLE);

        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows this view with a progress bar and a text view, then hides partner view. In this method,
     * you can specify maximum and current values of the progress bar. Note that it will always be
     * set to determinate mode.
     *
     * @param max      the progress maximum value.
     * @param progress the current progress.
     * @param msg      the message.
     */
    public void showProgressBarAndTextView(int max, int progress,
                                           @Nullable CharSequence msg) {
        // Always determinate here; max is set before progress for the same clamping reason as in
        // showProgressBar(int, int).
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);

        textInfo.setText(msg);
        textInfo.setVisibility(View.VISIBLE);

        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows this view with a text view, then hides partner view. If progress is currently shown,
     * will be hidden.
     */
    public void showTextView() {
        // Only the progress bar is hidden; the text already in textInfo is kept.
        progressBar.setVisibility(View.GONE);
        textInfo.setVisibility(View.VISIBLE);

        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows this view with a text view, then hides partner view. If progress is currently shown,
     * will be hidden.
     *
     * @param str resource of your message.
     */
    public void showTextView(@StringRes int str) {
        showTextView(getResources().getText(str));
    }

    /**
     * Shows this view with a text view, then hides partner view. If progress is currently shown,
     * will be hidden.
     *
     * @param msg your message.
     */
    public void showTextView(@Nullable CharSequence msg) {
        // The text is set before showing, so the view never appears with the old message.
        textInfo.setText(msg);
        showTextView();
    }

}
