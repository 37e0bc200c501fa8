/*
 * Checks that Strings.versionCompare compares dot-separated parts as numbers, so 15 beats 4 and 10
 * beats 9, and treats a missing trailing part as 0.
 */
package com.ixverix.javautilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringsTest {
    @Test
    public void versionsCompareByNumberPartByPart() {
        assertTrue(Strings.versionCompare("15", "4.0.3") > 0);
        assertTrue(Strings.versionCompare("4.0", "4.0.3") < 0);
        assertTrue(Strings.versionCompare("3.10", "3.9") > 0);
        assertEquals(0, Strings.versionCompare("1.6", "1.6.0"));
    }
}
