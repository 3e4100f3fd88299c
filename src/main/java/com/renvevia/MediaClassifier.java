/*
 * Classifies playing media as music or video from title, artist, album and metadata format.
 * classify runs an ordered chain of rules and returns the first match. Each result carries an
 * evidence level and a reason code, and both depend on which rule fired. Early, stronger rules
 * decide before weaker ones are reached, so reordering the checks changes results. The duration
 * argument is not consulted.
 */
package com.renvevia;

import java.util.Locale;

public class MediaClassifier {
  public enum ContentKind {
    MUSIC,
    VIDEO,
    UNKNOWN
  }

  /**
   * In classify, EXPLICIT marks the car-lyric and platform-artist rules. MATCHED marks the album
   * and classical-term rules, NONE appears only for empty metadata, and every other outcome is
   * HEURISTIC.
   */
  public enum EvidenceLevel {
    EXPLICIT,
    MATCHED,
    HEURISTIC,
    NONE
  }

  public static class ClassificationResult {
    public final ContentKind kind;
    public final EvidenceLevel evidenceLevel;
    public final String reasonCode;

    public ClassificationResult(ContentKind kind, EvidenceLevel evidenceLevel, String reasonCode) {
      this.kind = kind;
      this.evidenceLevel = evidenceLevel;
      // A null reason is stored as "" so toString never prints "null".
      this.reasonCode = reasonCode == null ? "" : reasonCode;
    }

    public boolean isVideo() {
      return kind == ContentKind.VIDEO;
    }

    public boolean isMusic() {
      return kind == ContentKind.MUSIC;
    }

    @Override
    public String toString() {
      return kind + " (" + evidenceLevel + ": " + reasonCode + ")";
    }
  }

  /**
   * Matched by case-sensitive substring against lowercased text, so Latin entries must stay
   * lowercase. For example, "My Gameplay" matches through "gameplay". Array order decides which
   * keyword names the reason code.
   */
  private static final String[] VIDEO_KEYWORDS = {
    "vlog", "解说", "实况", "测评", "评测", "开箱",
    "预告片", "官方预告", "直播回放", "切片", "鬼畜",
    "短剧", "通关攻略", "游戏实况", "录播", "二创",
    "教程", "盘点", "巡演前", "前准备", "花絮", "幕后",
    "直拍", "饭拍", "完整版", "全场回放", "名场面",
    "斥巨资", "挑战", "探店", "打卡", "可刷", "刷机",
    "触屏音箱", "reaction", "gameplay", "walkthrough",
    "speedrun", "trailer", "teaser",
    "livestream"
  };

  /**
   * Stops at the first hit; null or empty text is never a match.
   */
  private static boolean containsVideoKeyword(String text) {
    if (text == null || text.isEmpty()) return false;
    for (String keyword : VIDEO_KEYWORDS) {
      if (text.contains(keyword)) return true;
    }
    return false;
  }

