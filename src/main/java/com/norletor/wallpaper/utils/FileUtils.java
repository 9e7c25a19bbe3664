/*
 * Provides file helpers for the wallpaper code: stream copying, closing with a sync, copying files
 * and bundled assets to disk, guarded deletion, opening content or file URIs, and filters that
 * pick out picture files. The two copy routines share one pattern. They copy through copyFile,
 * close with closeQuietly, and delete the output when that close fails, so a target that could not
 * be flushed and synced is removed. The comparator orders files newest first.
 */
package com.norletor.wallpaper.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Slog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

public final class FileUtils {

    private static final String TAG = FileUtils.class.getName();

    /**
     * Matched case-insensitively by ImageFilter, so photo.JPG passes and photo.gif does not.
     */
    private static final String[] SUPPORTED_PICTURES = {
            ".jpg",
            ".png",
            ".jpeg"
    };

    public static final Comparator LAST_MODIFIED_COMPARATOR = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            // The arguments are swapped so a larger lastModified sorts first; a file modified at
            // 200 comes before one modified at 100.
            return Long.compare(f2.lastModified(), f1.lastModified());
        }
    };

    private FileUtils() {
    }

    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 4 KB chunks until read returns -1; neither stream is closed here, which is
        // left to the caller.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static boolean closeQuietly(OutputStream out) {
        if (out == null) return false;

        try {
            // Flushes, then fsyncs file streams so the data is on the device before close. Returns
            // true only if every step succeeds, and a null stream returns false.
            out.flush();
            if (out instanceof FileOutputStream) {
                // Make sure the data reaches the storage device
                ((FileOutputStream) out).getFD().sync();
            }
            out.close();
            return true;
        } catch (IOException e) {
            Slog.e(TAG, "Could not close OutputStream" + e);
            // After a failed flush, sync or close, a second close is attempted so the descriptor
            // can still be released; the result stays false.
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    /**
     * Closes {@link InputStream} ignoring exceptions.
     *
     * @param in stream to close
     */
    public static boolean closeQuietly(InputStream in) {
        if (in == null) return false;
        try {
            in.close();
            return true;
        } catch (IOException e) {
            Slog.e(TAG, "Could not close InputStream" + e);
            return false;
        }
    }


    public static File getDir(String path) {
        File dir = new File(path);
        // The result of mkdirs is ignored, so the returned File may not exist if creation failed.
        dir.mkdirs();
        return dir;
    }

    /**
     * Check if the file exists in the FS.
     */
    public static boolean checkIfFileExists(String path) {
        File file = new File(path);
        // Directories and missing paths both give false, because isFile is already false for them.
        if (file.isFile()) {
            return file.exists();
        }
        return false;
    }

    public static boolean copyFileFromTo(String fromPath, String toPath) {
        File target = null;
        InputStream in = null;
        FileOutputStream out = null;
        File source = new File(fromPath);
        // A missing source returns false before any target is opened.
        if (!source.exists()) {
            return false;
        }
        try {
            target = new File(toPath);

            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            FileUtils.copyFile(in, out);
        } catch (IOException e) {
            Slog.e(TAG, "Failed to copy! ", e);
            return false;
        } finally {
            FileUtils.closeQuietly(in);
            if (target != null) {
                // The target is made world-readable and writable whether or not the copy
                // succeeded, and it is deleted if the output stream could not be closed cleanly.
                target.setWritable(true, false);
                target.setReadable(true, false);
                if (!FileUtils.closeQuietly(out)) {
                    target.delete();
                }
            }
        }
        // Success also requires a non-empty target, so copying a zero-byte source reports false.
        return target.exists() && target.length() > 0;
    }

    /**
     * Copy all files from assets dir to a particular dir.
     */
    public static void copyFromAssets(Context cont, String assetDir, File to) {

        final AssetManager manager = cont.getAssets();
        String[] files = null;
        try {
            files = manager.list(assetDir);
        } catch (IOException e) {
            Slog.e(TAG, "Failed to get asset file list. ", e);
        }
        // A failed listing is logged and nothing is copied. Errors on single files are logged only
        // in debug builds, and the loop carries on with the next file.
        if (files == null) return;

        for (String filename : files) {
            InputStream in = null;
            FileOutputStream out = null;

            File outputFile = new File(to, filename);
            try {
                in = manager.open(assetDir + File.separator + filename);
                out = new FileOutputStream(outputFile);
                FileUtils.copyFile(in, out);
            } catch (IOException e) {
                if (CommonUtils.DEBUG) {
                    Slog.e(TAG, "Failed to copy " + filename + " from assets! ", e);
                }
            } finally {
                FileUtils.closeQuietly(in);
                // If opening the asset failed, out is still null, closeQuietly returns false, and
                // the delete finds no file. If the sync or close fails, the partial file is
                // removed.
                if (!FileUtils.closeQuietly(out)) {
                    outputFile.delete();
                }
            }
        }
    }

    /**
     * It does nothing if the file is missing or not writable, and the result of delete is ignored.
     */
    public static void deleteFile(String path) {
        File f = new File(path);
        if (f.exists() && f.canWrite()) {
            f.delete();
        }
    }

    public static InputStream openUriStream(Context context, Uri original) {

        final String scheme = original.getScheme();
        // Only content and file schemes are opened, and any other returns null. Open failures are
        // logged and also return null, so callers must check for null.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
            Slog.e(TAG, "The scheme is not supported: " + original);
            return null;
        }

        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(original);
        } catch (Exception e) {
            Slog.e(TAG, "Unable to open uri: " + original, e);
        }
        return is;
    }

    public static class ImageFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Empty files and directories are rejected before the extension check.
            if (pathname.isFile() && pathname.length() > 0) {
                for (String extension : SUPPORTED_PICTURES) {
                    if (pathname.getName().toLowerCase().endsWith(extension)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static class DirAndImageFilter extends ImageFilter {
        @Override
        public boolean accept(File pathname) {
            // Hidden entries are rejected, hidden directories included. Visible directories pass
            // without the size or extension checks, so callers can descend into them.
            if (!pathname.isHidden()) {
                return pathname.isDirectory() || super.accept(pathname);
            }
            return false;
        }
    }
}
