/*
 * Renders text as a barcode image. The text is encoded with ZXing into a bit matrix, which is then
 * copied pixel by pixel into an ARGB_8888 bitmap. A character set hint is passed only when the
 * text holds characters above 0xFF. The method returns null for null text, an unsupported format
 * or an encoding failure.
 */
package com.cynovel.barcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class Utils {

    /**
     * The alpha byte is zero, so unset modules come out fully transparent in the ARGB_8888 bitmap.
     * Set modules come out opaque black.
     */
    private static final int WHITE = 0x00FFFFFF;
    private static final int BLACK = 0xFF000000;
    
    public static Bitmap encode1DBarcode(String content, int width, int height) {
        return encodeBarcode(content, BarcodeFormat.CODE_128, width, height);
    }

    public static Bitmap encodeBarcode(String content, BarcodeFormat format, int width, int height) {
        if (content == null) {
            return null;
        }
        // Hints stay null for text whose characters all fit in 0x00–0xFF, so the writer falls back
        // to its own default character set.
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(content);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(content, format, width, height, hints);
        } catch (IllegalArgumentException e) {
            // Unsupported format
            return null;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        // The size is read back from the matrix instead of reusing the requested width and height,
        // because the matrix dimensions decide the pixel array size.
        int width1 = result.getWidth();
        int height1 = result.getHeight();
        int[] pixels = new int[width1 * height1];
        for (int y = 0; y < height1; y++) {
            // Pixels are stored row-major, so module (x, y) lands at index y * width1 + x, the
            // layout setPixels expects with stride width1.
            int offset = y * width1;
            for (int x = 0; x < width1; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width1, height1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width1, 0, 0, width1, height1);
        return bitmap;
    }
    
    /**
     * Returns "UTF-8" as soon as one character is above 0xFF; otherwise it returns null. For
     * example, "café" gives null, while text containing '€' (0x20AC) gives "UTF-8".
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

}
