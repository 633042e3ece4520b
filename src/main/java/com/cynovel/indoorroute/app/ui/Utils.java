/*
 * Renders text as a barcode bitmap with ZXing. encodeBarcode asks MultiFormatWriter for a bit
 * matrix in the given format and size, adding a UTF-8 character set hint only when
 * guessAppropriateEncoding finds a character above 0xFF, then copies the matrix row by row into an
 * ARGB_8888 bitmap. Null input or content the writer rejects gives null.
 */
package com.cynovel.indoorroute.app.ui;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class Utils {
    private static final int WHITE = 0x00FFFFFF;
    private static final int BLACK = 0xFF000000;

    public static Bitmap encode1DBarcode(String contentsToEncode, int width, int height) {

        return encodeBarcode(contentsToEncode, BarcodeFormat.CODE_128, width, height);
    }

    public static Bitmap encodeBarcode(String contentsToEncode, BarcodeFormat format, int width, int height) {
        if (contentsToEncode == null) {
            return null;
        }
        // "Café" has no character above 0xFF and gets no hint, while text containing Greek letters
        // gets UTF-8.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contentsToEncode, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        // Uses the matrix's own size, which the writer can make larger than requested when the
        // code needs more room.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Row-major layout: pixel (x, y) sits at y * w + x, matching the stride w that
            // setPixels reads with.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xff) {
                return "UTF-8";
            }
        }
        return null;
    }
}
