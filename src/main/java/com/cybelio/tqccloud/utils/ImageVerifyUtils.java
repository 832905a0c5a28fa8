/*
 * A single shared instance, created on the first getInstance call, owns one Random that supplies
 * every character, position and colour. Each createBitmap call returns a new bitmap.
 */
package com.cybelio.tqccloud.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Draws an image captcha of 4 random characters with a few noise lines.
 */
public class ImageVerifyUtils {

    private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";
    private static final int WIDTH = 120;
    private static final int HEIGHT = 48;
    private static ImageVerifyUtils instance;

    private Random random = new Random();

    public static synchronized ImageVerifyUtils getInstance() {
        if (instance == null) {
            instance = new ImageVerifyUtils();
        }
        return instance;
    }

    public Bitmap createBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(HEIGHT * 0.6f);
        paint.setFakeBoldText(true);
        for (int i = 0; i < 4; i++) {
            paint.setColor(randomColor());
            char c = CHARS.charAt(random.nextInt(CHARS.length()));
            // Slots are 27 px apart from x 8 with 0–5 px of jitter, so the fourth character starts
            // between 89 and 94; the baseline falls between 33.6 and 40.6, inside the 48 px
            // height.
            canvas.drawText(String.valueOf(c), 8 + i * 27 + random.nextInt(6), HEIGHT * 0.7f + random.nextInt(8), paint);
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < 3; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    private int randomColor() {
        // Each channel stays within 0–159, so text and lines are always darker than the white
        // background.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
