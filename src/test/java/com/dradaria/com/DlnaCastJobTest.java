/*
 * Drives DLNA casting end to end under Robolectric. Each test starts a local MediaRenderer and
 * writes its address into the cast manager's shared preferences. It then opens a device list,
 * either the full activity or the bottom sheet, taps the one listed renderer, and checks what the
 * renderer received. setUp has to call pointAt after the renderer starts, because the address
 * comes from tv.address(); tearDown stops the renderer after every test.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import standin.backend.BackendServer;
import standin.dlna.MediaRenderer;

@RunWith(RobolectricTestRunner.class)
public class DlnaCastJobTest {
    /**
     * Returned by TestBackend.use(); only the fallback test reads it, to build media URLs on the
     * backend.
     */
    private BackendServer backend;
    /**
     * Started on port 0 so the OS picks a free port; the real address is read back with address().
     */
    private MediaRenderer tv;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.use();
        tv = MediaRenderer.start(0);
        // Granted before any screen is built, so every test runs with the nearby Wi-Fi devices
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        pointAt(tv.address());
    }

    @After
    public void tearDown() {
        tv.stop();
    }

    @Test
    public void activityShowsEmptyStateThenCastsTheMovieToTheFoundTv() throws Exception {
        int closed;
        // The socket binds a free port and closes at once, so closed names a port where nothing
        // listens; pointing the manager there makes the first search find no renderer.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        pointAt("127.0.0.1:" + closed);
        // With no source extra the screen builds the cast URL itself; for item 800201 the URI
        // checked below ends in /800201-1080p.mp4.
        DlnaDevicesActivity activity = Robolectric.buildActivity(DlnaDevicesActivity.class, movieIntent(null)).setup().get();
        RecyclerView list = activity.findViewById(R.id.nx_dlna_list);
        TextView empty = activity.findViewById(R.id.nx_dlna_empty);
        TestBackend.waitFor("empty state", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());

        // The preference is repointed at the live renderer before search is clicked, so the second
        // search lists it.
        pointAt(tv.address());
        activity.findViewById(R.id.nx_dlna_search).performClick();
        tap(list);
        // The activity finishing with RESULT_OK is the sign that the cast request went through.
        TestBackend.waitFor("cast", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(tv.playing());
        assertTrue(tv.uri(), tv.uri().endsWith("/800201-1080p.mp4"));
        // The metadata sent to the renderer must carry both the item's title and a video/mp4
        // protocol info string.
        assertTrue(tv.metadata(), tv.metadata().contains("A Última Estação") && tv.metadata().contains("http-get:*:video/mp4:*"));
    }

    @Test
    public void sheetFromAWatchScreenCastsTheEpisode() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DradaRiaModels.CatalogItem series = new DradaRiaModels.CatalogItem();
        series.tmdbId = "700101";
        series.type = "tv";
        series.title = "Sombras do Sertão";
        DlnaCastManager.DlnaDevice[] started = new DlnaCastManager.DlnaDevice[1];
        // The 1 and 2 are season and episode and appear as s1e2 in the cast URI; the callback
        // records the device the cast started on.
        DlnaDevicesSheet.show(host.getSupportFragmentManager(), series, null, 1, 2, device -> started[0] = device);
        TestBackend.waitFor("sheet", () -> host.getSupportFragmentManager().findFragmentByTag("DlnaDevicesSheet") != null);
        DlnaDevicesSheet sheet = (DlnaDevicesSheet) host.getSupportFragmentManager().findFragmentByTag("DlnaDevicesSheet");
        TestBackend.waitFor("sheet view", () -> sheet.getView() != null);
        tap(sheet.getView().findViewById(R.id.nx_dlna_sheet_list));
        TestBackend.waitFor("cast", () -> started[0] != null);
        assertEquals("TV da Sala", started[0].title());
        assertTrue(tv.playing());
        assertTrue(tv.uri(), tv.uri().endsWith("/700101-s1e2-1080p.mp4"));
        // After a successful cast the sheet removes itself from the fragment manager.
        TestBackend.waitFor("sheet closed", () -> !sheet.isAdded());
    }

    @Test
    public void refusedFirstUrlFallsBackToTheNextOne() {
        DradaRiaModels.PlaybackSource source = new DradaRiaModels.PlaybackSource();
        // directUrl names a file the backend refuses, so the cast must fall back to playbackUrl;
        // the asserts check the renderer never got the refused name.
        source.directUrl = backend.baseUrl() + "/media/sumiu.mkv";
        source.playbackUrl = backend.baseUrl() + "/media/800201-720p.mp4";
        DlnaDevicesActivity activity = Robolectric.buildActivity(DlnaDevicesActivity.class, movieIntent(source)).setup().get();
        tap(activity.findViewById(R.id.nx_dlna_list));
        TestBackend.waitFor("cast", activity::isFinishing);
        assertTrue(tv.playing());
        assertTrue(tv.uri(), tv.uri().endsWith("/800201-720p.mp4"));
        assertFalse(tv.uri().contains("sumiu"));
    }

    private static void pointAt(String address) {
        // commit writes synchronously, so the address is in place before the next screen or search
        // reads the preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences(DlnaCastManager.PREFS, Context.MODE_PRIVATE).edit()
                .putString(DlnaCastManager.KEY_TV_ADDRESS, address).commit();
    }

    private static Intent movieIntent(DradaRiaModels.PlaybackSource source) {
        DradaRiaModels.CatalogItem movie = new DradaRiaModels.CatalogItem();
        movie.tmdbId = "800201";
        movie.type = "movie";
        movie.title = "A Última Estação";
        return new Intent(RuntimeEnvironment.getApplication(), DlnaDevicesActivity.class)
                .putExtra(DlnaDevicesActivity.EXTRA_ITEM, movie)
                .putExtra(DlnaDevicesActivity.EXTRA_SOURCE, source);
    }

    /** Waits for the renderer's row, lays the list out and taps the row. */
    private static void tap(RecyclerView list) {
        TestBackend.waitFor("renderer listed", () -> list.getAdapter().getItemCount() == 1 && list.getVisibility() == View.VISIBLE);
        // Measured 1080 wide and up to 1920 tall, then laid out; without a layout pass the
        // RecyclerView has no view holder for findViewHolderForAdapterPosition(0) to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
    }
}
