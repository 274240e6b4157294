package com.zenvira.whitenoise.library.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Transformation;
import com.zenvira.library.Log;

/**
 * This is a utility class which crops an image into a circle shape.
 */

public class CircleTransformation implements Transformation
{
    public static final String TAG = "CircleTransformation";

    public CircleTransformation() { }

    /** Returns the key Picasso uses to identify this transformation. */
    @Override
    public String key()
    {
        // Picasso caches results by this key, so it must stay constant while the output depends
        // only on the source bitmap.
        String key = "CropCircleTransformation()";

        return key;
    }

    /**
     * Transform a image drawable into a circle and return a bitmap.
     * The drawable must be of type BitmapDrawable otherwise this will fail.
     *
     * @param drawable BitmapDrawable source where a bitmap will be obtained, copied and then given
     * to the transformation method.
     *
     * @return A new transformed image 
     */
    public Bitmap transform(Drawable drawable)
    {
        if (drawable != null && drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();

            if (bitmap == null)
                return null;

            // The copy is what gets recycled in transform(Bitmap), so the drawable's own bitmap is
            // left intact.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            bitmap = transform(bitmap);

            return bitmap;
        }

        Log.e(TAG, "CircleTransformation error: Drawable must be a BitmapDrawable.");
        return null;
    }

    /**
     * Transform any bitmap into a circle and return it.
     * The source bitmap is recycled afterwards.
     *
     * @param source The bitmap will be transformed into a circle.
     *
     * @return A new transformed Bitmap of the source parameter.
     */

    @Override
    public Bitmap transform(Bitmap source)
    {
        if (source == null)
            return null;

        // A recycled bitmap cannot be read by the shader, so this returns null instead of drawing
        // it.
        if (source.isRecycled())
        {
            Log.e(TAG, "CircleTransformation error: Bitmap source has been recycled!");
            return null;
        }

        // The shorter side sets the square, e.g. 300x200 gives size 200, x 50, y 0.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squaredBitmap);
        Paint paint = new Paint();
        // CLAMP repeats edge pixels outside the source, though the circle never reaches past it.
        Shader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Shifting the shader by (-x, -y) draws the centre square of the source, cutting equal
        // margins from the longer side.
        if (x != 0 || y != 0) {
            // source isn't square, move viewport to center
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        // Picasso requires the source to be recycled when a new bitmap is returned; it must not be
        // used after this.
        source.recycle();
        return squaredBitmap;
    }

}
