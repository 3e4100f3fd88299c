/*
 * Reduces album-cover bitmaps to a small set of accent colors plus a thumbnail. fromBitmap reads
 * pixels from a 32x32 downsample and passes them to chooseColors, which sums them into hue and
 * gray ColorBuckets and keeps the heaviest ones. adjustedColor then lifts each kept color's
 * lightness and tints it toward white. Separately, encodeArtwork center-crops the source to a
 * 96x96 PNG data URI.
 */
package com.renvevia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class CoverAccent {
  private static final int SAMPLE_SIZE = 32;
  private static final int ARTWORK_SIZE = 96;
  private static final int MAX_STOPS = 4;
  private static final int HUE_BINS = 12;
  private static final int GRAY_BINS = 4;
  /**
   * Lowercase "#rrggbb" strings: three stops when one bucket dominates, otherwise two to four
   * ordered by horizontal position.
   */
  final String[] colors;
  /**
   * PNG data URI, or "" when cropping or encoding failed; an empty artwork still leaves a usable
   * palette.
   */
  final String artwork;

  private CoverAccent(String[] colors, String artwork) {
    this.colors = colors;
    this.artwork = artwork;
  }

  static CoverAccent fromBitmap(Bitmap source) {
    // Returns null for a missing or recycled source, a failed copy, or an image with no pixel at
    // least half opaque.
    if (source == null || source.isRecycled()) return null;
    Bitmap working = source;
    // Pixels of hardware-backed bitmaps can't be read directly, so a software ARGB_8888 copy is
    // used and recycled in the outer finally.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && source.getConfig() == Bitmap.Config.HARDWARE) {
      working = source.copy(Bitmap.Config.ARGB_8888, false);
      if (working == null) return null;
    }
    try {
      Bitmap sample = Bitmap.createScaledBitmap(working, SAMPLE_SIZE, SAMPLE_SIZE, true);
      int[] pixels = new int[SAMPLE_SIZE * SAMPLE_SIZE];
      try {
        sample.getPixels(pixels, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
      } finally {
        // createScaledBitmap may return its input when the size already matches, so only a
        // distinct sample is recycled here.
        if (sample != working) sample.recycle();
      }
      String[] colors = chooseColors(pixels);
      if (colors == null) return null;
      String artwork;
      try {
        artwork = encodeArtwork(working);
      } catch (RuntimeException bitmapError) {
        Log.w("CoverAccent", "Unable to prepare spectrum artwork", bitmapError);
        artwork = "";
      }
      return new CoverAccent(colors, artwork);
    } finally {
      // Only a copy made above is recycled; the caller keeps ownership of source.
      if (working != source) working.recycle();
    }
  }

  private static String encodeArtwork(Bitmap source) {
    Bitmap output = Bitmap.createBitmap(ARTWORK_SIZE, ARTWORK_SIZE, Bitmap.Config.ARGB_8888);
    try {
      // Center crop to the largest square, e.g. 300x200 gives edge 200, left 50, top 0.
      int edge = Math.min(source.getWidth(), source.getHeight());
      int left = (source.getWidth() - edge) / 2;
      int top = (source.getHeight() - edge) / 2;
      Canvas canvas = new Canvas(output);
      Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      canvas.drawBitmap(source,
          new Rect(left, top, left + edge, top + edge),
          new Rect(0, 0, ARTWORK_SIZE, ARTWORK_SIZE),
          paint);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      if (!output.compress(Bitmap.CompressFormat.PNG, 100, bytes)) return "";
      return "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    } finally {
      output.recycle();
    }
  }

  private static String[] chooseColors(int[] pixels) {
    // Twelve 30-degree hue bins followed by four gray bins split by brightness.
    ColorBucket[] buckets = new ColorBucket[HUE_BINS + GRAY_BINS];
    for (int index = 0; index < buckets.length; index += 1) {
      buckets[index] = new ColorBucket();
    }

    float[] hsv = new float[3];
    for (int index = 0; index < pixels.length; index += 1) {
      int color = pixels[index];
      int alpha = Color.alpha(color);
      if (alpha < 128) continue;

      Color.colorToHSV(color, hsv);
      // Low saturation or very dark pixels go to gray bins with a flat weight of 0.42. A chromatic
      // pixel with alpha 255, saturation 0.5 and value 0.8 weighs 0.6 + 0.4 = 1.0.
      boolean chromatic = hsv[1] >= 0.18f && hsv[2] >= 0.17f;
      double weight = (alpha / 255.0) * (chromatic
          ? 0.6 + hsv[1] * hsv[2]
          : 0.42);
      // Rounding wraps hue 350 to 12 % 12 = 0, joining reds near zero. A gray with value 0.6 lands
      // in bin 12 + 2 = 14, and value 1.0 is clamped to 15.
      int bucket = chromatic
          ? Math.round(hsv[0] / 30f) % HUE_BINS
          : HUE_BINS + Math.min(GRAY_BINS - 1, (int) (hsv[2] * GRAY_BINS));
      buckets[bucket].add(color, index % SAMPLE_SIZE, weight);
    }

    // Sorted by descending weight, so buckets[0] is the dominant bucket.
    Arrays.sort(buckets, (left, right) -> Double.compare(right.weight, left.weight));
    if (buckets[0].weight == 0.0) return null;

    List<ColorBucket> selected = new ArrayList<>(MAX_STOPS);
    for (ColorBucket bucket : buckets) {
      // Keeps buckets holding at least 14% of the top weight, at most four. The sort makes the
      // first failure final.
      if (bucket.weight < buckets[0].weight * 0.14 || selected.size() == MAX_STOPS) break;
      selected.add(bucket);
    }

    // A lone color becomes a three-step ramp with rising minimum lightness, which can also darken
    // a very bright color.
    if (selected.size() == 1) {
      ColorBucket only = selected.get(0);
      return new String[] {
          only.color(125, 0.08), only.color(185, 0.18), only.color(220, 0.30)
      };
    }

    // Ordering stops by mean column lets the palette follow the cover's left-to-right layout.
    Collections.sort(selected, (left, right) -> Double.compare(left.centerX(), right.centerX()));
    String[] result = new String[selected.size()];
    for (int index = 0; index < result.length; index += 1) {
      ColorBucket bucket = selected.get(index);
      // Using the bucket's own lightness as the floor means bright colors are never dimmed, only
      // dark ones lifted. The dominant color gets less tint.
      double minLight = Math.max(145.0, bucket.light());
      double maxTint = bucket == buckets[0] ? 0.08 : 0.18;
      result[index] = bucket.color(minLight, maxTint);
    }
    return result;
  }

  /**
   * Scales RGB so luminance reaches minLight, then blends toward white. For example, 200,50,50
   * with minLight 145 and maxTint 0.18 has light 81.89. Its scale is capped at 255/200, which
   * gives 255,63.75,63.75 at light 104.41. The needed tint of 0.27 is clamped to 0.18, producing
   * "#ff6262".
   */
  private static String adjustedColor(
      double red, double green, double blue, double minLight, double maxTint) {
    double light = luminance(red, green, blue);
    double high = Math.max(red, Math.max(green, blue));
    double low = Math.min(red, Math.min(green, blue));
    boolean vivid = high > 0 && (high - low) / high >= 0.20;
    if (light > minLight) {
      double scale = minLight / light;
      red *= scale;
      green *= scale;
      blue *= scale;
    } else if (vivid && light < minLight) {
      // The 255/high cap stops the strongest channel from exceeding 255, leaving the rest of the
      // shortfall to the white blend.
      double scale = Math.min(minLight / light, 255.0 / high);
      red *= scale;
      green *= scale;
      blue *= scale;
      light *= scale;
    }

    double tint = light < minLight ? (minLight - light) / (255.0 - light) : 0.0;
    // Only vivid colors have their tint capped; grays are blended as far as needed to reach
    // minLight.
    if (vivid) tint = Math.min(tint, maxTint);
    return String.format(Locale.ROOT, "#%02x%02x%02x",
        Math.round(red + (255.0 - red) * tint),
        Math.round(green + (255.0 - green) * tint),
        Math.round(blue + (255.0 - blue) * tint));
  }

  /**
   * Rec. 709 luma weights applied to 0-255 channels.
   */
  private static double luminance(double red, double green, double blue) {
    return 0.2126 * red + 0.7152 * green + 0.0722 * blue;
  }

  /**
   * Holds weight-scaled sums, so every getter divides by weight. These are only called on selected
   * buckets, whose weight is positive.
   */
  private static final class ColorBucket {
    double weight;
    double red;
    double green;
    double blue;
    double x;

    void add(int color, int column, double value) {
      weight += value;
      red += Color.red(color) * value;
      green += Color.green(color) * value;
      blue += Color.blue(color) * value;
      x += column * value;
    }

    double light() {
      return luminance(red, green, blue) / weight;
    }

    String color(double minLight, double maxTint) {
      return adjustedColor(
          red / weight, green / weight, blue / weight, minLight, maxTint);
    }

    double centerX() {
      return x / weight;
    }
  }
}
