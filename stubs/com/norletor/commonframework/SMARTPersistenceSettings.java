/*
 * Stand-in for the board framework's persistent settings: iQ is on unless the global setting
 * "iq_enabled" is 0.
 */
package com.norletor.commonframework;

import android.content.Context;
import android.provider.Settings;

public class SMARTPersistenceSettings {

    private final Context context;

    public SMARTPersistenceSettings(Context context) {
        this.context = context;
    }

    public boolean isIqEnabled() {
        return Settings.Global.getInt(context.getContentResolver(), "iq_enabled", 1) != 0;
    }
}
