/*
 * Tests Preferences in two ways. The default combination mode is stored under
 * DEFAULT_COMBINATION_MODE as the operation's preference key and read back. For each
 * ColorSchemeEnum constant, the matching properties file next to ColorScheme has a value for every
 * method ColorScheme declares, and Preferences.toColor accepts each value.
 */
package com.selririx.themescape.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.Test;

import com.selririx.themescape.client.resources.scheme.ColorScheme;
import com.selririx.themescape.client.resources.scheme.ColorSchemeEnum;
import com.selririx.themescape.client.selection.GroupSelection;

/**
 * The preferences the options popup stores are read back, and every colour scheme it offers
 * parses.
 */
public class PreferencesTest {

    @Test
    public void theDefaultCombineModeIsStoredUnderItsPreferenceKeyAndReadBack() {
        Preferences prefs = new Preferences();
        // With nothing stored, the mode is UNION.
        assertEquals(GroupSelection.Operation.UNION, prefs.getDefaultCombinationMode());
        for (GroupSelection.Operation op : GroupSelection.Operation.values()) {
            prefs.setDefaultCombinationMode(op);
            assertEquals(op.getPreferenceKey(), prefs.getString(Preferences.DEFAULT_COMBINATION_MODE, null));
            assertEquals(op, prefs.getDefaultCombinationMode());
        }
    }

    @Test
    public void everyColourOfEverySchemeParses() throws Exception {
        for (ColorSchemeEnum scheme : ColorSchemeEnum.values()) {
            // The file name keeps the constant's first character and lowercases the rest, so a
            // constant named BLUE would load Blue.properties.
            String name = scheme.name().charAt(0) + scheme.name().substring(1).toLowerCase();
            Properties colours = new Properties();
            try (InputStream in = ColorScheme.class.getResourceAsStream(name + ".properties")) {
                colours.load(in);
            }
            // Every method declared on ColorScheme must have a key of the same name in the file.
            for (Method key : ColorScheme.class.getDeclaredMethods()) {
                String value = colours.getProperty(key.getName());
                assertNotNull(name + " " + key.getName(), value);
                // The parsed value is discarded: the check is only that toColor does not throw.
                Preferences.toColor(value);
            }
        }
        // The "0x" hex form keeps the alpha byte, so the result is the same negative int as the
        // Java literal.
        assertEquals(0xFF5B8FC7, Preferences.toColor("0xFF5B8FC7"));
        // A plain decimal string is also accepted.
        assertEquals(255, Preferences.toColor("255"));
    }
}
