/*
 * The call method takes one of two paths: with a source bitmap it blurs it in memory and ignores
 * the URL; otherwise it reads the stream from AdsSdk.openStream and decodes it. The blur runs a
 * horizontal box pass, then a vertical pass over that result, giving roughly a square average of
 * 17 by 17 pixels.
 */
package biz.rennefen.ads_sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads and decodes the image at a URL or, given a bitmap, makes its blurred copy.
 */
final class ImageLoadTask extends ResultTask<ImageLoadTask.ImageResult> {
    /**
     * Each pass averages a window of up to 2 * 8 + 1 = 17 pixels.
     */
    private static final int BLUR_RADIUS = 8;

    private final String url;
    private final Bitmap source;

    public ImageLoadTask(ResultCallback<ImageResult> callback, Handler handler, String url, Bitmap source) {
        super(callback, handler);
        this.url = url;
        this.source = source;
    }

    @Override
    public ImageResult call() throws IOException {
        if (source != null) {
            return new ImageResult(blur(source));
        }
        InputStream in = AdsSdk.openStream(url);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                // A null decode result becomes an AdsException with code 3; the finally block
                // still closes the stream.
                throw new AdsException("Can't decode the image " + url, null, 3);
            }
            return new ImageResult(bitmap);
        } finally {
            in.close();
        }
    }

    private static Bitmap blur(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // The column pass reads the row pass's output, so each pixel mixes both directions.
        pixels = boxBlur(boxBlur(pixels, width, height, true), width, height, false);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // Averages each pixel with its neighbours within BLUR_RADIUS along the rows or along the columns
    private static int[] boxBlur(int[] in, int width, int height, boolean alongRows) {
        int[] out = new int[in.length];
        int lines = alongRows ? height : width;
        int length = alongRows ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // Windows shrink at the edges: for i = 0 the loop covers k = 0..8, so n = 9; n is
                // never zero because k = i is always included.
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++, n++) {
                    int color = in[alongRows ? line * width + k : k * width + line];
                    // Unsigned shift keeps alpha in 0..255 instead of sign-extending.
                    a += color >>> 24;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                }
                // Integer division truncates each channel average; sums of at most 17 * 255 cannot
                // overflow.
                out[alongRows ? line * width + i : i * width + line] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }

    static final class ImageResult {
        final Bitmap bitmap;

        ImageResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
