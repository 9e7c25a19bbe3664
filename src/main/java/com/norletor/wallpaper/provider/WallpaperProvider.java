/*
 * Exposes wallpaper data as a content provider built on the shared settings provider base. Each
 * query and update is first offered to the base class, and only when it returns nothing does this
 * class match the URI against the wallpaper URIs in CommonUtils. Reads are answered directly by a
 * WallpaperManager. Changes such as setting the current wallpaper, removing files or pushing to
 * the scaler are queued to WallpaperService as intents. onCreate must run before query or update,
 * since it builds the manager and persistence settings those methods use.
 */
package com.norletor.wallpaper.provider;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Slog;

import com.norletor.commonframework.SMARTPersistenceSettings;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.providers.BaseSMARTSettingProvider;
import com.norletor.wallpaper.R;
import com.norletor.wallpaper.service.WallpaperService;
import com.norletor.wallpaper.utils.CommonUtils;

public class WallpaperProvider extends BaseSMARTSettingProvider {

    private static final String TAG = WallpaperProvider.class.getName();
    /**
     * Built in onCreate and read by every query; on first launch it also seeds the default
     * wallpapers before anything else uses it.
     */
    private WallpaperManager manager;
    /**
     * Created only on BSQ or scaler-board models and null everywhere else; query and update check
     * for null before handing it any unmatched URI.
     */
    private ScalerWallpaperManager scalerWallpaperManager;
    /**
     * Read on every query and by isDisabledSection to choose between the full wallpaper view and
     * the default-only view.
     */
    private SMARTPersistenceSettings mPersistenceSettings;

    public WallpaperProvider() {
        super(R.string.wallpaper_title);
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        setProviderLockdownBehavior(LockdownBehavior.UsersOnly);

        if (CommonUtils.DEBUG) {
            Slog.d(TAG, "onCreate()");
        }
        setIconResource(R.drawable.ic_wallpaper);
        manager = new WallpaperManager(getContext());

        // On first launch only: copy the bundled defaults, select the one matching the current
        // mode as the wallpaper, then ask the media scanner to index the pictures directory so the
        // copied files appear in media queries.
        if (manager.isFirstLaunch()) {
            manager.copyDefaultWallpapers();
            manager.setDefaultWallpaper(CommonUtils.getDefaultWallpaperUri(getContext()));

            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.parse("file://" + CommonUtils.WALLPAPER_BASE_DIR));
            getContext().sendBroadcast(scanIntent);
        }

        if (CommonUtils.isBSQ() || CommonUtils.isScalerBoard()) {
            scalerWallpaperManager = new ScalerWallpaperManager(getContext(), manager);
        }

        mPersistenceSettings = new SMARTPersistenceSettings(getContext());
        return true;
    }

    @Override
    protected boolean isDisabledSection() {
        // The section counts as disabled whenever IQ is off, which is the same condition under
        // which query falls back to the default wallpaper alone.
        return !mPersistenceSettings.isIqEnabled();
    }

    @Override
    public Object getFieldValue(String key) {
        // The provider has no key/value fields of its own, so every key reads as null and every
        // write is refused; all data moves through query and update.
        return null;
    }

    @Override
    public boolean setFieldValue(String key, Object value) {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // With IQ off, every URI, including those the base class would handle, yields the default
        // wallpaper cursor.
        if (!mPersistenceSettings.isIqEnabled()) {
            return manager.getDefaultWallpaper();
        } else {
            final Cursor parentCursor = super.query(uri, projection, selection,
                selectionArgs, sortOrder);
            // A non-null cursor from the base settings provider takes precedence over all
            // wallpaper URIs.
            if (parentCursor != null) {
                return parentCursor;
            }
            if (CommonUtils.GET_ALL_WALLPAPERS_URI.equals(uri)) {
                if (CommonUtils.DEBUG) {
                    Slog.d(TAG, "query: GET_ALL_WALLPAPERS_URI " + uri.toString());
                }
                return manager.getAllWallpapers();
            } else if (CommonUtils.GET_ALL_USB_WALLPAPERS_URI.equals(uri)) {
                if (CommonUtils.DEBUG) {
                    Slog.d(TAG, "query: GET_ALL_USB_WALLPAPERS_URI " + uri.toString());
                }
                return manager.getAllUsbWallpapers();
            } else if (CommonUtils.CURRENT_WALLPAPER_URI.equals(uri)) {
                if (CommonUtils.DEBUG) {
                    Slog.d(TAG, "query: CURRENT_WALLPAPER_URI " + uri.toString());
                }
                return manager.getCurrentWallpaper();
            } else if (scalerWallpaperManager != null) {
                final Cursor scalerCursor =
                        scalerWallpaperManager.query(uri, projection, selection, selectionArgs,
                            sortOrder);
                if (scalerCursor != null) {
                    return scalerCursor;
                }
            }
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Same precedence as query: any positive count from the base class ends the call before
        // the wallpaper URIs are checked.
        final int updated = super.update(uri, values, selection, selectionArgs);
        if (updated > 0) {
            return updated;
        }
        if (CommonUtils.CURRENT_WALLPAPER_URI.equals(uri)) {
            // Current wallpaper to be updated
            String wallpaperUri = values.getAsString("original");
            Boolean syncOnScaler = values.getAsBoolean("scaler_sync");
            if (CommonUtils.DEBUG) {
                Slog.d(TAG, "update: " + uri.toString() + " to " + wallpaperUri);
            }
            WallpaperService.setWallpaper(getContext(), wallpaperUri, syncOnScaler);
            // Returns 1 as soon as the request is queued; the wallpaper actually changes later, on
            // the service's worker thread.
            return 1;
        } else if (CommonUtils.REMOVE_WALLPAPERS_URI.equals(uri)) {
            // Wallpapers to be removed
            if (values != null && values.size() > 0) {
                if (CommonUtils.DEBUG) {
                    Slog.d(TAG, "update: " + uri.toString() + " Need to be removed: " + values);
                }
                WallpaperService.startDeleting(getContext(), values);
                return 1;
            } else {
                return -1;
            }
        } else if (CommonUtils.SEND_TO_SCALER_WALLPAPER_URI.equals(uri)) {
            if (CommonUtils.DEBUG) {
                Slog.d(TAG, "update: " + uri.toString() + " Sending to BSq");
            }
            WallpaperService.sendWallpaper(getContext());
            // Returns 0 even though a send is queued; the service then syncs using its default of
            // true.
            return 0;
        } else if (scalerWallpaperManager != null) {
            return scalerWallpaperManager.update(uri, values, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    protected String getCategoryID() {
        return "personalisation";
    }

    @Override
    protected String getDisplayFragment() {
        return "wallpaper";
    }
}
