/*
 * Shrinks image files to fit given bounds, turns them upright using their EXIF orientation and
 * rewrites them in place as JPEG, and also turns drawables into bitmaps. compressImage reads the
 * rotation, decodes in two passes (bounds only, then with a power-of-two sample size from
 * calculateInSampleSize), scales the result to fit, rotates it and overwrites the file.
 * decodeSampledBitmap uses the same two-pass decode but only returns the bitmap.
 */
package com.raltetec.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {

    /**
     * Reads the size that a bounds-only decode left in options. It keeps doubling the factor while
     * half the image, divided by the factor, still reaches both requested sizes, so the decoded
     * bitmap never drops below them. Example: 4000x3000 with 1000x1000 requested gives halves
     * 2000x1500. Factor 1 passes, factor 2 gives 1000x750 and fails, so 2 is returned and the
     * decode is 2000x1500. An image within both bounds keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Maps the file's EXIF orientation to the degrees the image must be turned to appear upright
     * (0, 90, 180 or 270); an unreadable file gives 0.
     */
    private static int getExifRotation(String imgPath) {
        ExifInterface ei;
        try {
            ei = new ExifInterface(imgPath);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        // EXIF orientation values: 1 normal, 3 rotated 180, 6 rotated 90, 8 rotated 270
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            // default shares the normal case, so any other value, including the mirrored
            // orientations, yields 0 and no rotation.
            default:
            case ExifInterface.ORIENTATION_NORMAL:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
    }

    /**
     * Returns a new bitmap drawn through a rotation matrix; createBitmap sizes it to the rotated
     * bounds, so 90 degrees swaps width and height, and filtering smooths the resampled pixels.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Convert a drawable into bitmap.
     *
     * @param drawable A drawable.
     * @return A bitmap from that drawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        final Bitmap bitmap;

        // Drawables with no intrinsic size, such as plain colours, are drawn into a 1x1 bitmap;
        // the drawable keeps the bounds set below after the call.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the first decode returns no pixels but fills outWidth and
        // outHeight for the sample-size step; the second decode returns null if the file can't be
        // decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.toString(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.toString(), options);
    }

    public static void compressImage(File file, int maxWidth, int maxHeight) {
        // A quarter turn swaps width and height, so the pixels before rotation are fitted within
        // the swapped bounds.
        int rot = getExifRotation(file.getAbsolutePath());
        if (rot == 90 || rot == 270) {
            int bound = maxWidth;
            maxWidth = maxHeight;
            maxHeight = bound;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        // A file that can't be decoded is left untouched.
        if (bm == null) return;

        // Resize
        int finalWidth = bm.getWidth();
        int finalHeight = bm.getHeight();
        // Example: a 4000x3000 file tagged 90 degrees with bounds 1000x800 gets bounds 800x1000,
        // is sampled by 2 to 2000x1500, is scaled here to 800x600, and after rotation is 600x800.
        // A zero or negative bound skips this step but still rotates and re-encodes.
        if (maxWidth > 0 && maxHeight > 0) {
            if (finalWidth > maxWidth) {
                finalHeight = (int) ((float) maxWidth / finalWidth * finalHeight);
                finalWidth = maxWidth;
            }
            // This second check rescales both sides again, so the result fits both bounds with the
            // aspect ratio kept up to integer truncation.
            if (finalHeight > maxHeight) {
                float ratio = maxHeight / (float) finalHeight;
                finalHeight = (int) (finalHeight * ratio);
                finalWidth = (int) (ratio * finalWidth);
            }
        }

        // createScaledBitmap can return the same object when the size is unchanged, so the decoded
        // bitmap is recycled only when a new one was made.
        Bitmap scaled = Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, false);
        if (scaled != bm) {
            bm.recycle();
        }
        bm = scaled;

        // Rotate
        if (rot != 0) {
            bm = rotateBitmap(bm, rot);
        }

        // Write back
        final FileOutputStream fOut;
        try {
            // Opening the stream truncates the file, which then receives the JPEG at quality 80
            // whatever its former format was.
            fOut = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
            fOut.close();
            bm.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
