package com.dradaria.com;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The avatar's menu: profile, accounts, premium, downloads, tickets and log out. */
final class ProfileMenuSheet {
    private ProfileMenuSheet() {
    }

    static void show(AppCompatActivity activity) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        int pad = ProfileChrome.dp(activity, 18);
        menu.setPadding(pad, pad, pad, pad);
        menu.setBackgroundColor(0xFF10141A);
        DradaRiaModels.UserProfile profile = AuthSession.cachedProfile(activity);
        FrameLayout avatar = new FrameLayout(activity);
        menu.addView(avatar, new LinearLayout.LayoutParams(ProfileChrome.dp(activity, 56), ProfileChrome.dp(activity, 56)));
        ProfileChrome.bindDecoratedAvatar(activity, avatar, profile, 48, 56);
        if (profile != null) {
            menu.addView(ProfileChrome.text(activity, profile.name == null ? "" : profile.name, 17, 0xFFFFFFFF, true));
            menu.addView(ProfileChrome.text(activity, profile.email == null ? "" : profile.email, 13, 0xFF8F98A7, false));
        }
        entry(activity, dialog, menu, "Perfil", ProfileActivity.class);
        entry(activity, dialog, menu, "Contas", AccountManagerActivity.class);
        entry(activity, dialog, menu, "Premium", PremiumActivity.class);
        entry(activity, dialog, menu, "Downloads", DownloadsActivity.class);
        entry(activity, dialog, menu, "Tickets", TicketActivity.class);
        menu.addView(ProfileChrome.button(activity, "Sair", false, v -> {
            v.setEnabled(false);
            // The session is dropped whatever the backend answers, so log-out works offline too.
            new DradaRiaApi().logout(AuthSession.token(activity), new DradaRiaModels.DataCallback<Boolean>() {
                @Override public void onSuccess(Boolean data) { signOut(activity, dialog); }
                @Override public void onError(String message) { signOut(activity, dialog); }
            });
        }));
        dialog.setContentView(menu);
        dialog.show();
    }

    private static void entry(AppCompatActivity activity, BottomSheetDialog dialog, LinearLayout menu, String label, Class<?> screen) {
        TextView item = ProfileChrome.text(activity, label, 16, 0xFFFFFFFF, true);
        int pad = ProfileChrome.dp(activity, 12);
        item.setPadding(0, pad, 0, pad);
        item.setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(activity, screen));
        });
        menu.addView(item);
    }

    private static void signOut(AppCompatActivity activity, BottomSheetDialog dialog) {
        AuthSession.clear(activity);
        dialog.dismiss();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
