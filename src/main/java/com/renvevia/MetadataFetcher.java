/*
 * Looks up online lyrics (LRCLIB) and covers (iTunes Search) for a track on a background thread
 * and reports them through one callback call. Any failure reports empty values; nothing throws to
 * the caller. The two base URLs are read from the system properties renvevia.lyrics.url and
 * renvevia.covers.url, so a run or test can point them at this machine.
 */
package com.renvevia;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MetadataFetcher {
    private static final String TAG = "BTMusicFetcher";

    /**
     * fetchForTrack answers (lyric, coverUrl, source); fetchSpecificLyric answers
     * (source, lyricsLrc, metaJson).
     */
    public interface Callback {
        void onResult(String a, String b, String c);
    }

    /**
     * Each call starts one thread, which makes the lyric request and then the cover request. Each
     * request has its own try, so a failed lyric lookup still looks for a cover. The callback runs
     * once, on that thread. generation is used only in log messages.
     */
    public static void fetchForTrack(final long generation, final String title, final String artist,
                                     final String album, final long durationMs, final Callback cb) {
        new Thread(() -> {
            String lyric = "";
            String source = "";
            String coverUrl = "";
            try {
                JSONObject song = new JSONObject(get(lyricsUrl() + "/api/get?track_name=" + enc(title)
                        + "&artist_name=" + enc(artist) + "&album_name=" + enc(album)
                        + "&duration=" + Math.round(durationMs / 1000.0)));
                lyric = lyricOf(song);
                // source stays "" when no lyric was found, so the page can tell an empty answer
                // from a found one.
                if (!lyric.isEmpty()) source = "lrclib";
            } catch (Exception e) {
                Log.w(TAG, "No online lyric for gen " + generation + ": " + e.getMessage());
            }
            try {
                JSONArray results = new JSONObject(get(coversUrl() + "/search?term="
                        + enc(artist + " " + title) + "&entity=song&limit=1")).optJSONArray("results");
                if (results != null && results.length() > 0) {
                    coverUrl = results.getJSONObject(0).optString("artworkUrl100", "");
                }
            } catch (Exception e) {
                Log.w(TAG, "No online cover for gen " + generation + ": " + e.getMessage());
            }
            cb.onResult(lyric, coverUrl, source);
        }, "BTMusicFetch").start();
    }

    /**
     * Only "lrclib" triggers a search; any other source answers with an empty lyric and empty
     * meta. The callback echoes source first so the caller can match the answer to its request.
     */
    public static void fetchSpecificLyric(final String source, final String artist, final String title,
                                          final String album, final long durationMs, final Callback cb) {
        new Thread(() -> {
            String lyric = "";
            String meta = "";
            try {
                if ("lrclib".equals(source)) {
                    JSONArray results = new JSONArray(get(lyricsUrl() + "/api/search?track_name="
                            + enc(title) + "&artist_name=" + enc(artist)));
                    // The result whose duration (seconds) lies closest to the track's wins.
                    JSONObject best = null;
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject song = results.getJSONObject(i);
                        // The site gives durations in seconds, so they are scaled to milliseconds.
                        // With a track of 200000 ms, hits of 198 s and 205 s differ by 2000 and
                        // 5000, so the first wins. A tie keeps the earlier hit, and a missing
                        // duration counts as 0.
                        if (best == null || Math.abs(song.optDouble("duration", 0) * 1000 - durationMs)
                                < Math.abs(best.optDouble("duration", 0) * 1000 - durationMs)) {
                            best = song;
                        }
                    }
                    if (best != null) {
                        lyric = lyricOf(best);
                        // meta restates the chosen hit's fields, with its duration rounded to
                        // milliseconds.
                        meta = new JSONObject()
                                .put("title", best.optString("trackName", ""))
                                .put("artist", best.optString("artistName", ""))
                                .put("album", best.optString("albumName", ""))
                                .put("duration", Math.round(best.optDouble("duration", 0) * 1000))
                                .toString();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Lyric source " + source + " failed: " + e.getMessage());
                // Both values are cleared so that a lyric is never returned without the meta that
                // failed after it.
                lyric = "";
                meta = "";
            }
            cb.onResult(source, lyric, meta);
        }, "BTMusicLyricSource").start();
    }

    public static boolean isVideoTrack(String title, String artist, String album, long durationMs) {
        // The classifier is applied to the raw fields in the STANDARD format.
        return MediaClassifier.classify(title, artist, album, durationMs,
                MetadataNormalizer.MetadataFormat.STANDARD).isVideo();
    }

    /** The synced (LRC) lyric, else the plain one, else "". */
    private static String lyricOf(JSONObject song) {
        // The explicit isNull check matters because optString returns the text "null" for a JSON
        // null.
        String synced = song.isNull("syncedLyrics") ? "" : song.optString("syncedLyrics", "");
        if (!synced.isEmpty()) return synced;
        return song.isNull("plainLyrics") ? "" : song.optString("plainLyrics", "");
    }

    private static String lyricsUrl() {
        // The property is read on every request, so changing it takes effect for the next lookup.
        return System.getProperty("renvevia.lyrics.url", "https://lrclib.net");
    }

    private static String coversUrl() {
        return System.getProperty("renvevia.covers.url", "https://itunes.apple.com");
    }

    private static String enc(String value) throws IOException {
        // Null is sent as an empty value; spaces are encoded as '+' in this form encoding.
        return URLEncoder.encode(value != null ? value : "", "UTF-8");
    }

    private static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each have their own 4-second limit, so a stalled server fails the
        // lookup instead of holding the thread.
        conn.setConnectTimeout(4000);
        conn.setReadTimeout(4000);
        try {
            // Any status other than 200 becomes an IOException, which the callers log before
            // reporting empty values.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // The whole body is buffered and then decoded as UTF-8, so a multi-byte character
                // split across reads stays intact.
                for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toString("UTF-8");
            }
        } finally {
            // The connection is released even when the status check or the read throws.
            conn.disconnect();
        }
    }
}
