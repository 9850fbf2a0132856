/*
 * Copies the source bitmap onto a same-sized ARGB_8888 bitmap, reused from Glide's pool when
 * possible, then paints a drawable resource over its bottom-right corner.
 */
package com.norvenia.neuro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class WatermarkTransformation extends BitmapTransformation {

    private final Context context;
    private final int watermarkResId;

    public WatermarkTransformation(Context context, int watermarkResId) {
        super(context);
        this.context = context;
        this.watermarkResId = watermarkResId;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int originalWidth = toTransform.getWidth();
        int originalHeight = toTransform.getHeight();

        // The pool may return null when no matching bitmap is free, so a new one is created below.
        Bitmap result = pool.get(originalWidth, originalHeight, Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(originalWidth, originalHeight, Config.ARGB_8888);
        }

        Canvas c = new Canvas(result);
        c.drawBitmap(toTransform, 0, 0, null);
        try {
            // Watermark goes into the bottom-right corner at its intrinsic size
            final Drawable watermark = context.getResources().getDrawable(watermarkResId);
            final int wmWidth = watermark.getIntrinsicWidth();
            final int wmHeight = watermark.getIntrinsicHeight();
            // For a 1000x800 image and a 200x100 watermark this is (800, 700, 1000, 800); a
            // watermark larger than the image gives a negative left or top, and the canvas clips
            // that part.
            final Rect toRect = new Rect(originalWidth - wmWidth, originalHeight - wmHeight, originalWidth, originalHeight);
            watermark.setBounds(toRect);
            watermark.draw(c);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    @Override
    public String getId() {
        // Including the resource id keeps Glide's cache entries apart for different watermarks.
        return "com.norvenia.neuro.WatermarkTransformation" + watermarkResId;
    }
}
