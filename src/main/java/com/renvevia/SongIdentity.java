/*
 * Immutable identity of a track whose cacheKey, and so its hash, ignores case and the quote or
 * title marks around title and artist, so one song reported in different styles maps to one key.
 */
package com.renvevia;

import java.util.Locale;

// SongIdentity：一首歌的身份，不可变值对象；各字段去两端空白；
// cacheKey = 标题\t歌手[\t专辑]（专辑为空时省略）
public class SongIdentity {

    public final String title;
    public final String artist;
    public final String album;
    public final String cacheKey;

    public SongIdentity(String title, String artist, String album) {
        this.title = title != null ? title.trim() : "";
        this.artist = artist != null ? artist.trim() : "";
        this.album = album != null ? album.trim() : "";
        this.cacheKey = buildCacheKey(this.title, this.artist, this.album);
    }

    /**
     * The album is only trimmed and lowercased, without removing marks. An empty album leaves out
     * the third part, so "《Hello》", "Adele", "" gives "hello", a tab, then "adele".
     */
    public static String buildCacheKey(String title, String artist, String album) {
        String t = normalizeForCache(title);
        String a = normalizeForCache(artist);
        String l = album != null ? album.trim().toLowerCase(Locale.ROOT) : "";
        return t + "\t" + a + (!l.isEmpty() ? "\t" + l : "");
    }

    // 去掉两端的书名号、尖括号、引号和空白，再转小写
    public static String normalizeForCache(String raw) {
        if (raw == null) return "";
        // Only leading and trailing runs of marks are removed, so "'Rain'" becomes "rain" while a
        // quote inside the name stays.
        return raw.trim()
                .replaceAll("^[《<“\"'「『\\s]+|[》>”\"'」』\\s]+$", "")
                .toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SongIdentity)) return false;
        SongIdentity that = (SongIdentity) o;
        // Compares the trimmed fields ignoring case, without the mark stripping that the key uses.
        return title.equalsIgnoreCase(that.title)
                && artist.equalsIgnoreCase(that.artist)
                && album.equalsIgnoreCase(that.album);
    }

    @Override
    public int hashCode() {
        return cacheKey.hashCode();
    }

    @Override
    public String toString() {
        return cacheKey;
    }
}
