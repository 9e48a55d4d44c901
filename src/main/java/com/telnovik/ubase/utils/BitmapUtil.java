/*
 * Reads QR code text from an image file path or a Bitmap with ZXing's QRCodeReader. The Bitmap is
 * first passed through comp. That method re-encodes the image as JPEG, dropping to quality 50 if
 * it is over 1024 KB, decodes it again with an inSampleSize that shrinks the longer side toward
 * 400 pixels, then hands it to compressImage, which steps JPEG quality down by 10 until the data
 * is at most 100 KB. The pixels of the result go to the reader with TRY_HARDER and a utf-8
 * character set. A failed decode gives an empty string rather than an exception.
 */
package com.telnovik.ubase.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * @Description: 二维码识别
 */
public class BitmapUtil {

    /** 二维码解析图片路径 */
    public static String parseQRcode(String fileName) {
        // decodeFile returns null for a missing or undecodable file, which gives the empty failure
        // result, as the Bitmap overload does not accept null.
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        return bitmap == null ? "" : parseQRcode(bitmap);
    }

    /**
     * 二维码解析
     *
     * @param bitmap
     *            二维码图片
     * @return 二维码内容，解析失败时返回空字符串
     */
    public static String parseQRcode(Bitmap bitmap) {

        // The smaller re-decoded copy replaces the argument, so width, height and pixels below all
        // describe the compressed image.
        bitmap = comp(bitmap);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Stride equals width, so the pixels are packed row by row as ARGB ints, the layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        com.google.zxing.Result rawResult;
        QRCodeReader reader = new QRCodeReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // 更努力地尝试解析
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // 指定编码为utf-8
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        try {
            rawResult = reader
                    .decode(new BinaryBitmap(new HybridBinarizer(
                            new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException | ChecksumException | FormatException e) {
            e.printStackTrace();
            return "";
        }
        return rawResult.getText();
    }

    /**
     * 按比例缩放后再进行质量压缩
     */

    private static Bitmap comp(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Sizes are whole kilobytes by integer division, e.g. 1,100,000 bytes / 1024 = 1074, which
        // is over 1024, so the image is re-encoded at quality 50.
        if (baos.toByteArray().length / 1024 > 1024) {// 判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, 50, baos);// 这里以质量50压缩，把压缩后的数据存放到baos中
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(
                baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without building a bitmap.
        BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 400f;
        float ww = 400f;
        // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;// be=1表示不缩放
        // Example: 1200x900 gives be = (int)(1200 / 400) = 3. A square image matches neither
        // branch and keeps be = 1 whatever its size.
        if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0){
            be = 1;
        }
        newOpts.inSampleSize = be;// 设置缩放比例
        // 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        // 压缩好比例大小后再进行质量压缩
        return compressImage(bitmap);
    }

    /**
     * 适用于二维码类等小图片的压缩方式
     */
    private static Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        // Qualities go 100, 100, 90, 80 and on down to 0. The first pass repeats 100 because
        // options drops only after compressing.
        while ((baos.toByteArray().length / 1024) > 100 && options >= 0) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里以质量options压缩，把压缩后的数据存放到baos中
            options -= 10;// 每次都减少10
        }
        // If the loop ends because options fell below 0, baos holds the quality-0 encoding
        // whatever its size.
        ByteArrayInputStream isBm = new ByteArrayInputStream(
                baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        // Decoded with default options, so the bitmap keeps the downscaled size that comp chose.
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
    }
}
