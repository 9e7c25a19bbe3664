/*
 * Runs wallpaper changes off the caller's thread. The static helpers pack each request into an
 * intent with an action and extras, and onHandleIntent processes those intents one at a time on
 * the IntentService worker. Each request builds a fresh WallpaperManager and performs its action:
 * saving a new wallpaper, deleting files under the pictures directory, or nothing for a plain
 * send. Set and delete requests then notify observers of the current wallpaper URI. Any request
 * that reaches the end then copies the wallpaper for the scaler and notifies the
 * uploaded-wallpaper URI, unless sync was turned off.
 */
package com.norletor.wallpaper.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.wallpaper.provider.WallpaperManager;
import com.norletor.wallpaper.utils.CommonUtils;
import com.norletor.wallpaper.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public final class WallpaperService extends IntentService {

    private static final String ACTION_SET_WALLPAPER = "ACTION_SET_WALLPAPER";

    private static final String EXTRA_WALLPAPER_URI = "EXTRA_WALLPAPER_URI";

    private static final String EXTRA_IS_SYNC_TO_SCALER = "EXTRA_IS_SYNC_TO_SCALER";

    private static final String ACTION_SEND_WALLPAPER = "ACTION_SEND_WALLPAPER";

    private static final String ACTION_REMOVE_WALLPAPERS = "ACTION_REMOVE_WALLPAPERS";

    private static final String EXTRA_WALLPAPERS_TO_DELETE = "EXTRA_WALLPAPERS_TO_DELETE";

    private static final String TAG = WallpaperService.class.getSimpleName();

    public WallpaperService() {
        super(TAG);
    }

    /**
     * Both paths are resolved canonically, so ".." segments and symlinks are followed before the
     * comparison. Appending the separator stops a sibling such as base2/x.jpg from matching base.
     * Empty paths and resolution errors count as outside the directory.
     */
    private static boolean isInWallpaperDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            String base = new File(CommonUtils.WALLPAPER_BASE_DIR).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void startDeleting(Context context, ContentValues files) {
        Intent intent = new Intent(context, WallpaperService.class);
        intent.setAction(ACTION_REMOVE_WALLPAPERS);
        intent.putExtra(EXTRA_WALLPAPERS_TO_DELETE, files);
        context.startService(intent);
    }

    public static void setWallpaper(Context context, String wallpaperUri, Boolean syncOnScaler) {
        Intent intent = new Intent(context, WallpaperService.class);
        intent.setAction(ACTION_SET_WALLPAPER);
        intent.putExtra(EXTRA_WALLPAPER_URI, wallpaperUri);
        // The extra is written only when a value is given, so a null leaves onHandleIntent to use
        // its default of true.
        if (syncOnScaler != null) {
            intent.putExtra(EXTRA_IS_SYNC_TO_SCALER, syncOnScaler);
        }
        context.startService(intent);
    }

    /**
     * Starts sending the current wallpaper to the scaler board.
     */
    public static void sendWallpaper(Context context) {
        Intent intent = new Intent(context, WallpaperService.class);
        intent.setAction(ACTION_SEND_WALLPAPER);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        WallpaperManager manager = new WallpaperManager(context);

        String action = intent.getAction();
        if (ACTION_SET_WALLPAPER.equals(action)) {
            String wallpaperUri = intent.getStringExtra(EXTRA_WALLPAPER_URI);
            if (CommonUtils.DEBUG) {
                Log.d(TAG, "Set wallpaper: " + wallpaperUri);
            }

            // An empty URI ends the request here, before saving, notifying or syncing to the
            // scaler.
            if (TextUtils.isEmpty(wallpaperUri)) {
                return;
            }

            // Set wallpaper
            manager.saveNewWallpaper(wallpaperUri);

            // Notify system about wallpaper change
            context.getContentResolver().notifyChange(CommonUtils.CURRENT_WALLPAPER_URI, null);
        } else if (ACTION_REMOVE_WALLPAPERS.equals(action)) {
            // Only String values are used; each is parsed as a URI and reduced to its path, and
            // values of any other type are skipped without a log.
            ContentValues files = intent.getParcelableExtra(EXTRA_WALLPAPERS_TO_DELETE);

            if (files == null || files.size() == 0) {
                return;
            }

            // Delete files
            for (Map.Entry<String, Object> entry : files.valueSet()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    String uri = (String) value;

                    String path = Uri.parse(uri).getPath();
                    // Deletion is limited to files whose canonical path lies under the wallpaper
                    // base directory; anything else is logged and skipped.
                    if (!isInWallpaperDir(path)) {
                        Log.w(TAG, "Skipping file outside wallpaper dir: " + uri);
                        continue;
                    }

                    if (CommonUtils.DEBUG) {
                        Log.d(TAG, "Deleting wallpaper file: " + uri);
                    }
                    FileUtils.deleteFile(path);
                }
            }

            // Start proper wallpaper
            manager.getCurrentWallpaper().close();
            context.getContentResolver().notifyChange(CommonUtils.CURRENT_WALLPAPER_URI, null);
        } else if (ACTION_SEND_WALLPAPER.equals(action)) {
            // Only the scaler sync below is needed
        }

        // Defaults to true, so send requests, and set requests made without the extra, always
        // sync; only an explicit false skips this step.
        boolean sync = intent.getBooleanExtra(EXTRA_IS_SYNC_TO_SCALER, true);

        if (CommonUtils.DEBUG) {
            Log.d(TAG, "Wallpaper scaler sync enabled: " + sync);
        }

        // Finally send wallpaper to scaler board as well
        if (sync && manager.copyWallpaperToMisc()) {
            context.getContentResolver().notifyChange(
                    CommonUtils.isAm30() ? CommonUtils.CURRENT_UPLOADED_WALLPAPER_URI
                            : SMARTUserHandle.appendUriUserId(
                                    CommonUtils.CURRENT_UPLOADED_WALLPAPER_URI, 0),
                    null);
        }
    }
}
