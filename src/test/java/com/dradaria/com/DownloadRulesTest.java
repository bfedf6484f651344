/*
 * Tests two DownloadCenter rules against the test backend. A resumed job appends to the bytes
 * already on disk instead of fetching the file again from the start. Deleting finished downloads
 * removes only those records and files, and the deletion survives reloading the store. setUp
 * builds one request for a 720p episode file and initialises DownloadCenter before each test.
 */
package com.dradaria.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private VideoDownloadTask.RequestData video;

    @Before
    public void setUp() {
        video = new VideoDownloadTask.RequestData(TestBackend.use().baseUrl() + "/media/700101-s1e2-720p.mp4", "video/mp4", "");
        DownloadCenter.init(ctx);
    }

    @Test
    public void resumeKeepsTheBytesOnDiskAndFetchesOnlyTheRest() throws Exception {
        String full = DownloadCenter.enqueue(ctx, "Inteiro", "", video);
        // Two jobs for the same file: one runs to completion to supply the expected bytes, and the
        // other is paused at once so its partial file can be replaced.
        String part = DownloadCenter.enqueue(ctx, "Parte", "", video);
        DownloadCenter.pause(part);
        TestBackend.waitFor("full download", () -> DownloadCenter.get(full).complete());
        byte[] expected = Files.readAllBytes(DownloadCenter.file(DownloadCenter.get(full).fileName).toPath());
        // The partial file's 100000 bytes are marked (zeros), so a re-download from byte 0 would show.
        File partFile = DownloadCenter.file(DownloadCenter.get(part).fileName);
        // This overwrites whatever the paused job had written, so resume starts from a file of
        // exactly 100000 bytes.
        Files.write(partFile.toPath(), new byte[100_000]);

        DownloadCenter.resume(ctx, part);
        TestBackend.waitFor("resumed download", () -> DownloadCenter.get(part).complete());
        byte[] got = Files.readAllBytes(partFile.toPath());
        assertEquals(expected.length, got.length);
        // Resume must continue at byte 100000: the first 100000 bytes stay zero, and the rest must
        // equal bytes 100000 onward of the full download.
        assertArrayEquals(new byte[100_000], Arrays.copyOf(got, 100_000));
        assertArrayEquals(Arrays.copyOfRange(expected, 100_000, expected.length), Arrays.copyOfRange(got, 100_000, got.length));
    }

    @Test
    public void deleteRemovesOnlyTheSelectedFinishedFileAndStaysDeletedAfterRestart() {
        String first = DownloadCenter.enqueue(ctx, "Mesmo", "", video);
        // The same title twice; the assert below checks that the two jobs still get different
        // files.
        String second = DownloadCenter.enqueue(ctx, "Mesmo", "", video);
        String paused = DownloadCenter.enqueue(ctx, "Pausado", "", video);
        DownloadCenter.pause(paused);
        TestBackend.waitFor("downloads", () -> DownloadCenter.get(first).complete() && DownloadCenter.get(second).complete());
        File firstFile = DownloadCenter.file(DownloadCenter.get(first).fileName), secondFile = DownloadCenter.file(DownloadCenter.get(second).fileName);
        assertNotEquals(firstFile, secondFile);

        // The paused, unfinished job is in the list too; the asserts show it is kept, and only the
        // finished first job is deleted.
        DownloadCenter.deleteDownloaded(ctx, Arrays.asList(first, paused));
        // Reloading from storage shows that the deletion was persisted, not only applied in
        // memory.
        DownloadCenter.load(ctx);
        assertNull(DownloadCenter.get(first));
        assertFalse(firstFile.exists());
        assertEquals(320 * 1024, secondFile.length());
        // The paused job still carries state 4, the value pausing gives it on the downloads screen
        // as well.
        assertEquals(4, DownloadCenter.get(paused).state);
        assertNotNull(DownloadCenter.get(second));
    }
}
