package com.pririrex.piptec.util;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.pririrex.piptec.R;

import bratania.android.underdogs.NonNull;

/**
 * The ad networks the app shows ads from.
 */
public final class Ads {

    private Ads() {
    }

    public static final class AdMob {

        private AdMob() {
        }

        /**
         * Whether the ads SDK is on this device: it ships with the app.
         */
        public static boolean isSupported() {
            return true;
        }

        @NonNull
        public static String getBannerAdUnitId(@NonNull Context context) {
            return context.getString(R.string.config_admob_banner_ad_unit_id);
        }

        @NonNull
        public static String getInterstitialAdUnitId(@NonNull Context context) {
            return context.getString(R.string.config_admob_interstitial_ad_unit_id);
        }

        @NonNull
        public static AdRequest newAdRequest() {
            return new AdRequest.Builder().build();
        }
    }
}
