package com.dradaria.com;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Locale;

/** The decorated avatar, and the plain dark screen the profile, account and premium screens share. */
final class ProfileChrome {
    private ProfileChrome() {
    }

    /** The photo (or the name's initial) as a circle of sizeDp inside a yellow ring of ringDp. */
    static void bindDecoratedAvatar(Activity activity, FrameLayout wrap, DradaRiaModels.UserProfile profile, int sizeDp, int ringDp) {
        if (activity == null || wrap == null || activity.isDestroyed()) return;
        wrap.removeAllViews();
        View ring = new View(activity);
        ring.setBackground(shape(-1, 0x00000000, 0xFFFFD60A, dp(activity, 2)));
        wrap.addView(ring, new FrameLayout.LayoutParams(dp(activity, ringDp), dp(activity, ringDp), Gravity.CENTER));
        FrameLayout.LayoutParams inner = new FrameLayout.LayoutParams(dp(activity, sizeDp), dp(activity, sizeDp), Gravity.CENTER);
        String url = profile == null ? null : profile.avatarUrl;
        if (url != null && !url.trim().isEmpty()) {
            ImageView image = new ImageView(activity);
            image.setBackground(shape(-1, 0xFF1A2028, 0, 0));
            wrap.addView(image, inner);
            Glide.with(activity).load(url).circleCrop().into(image);
            return;
        }
        String name = profile == null ? null : profile.name != null && !profile.name.trim().isEmpty() ? profile.name : profile.email;
        TextView initial = text(activity, name == null || name.trim().isEmpty() ? "?"
                : name.trim().substring(0, 1).toUpperCase(Locale.ROOT), Math.max(12, sizeDp * 2 / 5), 0xFF000000, true);
        initial.setGravity(Gravity.CENTER);
        initial.setBackground(shape(-1, 0xFFFFD60A, 0, 0));
        wrap.addView(initial, inner);
    }

    /** Sets the shared layout (site header, scrolling content, bottom nav) and returns its content column. */
    static LinearLayout screen(DradaRiaBaseActivity activity, String title) {
        activity.setContentView(R.layout.activity_nx_profile_plain);
        SiteHeaderHelper.bind(activity);
        LinearLayout content = activity.findViewById(R.id.nx_plain_content);
        content.addView(text(activity, title, 22, 0xFFFFFFFF, true));
        return content;
    }

    static TextView text(Context context, CharSequence value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(context, 6), 0, dp(context, 6));
        return view;
    }

    /** A yellow pill button; secondary ones are outlined. */
    static TextView button(Context context, String label, boolean primary, View.OnClickListener listener) {
        TextView view = text(context, label, 15, primary ? 0xFF000000 : 0xFFFFD60A, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 16), dp(context, 11), dp(context, 16), dp(context, 11));
        view.setBackground(shape(dp(context, 22), primary ? 0xFFFFD60A : 0x00000000, 0xFFFFD60A, dp(context, 1)));
        view.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(context, 8), 0, 0);
        view.setLayoutParams(params);
        return view;
    }

    /** A dark rounded card. */
    static LinearLayout card(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
        card.setBackground(shape(dp(context, 8), 0xFF071321, 0xFF17304A, dp(context, 1)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(context, 10), 0, 0);
        card.setLayoutParams(params);
        return card;
    }

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A negative radius gives an oval. */
    private static GradientDrawable shape(int radius, int fill, int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        if (radius < 0) drawable.setShape(GradientDrawable.OVAL);
        else drawable.setCornerRadius(radius);
        drawable.setColor(fill);
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, stroke);
        return drawable;
    }
}
