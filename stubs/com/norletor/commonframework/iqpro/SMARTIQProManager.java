/*
 * Stand-in for the board framework's iQ Pro manager: the iQ Pro launcher is on when the global
 * setting "iqpro_launcher_enabled" is 1.
 */
package com.norletor.commonframework.iqpro;

import android.content.Context;
import android.provider.Settings;

public class SMARTIQProManager {

    private final Context context;

    public SMARTIQProManager(Context context) {
        this.context = context;
    }

    public boolean checkIQProLauncherEnabled() {
        return Settings.Global.getInt(context.getContentResolver(), "iqpro_launcher_enabled", 0) == 1;
    }
}
