/*
 * Converts one planar YUV 4:2:0 frame into an ARGB bitmap and returns it scaled down to 128x72.
 */
package util;

import android.graphics.Bitmap;
import android.util.Log;

import util.LogBuilder;

public final class YuvConverter {

    public static Bitmap yuvToBitmap(byte[] yuv, int width, int height) {
        long t1 = System.currentTimeMillis();
        int[] pixels = new int[width*height];

        //from bytes
        final int frameSize = width * height;
        // A 4:2:0 frame needs 1.5 bytes per pixel: the full Y plane plus quarter-size U and V
        // planes. A 640x480 frame needs 460800 bytes.
        if (yuv.length < (3.0 * frameSize / 2.0)) throw new IllegalArgumentException("Size of yuv must be " + 3.0 * frameSize / 2.0);
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int position = j * width + i;
                // Each 2x2 block of pixels shares one U and one V sample, so both indexes halve
                // the row and the column: with width 4, pixel (3,1) uses chroma index 1.
                int positionU= j / 2 * (width / 2) + i / 2;
                int positionV= j / 2 * (width / 2) + i / 2;
                int u = (yuv[positionU+frameSize] & 0xff) - 128;
                // U starts right after the Y plane and V a quarter frame later, at frameSize*5/4.
                // With width 4 and height 2 that puts U at bytes 8..9 and V at bytes 10..11.
                int v = (yuv[frameSize*5/4+positionV] & 0xff) - 128;
                int y0 = (yuv[position] & 0xff);
                // Standard YUV-to-RGB coefficients with U and V centred on 128; when u and v are 0
                // the pixel is grey at level y0.
                float r = y0 + 1.402f*v;
                float g = y0 - 0.344f*u - 0.714f*v;
                float b = y0 + 1.772f*u;
                // Clamps each channel to 0..255 so the shifts below cannot spill into the next
                // channel.
                if (r<0) r = 0;
                if (g<0) g = 0;
                if (b<0) b = 0;
                if (r>255) r = 255;
                if (g>255) g = 255;
                if (b>255) b = 255;
                // An opaque alpha byte with red, green and blue in the lower three bytes, as
                // ARGB_8888 setPixels expects.
                pixels[j * width + i] = 0xff000000 + ((int) r << 16) + ((int) g << 8) + (int) b;
            }
        }

        Log.d("XCOST", LogBuilder.start("costb: ").append(System.currentTimeMillis() - t1)
                .toString());

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        //compress
        int wb = 128, hb = 72;
        // Fixed 128x72 output, a 16:9 size whatever the input aspect; false selects unfiltered
        // scaling.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, wb, hb, false);

        Log.d("XCOST", LogBuilder.start("costb-2: ").append(System.currentTimeMillis() - t1)
                .toString());

        return scaled;
    }
}
