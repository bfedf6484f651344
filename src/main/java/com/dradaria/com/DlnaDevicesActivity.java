/*
 * Lists DLNA media renderers found on the local network and sends the catalog item's video to the
 * one the user taps. A search first resolves a playback source that has a usable URL, from the
 * intent, the item's cached sources or the API, and only then runs device discovery, so any listed
 * device can be cast to. A cast tries each candidate URL of that source in turn, routing it
 * through the local proxy when needed, and moves on to the next URL only when the TV's error looks
 * like a URL or format rejection. One busy flag keeps searches and casts from overlapping.
 */
package com.dradaria.com;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Tela "Procurar TVs" do DLNA.
// Descobre Media Renderers na rede local e instrui a TV escolhida a reproduzir a fonte do item.

public class DlnaDevicesActivity extends DradaRiaBaseActivity {
    /**
     * Intent key for the serialized catalog item; without it onCreate finishes at once.
     */
    static final String EXTRA_ITEM = "dradaria.dlna.item";
    /**
     * Intent key for an optional preselected source; if it has no usable URL,
     * resolvePlaybackSource looks for another one.
     */
    static final String EXTRA_SOURCE = "dradaria.dlna.source";
    /**
     * Request code matched in onRequestPermissionsResult to resume the search after the permission
     * prompt.
     */
    private static final int REQ_NEARBY_WIFI = 4302;
    /**
     * Address passed to discovery so it also probes this host directly, besides the
     * multicast-based methods.
     */
    private static final String PREFERRED_TV_IP = "192.168.3.102";

