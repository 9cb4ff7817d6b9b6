/*
 * Implements a Picasso transformation that works on plain ARGB ints. transform scales the source,
 * copies the small bitmap's pixels into an array and recycles both bitmaps. It then alternates row
 * and column passes of blurLines over two arrays and builds the returned bitmap from the final
 * array. key gives Picasso a cache key that changes with both settings.
 */
package com.obdaro.android.tools.picasso;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales the image down by {@code scale}, then blurs it with a Gaussian of the given radius (in
 * the scaled pixels, as RenderScript's blur reads it), approximated by three box blurs. The small
 * result is stretched by whatever draws it, which smooths it further.
 */
public class BlurTransformation implements Transformation {
    /**
     * The sigma-to-box formula below assumes this many passes, so changing the count changes the
     * blur strength for the same radius.
     */
    private static final int PASSES = 3;
    private final float radius;
    private final float scale;

    public BlurTransformation(Context context, float radius, float scale) {
        this.radius = radius;
        this.scale = scale;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Example: a 1000x600 source at scale 0.25 gives 250x150, and max keeps at least one pixel
        // even at scale 0.
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // createScaledBitmap can hand back the source itself when the size is unchanged, so this
        // guard stops one bitmap being recycled twice.
        if (small != source) {
            small.recycle();
        }
        source.recycle();

        // Box width for a Gaussian of sigma after three passes: sigma^2 = 3 (width^2 - 1) / 12.
        double sigma = 0.4 * radius + 0.6;
        // Example: radius 10 gives sigma 4.6 and sqrt(4*21.16+1) of about 9.25, which halved and
        // rounded is 5, so each pass averages 11 pixels.
        int boxRadius = (int) Math.round(Math.sqrt(4 * sigma * sigma + 1) / 2);
        int[] buffer = new int[w * h];
        // Each iteration blurs pixels into buffer along rows, then buffer back into pixels along
        // columns, so the finished image always ends up in pixels.
        for (int pass = 0; pass < PASSES; pass++) {
            blurLines(pixels, buffer, h, w, w, 1, boxRadius);
            blurLines(buffer, pixels, w, h, 1, w, boxRadius);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** One box blur along each line, with the edge pixels repeated beyond the ends. */
    static void blurLines(int[] in, int[] out, int lines, int length, int lineStep, int step, int r) {
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[base + clamp(i, length) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = (a / div) << 24 | (red / div) << 16 | (green / div) << 8 | blue / div;
                // After pixel i is written, the window moves from [i-r, i+r] to [i-r+1, i+r+1] by
                // adding one pixel and removing one. clamp repeats the edge pixel where the window
                // runs past either end.
                int add = in[base + clamp(i + r + 1, length) * step];
                int sub = in[base + clamp(i - r, length) * step];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                green += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                blue += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    @Override
    public String key() {
        // Both values are in the key so images blurred with other settings get their own cache
        // entries.
        return "blur(" + radius + "," + scale + ")";
    }
}
