/*
 * Exercises MediaStateStore directly. Each test gets a fresh store with a listener that collects
 * every published snapshot, and passes the session epoch read at setup. The tests check that
 * stale-epoch updates are ignored, how metadata changes are typed and counted, that near-identical
 * playback updates are dropped, and how ambient audio overrides classification.
 */
package com.renvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvevia.MediaStateStore.ChangeType;
import com.renvevia.MediaStateStore.MediaSnapshot;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MediaStateStoreTest {
    private final MediaStateStore store = new MediaStateStore();
    /**
     * In these tests only calls that return a snapshot reach this list, so its size counts
     * accepted updates.
     */
    private final List<MediaSnapshot> heard = new ArrayList<>();
    private long epoch;

    @Before
    public void setUp() {
        store.addListener(heard::add);
        epoch = store.getSessionEpoch();
    }

    @Test
    public void updatesOfAnEarlierSessionAreDropped() {
        // A new session is started after the epoch was saved, so both calls below carry the old
        // epoch: they must return null, notify no one and leave no track.
        store.startNewSession("next");
        heard.clear();
        assertNull(store.handleMetadata(epoch, "Hello", "Adele", "25", 295000, null));
        assertNull(store.updatePlaybackState(epoch, true, 0, 1f, 0));
        assertTrue(heard.isEmpty());
        assertFalse(store.getSnapshot().hasTrack());
    }

    @Test
    public void newTrackEnrichmentAndStreamLyricMoveGenerationAndRevision() {
        MediaSnapshot first = store.handleMetadata(epoch, "Hello", "Adele", "", 0, null);
        assertEquals(ChangeType.NEW_TRACK, first.changeType);
        assertEquals(1, first.playbackGeneration);

        // The same title and artist with album and duration added counts as enrichment. Generation
        // stays 1 and revision rises by one. The cache key is the lower-cased title, artist and
        // album joined by tabs, and an identical repeat returns null.
        MediaSnapshot enriched = store.handleMetadata(epoch, "Hello", "Adele", "25", 295000, null);
        assertEquals(ChangeType.METADATA_ENRICHMENT, enriched.changeType);
        assertEquals(1, enriched.playbackGeneration);
        assertEquals(first.snapshotRevision + 1, enriched.snapshotRevision);
        assertEquals("hello\tadele\t25", enriched.songCacheKey);
        assertNull(store.handleMetadata(epoch, "Hello", "Adele", "25", 295000, null));

        // A car head unit sends the lyric line as the title and "artist/title" as the artist.
        MediaSnapshot lyric = store.handleMetadata(epoch, "Hello from the other side", "Adele/Hello", "25", 295000, null);
        // The title comes from the part after the slash, the lyric keeps the original title, and
        // the generation does not move.
        assertEquals(ChangeType.STREAM_LYRIC, lyric.changeType);
        assertEquals("Hello", lyric.title);
        assertEquals("Hello from the other side", lyric.streamLyric);
        assertEquals(1, lyric.playbackGeneration);
        assertEquals(enriched.snapshotRevision + 1, lyric.snapshotRevision);

        MediaSnapshot next = store.handleMetadata(epoch, "Skyfall", "Adele", "Skyfall", 286000, null);
        assertEquals(ChangeType.NEW_TRACK, next.changeType);
        assertEquals(2, next.playbackGeneration);
        assertEquals("", next.streamLyric);
        assertEquals(4, heard.size());
    }

    @Test
    public void nearDuplicatePlaybackUpdatesAreDropped() {
        // At speed 1: position 5000 at 1000 ms is accepted, and 5080 at 2000 ms is dropped, so
        // lastUpdateTimeMs stays 1000. Position 5200 at 3000 ms is accepted, as are a pause and a
        // speed change at the same position.
        assertNotNull(store.updatePlaybackState(epoch, true, 5000, 1f, 1000));
        assertNull(store.updatePlaybackState(epoch, true, 5080, 1f, 2000));
        assertEquals(1000, store.getSnapshot().clock.lastUpdateTimeMs);
        assertNotNull(store.updatePlaybackState(epoch, true, 5200, 1f, 3000));
        assertNotNull(store.updatePlaybackState(epoch, false, 5200, 1f, 4000));
        assertNotNull(store.updatePlaybackState(epoch, false, 5200, 1.5f, 5000));
        assertEquals(4, heard.size());
    }

    @Test
    public void ambientAudioTurnsTheTrackIntoVideoUntilTheNextTrack() {
        assertTrue(store.handleMetadata(epoch, "Yesterday", "The Beatles", "Help!", 125000, null)
                .classification.isMusic());
        // Ambient audio on makes the track video with reason AMBIENT_AUDIO, and a repeat returns
        // null. Turning it off keeps the video kind until new metadata arrives.
        MediaSnapshot ambient = store.setAmbientAudioActive(true);
        assertTrue(ambient.isVideo());
        assertEquals("AMBIENT_AUDIO", ambient.classification.reasonCode);
        assertNull(store.setAmbientAudioActive(true));

        assertFalse(store.setAmbientAudioActive(false).isAmbientAudio);
        assertTrue(store.getSnapshot().isVideo());
        MediaSnapshot next = store.handleMetadata(epoch, "Help!", "The Beatles", "Help!", 140000, null);
        assertFalse(next.isVideo());
    }
}
