package com.norletor.wallpaper.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Slog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Simple Image utils class with commonly used functions.
 */
public final class ImageUtils {
    private static final String TAG = ImageUtils.class.getName();

    private ImageUtils() {
    }

    /**
     * Perform Gaussian blur on source Bitmap.
     *
     * @param context     Needed for renderScript.
     * @param sourceImage Source Bitmap.
     * @param newSize     Will be used as base new size of the source Bitmap.
     * @return New scaled and blurred Bitmap according to a newSize.
     */
    public static Bitmap gaussianBlur(Context context, Bitmap sourceImage, int newSize, int blurRadius) {
        int scaledWidth;
        int scaledHeight;

        int actualHeight = sourceImage.getHeight();
        int actualWidth = sourceImage.getWidth();

        // The longer side becomes newSize and the other keeps the aspect ratio. For 1000x2000 with
        // newSize 500, the ratio is 4 and the width is 250.
        if (actualHeight > actualWidth) {
            float imgRatio = actualHeight / (float) newSize;
            scaledWidth = (int) (actualWidth / imgRatio);
            scaledHeight = newSize;
        } else if (actualWidth > actualHeight) {
            float imgRatio = actualWidth / (float) newSize;
            scaledHeight = (int) (actualHeight / imgRatio);
            scaledWidth = newSize;
        } else {
            scaledHeight = newSize;
            scaledWidth = newSize;
        }

        Bitmap inputBitmap =
                Bitmap.createScaledBitmap(sourceImage, scaledWidth, scaledHeight, false);

        // The blur writes into a second bitmap of the same size and config, because input and
        // output allocations must be distinct.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        // renderScript
        RenderScript rs = RenderScript.create(context);

        Allocation allocationInput = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation allocationOutput = Allocation.createFromBitmap(rs, outputBitmap);

        ScriptIntrinsicBlur scriptIntrinsicBlur =
                ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // ScriptIntrinsicBlur accepts only radii in (0, 25].
        scriptIntrinsicBlur.setRadius(blurRadius);
        scriptIntrinsicBlur.setInput(allocationInput);
        scriptIntrinsicBlur.forEach(allocationOutput);
        scriptIntrinsicBlur.destroy();

        // The result lives in the allocation until it is copied back, so this must run before the
        // allocation is destroyed.
        allocationOutput.copyTo(outputBitmap);
        allocationOutput.destroy();
        allocationInput.destroy();

        rs.finish();
        rs.destroy();

        return outputBitmap;
    }

    /**
     * Takes bitmap and save it to the file.
     *
     * @param bitmap    Bitmap to save to file.
     * @param imageFile File object where bitmap will be saved.
     * @return Return true if file saves success, otherwise return false.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, File imageFile) {
        boolean result = true;
        try {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(imageFile);
                // Try to compress the bitmap
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (IOException e) {
                if (CommonUtils.DEBUG) {
                    Slog.e(TAG, "Could not save bitmap to file!" + e);
                }
                result = false;
            } finally {
                // Make sure the output is closed
                if (!FileUtils.closeQuietly(fos)) {
                    // The stream could not be closed, so drop the possibly incomplete file.
                    imageFile.delete();
                }
            }
        } catch (Exception e) {
            if (CommonUtils.DEBUG) {
                Slog.e(TAG, "Could not create file!" + e);
            }
            result = false;
        }
        return result;
    }

    private static Bitmap bitmapFactoryDecodeUri(Context context, Uri uri,
                                                 BitmapFactory.Options opts) {
        Bitmap b;
        InputStream is = null;
        try {
            is = FileUtils.openUriStream(context, uri);
            if (CommonUtils.DEBUG) Slog.d(TAG, "Open uri: '" + uri + "' stream: " + is);
            // A null stream returns null without decoding; options stay untouched.
            if (is == null) {
                return null;
            }
            b = BitmapFactory.decodeStream(is, null, opts);
        } finally {
            FileUtils.closeQuietly(is);
        }
        return b;
    }

    /**
     * @param context Uri resolver
     * @param uri     Picture from gallery
     * @return {@link Bitmap} of picture from gallery scaled down towards 1920x1080
     */
    public static Bitmap decodeUriAndScaleDown(Context context, Uri uri) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and returns no bitmap, so the stream
        // is opened again below for the real decode.
        opt.inJustDecodeBounds = true;
        bitmapFactoryDecodeUri(context, uri, opt);
        opt.inJustDecodeBounds = false;
        // A failed bounds pass leaves the sizes at -1, which gives a sample size of 1.
        opt.inSampleSize = calculateInSampleSize(opt, 1920, 1080);
        return bitmapFactoryDecodeUri(context, uri, opt);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = (int) Math.ceil((float) height / reqHeight);
            final int widthRatio = (int) Math.ceil((float) width / reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee a final image with both dimensions larger than or equal to the requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    public static boolean isOutOfBounds(String imagePath) {
        File wallpaperFile = new File(imagePath);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // Only the header is read. An unreadable file leaves both sizes at -1, so this returns
        // false.
        BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath(), opt);

        return opt.outHeight > 1080 || opt.outWidth > 1920;
    }
}
