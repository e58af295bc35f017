package ag.common.tools;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap: a downscaled copy gets a box blur (a horizontal and a vertical pass) in plain
 * Java. The input bitmap is left unchanged.
 */
public class BlurBuilder {
    private static final float BITMAP_SCALE = 0.4f;
    private static final float MAX_RADIUS = 25f;

    /**
     * Returns a new blurred bitmap at 0.4 of the input size, or null when there is no input.
     * radius is in pixels of the scaled copy and is clamped to 1..25.
     */
    public static Bitmap blur(Context context, Bitmap image, float radius) {
        if (image == null)
            return null;
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
        int r = Math.round(Math.max(1f, Math.min(MAX_RADIUS, radius)));

        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        Bitmap out = scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (scaled != image && scaled != out)
            scaled.recycle();

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        out.getPixels(pixels, 0, width, 0, 0, width, height);
        boxPass(pixels, buffer, width, height, r, 1, width);
        boxPass(buffer, pixels, height, width, r, width, 1);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    /**
     * One box-blur pass along lines of length len; step is the distance between neighbours on a
     * line and lineStep the distance between line starts. Edges repeat the border pixel.
     */
    private static void boxPass(int[] src, int[] dst, int len, int lines, int r, int step, int lineStep) {
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[base + clamp(i, len) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                dst[base + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                int pIn = src[base + clamp(i + r + 1, len) * step];
                int pOut = src[base + clamp(i - r, len) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
                g += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
                b += (pIn & 0xFF) - (pOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