    private final DradaRiaApi api = new DradaRiaApi();
    private DradaRiaModels.CatalogItem item;
    private DradaRiaModels.PlaybackSource source;
    private DlnaDeviceAdapter adapter;
    private RecyclerView deviceList;
    private ProgressBar spinner;
    private ImageButton searchButton;
    private TextView statusText;
    private TextView hintText;
    private TextView emptyText;
    /**
     * True from the start of a search or cast until its final callback branch; searchForDevices
     * and castToDevice return at once while it is set.
     */
    private boolean isBusy;
    /**
     * Set before the permission request, so the prompt appears at most once per activity instance
     * and a denial does not cause an endless prompt loop.
     */
    private boolean nearbyPermissionAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nixplay_dlna_devices);
        SiteHeaderHelper.bind(this);

        item = (DradaRiaModels.CatalogItem) getIntent().getSerializableExtra(EXTRA_ITEM);
        source = (DradaRiaModels.PlaybackSource) getIntent().getSerializableExtra(EXTRA_SOURCE);
        if (item == null) {
            finish();
            return;
        }

        spinner = findViewById(R.id.nx_dlna_spinner);
        statusText = findViewById(R.id.nx_dlna_status);
        hintText = findViewById(R.id.nx_dlna_hint);
        emptyText = findViewById(R.id.nx_dlna_empty);
        searchButton = findViewById(R.id.nx_dlna_search);
        deviceList = findViewById(R.id.nx_dlna_list);
        ImageButton backButton = findViewById(R.id.nx_dlna_back);
        TextView titleText = findViewById(R.id.nx_dlna_title);
        titleText.setText("Procurar TVs");

        backButton.setOnClickListener(v -> finish());
        searchButton.setOnClickListener(v -> searchForDevices());
        adapter = new DlnaDeviceAdapter(device -> castToDevice(device));
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setAdapter(adapter);

        // Only stays visible if the search below stops at the permission prompt; otherwise the
        // search texts replace it right away.
        showIdleState("Toque em procurar para varrer a rede.");
        searchForDevices();
    }

    private void searchForDevices() {
        if (isBusy) return;
        // Returns without scanning; the search restarts from onRequestPermissionsResult once the
        // user answers.
        if (shouldRequestNearbyWifiPermission()) {
            nearbyPermissionAsked = true;
            requestPermissions(new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, REQ_NEARBY_WIFI);
            return;
        }
        isBusy = true;
        // Clears the previous results so stale devices cannot be tapped while the new scan runs.
        adapter.setDevices(null);
        emptyText.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        statusText.setText("Procurando TVs...");
        hintText.setText("Buscando por SSDP, mDNS, DIAL e teste direto no IP 192.168.3.102.");
        searchButton.setEnabled(false);
        resolvePlaybackSource(new SourceReadyCallback() {
            @Override public void onReady(DradaRiaModels.PlaybackSource readySource) {
                source = readySource;
                // Discovery only starts after a source is known, so the source field is set before
                // any device becomes tappable.
                DlnaCastManager.discoverDevices(DlnaDevicesActivity.this, PREFERRED_TV_IP, new DlnaCastManager.DiscoveryCallback() {
                    @Override public void onResult(List<DlnaCastManager.DlnaDevice> devices, String error) {
                        isBusy = false;
                        spinner.setVisibility(View.GONE);
                        searchButton.setEnabled(true);
                        // Runs before the empty check, so a null or empty result also clears the
                        // list.
                        adapter.setDevices(devices);
                        if (devices == null || devices.isEmpty()) {
                            statusText.setText("Nenhuma TV apareceu.");
                            hintText.setText("Deixe a TV ligada, na mesma rede, porque agora tentamos multicast, mDNS e IP direto em 192.168.3.102.");
                            emptyText.setVisibility(View.VISIBLE);
                            // A blank discovery error is replaced by the generic not-found
                            // message.
                            if (error != null && !error.trim().isEmpty()) {
                                emptyText.setText(error);
                            } else {
                                emptyText.setText("Nenhum Media Renderer foi encontrado nesta rede.");
                            }
                        } else {
                            statusText.setText("Encontramos " + devices.size() + " dispositivo(s).");
                            hintText.setText("Toque na TV para enviar o filme por DLNA.");
                            emptyText.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override public void onError(String message) {
                isBusy = false;
                spinner.setVisibility(View.GONE);
                searchButton.setEnabled(true);
                statusText.setText("Nao deu para preparar a transmissao.");
                hintText.setText("Tente novamente daqui a pouco.");
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(message);
            }
        });
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The search is retried whether or not the permission was granted; because
        // nearbyPermissionAsked is now true, it goes straight to scanning.
        if (requestCode == REQ_NEARBY_WIFI) searchForDevices();
    }

    private boolean shouldRequestNearbyWifiPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !nearbyPermissionAsked
                && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.NEARBY_WIFI_DEVICES
        ) != android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public void castToDevice(DlnaCastManager.DlnaDevice device) {
        if (isBusy) return;
        // Builds the candidate list from the source chosen by the last search, directUrl first and
        // then playbackUrl.
        final List<String> urls = dlnaPlaybackUrls(source);
        if (urls.isEmpty()) {
            Toast.makeText(this, "Nao achei uma URL valida para transmitir.", Toast.LENGTH_LONG).show();
            return;
        }
        isBusy = true;
        spinner.setVisibility(View.VISIBLE);
        statusText.setText("Enviando para " + device.title() + "...");
        hintText.setText("Aguarde um instante enquanto a TV recebe o video.");
        searchButton.setEnabled(false);

        // Starts at the first URL; castToDeviceUrl moves on to later indexes by calling itself
        // from the cast callback.
        castToDeviceUrl(device, urls, 0);
    }

    private void castToDeviceUrl(DlnaCastManager.DlnaDevice device, List<String> urls, int index) {
        final String url = urls.get(index);
        final String mimeType = dlnaMimeType(source, url);
        // The proxy may return a different URL for the TV; comparing it with the original tells
        // whether the local bridge is in use.
        final String bridgedUrl = LocalVideoProxyServer.prepareForDlna(this, url, mimeType);
        final boolean usingBridge = !bridgedUrl.equals(url);
        // With several URLs the progress text counts the attempts; for example index 0 of two URLs
        // shows "Testando fonte 1 de 2".
        statusText.setText(urls.size() > 1
                ? "Testando fonte " + (index + 1) + " de " + urls.size() + " em " + device.title() + "..."
                : usingBridge
                ? "Preparando ponte local para " + device.title() + "..."
                : "Enviando para " + device.title() + "...");
        DlnaCastManager.cast(
                device,
                bridgedUrl,
                mimeType,
                item.title,
                firstNonEmpty(item.backdropUrl, item.posterUrl),
                message -> {
                    // A null message from the cast means success; the screen reports RESULT_OK and
                    // closes.
                    if (message == null) {
                        isBusy = false;
                        spinner.setVisibility(View.GONE);
                        searchButton.setEnabled(true);
                        statusText.setText("Filme enviado para " + device.title() + ".");
                        hintText.setText("Se quiser, voce pode procurar outra TV no botao do canto.");
                        Toast.makeText(this, "Transmitindo em " + device.title() + ".", Toast.LENGTH_LONG).show();
                        setResult(Activity.RESULT_OK);
                        finish();
                        return;
                    }
                    // Moves to the next URL only while one remains and the error matches
                    // shouldTryNextUrl; any other error, or a failure on the last URL, ends the
                    // attempt.
                    if (index + 1 < urls.size() && shouldTryNextUrl(message)) {
                        castToDeviceUrl(device, urls, index + 1);
                        return;
                    }
                    isBusy = false;
                    spinner.setVisibility(View.GONE);
                    searchButton.setEnabled(true);
                    statusText.setText("Falha ao enviar para " + device.title() + ".");
                    hintText.setText("Voce pode tocar em procurar e tentar de novo.");
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
        );
    }

    private void resolvePlaybackSource(SourceReadyCallback callback) {
        // Returns without calling either callback method when there is no callback or no item.
        if (callback == null || item == null) return;
        // The lookup order is the current source, then the item's cached sources, then a fresh API
        // request; the first source with a usable URL wins.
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
        api.sources(item.tmdbId, item.playableType(), 0, 0, new DradaRiaModels.DataCallback<List<DradaRiaModels.PlaybackSource>>() {
            @Override public void onSuccess(List<DradaRiaModels.PlaybackSource> data) {
                // Caches the response on the item, even when it is null or empty, so later
                // searches check these sources before asking the API again.
                item.sources = data;
                if (data == null || data.isEmpty()) {
                    callback.onError("Nenhuma fonte disponivel para esse filme.");
                    return;
                }
                for (DradaRiaModels.PlaybackSource candidate : data) {
                    if (hasDlnaUrl(candidate)) {
                        callback.onReady(candidate);
                        return;
                    }
                }
                callback.onError("As fontes recebidas nao tem URL valida para DLNA.");
            }

            @Override public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    public boolean hasDlnaUrl(DradaRiaModels.PlaybackSource source) {
        return !dlnaPlaybackUrls(source).isEmpty();
    }

    /**
     * Returns an empty list for a null source, so hasDlnaUrl is false and castToDevice shows its
     * toast.
     */
    private List<String> dlnaPlaybackUrls(DradaRiaModels.PlaybackSource source) {
        List<String> urls = new ArrayList<>();
        if (source == null) return urls;
        addUrl(urls, source.directUrl);
        addUrl(urls, source.playbackUrl);
        return urls;
    }

    private void addUrl(List<String> urls, String value) {
        if (value == null || value.trim().isEmpty()) return;
        String clean = value.trim();
        for (String existing : urls) {
            if (existing.equals(clean)) return;
        }
        urls.add(clean);
    }

    private String dlnaMimeType(DradaRiaModels.PlaybackSource source, String url) {
        // The checks are substring matches on the lower-cased URL, tested in order, so a URL
        // containing both ".m3u8" and ".mp4" is sent as HLS.
        String value = url == null ? "" : url.toLowerCase(Locale.US);
        if (value.contains(".m3u8") || value.contains(".txt")) return "application/vnd.apple.mpegurl";
        if (value.contains(".mp4")) return "video/mp4";
        // Falls back to the source's own MIME type, or null when there is no source.
        return source == null ? null : DetailsActivity.mimeType(source);
    }

    // Erros de URL ou formato recusado pela TV justificam tentar a proxima fonte.
    private boolean shouldTryNextUrl(String message) {
        // A null message becomes an empty string and never triggers a retry; the match ignores
        // case, so "A TV nao aceitou o FORMATO" qualifies.
        String value = message == null ? "" : message.toLowerCase(Locale.US);
        return value.contains("url")
                || value.contains("formato")
                || value.contains("recusou")
                || value.contains("aceitou");
    }

    /**
     * Returns the first non-blank value, trimmed; if both are blank it returns an empty string,
     * not null, and that goes to the cast call as the artwork URL.
     */
    private String firstNonEmpty(String first, String second) {
        if (first != null && !first.trim().isEmpty()) return first.trim();
        if (second != null && !second.trim().isEmpty()) return second.trim();
        return "";
    }

    /**
     * Shows the ready-to-search texts without changing the list or the search button.
     */
    private void showIdleState(String message) {
        spinner.setVisibility(View.GONE);
        statusText.setText(message);
        hintText.setText("Sua TV precisa estar na mesma rede Wi-Fi.");
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Each path in resolvePlaybackSource calls one of these two methods and then returns; onReady
     * gets a source that has at least one usable URL.
     */
    private interface SourceReadyCallback {
        void onReady(DradaRiaModels.PlaybackSource source);
        void onError(String message);
    }
}
