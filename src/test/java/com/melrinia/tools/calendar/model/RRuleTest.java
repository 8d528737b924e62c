/*
 * Checks how RRule parses and prints recurrence text. NULL stands for no rule, names and values
 * are read regardless of case, and a part without a value is skipped. UNTIL is held as UTC text,
 * and rules outside the supported forms get the unknown name.
 */
package com.melrinia.tools.calendar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RRuleTest {

    @Test
    public void parseAndToStringRoundTrip() {
        // Null and empty text both give the shared NULL object, which prints as empty text.
        assertSame(RRule.NULL, RRule.parse(null));
        assertSame(RRule.NULL, RRule.parse(""));
        assertEquals("", RRule.NULL.toString());

        // Lower-case names and values are read as upper case, and the part without '=' is skipped.
        RRule rule = RRule.parse("freq=weekly;BYDAY=mo;broken;INTERVAL=2");
        assertEquals(RRule.Frequency.WEEKLY, rule.getFrequency());
        assertEquals("MO", rule.getByDay());
        assertEquals("2", rule.getInterval());
        // Parsing the output of toString gives back the same three fields.
        RRule again = RRule.parse(rule.toString());
        assertEquals(RRule.Frequency.WEEKLY, again.getFrequency());
        assertEquals("MO", again.getByDay());
        assertEquals("2", again.getInterval());

        // A copy is independent of its source.
        RRule copy = new RRule(rule);
        // NONE drops the FREQ part from the printed text.
        copy.setFrequency(RRule.Frequency.NONE);
        assertEquals(RRule.Frequency.WEEKLY, rule.getFrequency());
        assertFalse(copy.toString().contains("FREQ"));
    }

    @Test
    public void untilIsUtcTextOfTheDate() {
        // The expected UTC text assumes Tokyo's offset of nine hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        RRule rule = RRule.parse("FREQ=DAILY");
        assertNull(rule.getUntilDate());
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 31, 23, 59, 59);
        rule.setUntilDate(c.getTime());
        // 23:59:59 on 31 March in Tokyo is 14:59:59 UTC on the same day.
        assertEquals("20240331T145959Z", rule.getUntil());
        assertEquals(c.getTime(), rule.getUntilDate());
        // Text that does not parse as a UTC date gives no Date.
        rule.setUntil("garbage");
        assertNull(rule.getUntilDate());
    }

    @Test
    public void supportedRulesAndTheirNames() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("毎日", RRule.parse("FREQ=DAILY").localizedName(c));
        // A weekly rule with interval 2 and one weekday has its own name.
        assertEquals("隔週", RRule.parse("FREQ=WEEKLY;INTERVAL=2;BYDAY=TU").localizedName(c));
        assertEquals("毎月", RRule.parse("FREQ=MONTHLY;BYMONTHDAY=15").localizedName(c));
        assertTrue(RRule.parse("FREQ=YEARLY").isSupportedRule());
        // Several weekdays, several month days or another interval are not supported.
        assertFalse(RRule.parse("FREQ=WEEKLY;BYDAY=MO,TU").isSupportedRule());
        assertFalse(RRule.parse("FREQ=MONTHLY;BYMONTHDAY=1,15").isSupportedRule());
        // An interval of 3 is outside the supported forms, so it gets the unknown name.
        assertEquals("不明", RRule.parse("FREQ=DAILY;INTERVAL=3").localizedName(c));
    }
}
