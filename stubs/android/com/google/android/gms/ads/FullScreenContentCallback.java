package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads (not served from a registry): the called members only. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
