/*
 * Runs a video download that unlocks only after a rewarded ad is watched, starting from a bound
 * button. A click shows the ad. A grant checks the legacy storage permission, asks the web player
 * for the real media link (or falls back to a supplied playback source), and then hands a request
 * to DownloadCenter. DownloadCenter change callbacks then redraw the progress bar, status text and
 * animated result icon from the stored record. The downloading and adGatePending flags block
 * repeated clicks, and downloadId ties each callback to the queued item. The host activity must
 * forward permission results to onRequestPermissionsResult for the flow to continue after a
 * permission prompt.
 */
package com.dradaria.com;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

final class VideoDownloadController {
    /**
     * Supplies the preferred file title; when it is absent, null or blank, buildRequest uses the
     * page title captured from the web player instead.
     */
    interface TitleProvider {
        String title();
    }

    /**
     * Consulted only when the captured source has no usable URL, so the download can still use the
     * playback or direct URL.
     */
    interface FallbackSourceProvider {
        DradaRiaModels.PlaybackSource source();
    }

    /**
     * The only request code this controller handles; other codes make onRequestPermissionsResult
     * return false so the host can route them elsewhere.
     */
    static final int REQUEST_WRITE_STORAGE = 9107;

    private final AppCompatActivity activity;
    private final WebPlayerSupport webPlayerSupport;
    private final TitleProvider titleProvider;
    private final FallbackSourceProvider fallbackSourceProvider;

    private View downloadButton;
    private ProgressBar progressBar;
    private TextView statusText;
    private ImageView resultIcon;

    /**
     * True from the moment a download is started until a terminal, missing or failed state resets
     * it; while true, button clicks are ignored.
     */
    private boolean downloading;
    /**
     * True while the rewarded ad is loading or showing, so a second tap cannot open another ad.
     */
    private boolean adGatePending;
    /**
     * Stays null until enqueue returns, so renderDownloadState does nothing before a download
     * exists.
     */
    private String downloadId;

    /**
     * Kept as a single instance so that unregister removes the same object that register added.
     */
    private final DownloadCenter.Listener downloadListener = () -> renderDownloadState();

    VideoDownloadController(AppCompatActivity activity, WebPlayerSupport webPlayerSupport, TitleProvider titleProvider, FallbackSourceProvider fallbackSourceProvider) {
        this.activity = activity;
        this.webPlayerSupport = webPlayerSupport;
        this.titleProvider = titleProvider;
        this.fallbackSourceProvider = fallbackSourceProvider;
    }

