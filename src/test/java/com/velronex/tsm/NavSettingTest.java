/*
 * Checks three things about navigation settings: they keep the indices given to their setters,
 * they write mapped values into their XML form, and reading that XML back restores the same
 * indices. Fields whose elements are absent from the XML are left alone.
 */
package com.velronex.tsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavSettingTest {
    private static NavSetting sample() {
        NavSetting setting = new NavSetting();
        setting.setEnabled(1);
        setting.setEmulation(3);
        setting.setSensitivity(2);
        setting.setRepeatRate(5);
        setting.setRotation(180);
        return setting;
    }

    @Test
    public void settersKeepIndicesWhileXmlHoldsMappedValues() {
        NavSetting setting = sample();
        assertEquals(3, setting.getEmulation());
        assertEquals(2, setting.getSensitivity());
        assertEquals(5, setting.getRepeatRate());
        String xml = setting.toXMLString();
        // Both spellings of an empty element are accepted, since the XML writer may or may not put
        // a space before the slash.
        assertTrue(xml, xml.contains("<PixelsPerLevel value=\"7\" />") || xml.contains("<PixelsPerLevel value=\"7\"/>"));
        // The XML holds looked-up values such as 7 and 100, not the indices passed to the setters.
        assertTrue(xml, xml.contains("DelayBeforeRepeat value=\"100\""));
    }

    @Test
    public void xmlRoundTripGivesTheSameSettings() {
        NavSetting copy = new NavSetting();
        copy.fromXMLString(sample().toXMLString());
        assertEquals(1, copy.getEnabled());
        assertEquals(3, copy.getEmulation());
        assertEquals(2, copy.getSensitivity());
        assertEquals(5, copy.getRepeatRate());
        assertEquals(180, copy.getRotation());
    }

    @Test
    public void missingElementLeavesItsField() {
        NavSetting setting = sample();
        // Only Rotation is present, so only rotation changes; sensitivity and enabled keep the
        // values that sample set.
        setting.fromXMLString("<NavSetting><Rotation value=\"90\"/></NavSetting>");
        assertEquals(90, setting.getRotation());
        assertEquals(2, setting.getSensitivity());
        assertEquals(1, setting.getEnabled());
    }
}
