/*
 * Serves one settings section over content URIs for a subclass. The subclass supplies the
 * category, the fragment and the field reads and writes, and sets the icon and the lockdown rule
 * through the protected setters. This class maps "settings" and "settings/<key>" onto those
 * pieces. Each query builds a fresh one-row MatrixCursor and reads the current values, so nothing
 * is cached between calls. Insert, delete and getType do nothing.
 */
package com.norletor.settingsprovider.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.norletor.settingsprovider.lockdown.LockdownBehavior;

import java.util.List;

/**
 * A settings section served as a content provider. Query "settings" gives the section's row,
 * query "settings/<key>" the key's value, and update "settings/<key>" with "value" writes it.
 * Any other URI gives null or 0, so a subclass can serve it.
 */
public abstract class BaseSMARTSettingProvider extends ContentProvider {

    private static final String SETTINGS_PATH = "settings";
    /**
     * Readers that go by column index depend on this order, and the section row fills the values
     * in the same order.
     */
    private static final String[] SECTION_COLUMNS = {"title", "icon", "category", "fragment",
            "lockdown", "disabled"};
    private static final String[] FIELD_COLUMNS = {"key", "value"};

    private final int titleResID;
    /**
     * Stays zero unless setIconResource is called, and the icon column then holds that zero.
     */
    private int iconResID;
    /**
     * Null until setProviderLockdownBehavior is called, so the lockdown column reads null until
     * then; otherwise MatrixCursor's getString gives the constant's name, such as UsersOnly.
     */
    private LockdownBehavior lockdownBehavior;

    protected BaseSMARTSettingProvider(int titleResID) {
        this.titleResID = titleResID;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    protected void setProviderLockdownBehavior(LockdownBehavior lockdownBehavior) {
        this.lockdownBehavior = lockdownBehavior;
    }

    protected void setIconResource(int iconResID) {
        this.iconResID = iconResID;
    }

    protected boolean isDisabledSection() {
        return false;
    }

    public abstract Object getFieldValue(String key);

    public abstract boolean setFieldValue(String key, Object value);

    protected abstract String getCategoryID();

    protected abstract String getDisplayFragment();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Exactly one segment, "settings", selects the section row; "settings/a/b" has three
        // segments, matches neither branch and gets null.
        if (isSettingsUri(uri, 1)) {
            MatrixCursor cursor = new MatrixCursor(SECTION_COLUMNS);
            // The title is resolved through the context on every query, so it follows the current
            // resources and needs the provider to be attached to a context.
            cursor.addRow(new Object[]{getContext().getString(titleResID), iconResID,
                    getCategoryID(), getDisplayFragment(), lockdownBehavior,
                    isDisabledSection() ? 1 : 0});
            return cursor;
        } else if (isSettingsUri(uri, 2)) {
            // The key is the decoded last segment, so "settings/any_key" asks
            // getFieldValue("any_key"), and whatever comes back, null included, fills the value
            // column.
            String key = uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(FIELD_COLUMNS);
            cursor.addRow(new Object[]{key, getFieldValue(key)});
            return cursor;
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (isSettingsUri(uri, 2)) {
            // A missing "value" entry reaches setFieldValue as null; true counts as one updated
            // row and false as none.
            return setFieldValue(uri.getLastPathSegment(), values.get("value")) ? 1 : 0;
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    private static boolean isSettingsUri(Uri uri, int segmentCount) {
        List<String> segments = uri.getPathSegments();
        // Only the first segment is compared, and the count check keeps deeper paths out.
        return segments.size() == segmentCount && SETTINGS_PATH.equals(segments.get(0));
    }
}
