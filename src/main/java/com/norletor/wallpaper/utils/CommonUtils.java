/*
 * Holds the constants and small helpers shared by the wallpaper code. These are the pictures
 * directory with its cache and default subfolders, the provider's content URIs, build-type and
 * device-model checks, and the choice of default wallpaper file. The default and blurred URIs are
 * both built from the one file name that getDefaultWallpaperFile picks, so they always name the
 * same file. The class has only static members and a private constructor.
 */
package com.norletor.wallpaper.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SMARTBuild;
import android.text.TextUtils;
import android.util.Slog;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.ModuleType;
import com.norletor.commonframework.SMARTPersistenceStorage;
import com.norletor.commonframework.iqpro.SMARTIQProManager;

import java.io.File;

public final class CommonUtils {

    private static final String TAG = CommonUtils.class.getName();
    /**
     * Debug logging is enabled only for userdebug builds.
     */
    public static final boolean DEBUG = "userdebug".equals(Build.TYPE);

    /**
     * Resolved once, when the class loads, from the public pictures directory; every other path in
     * this class is derived from it.
     */
    public static final String WALLPAPER_BASE_DIR = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES).getAbsolutePath();
    public static final String CACHE_DIR = WALLPAPER_BASE_DIR + "/cache";
    public static final String DEFAULT_DIR = WALLPAPER_BASE_DIR + "/default";

    private static final String AUTHORITY = "com.norletor.wallpaper.WallpaperProvider";
    /**
     * All provider URIs share this authority, and the provider and service match requests by exact
     * equality with these values; for example, appending "current" gives CURRENT_WALLPAPER_URI.
     */
    public static final Uri BASE_WALLPAPER_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri REMOVE_WALLPAPERS_URI = Uri.withAppendedPath(BASE_WALLPAPER_URI, "remove");
    public static final Uri GET_ALL_WALLPAPERS_URI = Uri.withAppendedPath(BASE_WALLPAPER_URI, "all");
    public static final Uri GET_ALL_USB_WALLPAPERS_URI = Uri.withAppendedPath(BASE_WALLPAPER_URI,
            "all_usb");
    public static final Uri CURRENT_WALLPAPER_URI = Uri.withAppendedPath(BASE_WALLPAPER_URI, "current");
    public static final Uri CURRENT_UPLOADED_WALLPAPER_URI = Uri.withAppendedPath(BASE_WALLPAPER_URI,
            "current_upload");
    public static final Uri SEND_TO_SCALER_WALLPAPER_URI = Uri.withAppendedPath(BASE_WALLPAPER_URI,
            "send_to_scaler");

    public static final String OBSOLETE_BLUE_WALLPAPER_URI =
            "file://" + DEFAULT_DIR + "/bluesplash.png";

    /**
     * Returns default wallpaper based on current enablement state
     *
     * @return name of proper wallpaper
     */
    private static String getDefaultWallpaperFile(Context context) {
        String fileName;
        // IQ Pro is checked before module type, so an IQ Pro unit in Education mode still gets
        // iqpro.jpg, and any module other than Education gets ent.jpg.
        if (isIqProEnabled(context)) {
            fileName = "iqpro.jpg";
        } else if (SMARTPersistenceStorage.getModuleType(context) == ModuleType.Education) {
            fileName = "edu.jpg";
        } else {
            fileName = "ent.jpg";
        }
        return fileName;
    }

    private CommonUtils() {
    }

    public static boolean isUserStorageMounted() {
        final String state = Environment.getExternalStorageState();
        final boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);
        if (DEBUG) {
            Slog.d(TAG, "isUserStorageMounted " + isMounted);
        }
        return isMounted;
    }

    public static String getDefaultWallpaperUri(Context con) {
        return "file://" + DEFAULT_DIR + File.separator + getDefaultWallpaperFile(con);
    }

    public static String getDefaultWallpaperBlurredUri(Context con) {
        // Uses the same file name as the default URI, but under the cache folder instead of the
        // default folder.
        return "file://" + CACHE_DIR + File.separator + getDefaultWallpaperFile(con);
    }

    public static void notifyWallpaperCopied(Context context, String uri) {
        // The copied URI travels as a string extra to every receiver registered for this action.
        context.sendBroadcast(new Intent("com.norletor.wallpaper.USB_WALLPAPER_COPIED")
                .putExtra("EXTRA_URI_WALLPAPER_COPIED", uri));
    }

    /*
     * Check if current device is an AM unit
     */
    public static boolean isAMUnit() {
        return SMARTBuild.MODEL.isAMx();
    }

    /*
     * Check if current device is a scaler board
     */
    public static boolean isScalerBoard() {
        return SMARTBuild.MODEL.isScalerBoard();
    }

    public static boolean isAm30() {
        return SMARTBuild.MODEL == ModelType.AM30;
    }

    public static boolean isBSQ() {
        return SMARTBuild.MODEL == ModelType.BSQ;
    }

    public static boolean fileInWallpaperDir(String path) {
        // A plain prefix test on the unresolved path, unlike the canonical check that
        // WallpaperService applies before deleting.
        return !TextUtils.isEmpty(path) && path.startsWith(WALLPAPER_BASE_DIR);
    }

    public static boolean isIqProEnabled(Context context) {
        // A new SMARTIQProManager is constructed on each call, and nothing is cached between
        // calls.
        return new SMARTIQProManager(context).checkIQProLauncherEnabled();
    }
}
