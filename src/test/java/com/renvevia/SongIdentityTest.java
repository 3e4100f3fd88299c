package com.renvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SongIdentityTest {

    @Test
    public void keyIgnoresMarksAndCaseAndLeavesOutAnEmptyAlbum() {
        assertEquals("hello\tadele", SongIdentity.buildCacheKey("《Hello》", " 'ADELE' ", " "));
        assertEquals("hello\tadele\t25 live", SongIdentity.buildCacheKey("Hello", "Adele", " 25 Live"));
        assertEquals("it's\tadele", SongIdentity.buildCacheKey("It's", "Adele", null));
    }

    @Test
    public void equalityIgnoresCaseAndSpacesButNotMarks() {
        SongIdentity song = new SongIdentity("Hello", "Adele", "25");
        SongIdentity same = new SongIdentity(" hello ", "ADELE", "25");
        assertEquals(song, same);
        assertEquals(song.hashCode(), same.hashCode());
        assertNotEquals(song, new SongIdentity("Hello", "Adele", "21"));
        assertNotEquals(song, new SongIdentity("《Hello》", "Adele", "25"));
    }
}
