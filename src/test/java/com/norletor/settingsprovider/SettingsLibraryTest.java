/*
 * Checks the settings library's value types under Robolectric, so that string resources resolve
 * from the app's real resources. The tests cover BasicSettingOption's text form and how
 * FieldInfoResource picks its name. They also check how it turns its flags and its validation
 * callback into the encoded flag value and its toString text.
 */
package com.norletor.settingsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.validation.FieldValidationCallback;
import com.norletor.wallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsLibraryTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    /**
     * The wallpaper title resource, which the assertions expect to read "Wallpaper".
     */
    private final int title = R.string.wallpaper_title;

    /**
     * Builds the same brightness Number field every time and varies only the flags, the name
     * resource, the name string and the validation callback, so each test isolates one of these.
     */
    private FieldInfoResource field(Set<SettingsContract.FieldFlag> flags, int resID,
            String name, FieldValidationCallback callback) {
        return new FieldInfoResource("brightness", "slider", FieldInfo.Type.Number, flags, res,
                resID, name, 0, title, "summary", 0, "header", title, null, 50, null, false,
                callback);
    }

    @Test
    public void basicSettingOptionKeepsTheValuesText() {
        BasicSettingOption option = new BasicSettingOption("volume", 7);

        assertEquals("7", option.getValue());
        // The int 7 is kept as the string "7", and toString wraps the ID and the value in
        // brackets.
        assertEquals("Option [volume] --> [7]", option.toString());
    }

    @Test
    public void fieldInfoResourceDescribesAField() {
        FieldInfoResource field = field(EnumSet.of(SettingsContract.FieldFlag.Disabled), title,
                "ignored", null);

        // Name, summary and footer all resolve to "Wallpaper" through the title resource, and the
        // name resource wins over the name string "ignored".
        assertEquals("Wallpaper", field.getName());
        assertEquals("Wallpaper", field.getSummary());
        assertEquals("header", field.getHeader());
        assertEquals("Wallpaper", field.getFooter());
        assertNull(field.getCategory());
        // Disabled alone encodes to 1, its bit at ordinal 0.
        assertEquals(1, field.getFlags());
        assertTrue(field.isDisabled());
        assertFalse(field.isValidationRequired());
        assertEquals("Field: brightness (Category: null) Number Disabled", field.toString());
    }

    @Test
    public void namesFallBackToTheStringThenTheId() {
        // With resource ID 0 the name string is used, and with no string either the field ID is
        // used.
        assertEquals("Brightness", field(Set.of(), 0, "Brightness", null).getName());
        assertEquals("brightness", field(Set.of(), 0, null, null).getName());
    }

    @Test
    public void aValidationCallbackAddsRequiresValidation() {
        // No flags are passed here, so any flag set must come from the callback.
        FieldInfoResource field = field(Set.of(), 0, null, new FieldValidationCallback() { });

        assertFalse(field.isDisabled());
        assertTrue(field.isValidationRequired());
        // The callback adds RequiresValidation, bit 1, which gives 2, and toString then reads
        // Enabled.
        assertEquals(2, field.getFlags());
        assertEquals("Field: brightness (Category: null) Number Enabled", field.toString());
    }
}
