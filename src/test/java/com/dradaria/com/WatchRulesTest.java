/*
 * Checks two rules with no network. The first is how DetailsActivity picks a playback source's
 * best URL, fallback URL and MIME type. The second is which episodes WatchActivity lists after the
 * current one.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchRulesTest {
    private static DradaRiaModels.PlaybackSource source(String direct, String playback, String mime, String format) {
        DradaRiaModels.PlaybackSource s = new DradaRiaModels.PlaybackSource();
        s.directUrl = direct;
        s.playbackUrl = playback;
        s.mimeType = mime;
        s.format = format;
        return s;
    }

    @Test
    public void sourceChoice() {
        // With both URLs set, the direct one is best and the playback one is the fallback. The
        // type comes out HLS, matching the .m3u8 playback URL despite its query string, not the
        // .mp4 direct URL.
        DradaRiaModels.PlaybackSource both = source("http://h/a.mp4", "http://h/b.m3u8?t=1", null, null);
        assertEquals("http://h/a.mp4", DetailsActivity.bestUrl(both));
        assertEquals("http://h/b.m3u8?t=1", DetailsActivity.fallbackUrl(both));
        assertEquals("application/vnd.apple.mpegurl", DetailsActivity.mimeType(both));

        // An empty direct URL makes the playback URL the best one and leaves no fallback ("").
        DradaRiaModels.PlaybackSource emptyDirect = source("", "http://h/b.mp4", null, null);
        assertEquals("http://h/b.mp4", DetailsActivity.bestUrl(emptyDirect));
        assertEquals("", DetailsActivity.fallbackUrl(emptyDirect));
        assertEquals("video/mp4", DetailsActivity.mimeType(emptyDirect));

        // A playback URL through proxy.php is not offered as a fallback.
        assertEquals("", DetailsActivity.fallbackUrl(source("http://h/a.mp4", "http://h/api/proxy.php?u=1", null, null)));
        // An explicit mimeType wins over a URL ending in .m3u8.
        assertEquals("video/webm", DetailsActivity.mimeType(source("http://h/a.m3u8", null, "video/webm", null)));
        // With an empty mimeType and no extension, format "HLS" gives the HLS type.
        assertEquals("application/vnd.apple.mpegurl", DetailsActivity.mimeType(source("http://h/a", null, "", "HLS")));
    }

    @Test
    public void nextEpisodesFollowTheCurrentOneInNumberOrder() {
        List<DradaRiaModels.Episode> season = new ArrayList<>();
        // Episodes are added out of order, 3, 1, 4, 2, so season.get(3) is episode 2 and
        // season.get(2) is episode 4.
        for (int n : new int[]{3, 1, 4, 2}) {
            DradaRiaModels.Episode e = new DradaRiaModels.Episode();
            e.seasonNumber = 1;
            e.episodeNumber = n;
            season.add(e);
        }
        // After episode 2 come 3 and 4 in ascending order. A null current gives the whole season
        // sorted, 1 to 4. After the last episode, 4, the list is empty.
        assertEquals(Arrays.asList(3, 4), numbers(WatchActivity.nextEpisodes(season, season.get(3))));
        assertEquals(Arrays.asList(1, 2, 3, 4), numbers(WatchActivity.nextEpisodes(season, null)));
        assertEquals(Arrays.asList(), numbers(WatchActivity.nextEpisodes(season, season.get(2))));
    }

    private static List<Integer> numbers(List<DradaRiaModels.Episode> episodes) {
        List<Integer> out = new ArrayList<>();
        for (DradaRiaModels.Episode e : episodes) out.add(e.episodeNumber);
        return out;
    }
}
