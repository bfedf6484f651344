package com.dradaria.com;

import android.content.Context;

import java.util.List;

final class DlnaCastManager {
    private DlnaCastManager() {
    }

    interface DiscoveryCallback {
        void onResult(List<DlnaDevice> devices, String error);
    }

    interface CastCallback {
        void onResult(String error);
    }

    static final class DlnaDevice {
        String title() {
            return "";
        }

        String subtitle() {
            return "";
        }
    }

    static void discoverDevices(Context context, String preferredIp, DiscoveryCallback callback) {
    }

    static void cast(DlnaDevice device, String url, String mimeType, String title, String imageUrl, CastCallback callback) {
    }
}
