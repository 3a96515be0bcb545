package com.huawei.android.dlna.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Bitmap helpers for the device gallery.
 */
public class BitmapUtil {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    /**
     * Returns a new bitmap holding src with a faded mirror image of its lower half below it. The
     * source bitmap is left as it is, so the caller may recycle it.
     */
    public static Bitmap createReflectionImage(Bitmap src) {
        if (src == null) {
            return null;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        int reflectionHeight = height / 2;

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);
        Bitmap reflection = Bitmap.createBitmap(src, 0, height - reflectionHeight, width,
                reflectionHeight, matrix, false);

        Bitmap result = Bitmap.createBitmap(width, height + reflectionHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        canvas.drawBitmap(reflection, 0, height, null);
        reflection.recycle();

        // Fade the mirror image from half opacity to nothing.
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, height, 0, result.getHeight(), 0x80ffffff,
                0x00ffffff, Shader.TileMode.CLAMP));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height, width, result.getHeight(), paint);
        return result;
    }
}
