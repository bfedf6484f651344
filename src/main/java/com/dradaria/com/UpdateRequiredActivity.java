package com.dradaria.com;

import android.content.Context;
import android.content.Intent;

public class UpdateRequiredActivity extends DradaRiaBaseActivity {
    static Intent intent(Context context, DradaRiaModels.AppUpdateInfo info) {
        return new Intent(context, UpdateRequiredActivity.class);
    }
}
