/*
 * Checks that split keeps empty fields, leading and trailing ones included, and trims each field
 * when passed true. It also checks that fill puts tab-separated values into numbered placeholders.
 */
package ralrarex.android.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringUtilsTest {
    @Test
    public void splitKeepsEmptyFieldsInOrder() {
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtils.split("a\t\tb\t", "\t"));
        assertArrayEquals(new String[] {"", "x", "y"}, StringUtils.split("|x|y", "|"));
        assertArrayEquals(new String[] {"a", "b"}, StringUtils.split(" a\t b\r", "\t", true));
    }

    @Test
    public void fillReplacesNumberedPlaceholders() {
        // <0> takes "3F", the first field; <1> takes "Shop".
        assertEquals("Shop on 3F, 3F", StringUtils.fill("<1> on <0>, <0>", "3F\tShop"));
        // With null values the template returns unchanged.
        assertEquals("<0>", StringUtils.fill("<0>", null));
    }
}
