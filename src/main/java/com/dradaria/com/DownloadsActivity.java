/*
 * Shows the app's downloads in two tabs, active and completed, and builds every card in code from
 * the records that DownloadCenter returns. renderList is the one refresh path. It runs on tab
 * switches, edit toggles, selection changes and deletions, and on each DownloadCenter listener
 * callback between onStart and onStop. Three fields hold the screen state: showingDownloading,
 * editMode and selectedIds. Editing and selection apply only to the completed tab, and deleting
 * goes through DownloadCenter.deleteDownloaded before the free-space text is read again.
 */
package com.dradaria.com;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DownloadsActivity extends DradaRiaBaseActivity {
    private TextView tabDownloading;
    private TextView tabDownloaded;
    private TextView editButton;
    private TextView deleteSelected;
    private View lineDownloading;
    private View lineDownloaded;
    private TextView freeSpace;
    private LinearLayout list;
    private View empty;
    /**
     * True means the active tab, and the value is passed straight to DownloadCenter.records to
     * choose which list to fetch.
     */
    private boolean showingDownloading;
    private boolean editMode;
    /**
     * Holds the ids of records chosen for deletion; cards are rebuilt from this set on every
     * render, so it is the only source of the selected look.
     */
    private final Set<String> selectedIds = new HashSet<>();
    /**
     * Kept as one instance so that unregister in onStop gets the same object that onStart
     * registered.
     */
    private final DownloadCenter.Listener listener = this::renderList;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dradaria_downloads);
        SiteHeaderHelper.bind(this);
        DownloadCenter.init(this);
        findViewById(R.id.nx_downloads_back).setOnClickListener(v -> finish());
        editButton = findViewById(R.id.nx_downloads_edit);
        deleteSelected = findViewById(R.id.nx_downloads_delete_selected);
        tabDownloading = findViewById(R.id.nx_downloads_tab_downloading);
        tabDownloaded = findViewById(R.id.nx_downloads_tab_downloaded);
        lineDownloading = findViewById(R.id.nx_downloads_line_downloading);
        lineDownloaded = findViewById(R.id.nx_downloads_line_downloaded);
        freeSpace = findViewById(R.id.nx_downloads_free_space);
        list = findViewById(R.id.nx_downloads_list);
        empty = findViewById(R.id.nx_downloads_empty);
        tabDownloading.setOnClickListener(v -> selectTab(true));
        tabDownloaded.setOnClickListener(v -> selectTab(false));
        editButton.setOnClickListener(v -> toggleEditMode());
        deleteSelected.setOnClickListener(v -> deleteSelectedDownloads());
        // Opens on the active tab only when DownloadCenter reports at least one active record;
        // otherwise the completed tab is shown first.
        boolean hasActive = !DownloadCenter.records(true).isEmpty();
        selectTab(hasActive);
        // Free space is computed here and after a deletion, not on each render.
        freeSpace.setText(formatFreeSpace());
    }

    private void selectTab(boolean downloading) {
        showingDownloading = downloading;
        // Switching to the active tab drops edit mode and the selection, since deletion applies
        // only to completed records; switching to completed keeps both.
        if (downloading) {
            editMode = false;
            selectedIds.clear();
        }
        tabDownloading.setTextColor(downloading ? 0xFFFFFFFF : 0xFF8F94A0);
        tabDownloaded.setTextColor(downloading ? 0xFF8F94A0 : 0xFFFFFFFF);
        lineDownloading.setVisibility(downloading ? View.VISIBLE : View.INVISIBLE);
        lineDownloaded.setVisibility(downloading ? View.INVISIBLE : View.VISIBLE);
        renderList();
    }

    public void renderList() {
        // renderList is public and is the listener target, so it can be called before onCreate has
        // found these views.
        if (list == null || empty == null) return;
        // All cards are thrown away and rebuilt, with no view reuse, so each card reflects only
        // its record and selectedIds.
        list.removeAllViews();
        List<DownloadCenter.Record> records = DownloadCenter.records(showingDownloading);
        empty.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        updateEditUi(records);
        for (DownloadCenter.Record r : records) list.addView(downloadCard(r));
    }

    private void toggleEditMode() {
        // Does nothing on the active tab, where there is no edit mode.
        if (showingDownloading) return;
        editMode = !editMode;
        selectedIds.clear();
        renderList();
    }

    private void deleteSelectedDownloads() {
        if (selectedIds.isEmpty()) return;
        // The set is copied into a list before selectedIds is cleared on the next line.
        DownloadCenter.deleteDownloaded(this, new ArrayList<>(selectedIds));
        selectedIds.clear();
        editMode = false;
        freeSpace.setText(formatFreeSpace());
        renderList();
    }

    private void updateEditUi(List<DownloadCenter.Record> records) {
        boolean hasCompleted = !showingDownloading && records != null && !records.isEmpty();
        // INVISIBLE rather than GONE keeps the button's space in the header when there is nothing
        // to edit.
        editButton.setVisibility(hasCompleted ? View.VISIBLE : View.INVISIBLE);
        editButton.setText(editMode ? "Cancelar" : "Editar");
        editButton.setTextColor(editMode ? 0xFFFFD60A : 0xFF7F8794);
        deleteSelected.setVisibility(editMode && hasCompleted ? View.VISIBLE : View.GONE);
        // The delete button stays visible in edit mode but is disabled and dimmed to 45% until at
        // least one id is selected.
        deleteSelected.setEnabled(!selectedIds.isEmpty());
        deleteSelected.setAlpha(selectedIds.isEmpty() ? 0.45f : 1f);
    }

    private View downloadCard(DownloadCenter.Record record) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(13), dp(14), dp(13));
        // The border takes the highlight color when this record's id is selected.
        card.setBackground(roundStroke(0xFF071321, dp(8), selectedIds.contains(record.id) ? 0xFFFFD60A : 0xFF17304A));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(0, 0, 0, dp(10));
        card.setLayoutParams(cp);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setOrientation(LinearLayout.HORIZONTAL);
        card.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        // The checkbox appears only in edit mode on the completed tab for a record whose
        // complete() is true. The checkbox and the whole card toggle the same id, and the
        // re-render sets the checked state again from selectedIds.
        if (editMode && !showingDownloading && record.complete()) {
            CheckBox check = new CheckBox(this);
            check.setChecked(selectedIds.contains(record.id));
            check.setButtonTintList(ColorStateList.valueOf(0xFFFFD60A));
            check.setOnClickListener(v -> toggleSelected(record.id));
            LinearLayout.LayoutParams chp = new LinearLayout.LayoutParams(dp(42), dp(42));
            chp.setMargins(0, 0, dp(8), 0);
            row.addView(check, chp);
            card.setOnClickListener(v -> toggleSelected(record.id));
        }

        LinearLayout titleCol = new LinearLayout(this);
        titleCol.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the title column all the width left after the checkbox
        // and the percent label.
        row.addView(titleCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView title = text(record.title, 15, 0xFFFFFFFF, true);
        title.setMaxLines(2);
        titleCol.addView(title);
        String subtitle = record.subtitle != null && !record.subtitle.isEmpty() ? record.subtitle : stateLabel(record);
        TextView status = text(subtitle, 12, 0xFF8F98A7, false);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subParams.setMargins(0, dp(4), 0, 0);
        titleCol.addView(status, subParams);

        // The percent uses the highlight color only while record.active() is true.
        TextView percent = text(record.percent + "%", 14, record.active() ? 0xFFFFD60A : 0xFF8F98A7, true);
        row.addView(percent);

        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(false);
        // With a max of 100, record.percent is used directly as progress on a 0 to 100 scale.
        bar.setMax(100);
        bar.setProgress(record.percent);
        bar.setProgressTintList(ColorStateList.valueOf(0xFFFFD60A));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF233145));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8));
        bp.setMargins(0, dp(12), 0, 0);
        card.addView(bar, bp);

        TextView state = text(stateLabel(record), 12, 0xFFA8ADB8, false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.setMargins(0, dp(9), 0, 0);
        card.addView(state, sp);

        // Pause, resume, cancel and remove controls appear only on the active tab.
        if (showingDownloading) card.addView(downloadActions(record));
        return card;
    }

    private void toggleSelected(String id) {
        if (id == null) return;
        // Each call flips membership, then re-renders so the border, checkbox and delete button
        // update together.
        if (selectedIds.contains(id)) selectedIds.remove(id);
        else selectedIds.add(id);
        renderList();
    }

    private View downloadActions(DownloadCenter.Record record) {
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        ap.setMargins(0, dp(12), 0, 0);
        actions.setLayoutParams(ap);
        // state 3: failed
        if (record.state == 3) {
            // A failed record gets a single remove button that fills the row, and the method
            // returns early without pause or cancel.
            TextView remove = actionButton("Remover", 0xFF162336, 0xFFFFFFFF);
            remove.setOnClickListener(v -> DownloadCenter.remove(record.id));
            actions.addView(remove, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return actions;
        }
        // state 4: paused
        TextView pause = actionButton(record.state == 4 ? "Continuar" : "Pausar", 0xFFFFD60A, 0xFF111111);
        pause.setOnClickListener(v -> {
            if (record.state == 4) {
                DownloadCenter.resume(this, record.id);
            } else {
                DownloadCenter.pause(record.id);
            }
        });
        // Pause and cancel each have weight 1, so they split the row evenly, with cancel set off
        // by a 10dp left margin.
        actions.addView(pause, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        TextView cancel = actionButton("Cancelar", 0xFF162336, 0xFFFFFFFF);
        cancel.setOnClickListener(v -> DownloadCenter.cancel(record.id));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        cp.setMargins(dp(10), 0, 0, 0);
        actions.addView(cancel, cp);
        return actions;
    }

    // States: 2 = downloaded, 3 = failed, 4 = paused
    private String stateLabel(DownloadCenter.Record r) {
        if (r == null) return "";
        // For example, state 2 with fileName "a.mp4" gives "Baixado: a.mp4", and state 3 with a
        // null status gives "Erro no download". Any other state shows status, or "Baixando..."
        // when status is null.
        if (r.state == 2) return r.fileName != null && !r.fileName.isEmpty() ? "Baixado: " + r.fileName : "Baixado";
        if (r.state == 3) return r.status != null ? r.status : "Erro no download";
        if (r.state == 4) return "Pausado";
        return r.status != null ? r.status : "Baixando...";
    }

    private TextView actionButton(String label, int bg, int color) {
        TextView b = text(label, 13, color, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(round(bg, dp(10)));
        return b;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        // A null value is shown as empty text.
        t.setText(value == null ? "" : value);
        // The int overload of setTextSize takes the value in sp.
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return t;
    }

    private String formatFreeSpace() {
        try {
            // Measures the volume that holds the public Downloads directory.
            StatFs stat = new StatFs(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            long free = stat.getAvailableBytes();
            // Converts bytes to binary gigabytes, so 5368709120 bytes becomes 5.00. Locale.US
            // keeps the decimal separator a dot.
            double gb = free / 1024.0 / 1024.0 / 1024.0;
            return String.format(Locale.US, "%.2f GB restantes estao disponiveis", gb);
        } catch (Throwable ignored) {
            return "Espaco disponivel";
        }
    }

    @Override protected void onStart() {
        super.onStart();
        SiteHeaderHelper.bind(this);
        DownloadCenter.init(this);
        // The listener is registered only while the activity is started, so changes made while it
        // is stopped are picked up by the render on the next line.
        DownloadCenter.register(listener);
        renderList();
    }

    @Override protected void onStop() {
        DownloadCenter.unregister(listener);
        super.onStop();
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 14dp at density 2.75 gives 38.5 +
     * 0.5, which is 39.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private GradientDrawable round(int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(radius); return d;
    }
    private GradientDrawable roundStroke(int fill, int radius, int stroke) {
        // Adds a 1dp outline in the stroke color on top of the rounded fill.
        GradientDrawable d = round(fill, radius); d.setStroke(dp(1), stroke); return d;
    }
}
