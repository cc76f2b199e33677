/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad request.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    /** No ad was there to fill the request: the only answer of this stand-in. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
