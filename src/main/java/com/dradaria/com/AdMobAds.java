package com.dradaria.com;

import android.app.Activity;

final class AdMobAds {
    private AdMobAds() {
    }

    interface GateCallback {
        void onGranted();

        void onCancelled();
    }

    static void showDownloadRewarded(Activity activity, GateCallback callback) {
    }
}
