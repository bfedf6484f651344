/*
 * Builds and shows an issue-report dialog for a catalog movie or a single episode, entirely in
 * code with no layout XML. Both entry points funnel into one builder that lays out a badge,
 * headings, a two-by-two grid of selectable issue chips, an optional details field and a send
 * button. Chip clicks update a shared selection holder and restyle every chip. The send click
 * combines that selection with the details text and a player link into a ticket string, and passes
 * it with the session token to the API's createTicket. On success the dialog closes and the ticket
 * screen opens; on error sending is re-enabled and the error is shown.
 */
package com.dradaria.com;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Holds only static helpers; the private constructor stops instances from being created.
 */
final class ReportIssueDialog {

    private ReportIssueDialog() {
    }

    /**
     * Passes a null episode, so the ticket uses the "Filme" title line and a player URL built with
     * null season and episode.
     */
    static void showMovie(final AppCompatActivity activity, final DradaRiaModels.CatalogItem item) {
        show(activity, item, null, null);
    }

    /**
     * A non-null episode switches the title line, the button label and the URL to their season and
     * episode variants.
     */
    static void showEpisode(final AppCompatActivity activity, final DradaRiaModels.CatalogItem item, final DradaRiaModels.Episode episode) {
        show(activity, item, episode, null);
    }

