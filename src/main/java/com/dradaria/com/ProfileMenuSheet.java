package com.dradaria.com;

import androidx.appcompat.app.AppCompatActivity;

final class ProfileMenuSheet {
    private ProfileMenuSheet() {
    }

    static void show(AppCompatActivity activity) {
    }
}
