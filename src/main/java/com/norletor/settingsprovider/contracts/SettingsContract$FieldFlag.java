package com.norletor.settingsprovider.contracts;

import java.util.Set;

/**
 * Flags of a settings field. Each flag is one bit of the encoded value, by its position here.
 */
public enum SettingsContract$FieldFlag {
    Disabled, RequiresValidation;

    public static int encode(Set<SettingsContract$FieldFlag> flags) {
        int encoded = 0;
        for (SettingsContract$FieldFlag flag : flags) {
            encoded |= 1 << flag.ordinal();
        }
        return encoded;
    }
}
