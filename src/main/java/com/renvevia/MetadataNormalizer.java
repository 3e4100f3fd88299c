/*
 * Rebuilds title, artist and album from a song field, an artist field and an album field, and
 * decides whether the song field really holds a scrolling lyric line while the real song name sits
 * in the artist field. normalize trims the inputs and asks parseCandidate to split the artist
 * field at a slash or dash into a candidate title and artist. It then weighs signals from the
 * bracket, token and lyric helpers to choose between the raw fields and the split ones.
 * findMatchedBrackets is shared by cleanTitle, the separator masks and the subtitle test. All
 * methods are static and keep no state.
 */
package com.renvevia;

import java.util.Locale;

// MetadataNormalizer：把传进来的原始元数据整理成标题/歌手/专辑，
// 并识别标题字段里放的是否其实是流动歌词（真正的歌名藏在歌手字段里）
public class MetadataNormalizer {

    /**
     * Every text field is trimmed, with null turned into an empty string, and duration is clamped
     * to zero or more. streamLyric carries the song-field text when that text is treated as a
     * lyric line. isStreamLyricUpdate is set only when the candidate matched the system's current
     * track.
     */
    public static class NormalizedResult {
        public final String title;
        public final String artist;
        public final String album;
        public final long duration;
        public final String streamLyric;
        public final MetadataFormat format;
        public final boolean isStreamLyricUpdate;

        public NormalizedResult(String title, String artist, String album, long duration,
                                String streamLyric, MetadataFormat format, boolean isStreamLyricUpdate) {
            this.title = title != null ? title.trim() : "";
            this.artist = artist != null ? artist.trim() : "";
            this.album = album != null ? album.trim() : "";
            this.duration = Math.max(0, duration);
            this.streamLyric = streamLyric != null ? streamLyric.trim() : "";
            this.format = format;
            this.isStreamLyricUpdate = isStreamLyricUpdate;
        }
    }

    /**
     * normalize returns STANDARD when fields are taken as a plain track and CAR_LYRICS_CONFIRMED
     * when the song field is taken as lyric text.
     */
    public enum MetadataFormat {
        STANDARD,
        CAR_LYRICS_CANDIDATE,
        CAR_LYRICS_CONFIRMED,
        UNKNOWN
    }

    /**
     * Holds the title and artist split out of one artist field. isEmDashCarFormat is true only
     * when the split used an em or en dash separator.
     */
    public static class CandidateTrack {
        public final String title;
        public final String artist;
        public final String album;
        public final boolean isEmDashCarFormat;

        public CandidateTrack(String title, String artist, String album, boolean isEmDashCarFormat) {
            this.title = title != null ? title.trim() : "";
            this.artist = artist != null ? artist.trim() : "";
            this.album = album != null ? album.trim() : "";
            this.isEmDashCarFormat = isEmDashCarFormat;
        }
    }