  public static ClassificationResult classify(
      String title, String artist, String album, long durationMs,
      MetadataNormalizer.MetadataFormat format) {
    // A blank title or the literal "Not Provided", in any case, yields UNKNOWN before any other
    // rule runs.
    if (title == null || title.trim().isEmpty() || "Not Provided".equalsIgnoreCase(title.trim())) {
      return new ClassificationResult(ContentKind.UNKNOWN, EvidenceLevel.NONE, "EMPTY_METADATA");
    }

    String t = title.trim();
    String ar = artist == null ? "" : artist.trim();
    String a = album == null ? "" : album.trim();

    // These ambient-audio markers are tested before the format check, so they win even over a
    // confirmed car lyric stream.
    if (t.equals("蓝牙媒体音频")
        || ar.contains("视频 / 外部音频")
        || ar.contains("视频 / 媒体声音")) {
      return new ClassificationResult(ContentKind.VIDEO, EvidenceLevel.HEURISTIC, "AMBIENT_AUDIO");
    }

    // Confirmed car lyric streams are always treated as music.
    if (format == MetadataNormalizer.MetadataFormat.CAR_LYRICS_CONFIRMED) {
      return new ClassificationResult(ContentKind.MUSIC, EvidenceLevel.EXPLICIT, "CAR_LYRIC_STREAM");
    }

    String tl = t.toLowerCase(Locale.ROOT);
    String arl = ar.toLowerCase(Locale.ROOT);
    String al = a.toLowerCase(Locale.ROOT);

    // Platform or channel names in the artist field count as explicit video evidence. The "diy"
    // test only matches at the end of the artist.
    if (arl.contains("bilibili")
        || arl.contains("b站")
        || arl.contains("哔哩哔哩")
        || arl.contains("youtube")
        || arl.contains("douyin")
        || arl.contains("抖音")
        || arl.contains("kuaishou")
        || arl.contains("快手")
        || arl.contains("tiktok")
        || arl.contains("tencent video")
        || arl.contains("iqiyi")
        || arl.contains("youku")
        || arl.contains("up主")
        || arl.contains("官方频道")
        || arl.endsWith("diy")
        || arl.contains("工作室")
        || arl.contains("实验室")) {
      return new ClassificationResult(ContentKind.VIDEO, EvidenceLevel.EXPLICIT, "VIDEO_PLATFORM_ARTIST");
    }

    // A non-empty album that differs from the title, ignoring case, is enough for music unless
    // the album or title shows a video hint. For example, title "Yesterday" with album "Help!"
    // returns MUSIC/MATCHED.
    if (!a.isEmpty() && !al.equals(tl)) {
      boolean albumHasVideoHint = al.contains("bilibili")
          || al.contains("youtube")
          || al.contains("douyin")
          || al.contains("tiktok")
          || al.contains("快手")
          || al.contains("小红书")
          || containsVideoKeyword(al)
          || a.matches(EPISODE_OR_SEAT_REGEX)
          || al.matches(VIDEO_BRACKET_REGEX);

      boolean titleHasMetadata = t.matches(EPISODE_OR_SEAT_REGEX) || tl.matches(VIDEO_BRACKET_REGEX);
      if (!albumHasVideoHint && !titleHasMetadata) {
        return new ClassificationResult(ContentKind.MUSIC, EvidenceLevel.MATCHED, "HAS_VALID_ALBUM");
      }
    }

    // Classical terms are checked before the episode, bracket and keyword rules, so a title such
    // as "Op. 27" is classed as music. Matching is by plain substring of the lowercased title.
    if (tl.contains("sonata") || tl.contains("奏鸣曲")
        || tl.contains("symphony") || tl.contains("交响")
        || tl.contains("concerto") || tl.contains("协奏")
        || tl.contains("nocturne") || tl.contains("夜曲")
        || tl.contains("prelude") || tl.contains("前奏曲")
        || tl.contains("etude") || tl.contains("练习曲")
        || tl.contains("rhapsody") || tl.contains("狂想曲")
        || tl.contains("suite") || tl.contains("组曲")
        || tl.contains("waltz") || tl.contains("圆舞曲")
        || tl.contains("serenade") || tl.contains("小夜曲")
        || tl.contains("op.") || tl.contains("bwv")
        || tl.contains("k.") || tl.contains("hob.")
        || tl.contains("rv ") || tl.contains("d.")
        || tl.contains("乐章") || tl.contains("andante")
        || tl.contains("allegro") || tl.contains("adagio")) {
      return new ClassificationResult(ContentKind.MUSIC, EvidenceLevel.MATCHED, "CLASSICAL_COMPOSITION");
    }

    // A whole-title match on "第", an optional-space number, then one unit character, e.g. "第 12
    // 集".
    if (t.matches(EPISODE_OR_SEAT_REGEX)) {
      return new ClassificationResult(ContentKind.VIDEO, EvidenceLevel.HEURISTIC, "EPISODE_NUMBER");
    }

    if (tl.matches(VIDEO_BRACKET_REGEX)) {
      return new ClassificationResult(ContentKind.VIDEO, EvidenceLevel.HEURISTIC, "VIDEO_BRACKET_TAG");
    }

    // Checks title and album, lowercased, and reports the first keyword in array order, e.g.
    // "trailer" becomes "KEYWORD_TRAILER".
    for (String keyword : VIDEO_KEYWORDS) {
      if (tl.contains(keyword) || al.contains(keyword)) {
        return new ClassificationResult(
            ContentKind.VIDEO, EvidenceLevel.HEURISTIC, "KEYWORD_" + keyword.toUpperCase(Locale.ROOT));
      }
    }

    // Matches a 20xx date split by dot, dash, slash or year/month marks, such as "2023.5.20". It
    // also matches a pipe followed later by one of the listed venue or episode characters.
    if (t.matches(".*20\\d{2}[.\\-/年]\\d{1,2}[.\\-/月]\\d{1,2}.*")
        || t.matches(".*\\|\\s*[^|]*(场|站|排|回放|直拍|饭拍|集|期).*")) {
      return new ClassificationResult(ContentKind.VIDEO, EvidenceLevel.HEURISTIC, "LIVE_CLIP_PATTERN");
    }

    // Needs both one of the phrases and a full- or half-width question or exclamation mark.
    if ((t.contains("如何看待") || t.contains("为什么") || t.contains("一口气看完") || t.contains("大结局"))
        && (t.contains("？") || t.contains("?") || t.contains("！") || t.contains("!"))) {
      return new ClassificationResult(ContentKind.VIDEO, EvidenceLevel.HEURISTIC, "QUESTION_PATTERNS");
    }

    // An exclamation mark plus an ellipsis, e.g. "Wow!...", is treated as video.
    if ((t.contains("！") || t.contains("!")) && (t.contains("…") || t.contains("..."))) {
      return new ClassificationResult(ContentKind.VIDEO, EvidenceLevel.HEURISTIC, "CLICKBAIT_PUNCTUATION");
    }

    // A title of at least 10 characters, wrapped in matching-style quotes and containing
    // full-width sentence punctuation, is read as a quoted sentence.
    if (t.length() >= 10
        && (t.startsWith("“") || t.startsWith("\"") || t.startsWith("「"))
        && (t.endsWith("”") || t.endsWith("\"") || t.endsWith("」"))
        && (t.contains("，") || t.contains("！") || t.contains("？"))) {
      return new ClassificationResult(ContentKind.VIDEO, EvidenceLevel.HEURISTIC, "QUOTED_SENTENCE_TITLE");
    }

    // Anything no rule caught defaults to music at heuristic level.
    return new ClassificationResult(ContentKind.MUSIC, EvidenceLevel.HEURISTIC, "STANDARD_TRACK");
  }

  /**
   * Matches a bracket whose content holds one of the tags or only a number with optional spaces.
   * For example, "[1080P] ..." matches once lowercased, and so does "[12]".
   */
  private static final String VIDEO_BRACKET_REGEX =
      ".*[【「\\[](.*(4k|1080p|60帧|解说|实况|测评|评测|开箱|自制|熟肉|生肉|合集|日常|vlog|切片|录播|二创|鬼畜|短剧|纯享|直拍|饭拍|花絮|挑战|盘点).*|\\s*\\d+\\s*)[】」\\]].*";

  /**
   * Leading and trailing ".*" are needed because String.matches must match the whole string.
   */
  private static final String EPISODE_OR_SEAT_REGEX =
      ".*第\\s*\\d+\\s*[集期话回季篇排场站].*";
}
