/*
 * Pins the CheckData validators: each returns "" when the value passes and a message otherwise.
 * The tests vary the value, the length and range limits, and the pattern.
 */
package org.torlaren.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CheckDataTest
{
    @Test
    public void integerRules()
    {
        // An empty value fails when the sixth argument is 0. With 1, as in the next line, a null
        // value passes.
        assertTrue(CheckData.integerVerify("", "age", 3, 0, 0, 0, null).length() > 0);
        assertEquals("", CheckData.integerVerify(null, "age", 3, 0, 0, 1, null));
        // "1234" has four characters against a limit of three.
        assertTrue(CheckData.integerVerify("1234", "age", 3, 0, 0, 0, null).length() > 0);
        assertTrue(CheckData.integerVerify("1a", "age", 3, 0, 0, 0, null).length() > 0);
        assertEquals("", CheckData.integerVerify("50", "age", 3, 100, 10, 0, null));
        // The message names the limit broken: 150 is above 100 and 5 is below 10.
        assertTrue(CheckData.integerVerify("150", "age", 3, 100, 10, 0, null).contains("100"));
        assertTrue(CheckData.integerVerify("5", "age", 3, 100, 10, 0, null).contains("10"));
    }

    @Test
    public void decimalRules()
    {
        assertEquals("", CheckData.decimalVerify("12.5", "price", 8, 100, 1, 0, null));
        // 0.5 is below the minimum of 1.
        assertTrue(CheckData.decimalVerify("0.5", "price", 8, 100, 1, 0, null).length() > 0);
        assertTrue(CheckData.decimalVerify("1.2.3", "price", 8, 0, 0, 0, null).length() > 0);
        assertEquals("'price'格式与数据字典定义不符", CheckData.decimalVerify("12x5", "price", 8, 0, 0, 0, null));
        assertEquals("'price'格式与数据字典定义不符", CheckData.decimalVerify(".", "price", 8, 0, 0, 0, null));
    }

    @Test
    public void stringAndDateRules()
    {
        // "中文" is two characters, yet it fails a length of 3, so the length is counted in encoded
        // bytes, not characters.
        assertTrue(CheckData.stringVerify("中文", "name", 3, 0, null).length() > 0);
        assertEquals("", CheckData.stringVerify("abc", "name", 3, 0, "[a-z]+"));
        assertTrue(CheckData.stringVerify("ab1", "name", 3, 0, "[a-z]+").length() > 0);
        String pattern = "\\d{4}-\\d{1,2}-\\d{1,2}( \\d{1,2}:\\d{1,2})?";
        // 2024 is a leap year, so 29 February passes. The same day in 2023 fails, as do month 13
        // and hour 24, even though the pattern matches all of them.
        assertEquals("", CheckData.dateVerify("2024-02-29", "day", 16, 0, pattern));
        assertTrue(CheckData.dateVerify("2023-02-29", "day", 16, 0, pattern).length() > 0);
        assertTrue(CheckData.dateVerify("2023-13-01", "day", 16, 0, pattern).length() > 0);
        assertTrue(CheckData.dateVerify("2023-01-01 24:00", "day", 16, 0, pattern).length() > 0);
        assertTrue(CheckData.timeVerify("12:60", "at", 5, 0, "\\d{1,2}:\\d{1,2}").length() > 0);
        assertEquals(29, CheckData.calendar(2024, 2));
        // 2100 is divisible by 100 but not by 400, so February has 28 days.
        assertEquals(28, CheckData.calendar(2100, 2));
    }
}
