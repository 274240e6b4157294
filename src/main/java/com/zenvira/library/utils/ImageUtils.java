package com.zenvira.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.zenvira.library.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

// Image Utilities
public class ImageUtils {

    public static final String TAG = "ImageUtils";

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A zero or negative request on either side turns sampling off and returns 1.
        if ((reqHeight > 0 && reqWidth > 0)
                && (height > reqHeight || width > reqWidth)) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize > reqHeight)
                    && (halfWidth / inSampleSize > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeBitmapFile(Context context, String filePath, int reqWidth, int reqHeight) {

        System.gc();

        // Get information about the display
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // First pass: Get the size of image bounds
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // The bounds pass fills outWidth and outHeight only; no pixels are allocated.
        opt.inTargetDensity = metrics.densityDpi;
        BitmapFactory.decodeFile(filePath, opt);

        // Fetch the dimensions of the image
        opt.inSampleSize = calculateInSampleSize(opt, reqWidth, reqHeight);

        // Make sure the sample size is sane
        if (opt.inSampleSize <= 0) opt.inSampleSize = 1;

        // If the image dimensions are larger than 320x480 set to hi-res, otherwise default to low-res
        if (opt.outWidth > 320 && opt.outHeight > 480) {
            opt.inDensity = 320;
        } else {
            opt.inDensity = 160;
        }

        // Second pass: Read and decode the image
        opt.inJustDecodeBounds = false;
        opt.inTempStorage = new byte[1024 * 16];
        return BitmapFactory.decodeFile(filePath, opt);
    }

    public static Bitmap decodeBitmapResource(Context context, int resourceId, int reqWidth, int reqHeight) {

        System.gc();

        // Get information about the display
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // First pass: Get the size of image bounds
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        opt.inTargetDensity = metrics.densityDpi;
        BitmapFactory.decodeResource(context.getResources(), resourceId, opt);

        // Fetch the dimensions of the image
        opt.inSampleSize = calculateInSampleSize(opt, reqWidth, reqHeight);

        // Make sure the sample size is sane
        if (opt.inSampleSize <= 0) opt.inSampleSize = 1;

        // Second pass: Read and decode the image
        opt.inJustDecodeBounds = false;
        opt.inTempStorage = new byte[1024 * 16];
        return BitmapFactory.decodeResource(context.getResources(), resourceId, opt);
    }

    public static Bitmap decodeBitmapStream(Context context, InputStream stream, int reqWidth, int reqHeight) {

        try {

            System.gc();

            // Get information about the display
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            // First pass: Get the size of image bounds
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            opt.inTargetDensity = metrics.densityDpi;

            BitmapFactory.decodeStream(stream, null, opt);

            // Fetch the dimensions of the image
            opt.inSampleSize = calculateInSampleSize(opt, reqWidth, reqHeight);

            // Make sure the sample size is sane
            if (opt.inSampleSize <= 0) opt.inSampleSize = 1;

            // Second pass: Read and decode the image
            opt.inJustDecodeBounds = false;
            opt.inTempStorage = new byte[1024 * 16];
            // The second decode needs the stream to start again, so the stream must support mark
            // and reset with a mark set before this call. Otherwise the exception is caught and
            // null is returned.
            stream.reset();
            return BitmapFactory.decodeStream(stream, null, opt);

        } catch(Exception ex) {
            Log.e(TAG, "Failed to decode bitmap stream: " + ex.getMessage());
        }

        return null;
    }

    public static Bitmap drawableToBitmap(final Drawable drawable) {
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap, not a copy; recycling it affects the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size, such as solid colors, are drawn into 1x1 so
        // createBitmap does not throw.
        if (width <= 0 || height <= 0) {
            width = 1;
            height = 1;
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }

    // Returns the image's EXIF orientation value, or 0 if it is missing or unreadable.
    public static int getOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt("Orientation", -1);
            // A missing tag maps to 0, the same as an unreadable file.
            if(orientation == -1) return 0;
            return orientation;
        } catch(Exception ex) {
            Log.w(TAG, "Failed to read image orientation: " + ex.getMessage());
        }
        return 0;
    }

    // Recycles a Bitmap if it has not already been recycled.
    public static void recycleBitmapIfNeeded(Bitmap bitmap) {
        if(bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    // Create a properly oriented bitmap bases on its EXIF data. Will recycle the source!
    public static Bitmap rotateBitmapIfNeeded(String path, Bitmap source) {
        try {

            // Read EXIF orientation
            int orientation = getOrientation(path);

            // Do not rotate
            if(orientation == -1) return source;

            // Get rotation in degrees
            int rotation = 0;
            switch(orientation) {
                case 3: rotation = 180; break; // Needs 180 degress
                case 6: rotation = 90; break;  // Needs 90 degrees
                case 8: rotation = 270; break; // Needs 270 degrees
            }

            return rotateBitmapIfNeeded(source, rotation);

        } catch(Exception ex) {
            Log.e(TAG, "Failed to create rotated bitmap: " + ex.getMessage());
        }
        return source;
    }

    // Create a bitmap rotated by the given degrees. Will recycle the source if rotated!
    public static Bitmap rotateBitmapIfNeeded(Bitmap source, int degrees) {

        // No rotation needed, fast terminate
        if(degrees == 0) return source;

        try {

            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // createBitmap may return source itself when nothing changes; here degrees is never 0.
            Bitmap result = Bitmap.createBitmap(
                    source, 0, 0,
                    source.getWidth(), source.getHeight(),
                    matrix, true);

            // Image was rotated, cleanup original and return result
            if (result != null) {
                // The caller must drop its reference to source once a new bitmap comes back.
                recycleBitmapIfNeeded(source);
                return result;
            }
        } catch(Exception ex) {
            Log.e(TAG, "Failed to create rotated bitmap: " + ex.getMessage());
        }
        return source;
    }


    // Saves a Bitmap object to disk in the given format.
    public static boolean saveBitmap(Bitmap bitmap, String filePath, Bitmap.CompressFormat format) {

        try {

            // Quality is ignored for lossless formats such as PNG.
            final int quality = 80;

            Log.d(TAG, "Caching image to " + filePath);
            File file = new File(filePath);
            if (!file.exists()) {
                if(!file.createNewFile()) {
                    Log.e(TAG, "Failed to create file: " + filePath);
                    return false;
                }
            }
            FileOutputStream out = new FileOutputStream(filePath);
            // If compress throws, the stream is not closed. The compress result is ignored, so
            // true can be returned for a failed encode.
            bitmap.compress(format, quality, out);
            out.close();
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to save image to " + filePath);
        }

        return false;
    }

}
