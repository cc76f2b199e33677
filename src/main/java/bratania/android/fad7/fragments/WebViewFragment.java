/*
 * Shows one web page in a fragment whose whole view is a WebView built in code. The page URI is
 * kept in the fragment's arguments, so it survives fragment re-creation and is loaded again each
 * time the view is created.
 */
package bratania.android.fad7.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * A fragment holding a {@link WebView} that loads its target URI.
 */
public class WebViewFragment extends Fragment {

    /**
     * The key is prefixed with the class name so it does not clash with other argument keys in the
     * same bundle.
     */
    private static final String ARG_TARGET = WebViewFragment.class.getName() + ".TARGET";

    private WebView webView;

    /**
     * Sets the URI to load; returns this fragment.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends WebViewFragment> T setTarget(@Nullable Uri target) {
        // Adds to an existing arguments bundle rather than replacing it, so other arguments stay
        // in place; the generic return type lets a subclass chain its own setters.
        Bundle args = getArguments();
        if (args == null) args = new Bundle();
        args.putParcelable(ARG_TARGET, target);
        setArguments(args);
        return (T) this;
    }

    @Nullable
    public Uri getTarget() {
        // Gives null both when no arguments were set and when no target was stored.
        return getArguments() != null ? (Uri) getArguments().getParcelable(ARG_TARGET) : null;
    }

    @Nullable
    public WebView getWebView() {
        return webView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // There is no layout resource; the WebView uses the inflater's context and is itself the
        // fragment's root view.
        webView = new WebView(inflater.getContext());
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Uri target = getTarget();
        // With no target the WebView stays blank.
        if (target != null) webView.loadUrl(target.toString());
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference makes getWebView return null between view destruction and the
        // next onCreateView.
        webView = null;
        super.onDestroyView();
    }
}
