/*
 * A bottom sheet that finds DLNA renderers on the local network and sends the current catalog
 * item's video to the one the user taps. The static show packs the item, an optional source and
 * season/episode into fragment arguments; onViewCreated reads them back, wires the row adapter to
 * castToDevice and starts searchForDevices. A search may first ask once for the nearby Wi‑Fi
 * permission, then resolvePlaybackSource picks a source with a usable URL, and
 * DlnaCastManager.discoverDevices fills the list. Casting walks that source's URLs in order
 * through LocalVideoProxyServer. The shared isBusy flag makes new searches and casts return early
 * until a callback clears it.
 */
package com.dradaria.com;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DlnaDevicesSheet extends BottomSheetDialogFragment {
    /**
     * Called only after a cast succeeds, just before the sheet dismisses itself.
     */
    public interface Listener {
        void onDlnaCastStarted(DlnaCastManager.DlnaDevice device);
    }

    private static final String TAG = "DlnaDevicesSheet";
    private static final String ARG_ITEM = "dradaria.dlna_sheet.item";
    private static final String ARG_SOURCE = "dradaria.dlna_sheet.source";
    private static final String ARG_SEASON = "dradaria.dlna_sheet.season";
    private static final String ARG_EPISODE = "dradaria.dlna_sheet.episode";
    /**
     * Matched in onRequestPermissionsResult to resume the search after the permission prompt.
     */
    private static final int REQ_NEARBY_WIFI = 4301;
    /**
     * Passed to discoverDevices as a preferred address for the renderer lookup.
     */
    private static final String PREFERRED_TV_IP = "192.168.3.102";

    private final DradaRiaApi api = new DradaRiaApi();

    /**
     * Required: without it onViewCreated dismisses the sheet and show never opens it.
     */
    private DradaRiaModels.CatalogItem item;
    /**
     * May start null and is replaced by whatever resolvePlaybackSource picks; castToDevice builds
     * its URL list from it.
     */
    private DradaRiaModels.PlaybackSource source;
    /**
     * Zero means nothing was chosen, so resolvePlaybackSource falls back to the source's own
     * season and episode.
     */
    private int selectedSeasonNumber;
    private int selectedEpisodeNumber;
    /**
     * Set while a search or cast is running; castToDevice and searchForDevices return early while
     * it is true.
     */
    private boolean isBusy;
    /**
     * Keeps the permission prompt to one per sheet instance, so a denial still leads to a search
     * instead of a repeated prompt.
     */
    private boolean nearbyPermissionAsked;

    private RecyclerView deviceList;
    private TextView emptyText;
    private TextView statusText;
    private TextView hintText;
    private TextView cancelButton;
    private LinearLayout loadingRow;
    private DlnaSheetAdapter adapter;
    private Listener listener;

    /**
     * Each resolvePlaybackSource call with a non-null callback and item ends in exactly one of
     * these two methods.
     */
    private interface SourceReadyCallback {
        void onReady(DradaRiaModels.PlaybackSource source);

        void onError(String message);
    }

    /**
     * Zero season and episode mean none was selected.
     */
    public static void show(
        FragmentManager fm,
        DradaRiaModels.CatalogItem item,
        DradaRiaModels.PlaybackSource source,
        Listener listener
    ) {
        show(fm, item, source, 0, 0, listener);
    }

    public static void show(
        FragmentManager fm,
        DradaRiaModels.CatalogItem item,
        DradaRiaModels.PlaybackSource source,
        int seasonNumber,
        int episodeNumber,
        Listener listener
    ) {
        // Without an item there is nothing to cast, so no sheet is shown.
        if (item == null || fm == null) {
            return;
        }
        DlnaDevicesSheet sheet = new DlnaDevicesSheet();
        Bundle args = new Bundle();
        // The source key is written only when present; onViewCreated then reads null and the
        // source gets resolved later.
        args.putSerializable(ARG_ITEM, item);
        if (source != null) {
            args.putSerializable(ARG_SOURCE, source);
        }
        args.putInt(ARG_SEASON, seasonNumber);
        args.putInt(ARG_EPISODE, episodeNumber);
        sheet.setArguments(args);
        // Held only in the field, not in the arguments, so a fragment rebuilt by the system has no
        // listener; the null check before the call covers that.
        sheet.listener = listener;
        sheet.show(fm, TAG);
    }

    @Override
    public int getTheme() {
        return R.style.NixplayDlnaSheetTheme;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        // The bottom sheet view exists only once the dialog is shown, so the expanded state is
        // forced here; skipping the collapsed state makes a drag down hide the sheet instead of
        // stopping halfway.
        dialog.setOnShowListener(ignored -> {
            View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                // The framework sheet is made transparent so only the inflated layout's own
                // background shows.
                sheet.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_nixplay_dlna_devices, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            item = (DradaRiaModels.CatalogItem) args.getSerializable(ARG_ITEM);
            source = (DradaRiaModels.PlaybackSource) args.getSerializable(ARG_SOURCE);
            selectedSeasonNumber = args.getInt(ARG_SEASON, 0);
            selectedEpisodeNumber = args.getInt(ARG_EPISODE, 0);
        }
        if (item == null) {
            dismissAllowingStateLoss();
            return;
        }

        loadingRow = view.findViewById(R.id.nx_dlna_sheet_loading);
        statusText = view.findViewById(R.id.nx_dlna_sheet_status);
        hintText = view.findViewById(R.id.nx_dlna_sheet_hint);
        emptyText = view.findViewById(R.id.nx_dlna_sheet_empty);
        cancelButton = view.findViewById(R.id.nx_dlna_sheet_cancel);
        deviceList = view.findViewById(R.id.nx_dlna_sheet_list);

        // Tapping a row goes straight to castToDevice with that device.
        adapter = new DlnaSheetAdapter(this::castToDevice);
        deviceList.setLayoutManager(new LinearLayoutManager(requireContext()));
        deviceList.setAdapter(adapter);

        cancelButton.setOnClickListener(v -> dismissAllowingStateLoss());
        searchForDevices();
    }

    private void searchForDevices() {
        if (isBusy) {
            return;
        }
        // The permission path returns without setting isBusy; the search resumes from
        // onRequestPermissionsResult.
        if (shouldRequestNearbyWifiPermission()) {
            nearbyPermissionAsked = true;
            requestPermissions(new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, REQ_NEARBY_WIFI);
            return;
        }

        isBusy = true;
        // Old results are cleared so rows from an earlier search cannot be tapped while a new one
        // runs.
        adapter.setDevices(null);
        deviceList.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        loadingRow.setVisibility(View.VISIBLE);
        statusText.setText("O dispositivo está procurando....");
        hintText.setText("Depois de selecionar o dispositivo, o vídeo atual será projetado na TV.");

        resolvePlaybackSource(new SourceReadyCallback() {
            @Override
            public void onReady(DradaRiaModels.PlaybackSource resolvedSource) {
                // Callbacks can arrive after the sheet is dismissed; requireContext and the views
                // would then be unusable, so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                // Stored so a later castToDevice uses the URLs of the source that was actually
                // chosen.
                source = resolvedSource;
                DlnaCastManager.discoverDevices(requireContext(), PREFERRED_TV_IP, (devices, message) -> {
                    if (!isAdded()) {
                        return;
                    }
                    isBusy = false;
                    loadingRow.setVisibility(View.GONE);
                    if (devices != null && !devices.isEmpty()) {
                        adapter.setDevices(devices);
                        deviceList.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                    } else {
                        deviceList.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        // A non-blank message from discovery replaces the default empty-list text.
                        if (message != null && !message.trim().isEmpty()) {
                            emptyText.setText(message);
                        } else {
                            emptyText.setText("Nenhum dispositivo encontrado.\nDeixe a TV ligada na mesma rede Wi-Fi.");
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) {
                    return;
                }
                isBusy = false;
                loadingRow.setVisibility(View.GONE);
                deviceList.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(message);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted or denied, the search runs again; nearbyPermissionAsked is already true, so it
        // skips the prompt and proceeds.
        if (requestCode == REQ_NEARBY_WIFI && isAdded()) {
            searchForDevices();
        }
    }

    private boolean shouldRequestNearbyWifiPermission() {
        // True only on Android 13 (TIRAMISU) or newer, when the prompt has not been shown yet and
        // the permission is missing.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !nearbyPermissionAsked
            && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED;
    }

    public void castToDevice(DlnaCastManager.DlnaDevice device) {
        // Taps during a search or an ongoing cast are ignored.
        if (isBusy) {
            return;
        }
        List<String> urls = dlnaPlaybackUrls(source);
        // With no URL the sheet stays idle and the list stays visible for another try.
        if (urls.isEmpty()) {
            Toast.makeText(requireContext(), "Não achei uma URL válida para transmitir.", Toast.LENGTH_LONG).show();
            return;
        }
        isBusy = true;
        deviceList.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        loadingRow.setVisibility(View.VISIBLE);
        statusText.setText("Enviando para " + device.title() + "...");
        castToDeviceUrl(device, urls, 0);
    }

    /**
     * Tries urls[index] and, on a retryable error, calls itself with index + 1; for example a
     * failing directUrl whose error mentions the format moves on to playbackUrl.
     */
    private void castToDeviceUrl(DlnaCastManager.DlnaDevice device, List<String> urls, int index) {
        String mediaUrl = urls.get(index);
        String mimeType = dlnaMimeType(source, mediaUrl);
        String dlnaMediaUrl = LocalVideoProxyServer.prepareForDlna(
            requireContext().getApplicationContext(),
            mediaUrl,
            mimeType
        );
        // prepareForDlna returns a different URL when it routes the media through the local proxy,
        // which this equality test detects.
        boolean usingLocalProxy = !dlnaMediaUrl.equals(mediaUrl);
        // With several URLs the text shows a counter, e.g. index 0 of two URLs reads "1 de 2".
        statusText.setText(
            urls.size() > 1
                ? "Testando fonte " + (index + 1) + " de " + urls.size() + " em " + device.title() + "..."
                : (usingLocalProxy
                    ? "Preparando ponte local para " + device.title() + "..."
                    : "Enviando para " + device.title() + "...")
        );

        DlnaCastManager.cast(
            device,
            dlnaMediaUrl,
            mimeType,
            item.title,
            firstNonEmpty(item.backdropUrl, item.posterUrl),
            error -> {
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    isBusy = false;
                    loadingRow.setVisibility(View.GONE);
                    Toast.makeText(requireContext(), "Transmitindo em " + device.title() + ".", Toast.LENGTH_LONG).show();
                    if (listener != null) {
                        listener.onDlnaCastStarted(device);
                    }
                    dismissAllowingStateLoss();
                    return;
                }

                // The chain stops at the last URL or at an error that shouldTryNextUrl does not
                // match.
                if (index + 1 < urls.size() && shouldTryNextUrl(error)) {
                    castToDeviceUrl(device, urls, index + 1);
                    return;
                }

                // After the final failure the list comes back so the user can pick another device;
                // the error text is shown as a toast.
                isBusy = false;
                loadingRow.setVisibility(View.GONE);
                deviceList.setVisibility(View.VISIBLE);
                Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show();
            }
        );
    }

    /**
     * Order of choice: the current source if it has a URL, then the first cached item source with
     * one, then a fresh fetch from the api.
     */
    private void resolvePlaybackSource(SourceReadyCallback callback) {
        if (callback == null || item == null) {
            return;
        }
        if (hasDlnaUrl(source)) {
            callback.onReady(source);
            return;
        }
        if (item.sources != null) {
            for (DradaRiaModels.PlaybackSource candidate : item.sources) {
                if (hasDlnaUrl(candidate)) {
                    callback.onReady(candidate);
                    return;
                }
            }
        }

        // Explicit selection wins, e.g. season 0 selected with a source in season 2 gives 2; with
        // no source both fall back to 0.
        int season = selectedSeasonNumber > 0 ? selectedSeasonNumber : (source == null ? 0 : source.seasonNumber);
        int episode = selectedEpisodeNumber > 0 ? selectedEpisodeNumber : (source == null ? 0 : source.episodeNumber);
        api.sources(item.tmdbId, item.playableType(), season, episode, new DradaRiaModels.DataCallback<List<DradaRiaModels.PlaybackSource>>() {
            @Override
            public void onSuccess(List<DradaRiaModels.PlaybackSource> data) {
                // The fetched list is kept on the item, even when empty, so the next resolution
                // checks it before fetching again.
                item.sources = data;
                if (data == null || data.isEmpty()) {
                    callback.onError("Nenhuma fonte disponível para esse vídeo.");
                    return;
                }
                for (DradaRiaModels.PlaybackSource candidate : data) {
                    if (hasDlnaUrl(candidate)) {
                        callback.onReady(candidate);
                        return;
                    }
                }
                // Reached when every fetched source lacks both URLs.
                callback.onError("As fontes recebidas não têm URL válida para DLNA.");
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    public boolean hasDlnaUrl(DradaRiaModels.PlaybackSource candidate) {
        // True when the candidate has at least one non-blank URL.
        return !dlnaPlaybackUrls(candidate).isEmpty();
    }

    /**
     * directUrl comes first, so it is tried first when casting; a null candidate yields an empty
     * list.
     */
    private List<String> dlnaPlaybackUrls(DradaRiaModels.PlaybackSource candidate) {
        ArrayList<String> values = new ArrayList<>();
        if (candidate == null) {
            return values;
        }
        addUrl(values, candidate.directUrl);
        addUrl(values, candidate.playbackUrl);
        return values;
    }

    private void addUrl(List<String> values, String url) {
        if (url == null) {
            return;
        }
        // Values are trimmed before the duplicate check, so " a " and "a" count as one URL.
        String clean = url.trim();
        if (clean.isEmpty()) {
            return;
        }
        for (String current : values) {
            if (current.equals(clean)) {
                return;
            }
        }
        values.add(clean);
    }

    private String dlnaMimeType(DradaRiaModels.PlaybackSource candidate, String url) {
        // Matching is by substring in the lower-cased URL, so ".MP4" or an extension inside a
        // query string also counts; the HLS type is checked first and wins when both appear.
        String lowerUrl = url == null ? "" : url.toLowerCase(Locale.US);
        if (lowerUrl.contains(".m3u8") || lowerUrl.contains(".txt")) {
            return "application/vnd.apple.mpegurl";
        }
        if (lowerUrl.contains(".mp4")) {
            return "video/mp4";
        }
        // With no extension match the type comes from DetailsActivity; a null candidate gives
        // null.
        return candidate == null ? null : DetailsActivity.mimeType(candidate);
    }

    // Errors that point at the URL or its format are worth retrying with the next URL.
    private boolean shouldTryNextUrl(String error) {
        // The match is case-insensitive and substring-based; a null error gives false, which ends
        // the retry chain.
        String normalized = error == null ? "" : error.toLowerCase(Locale.US);
        return normalized.contains("url")
            || normalized.contains("formato")
            || normalized.contains("recusou")
            || normalized.contains("aceitou");
    }

    /**
     * Returns the first non-blank value trimmed, e.g. (null, " p.jpg ") gives "p.jpg"; with none
     * it returns an empty string.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }
}
