/*
 * Keeps one process-wide, lock-guarded record of the current track, playback clock and content
 * classification, and publishes every accepted change as an immutable MediaSnapshot to registered
 * listeners. Callers first obtain the session epoch, then feed metadata and playback updates
 * tagged with it; updates carrying a stale epoch are dropped. Each accepted change bumps
 * snapshotRevision, a genuinely different track also bumps playbackGeneration, and startNewSession
 * bumps the epoch. All mutators return the published snapshot, or null when the input was stale,
 * redundant or rejected, and in that case no listener runs.
 */
package com.renvevia;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaStateStore 是媒体状态的“单一可信状态源”。
 *
 * 它把播放状态集中到一个 immutable snapshot 中。
 * 监听器只消费快照，不直接基于零散字段拼装状态。
 *
 * 设计边界：
 * 1. sessionEpoch 用来拦截新旧播放源并发回调
 * 2. playbackGeneration 用来描述真正的“新的一首”
 * 3. snapshotRevision 用来描述该首歌的增量补完（专辑 / 时长 / 歌词 / 播放状态）
 */
public class MediaStateStore {

    /**
     * Created lazily by getInstance; the class-level lock there keeps two threads from building
     * separate stores.
     */
    private static MediaStateStore sInstance;

    /**
     * Starts at 1 and only grows, so it can never equal the -1 initial value of mLastRawEpoch.
     */
    private long mSessionEpoch = 1L;
    private long mPlaybackGeneration = 0L;
    private long mSnapshotRevision = 0L;

    private String mTitle = "";
    private String mArtist = "";
    private String mAlbum = "";
    private long mDuration = 0L;
    private String mStreamLyric = "";
    private String mSongCacheKey = "";
    /**
     * Epoch of the previous in-epoch metadata call; -1 means the first call in any epoch is never
     * treated as repeated.
     */
    private long mLastRawEpoch = -1L;
    private MetadataNormalizer.MetadataFormat mFormat = MetadataNormalizer.MetadataFormat.UNKNOWN;
    private MediaClassifier.ClassificationResult mClassification =
            new MediaClassifier.ClassificationResult(
                    MediaClassifier.ContentKind.UNKNOWN,
                    MediaClassifier.EvidenceLevel.NONE,
                    "INIT");

    private PlaybackClock mClock = new PlaybackClock(
            false, 0L, System.currentTimeMillis(), 1.0f, false);

    private boolean mIsAmbientAudio = false;

    /**
     * Guarded by the instance lock like every other field; changed only through addListener and
     * removeListener.
     */
    private final List<Listener> mListeners = new ArrayList<>();

    public static synchronized MediaStateStore getInstance() {
        if (sInstance == null) {
            sInstance = new MediaStateStore();
        }
        return sInstance;
    }

    public synchronized void addListener(Listener listener) {
        // Null and duplicate registrations are ignored, so a listener is called at most once per
        // snapshot.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public synchronized long getSessionEpoch() {
        return mSessionEpoch;
    }

    public synchronized long getPlaybackGeneration() {
        return mPlaybackGeneration;
    }

    public synchronized long getSnapshotRevision() {
        return mSnapshotRevision;
    }

    public synchronized MediaSnapshot getSnapshot() {
        // Polled snapshots are always labelled PLAYBACK_STATE, whatever the last real change was,
        // so consumers should not read changeType from a polled snapshot.
        return buildSnapshot(ChangeType.PLAYBACK_STATE);
    }

    private MediaSnapshot buildSnapshot(ChangeType changeType) {
        return new MediaSnapshot(
                mSessionEpoch,
                mPlaybackGeneration,
                mSnapshotRevision,
                mTitle,
                mArtist,
                mAlbum,
                mDuration,
                mStreamLyric,
                mSongCacheKey,
                mFormat,
                mClassification,
                mClock,
                mIsAmbientAudio,
                changeType
        );
    }

