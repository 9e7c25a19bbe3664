package com.norletor.settingsprovider;

/**
 * A lightweight SettingsExtendedOption representation.
 */
public class BasicSettingOption extends SettingsExtendedOption {

    /**
     *
     * @param key   The key to identify the option
     * @param value The option's value
     */
    public BasicSettingOption(String key, Object value) {
        super(key);

        // The value is stored only as its toString() text, so getValue returns a String; a null
        // value throws NullPointerException.
        this.setString("displayValue", value.toString());
    }

    /**
     *
     * @return The option's value as a String
     */
    public String getValue() {
        return getString("displayValue");
    }

    @Override
    public String toString() {
        return "Option [" + getID() + "] --> [" + getValue() + "]";
    }
}
