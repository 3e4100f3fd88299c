/*
 * Robolectric tests of CoverAccent.fromBitmap on 64×64 covers split into a left half and a right
 * half. A single colour gives three red-dominant stops, and two colours give two stops ordered
 * from left to right. A fully transparent cover gives null, and the artwork is a 96×96 PNG data
 * URI.
 */
package com.renvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoverAccentTest {

    /**
     * Columns 0 to 31 take the left colour and columns 32 to 63 the right, so each colour covers
     * exactly half the pixels.
     */
    private static Bitmap cover(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) bitmap.setPixel(x, y, x < 32 ? left : right);
        }
        return bitmap;
    }

    @Test
    public void oneColourGivesThreeStops() {
        CoverAccent accent = CoverAccent.fromBitmap(cover(Color.rgb(200, 40, 40), Color.rgb(200, 40, 40)));
        assertEquals(3, accent.colors.length);
        for (String stop : accent.colors) {
            int colour = Color.parseColor(stop);
            // Only the dominant channel is checked, not exact values, so the stops may be lighter
            // or darker shades of the cover colour.
            assertTrue(stop, Color.red(colour) > Color.green(colour) && Color.red(colour) > Color.blue(colour));
        }
    }

    @Test
    public void twoColoursGiveTwoStopsFromLeftToRight() {
        CoverAccent accent = CoverAccent.fromBitmap(cover(Color.rgb(30, 60, 200), Color.rgb(240, 200, 30)));
        assertEquals(2, accent.colors.length);
        int left = Color.parseColor(accent.colors[0]);
        int right = Color.parseColor(accent.colors[1]);
        // Blue dominates the first stop and red the second, which shows that the stop order
        // follows the colours' horizontal position.
        assertTrue(accent.colors[0], Color.blue(left) > Color.red(left));
        assertTrue(accent.colors[1], Color.red(right) > Color.blue(right));
    }

    @Test
    public void transparentCoverGivesNoAccent() {
        assertNull(CoverAccent.fromBitmap(cover(Color.TRANSPARENT, Color.TRANSPARENT)));
    }

    @Test
    public void artworkIsASquarePngDataUri() {
        String artwork = CoverAccent.fromBitmap(cover(Color.BLUE, Color.YELLOW)).artwork;
        String prefix = "data:image/png;base64,";
        assertTrue(artwork.startsWith(prefix));
        // The artwork is decoded back into a bitmap, so the check proves the payload is a valid
        // PNG and not just well-formed Base64.
        byte[] png = Base64.decode(artwork.substring(prefix.length()), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(96, decoded.getWidth());
        assertEquals(96, decoded.getHeight());
    }
}