    /**
     * Returns silently when activity or item is null. Otherwise it builds the view tree, wires the
     * listeners, sizes the window and shows a new dialog on every call.
     */
    private static void show(final AppCompatActivity activity, final DradaRiaModels.CatalogItem item, final DradaRiaModels.Episode episode, final View anchor) {
        if (activity == null || item == null) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        // Window features must be requested before content is added, so this has to run before
        // setContentView further down.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Every size goes through dp, so 22 means 22 density-independent pixels, which is 44
        // pixels at density 2.0.
        content.setPadding(dp(activity, 22), dp(activity, 22), dp(activity, 22), dp(activity, 22));
        content.setBackgroundResource(R.drawable.nx_report_dialog_bg);

        final TextView badge = new TextView(activity);
        badge.setText("!");
        badge.setTextColor(Color.parseColor("#ffffd01a"));
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setGravity(Gravity.CENTER);
        final GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setShape(GradientDrawable.OVAL);
        badgeBg.setColor(Color.parseColor("#2218170b"));
        badgeBg.setStroke(dp(activity, 1), Color.parseColor("#aa8f7600"));
        badge.setBackground(badgeBg);
        // A fixed 46 by 46 dp box combined with the OVAL shape draws the badge as a circle.
        final LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(dp(activity, 46), dp(activity, 46));
        badgeParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(badge, badgeParams);

        // label attaches its own LayoutParams, so addView without params keeps the 16 dp top
        // margin.
        final TextView title = label(activity, "Qual o problema?", 23, Color.WHITE, true, Gravity.CENTER_HORIZONTAL, dp(activity, 16), 0);
        content.addView(title);

        final TextView subtitle = label(activity, "Selecione uma opcao para nos avisar.", 13, Color.parseColor("#ff8b94a6"), false, Gravity.CENTER_HORIZONTAL, dp(activity, 6), 0);
        content.addView(subtitle);

        final LinearLayout optionsGrid = new LinearLayout(activity);
        optionsGrid.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridParams.setMargins(0, dp(activity, 18), 0, 0);
        content.addView(optionsGrid, gridParams);

        // Order matters: index 0 is the default selection, and indexes 0 and 1 fill the first row
        // while 2 and 3 fill the second. code goes into the ticket; label is shown on the chip and
        // also serves as fallback text.
        final IssueOption[] options = new IssueOption[] {
                new IssueOption("VIDEO_NAO_CARREGA", "Video Off", R.drawable.nx_report_ic_video_off),
                new IssueOption("SEM_AUDIO", "Sem Audio", R.drawable.nx_report_ic_audio_off),
                new IssueOption("TRAVANDO", "Travando", R.drawable.nx_report_ic_pulse),
                new IssueOption("OUTRO", "Outro", R.drawable.nx_report_ic_help)
        };
        // Single-element holder so the click listeners can update the current selection
        final IssueOption[] selected = new IssueOption[] { options[0] };
        // Indexed in parallel with options; the listeners capture this array so one click can
        // restyle all four chips.
        final TextView[] chips = new TextView[4];

        final LinearLayout row1 = new LinearLayout(activity);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout row2 = new LinearLayout(activity);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        optionsGrid.addView(row1);
        final LinearLayout.LayoutParams row2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row2Params.setMargins(0, dp(activity, 12), 0, 0);
        optionsGrid.addView(row2, row2Params);

        for (int i = 0; i < options.length; i++) {
            // A per-iteration final copy lets the anonymous listener capture the index, because
            // the loop variable i is not effectively final.
            final int buttonIndex = i;
            chips[i] = optionChip(activity, options[i], i == 0);
            chips[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    selected[0] = options[buttonIndex];
                    // Restyles every chip, not just the previous and new ones, so exactly one chip
                    // looks selected after any click.
                    for (int j = 0; j < chips.length; j++) {
                        styleOption(chips[j], j == buttonIndex);
                    }
                }
            });
            // Zero width with weight 1 splits each row equally between its two chips, at a fixed
            // height of 70 dp.
            final LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, dp(activity, 70), 1f);
            // Even indexes form the left column and get a 6 dp right margin; odd indexes get a 6
            // dp left margin, giving a 12 dp gutter. For example, i = 3 is odd, so it gets a left
            // margin, and because i >= 2 it goes into row2.
            if ((i % 2) == 0) {
                chipParams.setMargins(0, 0, dp(activity, 6), 0);
            }
            if ((i % 2) == 1) {
                chipParams.setMargins(dp(activity, 6), 0, 0, 0);
            }
            if (i < 2) {
                row1.addView(chips[i], chipParams);
            } else {
                row2.addView(chips[i], chipParams);
            }
        }

        final EditText details = new EditText(activity);
        details.setHint("Detalhes opcionais...");
        details.setHintTextColor(Color.parseColor("#ff7f8794"));
        details.setTextColor(Color.WHITE);
        details.setTextSize(14f);
        details.setBackground(round(activity, Color.parseColor("#ff10131b"), 16, Color.parseColor("#ff303747")));
        // The field grows from three to five lines. TOP | START keeps the text in the top-left
        // corner while the box is taller than its content.
        details.setMinLines(3);
        details.setMaxLines(5);
        details.setGravity(Gravity.TOP | Gravity.START);
        details.setPadding(dp(activity, 14), dp(activity, 14), dp(activity, 14), dp(activity, 14));
        final LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsParams.setMargins(0, dp(activity, 16), 0, 0);
        content.addView(details, detailsParams);

        final TextView send = new TextView(activity);
        send.setText("Enviar Reporte");
        send.setTextColor(Color.BLACK);
        send.setTextSize(17f);
        send.setTypeface(Typeface.DEFAULT_BOLD);
        send.setGravity(Gravity.CENTER);
        // Passing TRANSPARENT as the stroke makes round skip the border.
        send.setBackground(round(activity, Color.WHITE, 14, Color.TRANSPARENT));
        final LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 50));
        sendParams.setMargins(0, dp(activity, 16), 0, 0);
        content.addView(send, sendParams);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled before the request so repeated taps cannot send duplicate tickets while
                // it is pending; only onError turns it back on.
                send.setEnabled(false);
                final String message = details.getText().toString().trim();
                final String playLabel = episode != null ? "ASSISTIR EPISODIO" : "VER FILME";
                // Example: a title of " Dark " with season 1, episode 3 becomes "Serie: Dark (T:1
                // E:3)".
                final String titleLine = episode != null ? "Serie: " + safe(item.title) + " (T:" + episode.seasonNumber + " E:" + episode.episodeNumber + ")" : "Filme: " + safe(item.title);
                final String url = episode != null ? WebPlayerSupport.buildPlayerUrl(item, episode.seasonNumber, episode.episodeNumber) : WebPlayerSupport.buildPlayerUrl(item, null, null);
                final StringBuilder ticket = new StringBuilder();
                // The result has the form "[REPORTE: CODE] titleLine\nObs:
                // text\n[BOTAO:url|label]". With empty details and SEM_AUDIO selected, the Obs
                // line reads "sem audio".
                ticket.append("[REPORTE: ")
                        .append(selected[0].code)
                        .append("] ")
                        .append(titleLine)
                        .append("\nObs: ")
                        .append(message.isEmpty() ? selected[0].label.toLowerCase() : message)
                        .append("\n[BOTAO:")
                        .append(url)
                        .append("|")
                        .append(playLabel)
                        .append("]");
                // On success the dialog is dismissed, a toast is shown and TicketActivity is
                // started; the returned ticket data is not read here.
                new DradaRiaApi().createTicket(AuthSession.token(activity), ticket.toString(), new DradaRiaModels.DataCallback<DradaRiaModels.TicketItem>() {
                    @Override
                    public void onSuccess(final DradaRiaModels.TicketItem data) {
                        dialog.dismiss();
                        Toast.makeText(activity, "Reporte enviado com sucesso.", Toast.LENGTH_SHORT).show();
                        activity.startActivity(new Intent(activity, TicketActivity.class));
                    }

                    @Override
                    public void onError(final String error) {
                        // Restores the button so the user can retry with the same selection and
                        // text still in place.
                        send.setEnabled(true);
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        dialog.setContentView(content);
        final Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded drawable on the content be the
            // visible shape, instead of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is fixed at 360 dp and height follows the content; this is applied after
            // setContentView.
            window.setLayout(dp(activity, 360), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * Puts the icon above the label using the top compound drawable. It then applies the initial
     * look through styleOption, so creation and clicks share one styling path.
     */
    private static TextView optionChip(final AppCompatActivity activity, final IssueOption issue, final boolean selected) {
        final TextView button = new TextView(activity);
        button.setText(issue.label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(12.5f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setCompoundDrawablesWithIntrinsicBounds(0, issue.iconRes, 0, 0);
        button.setCompoundDrawablePadding(dp(activity, 7));
        button.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        styleOption(button, selected);
        return button;
    }

    /**
     * Returns on a null button. The selected state switches text colour, icon tint and border
     * colour together; the fill colour is identical in both states.
     */
    private static void styleOption(final TextView button, final boolean selected) {
        if (button == null) {
            return;
        }
        button.setTextColor(selected ? Color.parseColor("#ffffd01a") : Color.parseColor("#ffc7cdd8"));
        button.setCompoundDrawableTintList(ColorStateList.valueOf(selected ? Color.parseColor("#ffffd01a") : Color.parseColor("#ff8b94a6")));
        // Each call creates a fresh drawable instead of changing one shared between chips.
        button.setBackground(round(button.getContext(), Color.parseColor("#ff151923"), 14, selected ? Color.parseColor("#aaffd01a") : Color.parseColor("#ff2b3242")));
    }

    /**
     * size is passed to setTextSize in sp, while the margins are raw pixels, so callers pass
     * values already converted with dp.
     */
    private static TextView label(final AppCompatActivity activity, final String text, final int size, final int color, final boolean bold, final int gravity, final int topMargin, final int bottomMargin) {
        final TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setGravity(gravity);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, topMargin, 0, bottomMargin);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * The corner radius is converted from dp. A 1 dp stroke is added only when strokeColor is not
     * Color.TRANSPARENT (0), so passing 0 gives no border.
     */
    private static GradientDrawable round(final Context context, final int color, final int radiusDp, final int strokeColor) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        if (strokeColor != Color.TRANSPARENT) {
            drawable.setStroke(dp(context, 1), strokeColor);
        }
        return drawable;
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds positive
     * values to the nearest pixel. For example, 46 dp at density 2.625 is 120.75 + 0.5 = 121.25,
     * which truncates to 121 px.
     */
    private static int dp(final Context context, final int value) {
        return (int) ((value * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Turns null into an empty string and otherwise trims surrounding whitespace, so the title
     * line never contains the text "null".
     */
    private static String safe(final String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * An immutable value for one choice. code is sent in the ticket, label is shown on the chip
     * and used as the fallback Obs text, and iconRes is the drawable resource drawn above the
     * label.
     */
    static final class IssueOption {
        final String code;
        final String label;
        final int iconRes;

        IssueOption(final String code, final String label, final int iconRes) {
            this.code = code;
            this.label = label;
            this.iconRes = iconRes;
        }
    }
}
