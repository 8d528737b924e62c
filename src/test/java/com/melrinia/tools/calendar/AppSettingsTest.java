/*
 * Checks AppSettings against its SharedPreferences file. A cleared file must give fixed defaults,
 * and values set on an instance must come back from a later getInstance call once save has run.
 * The last two tests check Holiday, whose lookup takes year-month-day text without zero padding.
 */
package com.melrinia.tools.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsOfAFreshInstall() {
        // The file is emptied with a synchronous commit before getInstance, so the asserted values
        // are the defaults AppSettings falls back to and not values left in the file.
        context.getSharedPreferences(AppSettings.SETTINGS_PREFERENCES_FILE, Context.MODE_PRIVATE).edit().clear().commit();
        AppSettings s = AppSettings.getInstance(context);
        assertEquals(AppSettings.START_DAY_OF_WEEK_SUNDAY, s.getStartDayOfWeek());
        assertEquals(0, s.getAppThemeId());
        assertTrue(s.isHolidayVisible());
        assertFalse(s.isRokuyoVisible());
        assertEquals(AppSettings.TimeFormat.AMPM, s.getTimeFormat());
        assertFalse(s.isPaidVersion());
        assertEquals(-1, s.getDefaultCalendarId());
        assertEquals(AppSettings.EventCharacterSize.MEDIUM, s.getEventCharacterSize());
        assertTrue(s.getInvisibleCalendars().isEmpty());
        // An account with no entry in the sync-state map counts as enabled.
        assertTrue(s.isSyncAccountEnable("com.google:a@example.com"));
        // With no interstitial time stored, an ad may be shown at once.
        assertTrue(s.isAvailableShowInterstitialAd());
    }

    @Test
    public void saveThenGetInstanceRoundTrip() {
        AppSettings s = AppSettings.getInstance(context);
        s.setStartDayOfWeek(AppSettings.START_DAY_OF_WEEK_MONDAY);
        s.setAppThemeId(7);
        s.setTimeFormat(AppSettings.TimeFormat.H24);
        s.setEventCharacterSize(AppSettings.EventCharacterSize.EXTRA_LARGE);
        s.setInvisibleCalendars(Arrays.asList("3", "12"));
        Map<String, Boolean> sync = new HashMap<>();
        sync.put("com.google:a@example.com", false);
        s.setSyncAccountState(sync);
        s.setInterstitialAt(new Date());
        // Everything set above, including the hidden-id list and the sync map, has to be written
        // here, because the assertions read it back through a new getInstance call.
        s.save(context);

        AppSettings loaded = AppSettings.getInstance(context);
        assertEquals(AppSettings.START_DAY_OF_WEEK_MONDAY, loaded.getStartDayOfWeek());
        assertEquals(7, loaded.getAppThemeId());
        assertEquals(AppSettings.TimeFormat.H24, loaded.getTimeFormat());
        assertEquals(AppSettings.EventCharacterSize.EXTRA_LARGE, loaded.getEventCharacterSize());
        assertEquals(Arrays.asList("3", "12"), loaded.getInvisibleCalendars());
        assertFalse(loaded.isSyncAccountEnable("com.google:a@example.com"));
        // Saving a map that holds one account does not disable other accounts: a key missing from
        // the map still reads as enabled.
        assertTrue(loaded.isSyncAccountEnable("LOCAL:other"));
        // Shown just now, so not again within 30 minutes.
        assertFalse(loaded.isAvailableShowInterstitialAd());
    }

    @Test
    public void holidaysAreKeyedByUnpaddedDates() {
        // DateInfo.toYMDStr builds the same unpadded key the holiday table uses, here 2024-1-1.
        assertEquals("元日", Holiday.getHolidayName(new com.melrinia.tools.calendar.model.DateInfo(2024, 1, 1).toYMDStr()));
        assertTrue(Holiday.isHoliday("2027-11-23"));
        // The zero-padded form of a listed date is not found, so callers must build keys in the
        // unpadded format.
        assertFalse(Holiday.isHoliday("2024-01-01"));
        assertFalse(Holiday.isHoliday("2030-1-1"));
    }

    @Test
    public void holidays2012HaveEquinoxesAndSubstituteDays() {
        assertEquals("春分の日", Holiday.getHolidayName("2012-3-20"));
        assertEquals("秋分の日", Holiday.getHolidayName("2012-9-22"));
        // Each date is the Monday after a holiday that fell on a Sunday in 2012: 1 January, 29
        // April and 23 December.
        for (String monday : new String[] {"2012-1-2", "2012-4-30", "2012-12-24"}) {
            assertEquals(monday, "振替休日", Holiday.getHolidayName(monday));
        }
    }
}
