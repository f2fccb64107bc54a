/*
 * Decodes images with a power-of-two sample size so that large photos fit in memory. It also
 * rewrites a JPEG so that it stands upright and fits a bound, and it finds the file path behind a
 * gallery Uri. Both public decoders go through decode, which reads the image bounds before it
 * decodes any pixels.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnenix.util.CCLogger;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapTransformer {
    /**
     * This is the bound that getSizedBitmap uses. decode keeps each side below twice this value.
     */
    private static final int MAX_SIZE = 2048;

    /**
     * The image at the path, decoded at under twice MAX_SIZE a side; null when it cannot be read.
     */
    public static Bitmap getSizedBitmap(String path) {
        return decode(path, MAX_SIZE, MAX_SIZE);
    }

    /**
     * Rewrites the JPEG at the path upright, as its EXIF orientation tells, and fitted within
     * maxWidth x maxHeight; an upright image that fits is left as it is.
     */
    public static void normalizeImageRotation(String path, int maxWidth, int maxHeight) {
        int degrees;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
            }
        } catch (IOException e) {
            CCLogger.warn("BitmapTransformer", "normalizeImageRotation", e.toString());
            // When the EXIF data cannot be read, the file is left untouched.
            return;
        }
        // Decoding at under twice the larger bound saves memory while leaving enough pixels for
        // the exact scale below.
        Bitmap bitmap = decode(path, Math.max(maxWidth, maxHeight), Math.max(maxWidth, maxHeight));
        if (bitmap == null) {
            return;
        }
        // A turn of 90 or 270 degrees swaps the sides, so the fit is checked on the upright size.
        int width = degrees % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
        int height = degrees % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
        // The scale is capped at 1, so an image is never enlarged. For example, a 2000x1500 bitmap
        // turned 90 degrees is 1500x2000 upright; with bounds of 1024x768 the scale is min(0.683,
        // 0.384) = 0.384, giving 576x768.
        float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        // Nothing to rotate and nothing to shrink means the file is left as it is.
        if (degrees == 0 && scale == 1f) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        matrix.postScale(scale, scale);
        // The last argument turns on filtering, which smooths the pixels when they are scaled.
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The output replaces the original file. It is written fresh, without the EXIF
            // orientation tag, so it is not turned again.
            upright.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            CCLogger.error("BitmapTransformer", "normalizeImageRotation", path, e);
        }
    }

    /**
     * The file path of a gallery image: the media store's path of a content Uri, else the Uri's
     * own path.
     */
    public static String getPathForGalleryImage(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            // This reads the DATA column of the media store for the file's path. When there is no
            // row, the code falls back to the Uri's path.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
        }
        return uri.getPath();
    }

    private static Bitmap decode(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The sample size doubles while half the sampled size still reaches the bound. For a
        // 5000x3000 image and a bound of 2048, size 1 gives 2500, which reaches 2048, so the size
        // becomes 2. Size 2 gives 1250 and 750, so it stops there, and the image is decoded at
        // 2500x1500.
        while (options.outWidth / (2 * options.inSampleSize) >= maxWidth || options.outHeight / (2 * options.inSampleSize) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // When the file cannot be read, this second decode returns null.
        return BitmapFactory.decodeFile(path, options);
    }
}
