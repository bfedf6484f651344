/*
 * Wires the shared header, top tab row and bottom navigation bar of any activity whose layout
 * contains them. bind is the entry point: it looks up each optional view by id, skips any that is
 * absent and attaches click handlers. It then builds the header tabs and, unless the host is
 * DradaRiaActivity, binds the bottom nav with an active item chosen from the activity's class.
 * Most navigation goes through openMain, which brings DradaRiaActivity forward with a start_mode
 * extra, while the ticket and profile screens are started directly. Calling bind again replaces
 * the avatar overlay and leaves tabs that were already built in place.
 */
package com.dradaria.com;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Static-only holder; the private constructor prevents instances.
 */
final class SiteHeaderHelper {
    private SiteHeaderHelper() {}

    /**
     * Passes a null profile action, so avatar taps fall through to openProfileOrMenu's default of
     * showing ProfileMenuSheet.
     */
    static void bind(AppCompatActivity activity) {
        bind(activity, null);
    }

    /**
     * A non-null profileAction replaces the profile menu on avatar taps. A null activity makes the
     * call return without binding anything.
     */
    static void bind(AppCompatActivity activity, Runnable profileAction) {
        if (activity == null) return;
        View searchButton = activity.findViewById(R.id.nx_btn_search);
        if (searchButton != null) {
            // Only an ImageView gets the nx_text tint; other view types keep their look but still
            // receive the click handler.
            if (searchButton instanceof ImageView) {
                ((ImageView) searchButton).setImageTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.nx_text)));
            }
            searchButton.setOnClickListener(v -> {
                // A tap while already on SearchActivity is ignored, so repeated taps do not stack
                // copies of the search screen.
                if (activity instanceof SearchActivity) return;
                activity.startActivity(new Intent(activity, SearchActivity.class));
            });
        }

        View downloadsButton = activity.findViewById(R.id.nx_btn_downloads);
        if (downloadsButton != null) {
            downloadsButton.setOnClickListener(v -> activity.startActivity(new Intent(activity, DownloadsActivity.class)));
        }

        View historyButton = activity.findViewById(R.id.nx_btn_history);
        if (historyButton != null) {
            if (historyButton instanceof ImageView) {
                ((ImageView) historyButton).setImageTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.nx_text)));
            }
            historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only shows a short toast; this button starts no activity.
                    Toast.makeText(activity, "Nenhuma notificação nova.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        ImageView logoView = activity.findViewById(R.id.nx_header_logo);
        if (logoView != null) {
            logoView.setOnClickListener(v -> {
                Intent intent = new Intent(activity, DradaRiaActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses the DradaRiaActivity already in the stack and
                // drops everything above it, rather than starting a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            });
        }

        FrameLayout avatarWrap = activity.findViewById(R.id.nx_profile_avatar_wrap);
        if (avatarWrap != null) {
            // The avatar is drawn from the profile cached in AuthSession, passing the two sizes
            // through to ProfileChrome unchanged.
            ProfileChrome.bindDecoratedAvatar(activity, avatarWrap, AuthSession.cachedProfile(activity), 36, 44);
            avatarWrap.setOnClickListener(v -> openProfileOrMenu(activity, profileAction));
            // Removes an overlay left by an earlier bind, otherwise each rebind would stack
            // another one. The int tag is autoboxed to an Integer and findViewWithTag compares by
            // equals, so the same constant matches across calls.
            View existingOverlay = avatarWrap.findViewWithTag(AVATAR_PROXY_TAG);
            if (existingOverlay != null) avatarWrap.removeView(existingOverlay);
            // Transparent overlay on top of the avatar so every tap reaches the profile action.
            View overlay = new View(activity);
            overlay.setTag(AVATAR_PROXY_TAG);
            overlay.setBackgroundColor(Color.TRANSPARENT);
            overlay.setClickable(true);
            overlay.setFocusable(true);
            overlay.setOnClickListener(v -> openProfileOrMenu(activity, profileAction));
            // MATCH_PARENT lets the overlay cover the whole wrap and catch taps that would
            // otherwise land on the children added by bindDecoratedAvatar.
            avatarWrap.addView(overlay, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Both calls raise the overlay to the top of the FrameLayout's drawing and touch
            // order. requestLayout and invalidate make the new order take effect right away.
            overlay.bringToFront();
            avatarWrap.bringChildToFront(overlay);
            avatarWrap.requestLayout();
            avatarWrap.invalidate();
        }
        bindHeaderTabs(activity);
        // The bottom nav is bound here for every activity except DradaRiaActivity.
        if (!(activity instanceof DradaRiaActivity)) bindBottomNav(activity, inferActiveBottomNav(activity));
    }

    /**
     * active is matched against "home", "ticket", "movie", "series" and "me". Any other value,
     * including the "" from inferActiveBottomNav, leaves every item inactive. The ids do not
     * follow the labels: nx_nav_trending is tickets, nx_nav_explore is movies and nx_nav_recommend
     * is series.
     */
    static void bindBottomNav(final AppCompatActivity activity, String active) {
        TextView home = activity.findViewById(R.id.nx_nav_home);
        TextView tickets = activity.findViewById(R.id.nx_nav_trending);
        TextView movies = activity.findViewById(R.id.nx_nav_explore);
        TextView series = activity.findViewById(R.id.nx_nav_recommend);
        TextView me = activity.findViewById(R.id.nx_nav_me);
        // Layouts without a bottom nav have none of the five views, and the method returns early.
        if (home == null && tickets == null && movies == null && series == null && me == null) return;

        bindNavItem(home, "home".equals(active), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain(activity, "home");
            }
        });
        bindNavItem(tickets, "ticket".equals(active), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On TicketActivity itself the tap is ignored; elsewhere the ticket screen opens
                // on top of the current stack with no transition animation.
                if (activity instanceof TicketActivity) return;
                activity.startActivity(new Intent(activity, TicketActivity.class));
                activity.overridePendingTransition(0, 0);
            }
        });
        bindNavItem(movies, "movie".equals(active), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain(activity, "movie");
            }
        });
        bindNavItem(series, "series".equals(active), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain(activity, "series");
            }
        });
        bindNavItem(me, "me".equals(active), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as tickets, applied to the profile screen.
                if (activity instanceof ProfileActivity) return;
                activity.startActivity(new Intent(activity, ProfileActivity.class));
                activity.overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Null items are skipped, so a layout may omit any entry. Active items get yellow bold text
     * and the selected state, while inactive ones get gray normal text. The background is reset to
     * transparent on every bind.
     */
    private static void bindNavItem(TextView item, boolean active, View.OnClickListener listener) {
        if (item == null) return;
        int yellow = Color.parseColor("#FFFFD60A");
        int gray = Color.parseColor("#FFBFBFBF");
        int color = active ? yellow : gray;
        item.setSelected(active);
        item.setTextColor(color);
        item.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
        applyBottomNavIcon(item, active, color);
        item.setBackgroundResource(android.R.color.transparent);
        item.setOnClickListener(listener);
    }

    /**
     * Only the four mapped ids get their own active or inactive drawable, with the tint cleared so
     * the drawable's colours show. Any other id, such as nx_nav_me, keeps the icon from its layout
     * and is tinted with the text colour, so it follows the yellow or gray state.
     */
    private static void applyBottomNavIcon(TextView item, boolean active, int color) {
        int iconRes = 0;
        int id = item.getId();
        if (id == R.id.nx_nav_home) {
            iconRes = active ? R.drawable.nx_nav_home_active : R.drawable.nx_nav_home_inactive;
        } else if (id == R.id.nx_nav_trending) {
            iconRes = active ? R.drawable.nx_nav_ticket_active : R.drawable.nx_nav_ticket_inactive;
        } else if (id == R.id.nx_nav_explore) {
            iconRes = active ? R.drawable.nx_nav_movies_active : R.drawable.nx_nav_movies_inactive;
        } else if (id == R.id.nx_nav_recommend) {
            iconRes = active ? R.drawable.nx_nav_series_active : R.drawable.nx_nav_series_inactive;
        }

        if (iconRes != 0) {
            item.setCompoundDrawablesRelativeWithIntrinsicBounds(0, iconRes, 0, 0);
            item.setCompoundDrawableTintList(null);
        } else {
            item.setCompoundDrawableTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * Tabs are built in code only while the row is empty; a later bind finds children and returns,
     * so tabs are never duplicated. Each tab calls openMain with its mode, and all are created
     * inactive.
     */
    private static void bindHeaderTabs(final AppCompatActivity activity) {
        LinearLayout row = activity.findViewById(R.id.nx_top_tabs);
        if (row == null || row.getChildCount() > 0) return;
        addHeaderTab(activity, row, "Início", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain(activity, "home");
            }
        });
        addHeaderTab(activity, row, "Séries", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain(activity, "series");
            }
        });
        addHeaderTab(activity, row, "Filmes", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain(activity, "movie");
            }
        });
        addHeaderTab(activity, row, "Animes", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain(activity, "anime");
            }
        });
        addHeaderTab(activity, row, "Novela", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain(activity, "novela");
            }
        });
        addHeaderTab(activity, row, "Dramas", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain(activity, "drama");
            }
        });
    }

    /**
     * Builds a single tab, with every size passed through dp so it scales with screen density. An
     * active tab gets a translucent fill and a 1dp stroke; an inactive one has a transparent
     * background. The 14dp right margin spaces the tabs along the row.
     */
    private static void addHeaderTab(AppCompatActivity activity, LinearLayout row, String label, boolean active, View.OnClickListener listener) {
        TextView tab = new TextView(activity);
        tab.setText(label);
        tab.setTextSize(16);
        tab.setGravity(Gravity.CENTER);
        tab.setIncludeFontPadding(false);
        tab.setSingleLine(true);
        tab.setMinWidth(dp(activity, 72));
        tab.setPadding(dp(activity, 12), dp(activity, 9), dp(activity, 12), dp(activity, 9));
        tab.setTextColor(active ? Color.parseColor("#FFFFD60A") : Color.parseColor("#FFBFBFBF"));
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(activity, 7));
        background.setColor(active ? Color.parseColor("#16FFD60A") : Color.TRANSPARENT);
        if (active) background.setStroke(dp(activity, 1), Color.parseColor("#FFFFD60A"));
        tab.setBackground(background);
        tab.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, dp(activity, 14), 0);
        row.addView(tab, params);
    }

    /**
     * Checks run top to bottom and the first match wins. Account, downloads, premium and checkout
     * screens highlight "me", details and watch highlight "series", and search, results, movie
     * watch and DLNA screens highlight "movie". Unlisted activities get "", which leaves no item
     * active.
     */
    private static String inferActiveBottomNav(AppCompatActivity activity) {
        if (activity instanceof TicketActivity) return "ticket";
        if (activity instanceof ProfileActivity) return "me";
        if (activity instanceof AccountManagerActivity) return "me";
        if (activity instanceof DownloadsActivity) return "me";
        if (activity instanceof PremiumActivity) return "me";
        if (activity instanceof PixCheckoutActivity) return "me";
        if (activity instanceof DetailsActivity || activity instanceof WatchActivity) return "series";
        if (activity instanceof SearchActivity
                || activity instanceof SearchResultsActivity
                || activity instanceof MovieWatchActivity
                || activity instanceof DlnaDevicesActivity) return "movie";
        return "";
    }

    private static void openMain(AppCompatActivity activity, String mode) {
        Intent intent = new Intent(activity, DradaRiaActivity.class);
        // "home" sends no start_mode, leaving DradaRiaActivity on its default; other modes such as
        // "anime" travel in the extra.
        if (!"home".equals(mode)) {
            intent.putExtra("start_mode", mode);
        }
        // These flags bring an existing DradaRiaActivity forward and deliver the intent through
        // onNewIntent instead of creating a new instance. Passing 0, 0 disables the transition
        // animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Converts dp to pixels with rounding. At density 2.0, dp(72) gives 144; at 1.5, dp(9) gives
     * 13.5, which rounds to 14.
     */
    private static int dp(AppCompatActivity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Marks the avatar overlay view so a later bind can find it and remove it.
     */
    private static final int AVATAR_PROXY_TAG = 0x0C1E0001;

    /**
     * A supplied profileAction runs instead of the menu and returns early; with null,
     * ProfileMenuSheet is shown for the activity.
     */
    public static void openProfileOrMenu(AppCompatActivity activity, Runnable profileAction) {
        if (profileAction != null) {
            profileAction.run();
            return;
        }
        ProfileMenuSheet.show(activity);
    }

}