    /**
     * Returns null when the song field is blank or is "Not Provided" in any case, and a result
     * otherwise. Branches are tried in order: a match with the system title and artist, a
     * candidate whose title equals the song field, a candidate with no lyric signal, then a
     * candidate with some signal. Without a candidate, the raw fields pass through as STANDARD.
     */
    public static NormalizedResult normalize(String rawSong, String rawArtist, String rawAlbum,
                                             long duration, String sysTitle, String sysArtist,
                                             MetadataFormat lastRecordedFormat) {
        if (rawSong == null || rawSong.trim().isEmpty() || "Not Provided".equalsIgnoreCase(rawSong.trim())) {
            return null;
        }

        String cleanSong = rawSong.trim();
        String cleanArtist = rawArtist != null ? rawArtist.trim() : "";
        String cleanAlbum = rawAlbum != null ? rawAlbum.trim() : "";
        long cleanDuration = Math.max(0, duration);

        // The song field is passed as the exact target, so when there are several slashes, the
        // split whose right side equals the song wins.
        CandidateTrack candidate = parseCandidate(cleanArtist, cleanAlbum, cleanSong);

        String candidateTitle = candidate != null ? candidate.title : null;
        String candidateArtist = candidate != null ? candidate.artist : null;
        // When the candidate album is empty, the raw album is used instead. candidateAlbum is never
        // null from here on, and the isEmpty tests below rely on that.
        String candidateAlbum = (candidate != null && !candidate.album.isEmpty()) ? candidate.album : cleanAlbum;

        boolean isCarLyricsPattern = candidate != null && candidate.isEmDashCarFormat;

        String cleanCandidateTitle = cleanTitle(candidateTitle);
        String cleanCandidateAlbum = cleanTitle(candidateAlbum);
        String cleanCandidateArtist = cleanTitle(candidateArtist);

        // True when the candidate title resembles the album: equal in raw or bracket-stripped form
        // in any mix, or one cleaned value holds the other as a meaningful token, as long as the
        // song field itself is not the album. For example, title "Rain" with album "Rain (Deluxe)"
        // matches through the cleaned album, but a song field equal to "Rain (Deluxe)" blocks it.
        boolean titleCloseToAlbum = !candidateAlbum.isEmpty() && candidateTitle != null && !cleanSong.equalsIgnoreCase(candidateAlbum) &&
                (candidateTitle.equalsIgnoreCase(candidateAlbum) ||
                 (!cleanCandidateTitle.isEmpty() && !cleanCandidateAlbum.isEmpty() && cleanCandidateTitle.equalsIgnoreCase(cleanCandidateAlbum)) ||
                 (!cleanCandidateTitle.isEmpty() && cleanCandidateTitle.equalsIgnoreCase(candidateAlbum)) ||
                 (!cleanCandidateAlbum.isEmpty() && candidateTitle.equalsIgnoreCase(cleanCandidateAlbum)) ||
                 (!cleanCandidateAlbum.isEmpty() && !cleanCandidateTitle.isEmpty() &&
                  (containsMeaningfulToken(cleanCandidateAlbum, cleanCandidateTitle) || containsMeaningfulToken(cleanCandidateTitle, cleanCandidateAlbum))));

        // The same test for the candidate artist, but without the token check, so only whole
        // equality counts.
        boolean artistCloseToAlbum = !candidateAlbum.isEmpty() && candidateArtist != null && !candidateArtist.isEmpty() && !cleanSong.equalsIgnoreCase(candidateAlbum) &&
                (candidateArtist.equalsIgnoreCase(candidateAlbum) ||
                 (!cleanCandidateArtist.isEmpty() && !cleanCandidateAlbum.isEmpty() && cleanCandidateArtist.equalsIgnoreCase(cleanCandidateAlbum)) ||
                 (!cleanCandidateArtist.isEmpty() && cleanCandidateArtist.equalsIgnoreCase(candidateAlbum)) ||
                 (!cleanCandidateAlbum.isEmpty() && candidateArtist.equalsIgnoreCase(cleanCandidateAlbum)));

        // Left empty when there is no usable candidate title, which makes the next check false.
        String comparableSong = (candidateTitle != null && !cleanCandidateTitle.isEmpty()) ? cleanTitle(cleanSong) : "";
        // True when the cleaned song field contains the cleaned title as a meaningful token but is
        // not that title, e.g. song "Yesterday Once More Live" with title "Yesterday Once More".
        boolean cleanSongContainsExpandedTitle = candidateTitle != null
                && !cleanCandidateTitle.isEmpty()
                && !comparableSong.equalsIgnoreCase(cleanCandidateTitle)
                && containsMeaningfulToken(comparableSong, cleanCandidateTitle);

        boolean hasBracketedSubtitle = hasBracketedSubtitle(candidateTitle);

        boolean explicitPlaceholder = isExplicitLyricPlaceholder(cleanSong);
        boolean isLyricLine = isLyricLineLike(cleanSong);

        // The candidate title and artist equal the system's current title and artist, yet the song
        // field differs. The song field is then taken as a lyric line and the result is flagged as
        // a lyric update. candidateArtist is non-null here because it comes from the same
        // candidate as candidateTitle.
        if (sysTitle != null && !sysTitle.isEmpty() && candidateTitle != null && !candidateTitle.isEmpty() &&
                candidateTitle.equalsIgnoreCase(sysTitle) && candidateArtist.equalsIgnoreCase(sysArtist) &&
                !cleanSong.equalsIgnoreCase(sysTitle)) {
            return new NormalizedResult(
                    sysTitle,
                    (candidateArtist != null && !candidateArtist.isEmpty()) ? candidateArtist : sysArtist,
                    candidateAlbum,
                    cleanDuration,
                    cleanSong,
                    MetadataFormat.CAR_LYRICS_CONFIRMED,
                    true
            );
        }

        // Only a candidate with a non-empty title and a non-empty artist is weighed; otherwise the
        // raw fields are kept below.
        if (candidateTitle != null && !candidateTitle.isEmpty() && candidateArtist != null && !candidateArtist.isEmpty()) {
            String cleanOriginal = cleanTitle(cleanSong);

            // The song field matches the candidate title directly or after brackets are stripped,
            // e.g. song "Rain (Live)" with title "Rain". In that case the split is the real track
            // and no lyric is kept.
            boolean songMatchesTitle = candidateTitle.equalsIgnoreCase(cleanSong) || cleanCandidateTitle.equalsIgnoreCase(cleanOriginal);

            if (songMatchesTitle) {
                return new NormalizedResult(
                        candidateTitle,
                        candidateArtist,
                        candidateAlbum,
                        cleanDuration,
                        "",
                        MetadataFormat.STANDARD,
                        false
                );
            } else if (!explicitPlaceholder && !titleCloseToAlbum && !artistCloseToAlbum && !cleanSongContainsExpandedTitle && !hasBracketedSubtitle && !isCarLyricsPattern && !isLyricLine) {
                // No signal holds: the song field does not look like a lyric or placeholder, the
                // candidate does not echo the album, carries no subtitle and was not split on an
                // em or en dash. The split is therefore ignored and the raw fields stand.
                return new NormalizedResult(
                        cleanSong,
                        cleanArtist,
                        cleanAlbum,
                        cleanDuration,
                        "",
                        MetadataFormat.STANDARD,
                        false
                );
            } else {
                // At least one signal holds, so the candidate becomes the track and the song field
                // becomes its lyric. A placeholder such as "//" or a credits line is dropped to an
                // empty lyric instead.
                return new NormalizedResult(
                        candidateTitle,
                        candidateArtist,
                        candidateAlbum,
                        cleanDuration,
                        explicitPlaceholder ? "" : cleanSong,
                        MetadataFormat.CAR_LYRICS_CONFIRMED,
                        false
                );
            }
        }

        // No candidate could be parsed from the artist field, so the fields are used as given.
        return new NormalizedResult(
                cleanSong,
                cleanArtist,
                cleanAlbum,
                cleanDuration,
                "",
                MetadataFormat.STANDARD,
                false
        );
    }

