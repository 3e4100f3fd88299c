/*
 * Tests MetadataFetcher against a local HttpServer from TestApp whose handlers return canned
 * replies; handlers wrapped by logged also record path and query. fetchForTrack reports lyric,
 * cover URL and source through one callback. fetchSpecificLyric reports source, lyric and a JSON
 * description of the chosen match.
 */
package com.renvevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetcherTest {
    private HttpServer server;
    /**
     * Handlers can run on server threads while the test reads, so the list is copy-on-write.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private HttpHandler logged(HttpHandler handler) {
        return exchange -> {
            // URI.getQuery returns the decoded query, so the expected strings hold plain text
            // rather than percent escapes.
            queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
            handler.handle(exchange);
        };
    }

    /** Runs the fetch and returns its one callback's three values. */
    private static String[] answer(java.util.function.Consumer<MetadataFetcher.Callback> fetch)
            throws InterruptedException {
        String[] got = new String[3];
        CountDownLatch done = new CountDownLatch(1);
        fetch.accept((a, b, c) -> {
            got[0] = a;
            got[1] = b;
            got[2] = c;
            done.countDown();
        });
        // Waiting is capped at ten seconds, so a fetch that never calls back fails the assertion
        // instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got;
    }

    @Test
    public void trackGetsSyncedLyricAndCover() throws Exception {
        server = TestApp.server(Map.of(
                "/api/get", logged(TestApp.json(200, "{\"trackName\":\"夜航\",\"duration\":245,"
                        + "\"plainLyrics\":\"plain\",\"syncedLyrics\":\"[00:01.00]夜航\"}")),
                "/search", logged(TestApp.json(200,
                        "{\"resultCount\":1,\"results\":[{\"artworkUrl100\":\"http://covers/a.png\"}]}"))));
        // The duration of 245400 ms appears as 245 in the query. The synced lyric wins over the
        // plain one, and the search term is the artist followed by the title.
        String[] got = answer(cb -> MetadataFetcher.fetchForTrack(3, "夜航", "林小舟", "城市以南", 245400, cb));
        assertArrayEquals(new String[]{"[00:01.00]夜航", "http://covers/a.png", "lrclib"}, got);
        assertTrue(queries.contains("/api/get?track_name=夜航&artist_name=林小舟&album_name=城市以南&duration=245"));
        assertTrue(queries.contains("/search?term=林小舟+夜航&entity=song&limit=1"));
    }

    @Test
    public void plainLyricStandsInForAMissingSyncedOne() throws Exception {
        server = TestApp.server(Map.of(
                "/api/get", TestApp.json(200, "{\"plainLyrics\":\"just words\",\"syncedLyrics\":null}"),
                "/search", TestApp.json(200, "{\"resultCount\":0,\"results\":[]}")));
        // With syncedLyrics null, the plain text is returned. An empty result list gives an empty
        // cover, and the source stays lrclib.
        String[] got = answer(cb -> MetadataFetcher.fetchForTrack(1, "Song", "Singer", "", 1000, cb));
        assertArrayEquals(new String[]{"just words", "", "lrclib"}, got);
    }

    @Test
    public void trackWithNoMatchGetsEmptyValues() throws Exception {
        server = TestApp.server(Map.of(
                "/api/get", TestApp.json(404, "{\"code\":404}"),
                "/search", TestApp.json(500, "oops")));
        // A 404 lyric reply and a 500 search reply yield three empty strings, the source included.
        String[] got = answer(cb -> MetadataFetcher.fetchForTrack(1, "Song", "Singer", "Record", 1000, cb));
        assertArrayEquals(new String[]{"", "", ""}, got);
    }

    @Test
    public void chosenSourceGivesTheResultClosestInDuration() throws Exception {
        server = TestApp.server(Map.of("/api/search", logged(TestApp.json(200, "["
                + "{\"trackName\":\"Song (Live)\",\"artistName\":\"Singer\",\"albumName\":\"Live\",\"duration\":260,\"syncedLyrics\":\"live\"},"
                + "{\"trackName\":\"Song\",\"artistName\":\"Singer\",\"albumName\":\"Record\",\"duration\":201.0,\"syncedLyrics\":\"studio\"},"
                + "{\"trackName\":\"Song (Edit)\",\"artistName\":\"Singer\",\"albumName\":\"Single\",\"duration\":150,\"plainLyrics\":\"edit\"}]"))));
        // The target is 200000 ms, and the candidates last 260, 201.0 and 150 s, which differ by
        // 60, 1 and 50 s. The studio match is chosen and its duration comes back as 201000. Only
        // one query is sent, by title and artist.
        String[] got = answer(cb -> MetadataFetcher.fetchSpecificLyric("lrclib", "Singer", "Song", "Record", 200000, cb));
        assertEquals("lrclib", got[0]);
        assertEquals("studio", got[1]);
        JSONObject meta = new JSONObject(got[2]);
        assertEquals("Song", meta.getString("title"));
        assertEquals("Singer", meta.getString("artist"));
        assertEquals("Record", meta.getString("album"));
        assertEquals(201000, meta.getLong("duration"));
        assertEquals(List.of("/api/search?track_name=Song&artist_name=Singer"), queries);
    }

    @Test
    public void chosenSourceWithoutMatchOrUnknownGivesEmptyValues() throws Exception {
        server = TestApp.server(Map.of("/api/search", logged(TestApp.json(200, "[]"))));
        assertArrayEquals(new String[]{"lrclib", "", ""},
                answer(cb -> MetadataFetcher.fetchSpecificLyric("lrclib", "Singer", "Song", "", 1000, cb)));
        // An empty array keeps the source name but gives empty lyric and metadata. The netease
        // call also gives empty values, and queries holds one entry, so no second request reached
        // /api/search.
        assertArrayEquals(new String[]{"netease", "", ""},
                answer(cb -> MetadataFetcher.fetchSpecificLyric("netease", "Singer", "Song", "", 1000, cb)));
        assertEquals(1, queries.size());
    }

    @Test
    public void videoTitlesAreToldFromMusic() {
        assertTrue(MetadataFetcher.isVideoTrack("开箱测评 第3期", "", "", 0));
        assertFalse(MetadataFetcher.isVideoTrack("Yesterday", "The Beatles", "Help!", 125000));
    }
}
