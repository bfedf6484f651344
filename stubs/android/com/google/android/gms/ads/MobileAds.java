package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for Google Mobile Ads (not served from a registry): the called members only. */
public final class MobileAds {
    private MobileAds() {
    }

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(Object status);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(null);
    }
}
