/*
 * Walks the downloads screen through its card buttons. On the in-progress tab it uses pause,
 * continue, cancel and remove; on the downloaded tab it deletes a multi-select choice. After each
 * step it checks both DownloadCenter and the files on disk, and a final reload shows what was
 * persisted. card and find locate views by their exact visible text, so the test depends on the
 * screen's button labels.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {
    @Test
    public void listsPausesResumesCancelsRemovesAndDeletesSelected() {
        String base = TestBackend.use().baseUrl() + "/media/800202-1080p.";
        Context ctx = RuntimeEnvironment.getApplication();
        DownloadCenter.init(ctx);
        String a = DownloadCenter.enqueue(ctx, "Filme A", "", new VideoDownloadTask.RequestData(base + "mp4", "video/mp4", "Filme A"));
        // The .mkv path is not served, so this job fails; the wait below needs it to reach state 3
        // before the screen opens.
        String failed = DownloadCenter.enqueue(ctx, "Filme F", "", new VideoDownloadTask.RequestData(base + "mkv", "video/mp4", "Filme F"));
        TestBackend.waitFor("first jobs", () -> DownloadCenter.get(a).complete() && DownloadCenter.get(failed).state == 3);

        // The screen opens after A has completed and F has failed, so the in-progress tab starts
        // with F's card only.
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.nx_downloads_list);
        String b = DownloadCenter.enqueue(ctx, "Filme B", "", new VideoDownloadTask.RequestData(base + "mp4", "video/mp4", "Filme B"));
        // The job's first notice (the enqueue's, or a progress one) renders it on the in-progress tab.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Two cards: the failed F and the newly queued B.
        assertEquals(2, list.getChildCount());
        find(card(list, "Filme B"), "Pausar").performClick();
        // Pausing takes effect at once, with no wait for a background step.
        assertEquals(4, DownloadCenter.get(b).state);
        find(card(list, "Filme B"), "Continuar").performClick();
        TestBackend.waitFor("resumed", () -> DownloadCenter.get(b).complete());

        String c = DownloadCenter.enqueue(ctx, "Filme C", "", new VideoDownloadTask.RequestData(base + "mp4", "video/mp4", "Filme C"));
        // Captured before cancelling, because cancel removes the record and with it the fileName.
        File cFile = DownloadCenter.file(DownloadCenter.get(c).fileName);
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Cancel drops the running job and deletes its partial file; Remover on the failed card
        // drops that record.
        find(card(list, "Filme C"), "Cancelar").performClick();
        find(card(list, "Filme F"), "Remover").performClick();
        assertNull(DownloadCenter.get(c));
        assertNull(DownloadCenter.get(failed));
        assertFalse(cFile.exists());
        // With both jobs gone, the in-progress tab shows its empty view.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nx_downloads_empty).getVisibility());

        screen.findViewById(R.id.nx_downloads_tab_downloaded).performClick();
        // The downloaded tab lists A and B.
        assertEquals(2, list.getChildCount());
        screen.findViewById(R.id.nx_downloads_edit).performClick();
        // In edit mode a card tap selects it; only A is selected, so delete-selected removes A
        // alone.
        card(list, "Filme A").performClick();
        // Captured before the delete, which clears A's record.
        File aFile = DownloadCenter.file(DownloadCenter.get(a).fileName), bFile = DownloadCenter.file(DownloadCenter.get(b).fileName);
        screen.findViewById(R.id.nx_downloads_delete_selected).performClick();
        assertEquals(1, list.getChildCount());
        assertFalse(aFile.exists());
        assertEquals(320 * 1024, bFile.length());

        DownloadCenter.load(ctx);
        assertEquals(1, DownloadCenter.records(false).size());
        assertEquals("Filme B", DownloadCenter.records(false).get(0).title);
        // After reload no unfinished record remains, since C was cancelled and F removed.
        assertTrue(DownloadCenter.records(true).isEmpty());
    }

    /**
     * Returns the direct child of the list that contains a TextView with exactly this text, or
     * fails the test if no card does.
     */
    private static View card(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), title) != null) return list.getChildAt(i);
        throw new AssertionError("no card " + title);
    }

    /**
     * Depth-first search; contentEquals compares the CharSequence directly, and only an exact
     * match counts.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
