package com.dradaria.com;

import android.content.Context;
import android.content.Intent;

public class WebModeActivity extends DradaRiaBaseActivity {
    static Intent intent(Context context, String url) {
        return new Intent(context, WebModeActivity.class);
    }
}
