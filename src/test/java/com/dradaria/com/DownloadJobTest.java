/*
 * Checks the watch screen's download controller against the test backend. The first click saves
 * the current playback source and reports percent progress. The second click, pointed at a URL the
 * backend answers with 404, ends in the error state. The current source sits in a one-element
 * array, so the supplier lambda given to the controller can be switched between the two clicks.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    @Test
    public void downloadButtonSavesTheCurrentSourceThenAFailedUrlEndsInError() {
        TestBackend.use();
        // Fetches the backend's real source list for movie 800201; its first entry is the one
        // downloaded.
        List<DradaRiaModels.PlaybackSource> sources = TestBackend.call(c -> new DradaRiaApi().sources("800201", "movie", 0, 0, c));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DradaRiaModels.PlaybackSource[] current = {sources.get(0)};
        // A watch screen with no web player: the controller downloads its current playback source.
        VideoDownloadController controller = new VideoDownloadController(activity, null, () -> "A Ultima Estacao", () -> current[0]);
        View button = new View(activity);
        TextView status = new TextView(activity);
        ImageView result = new ImageView(activity);
        controller.bind(button, new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal), status, result);

        button.performClick();
        List<String> seen = new ArrayList<>();
        // Registered right after the click; each DownloadCenter notice records the status text, so
        // progress lines between start and finish can be checked.
        DownloadCenter.register(() -> seen.add(status.getText().toString()));
        TestBackend.waitFor("download", () -> status.getText().toString().startsWith("Download concluido"));
        // At least one notice must show a progress of 1 to 99 percent, not only the final message.
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches("Baixando\\.\\.\\. [1-9]\\d?%")));
        File file = DownloadCenter.file(DownloadCenter.records(false).get(0).fileName);
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
        // The backend's file is 320 * 1024 = 327680 bytes, and the saved file must match that
        // exactly.
        assertEquals(320 * 1024, file.length());
        assertTrue(button.isEnabled());

        current[0] = new DradaRiaModels.PlaybackSource();
        // Same path with .mkv instead of .mp4, which the backend answers with 404, as the wait
        // below checks.
        current[0].playbackUrl = sources.get(0).playbackUrl.replace(".mp4", ".mkv");
        button.performClick();
        TestBackend.waitFor("failure", () -> result.getVisibility() == View.VISIBLE && status.getText().toString().contains("404"));
        // The failed job ends on state 3, the same value the failing job in the downloads screen
        // test waits for.
        assertEquals(3, DownloadCenter.records(true).get(0).state);
        // The button is enabled again after success and after failure, so another download can be
        // started.
        assertTrue(button.isEnabled());
    }
}