    /**
     * Any view may be null; every later UI helper checks for null, so a partial binding just skips
     * that indicator. The indicators start hidden, and only the button gets a click handler.
     */
    void bind(View button, ProgressBar bar, TextView status, ImageView result) {
        downloadButton = button;
        progressBar = bar;
        statusText = status;
        resultIcon = result;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (statusText != null) statusText.setVisibility(View.GONE);
        if (resultIcon != null) resultIcon.setVisibility(View.GONE);
        if (button != null) button.setOnClickListener(v -> requestRewardedDownload());
    }

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_WRITE_STORAGE) return false;
        // An empty grantResults array, as when a prompt is interrupted, counts as a denial and
        // leads to the explanatory dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDownloadFromCurrentSource();
        } else {
            showPermissionDeniedDialog();
        }
        return true;
    }

    private void requestRewardedDownload() {
        // Re-entry guard: the button is disabled and adGatePending is set before the ad call, so
        // the callbacks below are the only path that clears the gate.
        if (downloading || adGatePending) return;
        adGatePending = true;
        setButtonEnabled(false);
        showStatus("Carregando anuncio...");
        AdMobAds.showDownloadRewarded(activity, new AdMobAds.GateCallback() {
            @Override
            public void onGranted() {
                // The button stays disabled here; it is re-enabled later by a permission denial, a
                // missing URL or a terminal download state.
                adGatePending = false;
                ensurePermissionAndDownload();
            }

            @Override
            public void onCancelled() {
                adGatePending = false;
                setButtonEnabled(true);
                showStatus("Assista ao anuncio completo para liberar o download.");
            }
        });
    }

    /**
     * Builds a custom rounded confirm dialog whose two buttons go to the handlers below. Backing
     * out of it re-enables the download button.
     */
    private void showConfirmDialog() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(18), dp(20), dp(18));
        box.setBackground(round(0xFF171717, dp(18)));

        TextView message = text("Deseja realmente baixar esse video?", 17, Color.WHITE, true);
        message.setGravity(Gravity.CENTER);
        box.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        actionsParams.setMargins(0, dp(18), 0, 0);
        box.addView(actions, actionsParams);

        TextView cancel = dialogButton("Cancelar", 0xFF2A2A2A, Color.WHITE);
        TextView download = dialogButton("Baixar", 0xFFFFD60A, 0xFF111111);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        downloadParams.setMargins(dp(10), 0, 0, 0);
        actions.addView(cancel, cancelParams);
        actions.addView(download, downloadParams);

        cancel.setOnClickListener(v -> onConfirmCancelClicked(dialog, v));
        download.setOnClickListener(v -> onConfirmDownloadClicked(dialog, v));
        dialog.setView(box);
        dialog.setOnCancelListener(d -> onConfirmDialogCancelled(d));
        dialog.show();
        // A transparent window background lets the rounded dark box be the visible edge of the
        // dialog instead of the default frame.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    void onConfirmCancelClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        setButtonEnabled(true);
        showStatus("Download cancelado.");
    }

    void onConfirmDownloadClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        ensurePermissionAndDownload();
    }

    /**
     * Fires on back press or an outside tap; it only re-enables the button and leaves the status
     * text as it was.
     */
    void onConfirmDialogCancelled(DialogInterface d) {
        setButtonEnabled(true);
    }

    private void ensurePermissionAndDownload() {
        // On Android 9 (API 28) and below, the write permission must be granted first. Asking
        // returns right away, and the flow resumes in onRequestPermissionsResult.
        if (needsStoragePermission() && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
            return;
        }
        startDownloadFromCurrentSource();
    }

    private void showPermissionDeniedDialog() {
        // Restores the button and states the denial before showing the dialog, so the screen stays
        // usable even if the dialog is dismissed.
        setButtonEnabled(true);
        showStatus("Voce nao aceitou a permissao de baixar o video no celular.");
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(18), dp(20), dp(18));
        box.setBackground(round(0xFF171717, dp(18)));
        TextView msg = text("Voce nao aceitou a permissao de baixar o video no celular.", 16, Color.WHITE, true);
        msg.setGravity(Gravity.CENTER);
        box.addView(msg, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView allow = dialogButton("Permitir", 0xFFFFD60A, 0xFF111111);
        LinearLayout.LayoutParams allowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        allowParams.setMargins(0, dp(18), 0, 0);
        box.addView(allow, allowParams);
        allow.setOnClickListener(v -> onPermissionDialogAllowClicked(dialog, v));
        dialog.setView(box);
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    void onPermissionDialogAllowClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        // Uses the same request code, so the outcome comes back through onRequestPermissionsResult
        // and either starts the download or shows this dialog again.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
    }

    private boolean needsStoragePermission() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
    }

    private void startDownloadFromCurrentSource() {
        // The busy state is set before the source is captured, so clicks made during an
        // asynchronous capture are ignored; showResult(0) hides any icon left from an earlier run.
        downloading = true;
        setButtonEnabled(false);
        showResult(0);
        showProgress(0, "Preparando download...");
        if (webPlayerSupport == null) {
            // Without a web player, a null capture makes buildRequest rely only on the fallback
            // source provider.
            startDownload(null);
            return;
        }
        webPlayerSupport.captureDownloadSource(this::startDownload);
    }

    public void startDownload(WebPlayerSupport.DownloadSource captured) {
        VideoDownloadTask.RequestData request = buildRequest(captured);
        // No URL was found from the capture or the fallback, so the controller returns to idle
        // with the error icon instead of queuing a request.
        if (request.url.isEmpty()) {
            downloading = false;
            setButtonEnabled(true);
            showProgressGone();
            showResult(R.drawable.nx_avd_upload_error);
            showStatus("Nao foi possivel encontrar o link real do video.");
            return;
        }
        DownloadCenter.init(activity);
        // The listener is registered before enqueue so that state changes raised during or right
        // after queuing reach renderDownloadState.
        DownloadCenter.register(downloadListener);
        downloadId = DownloadCenter.enqueue(activity, request.title, "", request);
        // Called once directly so the first state shows without waiting for a DownloadCenter
        // callback.
        renderDownloadState();
    }

    public void renderDownloadState() {
        // A change signal can arrive for other downloads too; the record is looked up by this
        // controller's own id each time.
        if (downloadId == null) return;
        DownloadCenter.Record record = DownloadCenter.get(downloadId);
        // A record that can no longer be found is treated as a cancelled download: the controller
        // stops listening and goes back to idle.
        if (record == null) {
            downloading = false;
            DownloadCenter.unregister(downloadListener);
            setButtonEnabled(true);
            showProgressGone();
            showStatus("Download cancelado.");
            return;
        }
        // 2: finished
        if (record.state == 2) {
            downloading = false;
            DownloadCenter.unregister(downloadListener);
            setButtonEnabled(true);
            showProgress(100, "Download concluido: " + record.fileName);
            showResult(R.drawable.nx_avd_upload_success);
            return;
        }
        // 3: failed
        if (record.state == 3) {
            downloading = false;
            DownloadCenter.unregister(downloadListener);
            setButtonEnabled(true);
            showProgressGone();
            showResult(R.drawable.nx_avd_upload_error);
            // A failure record with a blank or null status falls back to a generic error message.
            showStatus(record.status == null || record.status.trim().isEmpty() ? "Erro ao baixar o video." : record.status);
            return;
        }
        // 4: paused
        if (record.state == 4) {
            // Paused keeps the listener and the disabled button, since the download can be resumed
            // from the Downloads screen, which updates this view through the listener.
            showResult(0);
            setButtonEnabled(false);
            showProgress(record.percent, "Pausado. Continue em Downloads.");
            return;
        }
        showResult(0);
        setButtonEnabled(false);
        // Any other state counts as in progress; for example, percent 42 shows the bar at 42 and
        // the text "Baixando... 42%".
        showProgress(record.percent, "Baixando... " + record.percent + "%");
    }

    /**
     * Example: the capture has a blank URL and the fallback source has a blank playbackUrl and
     * directUrl D, so the request uses D with the MIME type from DetailsActivity.mimeType. A
     * non-blank captured URL keeps the captured MIME type, and the fallback is never asked.
     */
    private VideoDownloadTask.RequestData buildRequest(WebPlayerSupport.DownloadSource captured) {
        String url = captured == null ? "" : captured.url;
        String mime = captured == null ? "" : captured.mimeType;
        String pageTitle = captured == null ? "" : captured.pageTitle;
        if (url == null || url.trim().isEmpty()) {
            DradaRiaModels.PlaybackSource source = fallbackSourceProvider == null ? null : fallbackSourceProvider.source();
            if (source != null) {
                url = source.playbackUrl == null || source.playbackUrl.trim().isEmpty() ? source.directUrl : source.playbackUrl;
                mime = DetailsActivity.mimeType(source);
            }
        }
        String title = titleProvider == null ? "" : titleProvider.title();
        // The provider's title wins; the captured page title is used only when that title is
        // absent, null or blank.
        if (title == null || title.trim().isEmpty()) title = pageTitle;
        return new VideoDownloadTask.RequestData(url, mime, title);
    }

    private void showProgress(int percent, String message) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            // Clamps to the 0 to 100 range, so 130 shows as 100 and -5 as 0.
            progressBar.setProgress(Math.max(0, Math.min(100, percent)));
        }
        showStatus(message);
    }

    private void showProgressGone() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    private void showStatus(String message) {
        if (statusText == null) return;
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(message == null ? "" : message);
    }

    private void showResult(int animatedIcon) {
        if (resultIcon == null) return;
        // A zero resource id means no icon, so the view is hidden instead of being loaded.
        if (animatedIcon == 0) {
            resultIcon.setVisibility(View.GONE);
        } else {
            resultIcon.setVisibility(View.VISIBLE);
            resultIcon.setImageResource(animatedIcon);
            Drawable drawable = resultIcon.getDrawable();
            // Animated drawables such as the success and error icons must be started explicitly,
            // or they show only their first frame.
            if (drawable instanceof Animatable) ((Animatable) drawable).start();
        }
    }

    private void setButtonEnabled(boolean enabled) {
        if (downloadButton == null) return;
        downloadButton.setEnabled(enabled);
        // Alongside disabling, the button is dimmed to 55% opacity so the locked state is visible.
        downloadButton.setAlpha(enabled ? 1f : 0.55f);
    }

    private TextView dialogButton(String label, int bg, int textColor) {
        TextView button = text(label, 15, textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(round(bg, dp(14)));
        return button;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView tv = new TextView(activity);
        tv.setText(value);
        tv.setTextColor(color);
        tv.setTextSize(sp);
        tv.setTypeface(Typeface.create("sans-serif-medium", bold ? Typeface.BOLD : Typeface.NORMAL));
        return tv;
    }

    private GradientDrawable round(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, at a density of 2.75, dp(18) is
        // round(49.5), which is 50 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