    public static CandidateTrack parseCandidate(String artistField, String albumField) {
        return parseCandidate(artistField, albumField, null);
    }

    /**
     * A slash outside any bracket is tried first; failing that, the first dash separator outside
     * brackets, in the order of seps. Returns null when the field is blank or has no usable
     * separator. The result album is the middle-dot suffix of a dash split, or else the trimmed
     * album field.
     */
    public static CandidateTrack parseCandidate(String artistField, String albumField,
                                                String exactTargetTitle) {
        if (artistField == null || artistField.trim().isEmpty()) {
            return null;
        }

        String cleanArtist = artistField.trim();
        String cleanAlbum = (albumField != null) ? albumField.trim() : "";

        // Brackets of every group count here, title marks included, so a separator inside "《A/B》"
        // is never a split point.
        boolean[] inBracket = computeEnclosedMask(cleanArtist);

        java.util.List<Integer> slashPositions = new java.util.ArrayList<>();
        // Starting at 1 and stopping before the last index keeps both sides of a slash non-empty
        // before trimming.
        for (int i = 1; i < cleanArtist.length() - 1; i++) {
            if (cleanArtist.charAt(i) == '/' && !inBracket[i]) {
                slashPositions.add(i);
            }
        }

        if (!slashPositions.isEmpty()) {
            // The default is the last slash, so "A/B/C" gives artist "A/B" and title "C".
            int chosenPos = slashPositions.get(slashPositions.size() - 1);
            if (slashPositions.size() > 1) {
                // With several slashes, the leftmost one whose right side equals the album or the
                // target title takes over. For example, "A/B/C" with album "B/C" splits at the
                // first slash.
                for (int pos : slashPositions) {
                    String candidateTitle = cleanArtist.substring(pos + 1).trim();
                    String candidateArtist = cleanArtist.substring(0, pos).trim();
                    if (candidateTitle.isEmpty() || candidateArtist.isEmpty()) {
                        continue;
                    }
                    if (matchesTargetExactly(candidateTitle, cleanAlbum)
                            || matchesTargetExactly(candidateTitle, exactTargetTitle)) {
                        chosenPos = pos;
                        break;
                    }
                }
            }
            String parsedTitle = cleanArtist.substring(chosenPos + 1).trim();
            String parsedArtist = cleanArtist.substring(0, chosenPos).trim();
            // If trimming empties either side, the slash split is dropped and the dash separators
            // are tried.
            if (!parsedTitle.isEmpty() && !parsedArtist.isEmpty()) {
                return new CandidateTrack(parsedTitle, parsedArtist, cleanAlbum, false);
            }
        }

        // Spaced forms come before bare ones, the double em dash before the single one, and " - "
        // needs a space on both sides, so hyphenated words are never split.
        String[] seps = {" — ", "——", "—", " – ", "–", " - "};
        int sepPos = -1;
        int sepLen = 0;
        boolean isEmDashCarFormat = false;

        for (String sep : seps) {
            int from = cleanArtist.indexOf(sep);
            // A hit must lie past index 0 and leave at least one character after the separator. A
            // hit inside brackets moves the search on by one character.
            while (from > 0 && from < cleanArtist.length() - sep.length()) {
                if (!isSpanEnclosed(inBracket, from, from + sep.length())) {
                    sepLen = sep.length();
                    sepPos = from;
                    // Any em or en dash separator marks the car lyric layout; the spaced hyphen
                    // does not.
                    if (sep.contains("—") || sep.contains("–")) {
                        isEmDashCarFormat = true;
                    }
                    break;
                }
                from = cleanArtist.indexOf(sep, from + 1);
            }
            // The first separator kind with a valid hit wins, and later kinds are not tried.
            if (sepPos > 0) {
                break;
            }
        }

        if (sepPos <= 0) {
            return null;
        }

        String fieldA = cleanArtist.substring(0, sepPos).trim();
        String fieldB = cleanArtist.substring(sepPos + sepLen).trim();

        // fieldB needs its own mask because its indices no longer line up with the whole field.
        boolean[] inBracketB = computeEnclosedMask(fieldB);

        // 后半段里的间隔点之后是专辑
        String finalAlbum = cleanAlbum;
        boolean hasDot = false;
        // The first dot form with an unbracketed hit past index 0 moves the tail into the album.
        // For example, "Adele · 25" leaves fieldB "Adele" and album "25".
        String[] dots = {" · ", " ·", "· ", "・", " • "};
        for (String dot : dots) {
            int dotPos = fieldB.indexOf(dot);
            while (dotPos > 0 && dotPos < fieldB.length() - dot.length()) {
                if (!isSpanEnclosed(inBracketB, dotPos, dotPos + dot.length())) {
                    finalAlbum = fieldB.substring(dotPos + dot.length()).trim();
                    fieldB = fieldB.substring(0, dotPos).trim();
                    hasDot = true;
                    break;
                }
                dotPos = fieldB.indexOf(dot, dotPos + 1);
            }
            if (hasDot) {
                break;
            }
        }

        // The cleaned album field decides which half is the title below.
        String cleanFieldB = cleanTitle(fieldB);
        String cleanAlbumTitle = cleanTitle(cleanAlbum);

        String finalTitle, finalArtist;

        // 后半段与专辑名一致时，后半段才是歌名
        if (!cleanAlbum.isEmpty() && !cleanFieldB.isEmpty() && cleanFieldB.equalsIgnoreCase(cleanAlbumTitle)) {
            // Example: "Adele — Hello" with album "Hello" gives title "Hello" and artist "Adele".
            finalTitle = fieldB;
            finalArtist = fieldA;
        } else {
            // Otherwise the first half is the title, e.g. "Hello — Adele" with an unrelated album
            // gives title "Hello".
            finalTitle = fieldA;
            finalArtist = fieldB;
        }

        return new CandidateTrack(
                finalTitle,
                finalArtist,
                finalAlbum,
                isEmDashCarFormat
        );
    }

