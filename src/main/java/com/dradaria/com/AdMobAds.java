/*
 * Loads a rewarded ad on each call and reports the outcome through GateCallback. Loading and
 * showing happen in sequence: when the load succeeds, the full-screen callback is attached before
 * show(). The reward listener sets a flag, and dismissal reads that flag to choose between granted
 * and cancelled. A load failure or show failure goes straight to cancelled.
 */
package com.dradaria.com;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

final class AdMobAds {
    /** Google's published test unit for rewarded ads; the app's own unit replaces it for release. */
    private static final String DOWNLOAD_REWARDED_UNIT = "ca-app-pub-3940256099942544/5224354917";

    private AdMobAds() {
    }

    /**
     * Receives the outcome of one showDownloadRewarded call.
     */
    interface GateCallback {
        void onGranted();

        void onCancelled();
    }

    /** Granted only when the ad closes after its reward was earned; any failure or early close cancels. */
    static void showDownloadRewarded(Activity activity, GateCallback callback) {
        RewardedAd.load(activity, DOWNLOAD_REWARDED_UNIT, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                // A one-element array, because the reward lambda must change a value that the
                // anonymous callback later reads, and captured locals can't be reassigned.
                boolean[] earned = {false};
                // Set before show() so that a failure to show is also reported as a cancel.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        if (earned[0]) callback.onGranted();
                        else callback.onCancelled();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        callback.onCancelled();
                    }
                });
                ad.show(activity, reward -> earned[0] = true);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                callback.onCancelled();
            }
        });
    }
}
