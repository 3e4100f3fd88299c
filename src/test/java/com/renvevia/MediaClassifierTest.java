/*
 * Checks that MediaClassifier applies its rules in a fixed order: each call classifies one title,
 * artist and album, and its kind and reason code are compared with the expected pair. Most cases
 * go through a helper that fixes duration at zero and the format at STANDARD, so only the text
 * fields vary.
 */
package com.renvevia;

import static org.junit.Assert.assertEquals;

import com.renvevia.MediaClassifier.ClassificationResult;
import com.renvevia.MetadataNormalizer.MetadataFormat;

import org.junit.Test;

public class MediaClassifierTest {

    /**
     * Joining kind and reason into one string lets a failure show both values in a single message.
     */
    private static void assertRule(String kindAndReason, ClassificationResult result) {
        assertEquals(kindAndReason, result.kind + " " + result.reasonCode);
    }

    private static ClassificationResult classify(String title, String artist, String album) {
        return MediaClassifier.classify(title, artist, album, 0, MetadataFormat.STANDARD);
    }

    /** One case a rule, in the order the rules run; each case would also match a later rule. */
    @Test
    public void firstMatchingRuleDecides() {
        assertRule("UNKNOWN EMPTY_METADATA", classify(" ", "bilibili", ""));
        // Only these two cases pass CAR_LYRICS_CONFIRMED. The first expects the ambient rule to
        // win over the car-lyric rule that decides the second.
        assertRule("VIDEO AMBIENT_AUDIO",
                MediaClassifier.classify("蓝牙媒体音频", "", "", 0, MetadataFormat.CAR_LYRICS_CONFIRMED));
        assertRule("MUSIC CAR_LYRIC_STREAM",
                MediaClassifier.classify("开箱 vlog", "", "", 0, MetadataFormat.CAR_LYRICS_CONFIRMED));
        assertRule("VIDEO VIDEO_PLATFORM_ARTIST", classify("Song", "bilibili 音乐区", "Album"));
        assertRule("MUSIC HAS_VALID_ALBUM", classify("Yesterday Gameplay", "", "The Beatles"));
        assertRule("MUSIC CLASSICAL_COMPOSITION", classify("Nocturne 第2集", "", ""));
        assertRule("VIDEO EPISODE_NUMBER", classify("第12集 [1080P]", "", "第12集"));
        assertRule("VIDEO VIDEO_BRACKET_TAG", classify("[1080P] gameplay", "", ""));
        assertRule("VIDEO KEYWORD_GAMEPLAY", classify("My Gameplay 2023.5.20", "", ""));
        assertRule("VIDEO LIVE_CLIP_PATTERN", classify("巡演 2023.5.20 为什么？", "", ""));
        assertRule("VIDEO QUESTION_PATTERNS", classify("为什么会这样？", "", ""));
        assertRule("MUSIC STANDARD_TRACK", classify("晴天", "", ""));
    }
}