    private void notifyListeners(MediaSnapshot snapshot) {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException. Callers hold the store's lock here, so
        // listeners run synchronously under it.
        List<Listener> copy = new ArrayList<>(mListeners);
        for (Listener listener : copy) {
            // Any Throwable from one listener is printed and swallowed, so the remaining listeners
            // still receive the snapshot and the mutator still returns it.
            try {
                listener.onMediaStateChanged(snapshot);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * 新的播放源会话开始。
     * 这里必须提升 epoch，让上一条播放源尚未回来的回调全部失效。
     */
    public synchronized MediaSnapshot startNewSession(String reason) {
        // Title, artist, album, lyric and playbackGeneration are left as they were, so the reset
        // snapshot still carries the previous track's text; only the clock, ambient flag and
        // classification are cleared.
        mSessionEpoch += 1;
        mSnapshotRevision += 1;
        mClock = new PlaybackClock(false, 0L, System.currentTimeMillis(), 1.0f, false);
        mIsAmbientAudio = false;
        mClassification = new MediaClassifier.ClassificationResult(
                MediaClassifier.ContentKind.UNKNOWN,
                MediaClassifier.EvidenceLevel.NONE,
                "SESSION_RESET");

        MediaSnapshot snapshot = buildSnapshot(ChangeType.SESSION_RESET);
        notifyListeners(snapshot);
        return snapshot;
    }

    /**
     * 处理 metadata 更新。
     *
     * 同一首歌首次补专辑 / 补时长只推进 snapshotRevision；
     * 歌词更新同样只推进 snapshotRevision；其余变化视为新的一首并推进 playbackGeneration。
     */
    public synchronized MediaSnapshot handleMetadata(
            long sessionEpoch,
            String line1,
            String line2,
            String line3,
            long duration,
            String mediaId) {

        // Callbacks tagged with an older epoch, captured before a startNewSession, are discarded
        // here without touching any state.
        if (sessionEpoch != mSessionEpoch) {
            return null;
        }

        // The previous title, artist and format are passed in, so the outcome can depend on what
        // is currently stored as well as on the three raw lines.
        MetadataNormalizer.NormalizedResult result =
                MetadataNormalizer.normalize(line1, line2, line3, duration,
                        mTitle, mArtist, mFormat);

        // 同一条媒体会话内连续两次收到 metadata 时，才允许走 CarLyrics 双行解析。
        boolean isConfirmedByRepeatedEpoch =
                sessionEpoch == mLastRawEpoch;
        // Updated before the result is checked, so even a call whose result is later rejected arms
        // the repeated-epoch condition for the next call.
        mLastRawEpoch = sessionEpoch;

        // 特殊场景：
        //   同一首歌已经处于标准格式，且 artist / album / duration 都一致，
        //   但解析出的标题变了，此时把 line2/line3 重新解析为歌曲信息，
        //   并标记为 CAR_LYRICS_CONFIRMED，line1 作为流式歌词。
        if (isConfirmedByRepeatedEpoch
                && result != null
                && result.format == MetadataNormalizer.MetadataFormat.STANDARD
                && line2 != null
                && mArtist.equalsIgnoreCase(line2.trim())
                && mFormat == MetadataNormalizer.MetadataFormat.STANDARD
                && mDuration > 0
                && mDuration == duration
                && mAlbum.equalsIgnoreCase(result.album)
                && !mTitle.equalsIgnoreCase(result.title)) {
            // Taken only when the stored track is STANDARD with a known, equal duration, line2
            // matches the stored artist and the album matches, yet the normalized title differs.
            // If parseCandidate returns null, the plain normalized result is kept.
            MetadataNormalizer.CandidateTrack candidate =
                    MetadataNormalizer.parseCandidate(line2, line3);
            if (candidate != null) {
                result = new MetadataNormalizer.NormalizedResult(
                        candidate.title,
                        candidate.artist,
                        candidate.album,
                        duration,
                        line1,
                        MetadataNormalizer.MetadataFormat.CAR_LYRICS_CONFIRMED,
                        false);
            }
        }

        // An empty title is never stored, so hasTrack on a published snapshot after a track change
        // is always true.
        if (result == null || result.title.isEmpty()) {
            return null;
        }

        // Case-insensitive; because mTitle starts empty and empty titles are rejected above, the
        // very first accepted metadata is always handled as a new track.
        boolean sameSong =
                mTitle.equalsIgnoreCase(result.title) &&
                mArtist.equalsIgnoreCase(result.artist);

        if (result.isStreamLyricUpdate && sameSong) {
            // A lyric repeated unchanged returns null, so per-line lyric pushes only notify when
            // the text actually moves on.
            if (mStreamLyric.equals(result.streamLyric)) {
                return null;
            }
            mStreamLyric = result.streamLyric;
            mFormat = result.format;
            mSnapshotRevision += 1;
            MediaSnapshot snapshot = buildSnapshot(ChangeType.STREAM_LYRIC);
            notifyListeners(snapshot);
            return snapshot;
        }

        if (sameSong) {
            // Example: stored album "A" with 240000 ms, incoming album "a" with 0 ms; the album
            // matches ignoring case and the non-positive duration is ignored, so nothing changes.
            if (mAlbum.equalsIgnoreCase(result.album)
                    && (mDuration == result.duration || result.duration <= 0)) {
                return null;
            }

            // Only filling a blank counts as enrichment. A same-song update that replaces a
            // non-empty album with a different one, or changes an already known duration, falls
            // through to the new-track path below.
            boolean albumUpgraded = mAlbum.isEmpty() && !result.album.isEmpty();
            boolean durationUpgraded = mDuration <= 0 && result.duration > 0;

            // Example: stored album "" and duration 0, incoming album "X" and 200000 ms; both
            // upgrade, revision goes up by one, and generation stays put.
            if (albumUpgraded || durationUpgraded) {
                if (!result.album.isEmpty()) {
                    mAlbum = result.album;
                }
                if (result.duration > 0) {
                    mDuration = result.duration;
                }
                // The cache key and classification are rebuilt because both take the album and
                // duration as inputs.
                mSongCacheKey = SongIdentity.buildCacheKey(mTitle, mArtist, mAlbum);
                mClassification = MediaClassifier.classify(
                        mTitle,
                        mArtist,
                        mAlbum,
                        mDuration,
                        mFormat
                );
                mSnapshotRevision += 1;
                MediaSnapshot snapshot = buildSnapshot(ChangeType.METADATA_ENRICHMENT);
                notifyListeners(snapshot);
                return snapshot;
            }
        }

        // Generation and revision both advance, so consumers can tell a different track from a
        // refinement of the current one.
        mPlaybackGeneration += 1;
        mSnapshotRevision += 1;
        mTitle = result.title;
        mArtist = result.artist;
        mAlbum = result.album;
        mDuration = result.duration;
        mStreamLyric = result.streamLyric;
        mFormat = result.format;
        mSongCacheKey = SongIdentity.buildCacheKey(mTitle, mArtist, mAlbum);
        mClassification = MediaClassifier.classify(
                mTitle,
                mArtist,
                mAlbum,
                mDuration,
                mFormat
        );

        // 真正换歌后，重置仅在当前会话内有效的环境音检测结果。
        mIsAmbientAudio = false;
        // The play state and speed carry over from the old clock, but the position restarts at 0
        // and is marked unknown until a playback update supplies one.
        mClock = new PlaybackClock(mClock.isPlaying, 0L,
                System.currentTimeMillis(), mClock.speed, false);
        MediaSnapshot snapshot = buildSnapshot(ChangeType.NEW_TRACK);
        notifyListeners(snapshot);
        return snapshot;
    }

    /**
     * 更新播放状态。
     * 播放状态通知不一定携带精确进度（position < 0），此时沿用上次的进度；
     * 只要 epoch 过期，仍会被拦截。
     */
    public synchronized MediaSnapshot updatePlaybackState(
            long sessionEpoch,
            boolean isPlaying,
            long position,
            float speed,
            long lastUpdateTime) {

        if (sessionEpoch != mSessionEpoch) {
            return null;
        }

        // A negative position keeps the previous position, and positionKnown stays true once any
        // update has supplied a real position. A non-positive timestamp is replaced with the
        // current time.
        PlaybackClock nextClock = new PlaybackClock(
                isPlaying,
                position >= 0 ? position : mClock.positionMs,
                lastUpdateTime > 0 ? lastUpdateTime : System.currentTimeMillis(),
                speed,
                position >= 0 || mClock.positionKnown
        );

        // Near-duplicates are dropped. Example: playing at 1.0x, stored 5000 ms and incoming 5080
        // ms differ by under 100 ms, so null is returned and the stored timestamp is not
        // refreshed.
        if (mClock.isPlaying == nextClock.isPlaying &&
                Math.abs(mClock.positionMs - nextClock.positionMs) < 100 &&
                Math.abs(mClock.speed - nextClock.speed) < 0.01f) {
            return null;
        }

        mClock = nextClock;
        mSnapshotRevision += 1;
        MediaSnapshot snapshot = buildSnapshot(ChangeType.PLAYBACK_STATE);
        notifyListeners(snapshot);
        return snapshot;
    }

    /**
     * 音频能量检测结果更新。
     */
    public synchronized MediaSnapshot setAmbientAudioActive(boolean active) {
        // There is no epoch check here, so an energy result counts for whichever session is
        // current.
        if (mIsAmbientAudio == active) {
            return null;
        }
        mIsAmbientAudio = active;
        // Turning the flag on overrides the classification as heuristic video; turning it off
        // leaves that override in place until metadata or a session reset reclassifies.
        if (active) {
            mClassification = new MediaClassifier.ClassificationResult(
                    MediaClassifier.ContentKind.VIDEO,
                    MediaClassifier.EvidenceLevel.HEURISTIC,
                    "AMBIENT_AUDIO"
            );
        }
        mSnapshotRevision += 1;
        MediaSnapshot snapshot = buildSnapshot(ChangeType.AUDIO_ENERGY);
        notifyListeners(snapshot);
        return snapshot;
    }

    public interface Listener {
        void onMediaStateChanged(MediaSnapshot snapshot);
    }

    /**
     * Immutable anchor from which the current position is extrapolated, rather than a timer that
     * ticks.
     */
    public static class PlaybackClock {
        public final boolean isPlaying;
        public final long positionMs;
        public final long lastUpdateTimeMs;
        public final float speed;
        public final boolean positionKnown;

        public PlaybackClock(boolean isPlaying, long positionMs,
                             long lastUpdateTimeMs, float speed, boolean positionKnown) {
            this.isPlaying = isPlaying;
            // The constructor clamps a negative position to 0, falls back to the current time for
            // a non-positive timestamp, and uses 1.0 for a speed that is NaN or not positive.
            this.positionMs = Math.max(0, positionMs);
            this.lastUpdateTimeMs = lastUpdateTimeMs > 0
                    ? lastUpdateTimeMs : System.currentTimeMillis();
            this.speed = speed > 0 && !Float.isNaN(speed) ? speed : 1.0f;
            this.positionKnown = positionKnown;
        }

        /**
         * Extrapolates only while playing with a known position; otherwise it returns the stored
         * position as-is.
         */
        public long getEstimatedPositionMs(long nowMs) {
            if (!isPlaying || !positionKnown || positionMs < 0) {
                return positionMs;
            }
            long delta = nowMs - lastUpdateTimeMs;
            // A clock read earlier than the anchor timestamp yields the anchor position instead of
            // running backwards.
            if (delta <= 0) {
                return positionMs;
            }
            // Example: 10000 ms anchored 1000 ms ago at 1.5x gives 10000 + 1500 = 11500 ms.
            return positionMs + (long) (delta * speed);
        }
    }

    public enum ChangeType {
        SESSION_RESET,
        NEW_TRACK,
        METADATA_ENRICHMENT,
        STREAM_LYRIC,
        PLAYBACK_STATE,
        AUDIO_ENERGY
    }

    /**
     * All fields are final and null inputs become empty or default values, so listeners can read
     * strings and the clock without null checks.
     */
    public static class MediaSnapshot {
        public final long sessionEpoch;
        public final long playbackGeneration;
        public final long snapshotRevision;

        public final String title;
        public final String artist;
        public final String album;
        public final long duration;
        public final String streamLyric;
        public final String songCacheKey;
        public final MetadataNormalizer.MetadataFormat format;
        public final MediaClassifier.ClassificationResult classification;
        public final PlaybackClock clock;
        public final boolean isAmbientAudio;
        public final ChangeType changeType;

        public MediaSnapshot(
                long sessionEpoch,
                long playbackGeneration,
                long snapshotRevision,
                String title,
                String artist,
                String album,
                long duration,
                String streamLyric,
                String songCacheKey,
                MetadataNormalizer.MetadataFormat format,
                MediaClassifier.ClassificationResult classification,
                PlaybackClock clock,
                boolean isAmbientAudio,
                ChangeType changeType) {
            this.sessionEpoch = sessionEpoch;
            this.playbackGeneration = playbackGeneration;
            this.snapshotRevision = snapshotRevision;
            this.title = title != null ? title : "";
            this.artist = artist != null ? artist : "";
            this.album = album != null ? album : "";
            // A negative duration is stored as 0, which consumers treat as an unknown duration.
            this.duration = Math.max(0, duration);
            this.streamLyric = streamLyric != null ? streamLyric : "";
            this.songCacheKey = songCacheKey != null ? songCacheKey : "";
            this.format = format != null
                    ? format : MetadataNormalizer.MetadataFormat.UNKNOWN;
            this.classification = classification != null
                    ? classification
                    : new MediaClassifier.ClassificationResult(
                    MediaClassifier.ContentKind.UNKNOWN,
                    MediaClassifier.EvidenceLevel.NONE,
                    "NONE");
            this.clock = clock != null
                    ? clock
                    : new PlaybackClock(false, 0L, System.currentTimeMillis(), 1.0f, false);
            this.isAmbientAudio = isAmbientAudio;
            this.changeType = changeType;
        }

        public boolean isVideo() {
            return classification != null && classification.isVideo();
        }

        /**
         * Reflects only whether a title is present, not whether playback is active.
         */
        public boolean hasTrack() {
            return !title.isEmpty();
        }
    }
}
