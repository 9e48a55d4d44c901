/*
 * Checks that BitmapUtil.parseQRcode reads a QR code from a PNG file path and from an in-memory
 * Bitmap, and gives an empty string for an image without a code or a path with no file. The qr
 * helper draws a ZXing matrix into the top-left corner of a larger bitmap, and NATIVE graphics
 * mode makes Robolectric run real pixel and PNG code.
 */
package com.telnovik.ubase.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest {

    /** A QR code of text, size pixels square, on a white (or noisy) width x height image. */
    static Bitmap qr(String text, int size, int width, int height, boolean noise) throws Exception {
        // The UTF-8 hint lets the non-Latin test text be encoded, since ZXing's default character
        // set for QR codes is ISO-8859-1.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inCode = x < size && y < size;
                // Setting the alpha byte keeps noise opaque: a draw of 0x00345678 becomes
                // 0xff345678.
                int background = noise && !inCode ? random.nextInt() | 0xff000000 : Color.WHITE;
                bitmap.setPixel(x, y, inCode ? (matrix.get(x, y) ? Color.BLACK : Color.WHITE) : background);
            }
        }
        return bitmap;
    }

    @Test
    public void readsTheCodeInAFileOrABitmap() throws Exception {
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            qr("6068SC-0001", 200, 200, 200, false).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("6068SC-0001", BitmapUtil.parseQRcode(file.getPath()));
        // The 1000-pixel code fills only the left half of a 2000 by 1000 image whose right half is
        // noise.
        assertEquals("门锁 E6068S", BitmapUtil.parseQRcode(qr("门锁 E6068S", 1000, 2000, 1000, true)));
        // A freshly created bitmap is fully transparent and holds no code.
        assertEquals("", BitmapUtil.parseQRcode(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        assertEquals("", BitmapUtil.parseQRcode(file.getPath() + ".missing"));
    }
}
