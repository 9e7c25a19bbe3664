/*
 * Holds FieldFlag, which packs a set of field flags into one int bit mask.
 */
package com.norletor.settingsprovider.contracts;

import java.util.Set;

/**
 * The shared terms of the settings sections.
 */
public final class SettingsContract {

    private SettingsContract() {
    }

    /**
     * Flags of a settings field. Each flag is one bit of the encoded value, by its position here.
     */
    public enum FieldFlag {
        Disabled, RequiresValidation;

        public static int encode(Set<FieldFlag> flags) {
            int encoded = 0;
            for (FieldFlag flag : flags) {
                // The bit is the ordinal: Disabled gives 1, RequiresValidation 2, both 3 and an
                // empty set 0, so reordering the constants changes every encoded value.
                encoded |= 1 << flag.ordinal();
            }
            return encoded;
        }
    }
}
