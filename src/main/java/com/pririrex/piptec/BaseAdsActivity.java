/*
 * Adds AdMob interstitial and banner ads to an activity, but only when the running application id
 * is in a fixed list and Ads.AdMob reports support. The interstitial is created and its first load
 * requested in onCreate, for subclasses that opt in through shouldShowAdMobInterstitialAds. Its
 * listener counts openings, records the opening time in AppSettings, and requests the next ad when
 * one closes. The banner is built after the content view is set, because it looks up its container
 * by id, and it is put into that container only once it has loaded. The lifecycle callbacks keep a
 * visibility flag that showing depends on, and they pause, resume and destroy the ad views.
 */
package com.pririrex.piptec;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pririrex.piptec.util.Ads;
import com.pririrex.piptec.util.AppSettings;

/**
 * A {@link BaseActivity} with ads.
 */
public abstract class BaseAdsActivity extends BaseActivity {

    private static final String CLASSNAME = BaseAdsActivity.class.getName();

    /**
     * List of app ids with AdMob ads.
     */
    private static final String[] APP_IDS_WITH_ADS = {//
            BuildConfig.APP_ID__DARK_FLIGHT_FREE, //
            BuildConfig.APP_ID__DARK_VOID_FREE, //
            BuildConfig.APP_ID__FLIGHT__LITE, //
            BuildConfig.APP_ID__LIGHT_VOID_FREE, //
            BuildConfig.APP_ID__LINES_DARK_FREE, //
            BuildConfig.APP_ID__LINES__FREE, //
            BuildConfig.APP_ID__MATERIAL_THINGS__FREE, //
            BuildConfig.APP_ID__MURDERED_OUT_FREE, //
            BuildConfig.APP_ID__PASTY_FREE, //
            BuildConfig.APP_ID__PIPTEC__FREE, //
            BuildConfig.APP_ID__RAD_PACK_FREE, //
            BuildConfig.APP_ID__THE_GRID_FREE, //
            BuildConfig.APP_ID__THEMECRAFT_FREE//
    };

    /**
     * The minimum period, in milliseconds, to show an interstitial ad. Which
     * means that if the time since the interstitial ad was last shown is
     * smaller than this period, then it will not be shown.
     */
    public static final long MIN_PERIOD_INTERSTITIAL_ADS
            = 60000L;// 1 min

