/*
 * Builds and shows a dropdown list of seasons under an anchor view and reports the tapped season.
 * show fills a scrollable panel with one row per season and marks the row whose season number
 * matches selected with a check and gold styling. The window height fits the rows up to a 306 dp
 * cap, and tapping a row dismisses the popup before calling the listener. All views and drawables
 * are built in code.
 */
package com.dradaria.com;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

final class SeasonPickerPopup {
    interface Listener {
        void onSeason(DradaRiaModels.Season season);
    }

    private SeasonPickerPopup() {}

    static void show(Context context, View anchor, List<DradaRiaModels.Season> seasons, DradaRiaModels.Season selected, Listener listener) {
        // Does nothing when there is no context, no anchor or no season to list.
        if (context == null || anchor == null || seasons == null || seasons.isEmpty()) return;
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(context, 7), dp(context, 7), dp(context, 7), dp(context, 7));
        panel.setBackground(panelBackground(context));
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        int itemHeight = dp(context, 50);
        // At least as wide as the anchor and never narrower than 210 dp.
        int width = Math.max(anchor.getWidth(), dp(context, 210));
        // Rows × 50 dp plus 14 dp of padding, capped at 306 dp: 3 seasons give 164 dp, while 7
        // would need 364 dp and scroll inside 306.
        int height = Math.min(dp(context, 306), Math.max(itemHeight + dp(context, 14), seasons.size() * itemHeight + dp(context, 14)));
        // Focusable so it takes touches and the back key; together with outside touch and the
        // transparent background set below, a tap outside dismisses it.
        PopupWindow popup = new PopupWindow(scroll, width, height, true);
        popup.setOutsideTouchable(true);
        popup.setElevation(dp(context, 16));
        popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        for (DradaRiaModels.Season season : seasons) {
            boolean active = sameSeason(season, selected);
            TextView item = new TextView(context);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setIncludeFontPadding(false);
            item.setPadding(dp(context, 14), 0, dp(context, 14), 0);
            // Inactive rows are padded with spaces so their names roughly line up with the checked
            // row.
            item.setText((active ? "✓   " : "      ") + seasonName(season));
            item.setTextColor(active ? 0xFFFFD21C : 0xFFE7EAF0);
            item.setTextSize(14f);
            item.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            item.setBackground(rowBackground(context, active));
            item.setClickable(true);
            item.setFocusable(true);
            panel.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
            item.setOnClickListener(v -> {
                // Dismisses first so the listener runs after the popup is gone; a null listener
                // just closes it.
                popup.dismiss();
                if (listener != null) listener.onSeason(season);
            });
        }
        // Opens 6 dp below the anchor, with its left edge aligned to the anchor.
        popup.showAsDropDown(anchor, 0, dp(context, 6));
    }

    private static boolean sameSeason(DradaRiaModels.Season a, DradaRiaModels.Season b) {
        // Matches by season number only, so two seasons sharing a number are both marked selected.
        return a != null && b != null && a.seasonNumber == b.seasonNumber;
    }

    private static String seasonName(DradaRiaModels.Season season) {
        if (season != null && season.name != null && !season.name.trim().isEmpty()) return season.name.trim();
        // A blank name falls back to a numbered label, and a null season is labelled with number
        // 1.
        return "Temporada " + (season != null ? season.seasonNumber : 1);
    }

    private static GradientDrawable panelBackground(Context context) {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF181D25, 0xFF0E1217});
        background.setCornerRadius(dp(context, 16));
        background.setStroke(dp(context, 1), 0x2EFFFFFF);
        return background;
    }

    private static RippleDrawable rowBackground(Context context, boolean active) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(context, 11));
        shape.setColor(active ? 0x1FFFD21C : 0x00000000);
        if (active) shape.setStroke(dp(context, 1), 0x45FFD21C);
        return new RippleDrawable(ColorStateList.valueOf(0x2AFFFFFF), shape, null);
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 7 dp at density 2.75 is 19.25, giving 19 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
