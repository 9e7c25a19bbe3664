/*
 * Keeps the chosen wallpaper as a pair of URIs, an original and a blurred copy in the cache
 * directory, in the "WallpaperPreference" file under keys picked by WallpaperDataStore.
 * saveNewWallpaper brings an image into the wallpaper directory when needed, blurs it, and stores
 * both URIs only when both files exist, otherwise falling back to the default. Readers get
 * MatrixCursors of (key, img_uri) rows. getCurrentWallpaper re-checks the stored files and resets
 * to the default when they are gone. Bundled asset sets are copied into the wallpaper and default
 * directories and blurred ahead of time, and USB volumes are scanned for images.
 */
package com.norletor.wallpaper.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Slog;

import com.norletor.commonframework.ModuleType;
import com.norletor.commonframework.SMARTPersistenceStorage;
import com.norletor.commonframework.SMARTUsbStorage;
import com.norletor.wallpaper.utils.CommonUtils;
import com.norletor.wallpaper.utils.FileUtils;
import com.norletor.wallpaper.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class WallpaperManager {
    private static final String TAG = WallpaperManager.class.getName();

    /**
     * Each row is a key such as "original" or "blurred" paired with a URI string.
     */
    private static final String[] COLUMNS_NAME = {"key",
            "img_uri"};

    private final SharedPreferences preferences;
    private final WallpaperDataStore wallpaperStore;
    /**
     * Reused across listings: the image filter for flat listings, the directory-and-image filter
     * so recursion can descend into subfolders.
     */
    private FileUtils.ImageFilter imageFilter = new FileUtils.ImageFilter();
    private FileUtils.DirAndImageFilter dirAndImageFilter = new FileUtils.DirAndImageFilter();

    private Context context;

    /**
     * The obsolete blue entry is cleared before any read, so later lookups fall back to the
     * defaults.
     */
    public WallpaperManager(Context context) {
        this.context = context;

        this.preferences = context.getSharedPreferences(
                "WallpaperPreference", Context.MODE_PRIVATE);
        this.wallpaperStore = new WallpaperDataStore(context);

        removeOutdatedBlueWallpaperFrom(this.preferences);
    }

    public void saveNewWallpaper(String newWallpaper) {
        Uri newWallpaperUri = Uri.parse(newWallpaper);
        final String fileName = newWallpaperUri.getPath();

        // check if the wallpaper is already in the wallpaper directory
        final boolean inWallpaperDir = CommonUtils.fileInWallpaperDir(fileName);
        // Files already in the wallpaper directory are reused as they are unless ImageUtils
        // reports them out of bounds; everything else is decoded, scaled down and copied, and
        // newWallpaper then names the copy.
        if (!inWallpaperDir || ImageUtils.isOutOfBounds(fileName)) {
            newWallpaper = copyToWallpaperDir(newWallpaperUri);
        }
        // blurAndSaveImage returns the cache-directory URI whether or not saving worked, so the
        // existence checks below are what detect a failure.
        final String newBlurredWallpaper = blurAndSaveImage(Uri.parse(newWallpaper));

        if (checkIfWallpaperExists(newWallpaper) && checkIfWallpaperExists(newBlurredWallpaper)) {
            saveWallpaperToPref(wallpaperStore.originalPrefKey, newWallpaper);
            saveWallpaperToPref(wallpaperStore.blurredPrefKey, newBlurredWallpaper);
        } else {
            if (CommonUtils.DEBUG)
                Slog.d(TAG, "saveNewWallpaper(): Could  not use " + newWallpaper + " use default!");
            // On failure the default wallpaper replaces the choice, not the requested image.
            setDefaultWallpaper(wallpaperStore.defaultWallpaper);
        }
    }

    /**
     * Returns true only the first time it is called against this preference file, because it flips
     * the flag as a side effect; callers must keep the result of a single call. apply updates the
     * in-memory value at once and writes to disk later.
     */
    boolean isFirstLaunch() {
        boolean result = preferences.getBoolean("isFirstLaunch", true);
        if (result) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isFirstLaunch", false);
            editor.apply();
        }
        if (CommonUtils.DEBUG) {
            Slog.d(TAG, "isFirstLaunch(): Is wallpaper launched at first time? " + result);
        }

        return result;
    }

    /**
     * Returns two rows, original then blurred. AM units and scaler boards read the stored pair;
     * other boards get the fixed cache file that copyWallpaperToMisc writes.
     */
    public Cursor getCurrentWallpaper() {

        final MatrixCursor cursor = new MatrixCursor(COLUMNS_NAME);

        if (CommonUtils.isAMUnit() || CommonUtils.isScalerBoard()) {
            String originalWallpaperUri = preferences
                    .getString(wallpaperStore.originalPrefKey, wallpaperStore.defaultWallpaper);
            String blurredWallpaperUri = preferences.getString(wallpaperStore.blurredPrefKey,
                    wallpaperStore.defaultBlurredWallpaper);

            // Missing files count as lost only while user storage is mounted, so an unmounted
            // volume does not reset the choice. After a reset the rows carry the default.
            if (CommonUtils.isUserStorageMounted()
                    && (!checkIfWallpaperExists(originalWallpaperUri) || !checkIfWallpaperExists(blurredWallpaperUri))) {
                setDefaultWallpaper(wallpaperStore.defaultWallpaper);
                // Re-read because setDefaultWallpaper has just rewritten both keys; apply makes
                // the new values visible here immediately.
                originalWallpaperUri = preferences.getString(wallpaperStore.originalPrefKey,
                        wallpaperStore.defaultWallpaper);
                blurredWallpaperUri = preferences.getString(wallpaperStore.blurredPrefKey,
                        wallpaperStore.defaultBlurredWallpaper);
            }

            cursor.addRow(new String[]{"original", originalWallpaperUri});
            cursor.addRow(new String[]{"blurred", blurredWallpaperUri});

            if (CommonUtils.DEBUG) {
                Slog.d(TAG, "getCurrentWallpaper(): Returning original wallpaper: "
                        + originalWallpaperUri
                        + ", blurred wallpaper: "
                        + blurredWallpaperUri
                        + " for AM unit");
            }
        } else {
            cursor.addRow(new String[]{"original",
                    "/data/cache/wallpaper.jpg"});
            cursor.addRow(new String[]{"blurred",
                    "/data/cache/wallpaper.jpg"});

            if (CommonUtils.DEBUG) {
                Slog.d(TAG, "getCurrentWallpaper(): Returning original/blurred wallpaper for BSQ: "
                        + "/data/cache/wallpaper.jpg");
            }
        }

        return cursor;
    }

    /**
     * Reports the defaults resolved at construction without touching or checking any file.
     */
    public Cursor getDefaultWallpaper() {
        MatrixCursor cursor = new MatrixCursor(COLUMNS_NAME);
        cursor.addRow(new String[]{"original",
                wallpaperStore.defaultWallpaper});
        cursor.addRow(new String[]{"blurred",
                wallpaperStore.defaultBlurredWallpaper});
        return cursor;
    }

    /**
     * Lists only the top level of the wallpaper directory, as original rows with no blurred
     * partners.
     */
    Cursor getAllWallpapers() {
        File fileDir = new File(CommonUtils.WALLPAPER_BASE_DIR);
        MatrixCursor cursor = new MatrixCursor(COLUMNS_NAME);
        appendCursorRowsWithWallpapers(fileDir, cursor, false);
        return cursor;
    }

    /**
     * Each volume for which SMARTUsbStorage returns a directory is walked recursively, and its
     * rows are appended after those of earlier volumes; a missing StorageManager gives an empty
     * cursor.
     */
    Cursor getAllUsbWallpapers() {
        MatrixCursor cursor = new MatrixCursor(COLUMNS_NAME);
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm != null) {
            List<StorageVolume> volumes = sm.getStorageVolumes();
            for (StorageVolume volume : volumes) {
                File fileDir = SMARTUsbStorage.getUsbStorageDir(volume);
                if (fileDir != null) {
                    appendCursorRowsWithWallpapers(fileDir, cursor, true);
                    Slog.d(TAG, "Found USB storage in " + fileDir);
                }
            }
        }
        return cursor;

    }

    /**
     * Re-copies the "default" assets first so the default file exists before it is blurred. The
     * blurred URI is built afresh from the file name of wallpaperUri rather than taken from
     * defaultBlurredWallpaper.
     */
    void setDefaultWallpaper(String wallpaperUri) {
        FileUtils.copyFromAssets(context, "default",
                FileUtils.getDir(CommonUtils.DEFAULT_DIR));
        String blurredWallpaper = blurAndSaveImage(Uri.parse(wallpaperUri));
        saveWallpaperToPref(wallpaperStore.originalPrefKey, wallpaperUri);
        saveWallpaperToPref(wallpaperStore.blurredPrefKey, blurredWallpaper);
    }

    void copyDefaultWallpapers() {
        ModuleType moduleType = SMARTPersistenceStorage.getModuleType(context);
        // Enterprise modules get the "business" set; any other module type, Education included,
        // gets "educational".
        switch (moduleType) {
            case Enterprise:
                FileUtils.copyFromAssets(context,
                        "business",
                        FileUtils.getDir(CommonUtils.WALLPAPER_BASE_DIR));
                break;
            case Education:
            default:
                FileUtils.copyFromAssets(context,
                        "educational",
                        FileUtils.getDir(CommonUtils.WALLPAPER_BASE_DIR));
                break;
        }
        FileUtils.copyFromAssets(context,
                "wallpapers",
                FileUtils.getDir(CommonUtils.WALLPAPER_BASE_DIR));

        FileUtils.copyFromAssets(context,
                "default",
                FileUtils.getDir(CommonUtils.DEFAULT_DIR));

        // Blurring comes last so it sees every file copied above.
        blurAllWallpapers();
    }

    /**
     * Gives each top-level image a blurred copy of the same name in the cache directory, using the
     * same blur arguments as createBlurredBitmapFromUri. Existing outputs are skipped, so a rerun
     * only processes new files.
     */
    private void blurAllWallpapers() {
        //blur all wallpapers
        File[] files = FileUtils.getDir(CommonUtils.WALLPAPER_BASE_DIR).listFiles(imageFilter);
        if (files == null) return;
        for (File file : files) {
            File outFile = new File(FileUtils.getDir(CommonUtils.CACHE_DIR)
                    + File.separator + file.getName());
            if (!outFile.exists()) {
                Bitmap bitmap = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    bitmap = ImageUtils.gaussianBlur(context, bitmap,
                            640, 5);
                    if (ImageUtils.saveBitmapToFile(bitmap, outFile)) {
                        if (CommonUtils.DEBUG) {
                            Slog.d(TAG, "blurAllWallpapers(): Wallpaper "
                                    + file.getPath()
                                    + " has been blurred and saved to cache dir.");
                        }
                    } else {
                        if (CommonUtils.DEBUG) {
                            Slog.d(TAG,
                                    "blurAllWallpapers(): Wallpaper "
                                            + file.getPath()
                                            + " could not be saved!");
                        }
                    }
                } finally {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            } else {
                if (CommonUtils.DEBUG) {
                    Slog.d(TAG, "blurAllWallpapers(): Wallpaper already exists. Skipping.");
                }
            }
        }
    }

    /* Copy original wallpaper to /data/cache
    */
    public boolean copyWallpaperToMisc() {
        String defaultWallpaperUri = CommonUtils
                .getDefaultWallpaperUri(context);
        String wallpaperUri = preferences.getString(wallpaperStore.originalPrefKey,
                defaultWallpaperUri);
        wallpaperUri = Uri.parse(wallpaperUri).getPath();
        return FileUtils.copyFileFromTo(wallpaperUri, "/data/cache/wallpaper.jpg");
    }

    private void appendCursorRowsWithWallpapers(File fileDir, MatrixCursor cursor, boolean findFilesRecursively) {
        // A non-directory or a null cursor adds nothing.
        if (fileDir.isDirectory() && cursor != null) {

            if (findFilesRecursively) {
                appendCursorRecursively(fileDir, cursor);
            } else {
                appendCursor(fileDir, cursor);
            }
        }
    }

    private void appendCursor(File fileDir, MatrixCursor cursor) {
        File[] files = fileDir.listFiles(imageFilter);
        if (files != null && files.length != 0) {
            Arrays.sort(files, FileUtils.LAST_MODIFIED_COMPARATOR);
            for (File path : files) {
                cursor.addRow(new String[]{"original", "file://" + path.toString()});
            }
        }
    }

    private void appendCursorRecursively(File fileDir, MatrixCursor cursor) {
        File[] files = fileDir.listFiles(dirAndImageFilter);
        if (files == null || files.length == 0) return;
        // Sorting happens per level, so a subdirectory's images are inserted where that directory
        // sorts among its siblings; depth is not limited.
        Arrays.sort(files, FileUtils.LAST_MODIFIED_COMPARATOR);
        for (File f : files) {
            if (f.isDirectory()) { appendCursorRecursively(f, cursor); }
            else { cursor.addRow(new String[]{"original", "file://" + f.toString()}); }
        }
    }

    /**
     * Also used by ScalerWallpaperManager for the "source" key; apply makes the value readable at
     * once and persists it in the background.
     */
    void saveWallpaperToPref(String key, String imageUri) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, imageUri);
        editor.apply();

        if (CommonUtils.DEBUG) {
            Slog.d(TAG, "saveWallpaperToPref(): Wallpapers settings has been updated with key:" + key + " & value: " + imageUri);
        }
    }

    private String copyToWallpaperDir(Uri wallpaperUri) {
        String outputFileName = FileUtils.getDir(CommonUtils.WALLPAPER_BASE_DIR) + File.separator
                + fileNameOf(wallpaperUri);
        File outputFile = new File(outputFileName);

        Bitmap bitmap = null;
        try {
            bitmap = ImageUtils.decodeUriAndScaleDown(context, wallpaperUri);
            if (ImageUtils.saveBitmapToFile(bitmap, outputFile)) {
                final String newUri = "file://" + outputFileName;
                CommonUtils.notifyWallpaperCopied(context, newUri);
                return newUri;
            }
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        return outputFileName;
    }

    /**
     * File.getName keeps only the final name: a decoded segment "a/b.jpg" becomes "b.jpg", so
     * output lands directly in the target directory.
     */
    private static String fileNameOf(Uri uri) {
        String segment = uri.getLastPathSegment();
        return segment == null ? null : new File(segment).getName();
    }

    /**
     * The output path depends only on the source file name, so two sources with the same name
     * share one blurred file. The same URI is returned on success and failure, and an IOException
     * is logged only in debug builds.
     */
    private String blurAndSaveImage(Uri wallpaperUri) {
        File outFile = new File(FileUtils.getDir(CommonUtils.CACHE_DIR) + File.separator
                + fileNameOf(wallpaperUri));
        Bitmap bitmap = null;
        try {
            bitmap = createBlurredBitmapFromUri(wallpaperUri);

            if (ImageUtils.saveBitmapToFile(bitmap, outFile)) {
                if (CommonUtils.DEBUG) {
                    Slog.d(TAG, "Original image: " + outFile.getPath()
                            + " has been blurred and saved successfully");
                }
                return "file://" + outFile.getAbsolutePath();
            }
        } catch (IOException e) {
            if (CommonUtils.DEBUG) {
                Slog.d(TAG, "Could not open file!" + e);
            }
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return "file://" + outFile.getAbsolutePath();
    }

    private Bitmap createBlurredBitmapFromUri(Uri wallpaperUri) throws IOException {
        // Loads the full image through the content resolver; a failure to open it surfaces as
        // IOException.
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), wallpaperUri);
        return ImageUtils.gaussianBlur(context, bitmap,
                640, 5);
    }

    private boolean checkIfWallpaperExists(String imageUri) {
        return FileUtils.checkIfFileExists(Uri.parse(imageUri).getPath());
    }

    private void removeOutdatedBlueWallpaperFrom(SharedPreferences preferences) {
        // Checks only the plain "original" key, not the launcher_ keys, and removes both plain
        // keys; commit writes synchronously, so the removal is on disk before the constructor
        // returns.
        if (CommonUtils.OBSOLETE_BLUE_WALLPAPER_URI
                .equals(preferences.getString("original", null))) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("original");
            editor.remove("blurred");
            editor.commit();
        }
    }
}
