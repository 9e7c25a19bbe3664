/*
 * Chooses the preference keys that hold the original and blurred wallpaper URIs, switching to the
 * launcher_ keys when iQ Pro is enabled, and resolves both default wallpaper URIs once.
 */
package com.norletor.wallpaper.provider;

import android.content.Context;

import com.norletor.wallpaper.utils.CommonUtils;

final class WallpaperDataStore {
    public final String originalPrefKey;
    public final String blurredPrefKey;
    public final String defaultWallpaper;
    public final String defaultBlurredWallpaper;

    public WallpaperDataStore(Context context) {
        // iQ Pro keeps the wallpaper addresses under the launcher_ keys
        if (CommonUtils.isIqProEnabled(context)) {
            this.originalPrefKey = "launcher_original";
            this.blurredPrefKey = "launcher_blurred";
        } else {
            this.originalPrefKey = "original";
            this.blurredPrefKey = "blurred";
        }

        // Resolved once here; WallpaperManager then reads these fields rather than calling
        // CommonUtils again.
        this.defaultWallpaper = CommonUtils.getDefaultWallpaperUri(context);
        this.defaultBlurredWallpaper = CommonUtils.getDefaultWallpaperBlurredUri(context);
    }
}
