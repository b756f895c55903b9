// Stand-in for the ArcSoft face SDK (not available here): bitmap to BGR24 bytes.
package com.arcsoft.face.util;

import android.graphics.Bitmap;

public class ImageUtils {
    /** Cuts the width to a multiple of 4 and the height to an even number. */
    public static Bitmap alignBitmapForBgr24(Bitmap bitmap) {
        int width = bitmap.getWidth() & ~3;
        int height = bitmap.getHeight() & ~1;
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height);
    }

    /** The pixels row by row as B, G, R bytes. */
    public static byte[] bitmapToBgr24(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bgr = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            bgr[i * 3] = (byte) pixels[i];
            bgr[i * 3 + 1] = (byte) (pixels[i] >> 8);
            bgr[i * 3 + 2] = (byte) (pixels[i] >> 16);
        }
        return bgr;
    }
}
