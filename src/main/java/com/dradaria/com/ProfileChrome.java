package com.dradaria.com;

import android.app.Activity;
import android.widget.FrameLayout;

final class ProfileChrome {
    private ProfileChrome() {
    }

    static void bindDecoratedAvatar(Activity activity, FrameLayout wrap, DradaRiaModels.UserProfile profile, int sizeDp, int ringDp) {
    }
}
