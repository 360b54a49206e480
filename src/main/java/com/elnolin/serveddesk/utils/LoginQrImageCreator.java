/*
 * Turns a text into a black-and-white QR code bitmap and puts it in an ImageView. The short
 * overload picks the size from the view, or a default when the view is not laid out, and hands it
 * to the full overload, which encodes with ZXing and fills the pixels.
 */
package com.elnolin.serveddesk.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 将登录/店铺二维码内容生成图片并显示到ImageView
 */
public class LoginQrImageCreator {

    /** 未指定尺寸且ImageView尚未布局时使用的边长(px) */
    private static final int DEFAULT_SIZE = 400;

    /**
     * One writer per instance, used again for every encode.
     */
    private final QRCodeWriter mWriter = new QRCodeWriter();

    /**
     * Sized to the view when it is laid out, else DEFAULT_SIZE square.
     */
    public void createImage(String content, ImageView target) {
        // For example, a view not laid out yet has width 0, so the code is drawn at 400 x 400.
        int width = target.getWidth() > 0 ? target.getWidth() : DEFAULT_SIZE;
        int height = target.getHeight() > 0 ? target.getHeight() : DEFAULT_SIZE;
        createImage(content, target, width, height);
    }

    /**
     * Blank content leaves the view unchanged.
     */
    public void createImage(String content, ImageView target, int width, int height) {
        if (content == null || content.trim().length() == 0 || target == null) {
            return;
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A quiet margin of one module around the code instead of ZXing's wider default.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = mWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // The bitmap is sized from the matrix, not from the requested width and height.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Row-major index: the pixel at column x of row y sits at y * w + x.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            target.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // An encoding error is only printed, and the view keeps its old image.
            e.printStackTrace();
        }
    }
}
