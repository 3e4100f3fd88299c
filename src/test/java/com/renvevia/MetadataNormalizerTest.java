/*
 * Tests MetadataNormalizer's static helpers. parseCandidate splits a combined artist field into
 * title and artist, using the album as a hint. The other checks cover lyric-placeholder and
 * lyric-line tests, normalize choosing between that split and the fields as given, and cleanTitle
 * removing bracketed parts.
 */
package com.renvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvevia.MetadataNormalizer.CandidateTrack;
import com.renvevia.MetadataNormalizer.MetadataFormat;
import com.renvevia.MetadataNormalizer.NormalizedResult;

import org.junit.Test;

public class MetadataNormalizerTest {

    @Test
    public void emDashArtistFieldSplitsByTheAlbumAndMovesTheDotTailToTheAlbum() {
        // The album picks the title side. Album Hello matches the right side of the dash, so Adele
        // becomes the artist. With album 25, which matches neither side, the left side is the
        // title.
        CandidateTrack byAlbum = MetadataNormalizer.parseCandidate("Adele — Hello", "Hello");
        assertEquals("Hello", byAlbum.title);
        assertEquals("Adele", byAlbum.artist);
        assertTrue(byAlbum.isEmDashCarFormat);

        CandidateTrack firstHalf = MetadataNormalizer.parseCandidate("Hello – Adele", "25");
        assertEquals("Hello", firstHalf.title);
        assertEquals("Adele", firstHalf.artist);

        // The text after the middle dot fills the empty album.
        CandidateTrack dotted = MetadataNormalizer.parseCandidate("Hello — Adele · 25", "");
        assertEquals("Hello", dotted.title);
        assertEquals("Adele", dotted.artist);
        assertEquals("25", dotted.album);

        CandidateTrack doubleDash = MetadataNormalizer.parseCandidate("Hello——Adele", "25");
        assertEquals("Hello", doubleDash.title);
        assertEquals("Adele", doubleDash.artist);

        CandidateTrack artistInAlbum = MetadataNormalizer.parseCandidate("Hello — Adele", "Adele Live");
        assertEquals("Hello", artistInAlbum.title);
        assertEquals("Adele", artistInAlbum.artist);

        // A plain hyphen split is not flagged as the em-dash format, and a field with no separator
        // gives null.
        assertFalse(MetadataNormalizer.parseCandidate("Jay-Z - Encore", "").isEmDashCarFormat);
        assertNull(MetadataNormalizer.parseCandidate("Jay-Z", ""));
    }

    @Test
    public void severalSlashesSplitWhereTheRightSideMatchesTheAlbum() {
        // Without an album, the split is at the last slash. Album b/c matches the right part
        // regardless of case, so the first slash is used instead. Title marks around the slash
        // give null.
        CandidateTrack last = MetadataNormalizer.parseCandidate("A/B/C", "");
        assertEquals("C", last.title);
        assertEquals("A/B", last.artist);

        CandidateTrack albumMatch = MetadataNormalizer.parseCandidate("A/B/C", "b/c");
        assertEquals("B/C", albumMatch.title);
        assertEquals("A", albumMatch.artist);

        assertNull(MetadataNormalizer.parseCandidate("《AC/DC》", ""));
    }

    @Test
    public void lyricPlaceholdersAndLyricLikeLines() {
        // Label prefixes are expected to match regardless of case, while an op label and a plain
        // word do not count.
        assertTrue(MetadataNormalizer.isExplicitLyricPlaceholder("//"));
        assertTrue(MetadataNormalizer.isExplicitLyricPlaceholder("作词：林夕"));
        assertTrue(MetadataNormalizer.isExplicitLyricPlaceholder("PRODUCER: Max"));
        assertFalse(MetadataNormalizer.isExplicitLyricPlaceholder("op: intro"));
        assertFalse(MetadataNormalizer.isExplicitLyricPlaceholder("Hello"));

        assertTrue(MetadataNormalizer.isLyricLineLike("我 爱你"));
        assertTrue(MetadataNormalizer.isLyricLineLike("I will always love you"));
        assertTrue(MetadataNormalizer.isLyricLineLike("Rain (chorus)"));
        assertFalse(MetadataNormalizer.isLyricLineLike("Rain (Chorus)"));
        assertFalse(MetadataNormalizer.isLyricLineLike("Iris"));
    }

    @Test
    public void normalizeTakesTheSplitOnlyWhenTheSongFieldReadsAsALyric() {
        // A lyric-like song field with a slashed artist is split, keeping that field as stream
        // lyric and marking CAR_LYRICS_CONFIRMED. A placeholder still splits but leaves no lyric.
        // An ordinary title keeps the slash artist whole and STANDARD.
        NormalizedResult lyric = MetadataNormalizer.normalize("我 爱你", "林小舟/夜航", "城市以南", 245000,
                "", "", MetadataFormat.UNKNOWN);
        assertEquals("夜航", lyric.title);
        assertEquals("林小舟", lyric.artist);
        assertEquals("我 爱你", lyric.streamLyric);
        assertEquals(MetadataFormat.CAR_LYRICS_CONFIRMED, lyric.format);

        NormalizedResult placeholder = MetadataNormalizer.normalize("//", "林小舟/夜航", "", 0,
                "", "", MetadataFormat.UNKNOWN);
        assertEquals("夜航", placeholder.title);
        assertEquals("", placeholder.streamLyric);

        NormalizedResult duo = MetadataNormalizer.normalize("Mrs Robinson", "Simon/Garfunkel", "Bookends", 0,
                "", "", MetadataFormat.UNKNOWN);
        assertEquals("Mrs Robinson", duo.title);
        assertEquals("Simon/Garfunkel", duo.artist);
        assertEquals(MetadataFormat.STANDARD, duo.format);

        assertNull(MetadataNormalizer.normalize("Not Provided", "x", "", 0, "", "", MetadataFormat.UNKNOWN));
    }

    @Test
    public void cleanTitleDropsNestedAndFullWidthBracketsButKeepsTitleMarks() {
        // Nested, full-width and leading brackets are removed along with their contents, and the
        // space around them is trimmed. Title marks are kept.
        assertEquals("Rain Mix", MetadataNormalizer.cleanTitle("Rain (Live [2019]) Mix"));
        assertEquals("晴天", MetadataNormalizer.cleanTitle("晴天（Live版）"));
        assertEquals("《晴天》", MetadataNormalizer.cleanTitle("《晴天》"));
        assertEquals("Rain", MetadataNormalizer.cleanTitle("(Intro) Rain"));
    }
}
