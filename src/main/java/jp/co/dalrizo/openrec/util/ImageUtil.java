/*
 * Reads an image file's EXIF orientation and pixel bounds, then decodes it at a reduced sample
 * size. It scales and rotates the pixels with one Matrix and overwrites the file as PNG.
 */
package jp.co.dalrizo.openrec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * Turns the image upright by its EXIF orientation and scales it to at most maxSize pixels a
     * side, writing it back to the same path as PNG. An upright image within the size is left as
     * it is.
     */
    public static void convertRotateImage(String path, int maxSize) {
        int degrees = 0;
        try {
            // Only the three pure rotations are recognised. Mirrored or missing EXIF values leave
            // degrees at 0.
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
            }
        } catch (IOException e) {
            // Exif が読めなければ回転なし
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read, not the pixels. An undecodable file
        // leaves outWidth and outHeight non-positive, which the longSide check turns into an early
        // return.
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        if (longSide <= 0 || (degrees == 0 && longSide <= maxSize)) {
            return;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // inSampleSize doubles while the halved size still reaches maxSize. Example: with longSide
        // 4000 and maxSize 1000, 4000/2 ≥ 1000 gives 2, 4000/4 ≥ 1000 gives 4, and 4000/8 < 1000
        // stops there, so the decode is 1000 pixels.
        while (longSide / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return;
        }
        // The sampled decode can still exceed maxSize: with longSide 3000 and maxSize 1000, the
        // sample size is 2, giving 1500, so the scale is 1000/1500 ≈ 0.67. The scale is capped at
        // 1, so small images are never enlarged.
        float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                converted.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogUtils.LOGE("ImageUtil", e);
        }
    }
}
