/*
 * Shows a styled Material Snackbar confirming that an item was added to or removed from the
 * watchlist. Its ABRIR action opens ProfileActivity on the watchlist tab. The activity's content
 * view is preferred as the parent, and the bottom navigation as the anchor; the caller's view is
 * the fallback for both. Every size goes through a dp helper that rounds to whole pixels.
 */
package com.dradaria.com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

final class UiFeedback {
    private UiFeedback() {
    }

    static void showWatchlistSnackbar(Activity activity, View fallbackAnchor, boolean added) {
        // With a null activity or anchor, the method returns silently and shows nothing.
        if (activity == null || fallbackAnchor == null) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(
                content != null ? content : fallbackAnchor,
                added ? "Salvo na sua lista" : "Removido da sua lista",
                Snackbar.LENGTH_LONG
        );
        snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
        snackbar.setTextColor(0xFFF4F6F8);
        snackbar.setActionTextColor(0xFFFFD21C);
        // The action lambda captures the activity, which is used both to build the intent and to
        // start the screen.
        snackbar.setAction("ABRIR", view -> {
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra(ProfileActivity.EXTRA_TAB, ProfileActivity.TAB_WATCHLIST);
            activity.startActivity(intent);
        });

        View snackView = snackbar.getView();
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1A2028, 0xFF10141A}
        );
        background.setCornerRadius(dp(activity, 16));
        // The border colour marks the outcome: translucent yellow when an item is added, faint
        // white when it is removed.
        background.setStroke(dp(activity, 1), added ? 0x55FFD21C : 0x2EFFFFFF);
        snackView.setBackground(background);
        snackView.setElevation(dp(activity, 14));
        snackView.setPadding(dp(activity, 4), 0, dp(activity, 4), 0);
        ViewGroup.LayoutParams params = snackView.getLayoutParams();
        // Side and bottom margins are set only when the params support margins; the existing top
        // margin is kept.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;
            margin.setMargins(dp(activity, 12), margin.topMargin, dp(activity, 12), dp(activity, 8));
            snackView.setLayoutParams(margin);
        }

        // The text view is looked up by Material's snackbar_text id, and if it is not found the
        // text styling and icon are skipped.
        TextView text = snackView.findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) {
            text.setTextSize(14);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setCompoundDrawablePadding(dp(activity, 10));
            text.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    added ? R.drawable.nx_feedback_added : R.drawable.nx_feedback_removed,
                    0,
                    0,
                    0
            );
            text.setMaxLines(2);
        }

        // Anchoring to the bottom navigation makes the snackbar appear above it instead of
        // covering it.
        View bottomNav = activity.findViewById(R.id.nx_bottom_nav);
        if (bottomNav != null) {
            snackbar.setAnchorView(bottomNav);
        } else {
            snackbar.setAnchorView(fallbackAnchor);
        }
        snackbar.show();
    }

    private static int dp(Activity activity, int value) {
        // Rounds to the nearest pixel; 16 dp at density 2.75 gives 44 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