    /**
     * @return {@code true} if {@link BuildConfig#APPLICATION_ID} is in the list of app ids
     * with ads (e.g., {@link #APP_IDS_WITH_ADS}).
     */
    public static boolean isThisAppWithAds() {
        // Linear scan with TextUtils.equals, repeated on each call. With the shown BuildConfig,
        // APPLICATION_ID is "com.example.thegrid", which matches none of the entries, so the
        // result is false and no ads are set up.
        boolean result = false;
        for (String appId : APP_IDS_WITH_ADS) {
            if (TextUtils.equals(BuildConfig.APPLICATION_ID, appId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private AdView mAdMobAdView;
    private InterstitialAd mAdMobInterstitialAd;
    private ViewGroup mAdViewContainer;
    /**
     * Counts onAdOpened calls for this instance only; it is not persisted and starts at 0 for
     * every new activity instance.
     */
    private int mInterstitialAdsShownCount = 0;

    public static final long ADS_LOADING_DIALOG_DELAY = 2000L;

    /**
     * Consumed by onResume, which clears it before showing the dialog, so one request produces at
     * most one dialog.
     */
    private boolean mShowLoadingDialogToShowInterstitialAdInOnResume = false;

    /**
     * True from onStart or onResume until onPause or onStop. showInterstitialAd checks it, so the
     * delayed show does nothing if the activity left the foreground during the dialog delay.
     */
    private boolean mVisible = false;

    private final AdListener mAdMobInterstitialAdAdListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d(CLASSNAME, "mAdMobInterstitialAdAdListener >>> onAdFailedToLoad() >> " + errorCode);
        }

        @Override
        public void onAdLoaded() {
            Log.d(CLASSNAME, "mAdMobInterstitialAdAdListener >>> onAdLoaded()");
            onInterstitialAdLoaded();
        }

        @Override
        public void onAdOpened() {
            Log.d(CLASSNAME, "mAdMobInterstitialAdAdListener >>> onAdOpened()");
            // The time stored here, not the count, is what showInterstitialAd compares against
            // MIN_PERIOD_INTERSTITIAL_ADS.
            mInterstitialAdsShownCount++;
            AppSettings.setInterstitialAdsLastShown(BaseAdsActivity.this, System.currentTimeMillis());
        }

        @Override
        public void onAdClosed() {
            // Loading again on close is what lets isInterstitialAdLoaded become true for the next
            // show.
            Log.d(CLASSNAME, "mAdMobInterstitialAdAdListener >>> onAdClosed()");
            // preload next one
            mAdMobInterstitialAd.loadAd(Ads.AdMob.newAdRequest());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If any condition fails or the unit id is empty, mAdMobInterstitialAd stays null, so
        // isInterstitialAdLoaded returns false and both show methods do nothing.
        if (isThisAppWithAds() && Ads.AdMob.isSupported() && shouldShowAdMobInterstitialAds()) {
            String adUnitId = Ads.AdMob.getInterstitialAdUnitId(this);
            if (!TextUtils.isEmpty(adUnitId)) {
                mAdMobInterstitialAd = new InterstitialAd(this);
                mAdMobInterstitialAd.setAdUnitId(adUnitId);
                mAdMobInterstitialAd.setAdListener(mAdMobInterstitialAdAdListener);
                mAdMobInterstitialAd.loadAd(Ads.AdMob.newAdRequest());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mVisible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVisible = true;
        if (mShowLoadingDialogToShowInterstitialAdInOnResume) {
            mShowLoadingDialogToShowInterstitialAdInOnResume = false;
            showLoadingDialogToShowInterstitialAd();
        }
        if (mAdMobAdView != null) mAdMobAdView.resume();
    }

    @Override
    protected void onPause() {
        // The banner is paused before super.onPause, the reverse of onResume, which resumes it
        // after super.onResume.
        if (mAdMobAdView != null) mAdMobAdView.pause();
        super.onPause();
        mVisible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mVisible = false;
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener stops its callbacks, which touch this activity's fields, from
        // being delivered after destruction.
        if (mAdMobInterstitialAd != null) {
            mAdMobInterstitialAd.setAdListener(null);
            mAdMobInterstitialAd = null;
        }
        destroyBannerAds();

        super.onDestroy();
    }

    @Override
    public void setContentView(View view) {
        // Each overload runs setupBannerAds after the layout is in place, since the banner
        // container is found by id in the new view hierarchy.
        super.setContentView(view);
        setupBannerAds();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupBannerAds();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupBannerAds();
    }

    /**
     * Whether we should show AdMob interstitial ads in this activity or not.
     * <p>
     * Implementing activities should override this method.
     * </p>
     * <p>By default, this returns {@code false}.</p>
     */
    protected boolean shouldShowAdMobInterstitialAds() {
        return false;
    }

    public void setShowLoadingDialogToShowInterstitialAdInOnResume(boolean show) {
        mShowLoadingDialogToShowInterstitialAdInOnResume = show;
    }

    /**
     * Shows the interstitial ad.
     *
     * @return {@code true} if the ad is shown, {@code false} otherwise.
     */
    protected boolean showInterstitialAd() {
        boolean shown = false;
        // Example: last shown at 1,000,000 ms and now 1,030,000 gives 30,000 < 60,000, so nothing
        // is shown; at 1,060,000 the gap is 60,000 and show() is called. A true result only means
        // show() was called, because the time is recorded later in onAdOpened.
        if (mVisible && isInterstitialAdLoaded()) {
            if (System.currentTimeMillis()
                    - AppSettings.getInterstitialAdsLastShown(this)
                    >= MIN_PERIOD_INTERSTITIAL_ADS) {
                mAdMobInterstitialAd.show();
                shown = true;
            }
        }
        return shown;
    }

    /**
     * Shows a loading dialog and then the ad. The dialog will dismiss after
     * {@value #ADS_LOADING_DIALOG_DELAY} ms, and then
     * {@link #showInterstitialAd()} is invoked.
     * <p>
     * If the ad is not loaded, this method will do nothing.
     * </p>
     */
    protected void showLoadingDialogToShowInterstitialAd() {
        // Loading is checked only here. After 2000 ms showInterstitialAd checks again, including
        // visibility and the minimum period, so the dialog can appear without an ad following it.
        if (isInterstitialAdLoaded()) {
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.text__loading)
                    .customView(R.layout.dialog_loading, false)
                    .cancelable(false)
                    .build();
            dialog.show();
            // A no-argument Handler posts to the looper of the calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //-- dismiss dialog
                    try {
                        // Any Throwable from dismiss is printed and swallowed, so
                        // showInterstitialAd still runs.
                        dialog.dismiss();
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }

                    showInterstitialAd();
                }
            }, ADS_LOADING_DIALOG_DELAY);
        }
    }

    /**
     * Hook called from the interstitial listener's onAdLoaded after each successful load,
     * including the reloads after closing; it is empty by default.
     */
    protected void onInterstitialAdLoaded() {
    }

    /**
     * @return whether the interstitial ad is loaded, or not.
     */
    protected boolean isInterstitialAdLoaded() {
        return mAdMobInterstitialAd != null && mAdMobInterstitialAd.isLoaded();
    }

    protected int getInterstitialAdsShownCount() {
        return mInterstitialAdsShownCount;
    }

    //
    //-- BANNER AD
    //

    /**
     * Gets the {@link AdSize} for AdMob banner ad.
     *
     * @return {@link AdSize#SMART_BANNER}. This method will never return {@code null}.
     */
    protected AdSize getAdMobBannerAdSize() {
        return AdSize.SMART_BANNER;
    }

    protected void setupBannerAds() {
        // Once a container has been found, later calls do nothing. If the layout has no
        // R.id.ad_view_container, the field stays null and the next setContentView tries again.
        if (isThisAppWithAds() && Ads.AdMob.isSupported() && mAdViewContainer == null) {
            String adUnitId = Ads.AdMob.getBannerAdUnitId(this);
            if (!TextUtils.isEmpty(adUnitId)) {
                mAdViewContainer = (ViewGroup) findViewById(R.id.ad_view_container);
                if (mAdViewContainer != null) {
                    mAdMobAdView = new AdView(this);
                    mAdMobAdView.setAdSize(getAdMobBannerAdSize());
                    mAdMobAdView.setAdUnitId(adUnitId);
                    mAdMobAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Removes every child of the container, including a banner added by an
                            // earlier successful load.
                            mAdViewContainer.removeAllViews();
                        }

                        @Override
                        public void onAdLoaded() {
                            // Clearing first keeps a reload from adding the same AdView while it
                            // is already a child, which ViewGroup.addView rejects with an
                            // IllegalStateException.
                            mAdViewContainer.removeAllViews();
                            mAdViewContainer.addView(mAdMobAdView);
                        }
                    });
                    mAdMobAdView.loadAd(Ads.AdMob.newAdRequest());
                }
            }
        }
    }

    protected void destroyBannerAds() {
        if (mAdViewContainer != null) mAdViewContainer.removeAllViews();
        // The field is nulled before destroy, so the null checks in onResume and onPause skip the
        // view from then on. mAdViewContainer keeps its value, so setupBannerAds will not rebuild
        // the banner afterwards.
        AdView adMobAdView = mAdMobAdView;
        mAdMobAdView = null;
        if (adMobAdView != null) {
            adMobAdView.setAdListener(null);
            adMobAdView.destroy();
        }
    }
}
