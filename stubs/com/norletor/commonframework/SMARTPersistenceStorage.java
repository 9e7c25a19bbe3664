/*
 * Stand-in for the board framework's persistent storage: the module type is the global setting
 * "module_type" (Education when unset).
 */
package com.norletor.commonframework;

import android.content.Context;
import android.provider.Settings;

public final class SMARTPersistenceStorage {

    private SMARTPersistenceStorage() {
    }

    public static ModuleType getModuleType(Context context) {
        String type = Settings.Global.getString(context.getContentResolver(), "module_type");
        return type == null ? ModuleType.Education : ModuleType.valueOf(type);
    }
}