    // 去掉圆括号/方括号（含全角）及其内容；书名号、引号类括号保留
    public static String cleanTitle(String text) {
        // Null or empty input gives an empty string, and the result is always trimmed.
        if (text == null || text.isEmpty()) {
            return "";
        }

        java.util.List<int[]> pairs = findMatchedBrackets(text, /*includeTitleLike*/ false);
        if (pairs.isEmpty()) {
            return text.trim();
        }

        // Every index from an opening bracket to its closing bracket is marked, nested pairs
        // included.
        boolean[] skip = new boolean[text.length()];
        for (int[] pair : pairs) {
            for (int k = pair[0]; k <= pair[1]; k++) {
                skip[k] = true;
            }
        }

        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (skip[i]) {
                // At the start of each removed run, spaces already written are dropped. The space
                // after the run is kept, so "Rain (Live) Mix" becomes "Rain Mix".
                if (i == 0 || !skip[i - 1]) {
                    while (out.length() > 0 && Character.isWhitespace(out.charAt(out.length() - 1))) {
                        out.setLength(out.length() - 1);
                    }
                }
            } else {
                out.append(text.charAt(i));
            }
        }
        return out.toString().trim();
    }

    // 逐个匹配左右同类括号对：左括号入栈，右括号向下找最近的同类左括号配对，并弹出其上的所有左括号。
    // includeTitleLike=true：所有配对都返回；false：只返回圆括号/方括号类（组号 <= 2）的配对
    private static java.util.List<int[]> findMatchedBrackets(String text, boolean includeTitleLike) {
        java.util.List<int[]> result = new java.util.ArrayList<>();
        if (text == null || text.isEmpty()) {
            return result;
        }

        int level = 0;
        // depth holds the index of each open bracket on the stack and kind holds its group. The
        // stack can never hold more entries than the text has characters.
        int[] depth = new int[text.length()];
        int[] kind = new int[text.length()];

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int open = openBracketGroup(c);
            if (open > 0) {
                depth[level] = i;
                kind[level] = open;
                level++;
                continue;
            }
            int close = closeBracketGroup(c);
            if (close <= 0) {
                continue;
            }
            // A closing bracket with no open bracket of its group is ignored. When one is found,
            // level drops to it and discards unclosed brackets above it. For example, "(a[b)"
            // loses the "[" and yields the pair (0,4).
            for (int a = level - 1; a >= 0; a--) {
                if (kind[a] != close) {
                    continue;
                }
                int bStart = depth[a];
                // Pairs are added in the order of their closing bracket, so inner pairs come
                // before outer ones.
                if (includeTitleLike || close <= 2) {
                    result.add(new int[]{bStart, i});
                }
                level = a;
                break;
            }
        }
        return result;
    }

    private static boolean[] computeEnclosedMask(String text) {
        // Null text gives an empty mask.
        boolean[] enclosed = new boolean[text != null ? text.length() : 0];
        for (int[] p : findMatchedBrackets(text, true)) {
            for (int k = p[0]; k <= p[1]; k++) {
                enclosed[k] = true;
            }
        }
        return enclosed;
    }

    /**
     * end is exclusive; the method returns true if any character of the span lies inside a bracket
     * pair.
     */
    private static boolean isSpanEnclosed(boolean[] mask, int start, int end) {
        for (int k = start; k < end; k++) {
            if (mask[k]) {
                return true;
            }
        }
        return false;
    }

    // 标题中（不在开头）有一对内部带文本的圆/方括号 -> 视为副标题，返回 true
    private static boolean hasBracketedSubtitle(String title) {
        // Example: "Rain (Live)" is true; "(Intro) Rain" is false because its pair opens at 0, and
        // "Rain ()" is false because the pair is empty. Title marks such as 《》 never count.
        if (title == null) {
            return false;
        }
        String trimmed = title.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        for (int[] p : findMatchedBrackets(trimmed, /*includeTitleLike*/ false)) {
            if (p[0] > 0 && p[1] > p[0] + 1) {
                return true;
            }
        }
        return false;
    }

    // 忽略大小写完全相等，或去括号后相等（均非空）
    private static boolean matchesTargetExactly(String candidate, String target) {
        // Example: "Rain (Live)" matches "rain [Remix]" because both clean to "Rain" apart from
        // case. A value made only of brackets cleans to empty and can only match in raw form.
        if (candidate == null || target == null) {
            return false;
        }
        String trimmedCandidate = candidate.trim();
        String trimmedTarget = target.trim();
        if (trimmedCandidate.isEmpty() || trimmedTarget.isEmpty()) {
            return false;
        }
        if (trimmedCandidate.equalsIgnoreCase(trimmedTarget)) {
            return true;
        }
        String cleanCandidate = cleanTitle(trimmedCandidate);
        String cleanTarget = cleanTitle(trimmedTarget);
        return !cleanCandidate.isEmpty() && !cleanTarget.isEmpty() && cleanCandidate.equalsIgnoreCase(cleanTarget);
    }

    // token 是否作为有意义的片段出现在 target 中：
    // 含中日韩字符时直接子串匹配（至少 2 字）；否则至少 3 个字符且两侧是词边界
    private static boolean containsMeaningfulToken(String target, String token) {
        if (target == null || token == null) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String normalizedTarget = target.trim().toLowerCase(Locale.ROOT);
        String normalizedToken = token.trim().toLowerCase(Locale.ROOT);
        if (normalizedTarget.isEmpty() || normalizedToken.isEmpty()) {
            return false;
        }

        // One character from the CJK ideograph, kana or Hangul syllable ranges switches to plain
        // substring matching, because those scripts put no spaces at word edges.
        boolean isCjkToken = false;
        for (int i = 0; i < normalizedToken.length(); i++) {
            char ch = normalizedToken.charAt(i);
            if ((ch >= 0x4E00 && ch <= 0x9FFF) || (ch >= 0x3040 && ch <= 0x30FF) || (ch >= 0xAC00 && ch <= 0xD7AF)) {
                isCjkToken = true;
                break;
            }
        }

        if (isCjkToken) {
            return normalizedToken.length() >= 2 && normalizedTarget.contains(normalizedToken);
        }

        // Latin tokens shorter than three characters never match, e.g. "up".
        if (normalizedToken.length() < 3) {
            return false;
        }

        // Example: in target "the best of me", token "best" matches at index 4 with spaces on both
        // sides. Token "bes" is followed by "t" at every hit, so it fails.
        int from = 0;
        while (true) {
            int idx = normalizedTarget.indexOf(normalizedToken, from);
            if (idx < 0) {
                return false; // 没有任何合法位置
            }
            boolean leftBounded = idx == 0 || !Character.isLetterOrDigit(normalizedTarget.charAt(idx - 1)); // 左边界：匹配位置前一个字符不是字母/数字
            int end = idx + normalizedToken.length();
            boolean rightBounded = end == normalizedTarget.length() || !Character.isLetterOrDigit(normalizedTarget.charAt(end)); // 右边界：匹配位置后一个字符不是字母/数字
            if (leftBounded && rightBounded) {
                return true;
            }
            from = idx + 1; // 不合法，从下一个位置继续找
        }
    }

    // 左括号的类型组号：1 圆括号，2 方括号/【】，3 〈〉《》，4 「」『』，0 不是左括号
    private static int openBracketGroup(char c) {
        switch (c) {
            case '(':
            case '（':
                return 1;
            case '[':
            case '［':
                return 2;
            case '〈':
                return 3;
            case '《':
                return 3;
            case '「':
                return 4;
            case '『':
                return 4;
            case '【':
                return 2;
            default:
                return 0;
        }
    }

    // 右括号的类型组号（与 openBracketGroup 一一对应）
    private static int closeBracketGroup(char c) {
        switch (c) {
            case ')':
            case '）':
                return 1;
            case ']':
            case '］':
                return 2;
            case '〉':
                return 3;
            case '》':
                return 3;
            case '」':
                return 4;
            case '』':
                return 4;
            case '】':
                return 2;
            default:
                return 0;
        }
    }

    // 判断当前片段是否像一句歌词而不是歌名
    public static boolean isLyricLineLike(String title) {
        if (title == null || title.trim().isEmpty()) {
            return false;
        }
        String trimmed = title.trim();

        // Placeholders count as lyric lines, so in normalize isLyricLine is true whenever
        // explicitPlaceholder is.
        if (isExplicitLyricPlaceholder(trimmed)) {
            return true;
        }

        // Two runs of Chinese characters separated by whitespace, e.g. "我 爱你", are read as a lyric
        // phrase.
        if (trimmed.matches(".*[\\u4e00-\\u9fa5]+\\s+[\\u4e00-\\u9fa5]+.*")) {
            return true;
        }

        // An ellipsis, a tilde or a double em dash anywhere in the text marks a lyric.
        if (trimmed.contains("...") || trimmed.contains("…") || trimmed.contains("~") || trimmed.contains("——")) {
            return true;
        }

        // A full-width comma together with a space also marks a lyric.
        if (trimmed.contains("，") && trimmed.contains(" ")) {
            return true;
        }

        // 括号内含有 away/chorus/verse/hook 等标记
        if (trimmed.matches(".*[\\(\\（\\[].*(away|chorus|verse|hook).*[\\)\\）\\]].*")) {
            // The regex runs on the original case, so only lowercase markers such as "(chorus)"
            // match. The marker may sit anywhere between an opening bracket and a later closing
            // bracket.
            return true;
        }

        // 以歌词常见的开头词/语气词起头，或包含常见口语缩写
        String lowerTrimmed = trimmed.toLowerCase(Locale.ROOT);
        // Each prefix includes its trailing space, so "Iris" does not match "i ". Contractions are
        // checked with both straight and curly apostrophes.
        if (lowerTrimmed.startsWith("i ") || lowerTrimmed.startsWith("i'm ") || lowerTrimmed.startsWith("i’m ")
                || lowerTrimmed.startsWith("it's ") || lowerTrimmed.startsWith("it’s ")
                || lowerTrimmed.startsWith("we ") || lowerTrimmed.startsWith("we're ") || lowerTrimmed.startsWith("we've ")
                || lowerTrimmed.startsWith("you ") || lowerTrimmed.startsWith("you're ")
                || lowerTrimmed.startsWith("baby ") || lowerTrimmed.startsWith("oh ")
                || lowerTrimmed.startsWith("yeah ") || lowerTrimmed.startsWith("cause ")
                || lowerTrimmed.contains(" don't ") || lowerTrimmed.contains(" can't ")
                || lowerTrimmed.contains(" won't ") || lowerTrimmed.contains(" gotta ")
                || lowerTrimmed.contains(" wanna ") || lowerTrimmed.contains(" gonna ")
                || lowerTrimmed.contains(" alright") || lowerTrimmed.contains(" forever")
                || lowerTrimmed.contains(" tonight")) {
            return true;
        }

        return false;
    }

    public static boolean isExplicitLyricPlaceholder(String title) {
        if (title == null || title.isEmpty()) {
            return false;
        }
        String trimmed = title.trim();
        // The placeholder marks are matched whole, except that anything starting with "//" also
        // counts. "Not Provided" is compared case-sensitively here.
        if (trimmed.equals("//") || trimmed.equals("...") || trimmed.equals("—") || trimmed.equals("-") || trimmed.startsWith("//") || trimmed.equals("Not Provided")) {
            return true;
        }

        // 含有纯音乐提示或制作人员说明词时视为歌词占位
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // The Chinese words and the OP/SP marks are matched case-sensitively, while the English
        // role words are matched after lowercasing. So "PRODUCER" counts, but "op:" does not.
        return trimmed.contains("纯音乐") || trimmed.contains("请欣赏") || trimmed.contains("没有填词")
                || trimmed.contains("享受音乐") || trimmed.contains("作词") || trimmed.contains("作曲")
                || trimmed.contains("编曲") || trimmed.contains("制作") || trimmed.contains("监制")
                || trimmed.contains("混音") || trimmed.contains("母带") || trimmed.contains("录音")
                || trimmed.contains("出品") || trimmed.contains("原唱") || trimmed.contains("和声")
                || trimmed.contains("编写") || trimmed.contains("策划") || trimmed.contains("统筹")
                || trimmed.contains("吉他") || trimmed.contains("贝斯") || trimmed.contains("弦乐")
                || trimmed.contains("伴奏") || trimmed.contains("缩混") || trimmed.contains("OP：")
                || trimmed.contains("OP:") || trimmed.contains("SP：") || trimmed.contains("SP:")
                || lower.contains("producer") || lower.contains("composer") || lower.contains("lyricist")
                || lower.contains("instrumental") || lower.contains("arranger");
    }
}
