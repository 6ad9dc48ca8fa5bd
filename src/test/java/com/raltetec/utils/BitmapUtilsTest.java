/*
 * Checks that compressing a new photo applies its EXIF rotation before scaling it into the given
 * bounds. The test writes a wide JPEG tagged as rotated 90 degrees, compresses it in place, and
 * reads back only the new dimensions. Native graphics mode makes the JPEG encoding and decoding
 * real.
 */
package com.raltetec.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A new photo of an entity is kept upright within the editor's bounds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    @Test
    public void aPhotoTakenSidewaysIsFittedUpright() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The tag is set after the image is written, so the pixels stay 3000 x 1000 and only the
        // metadata says to turn them.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // as the entity editor keeps a new photo: within 2048 x 1024
        BitmapUtils.compressImage(photo, 2048, 1024);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // inJustDecodeBounds makes decodeFile fill in only outWidth and outHeight, without loading
        // pixels.
        BitmapFactory.decodeFile(photo.getPath(), size);
        assertEquals(341, size.outWidth);
        // Upright, the photo is 1000 x 3000. The limiting scale is 1024 / 3000, about 0.3413,
        // giving 1000 x 0.3413 = 341 by 1024. Scaling by 2048 / 1000 would exceed the height.
        assertEquals(1024, size.outHeight);
    }
}
