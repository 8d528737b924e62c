package com.melrinia.tools.calendar;

import static org.junit.Assert.assertEquals;

import com.melrinia.tools.calendar.model.DateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RokuyoTest {

    @Test
    public void rokuyoComesFromTheYearsAssetFile() {
        Rokuyo.init(RuntimeEnvironment.getApplication(), 2024);
        // Lunar new year 2024-02-10 (1-1) is sensho; 2024-06-06 is lunar 5-1, taian.
        assertEquals("先勝", Rokuyo.getRokuyoName(new DateInfo(2024, 2, 10)));
        assertEquals("大安", Rokuyo.getRokuyoName(new DateInfo(2024, 6, 6)));
        // 2023-03-22 opens the leap 2nd month, counted as month 2: (2 + 1) % 6 is tomobiki.
        assertEquals("友引", Rokuyo.getRokuyoName(new DateInfo(2023, 3, 22)));
        // No file for 2011.
        assertEquals("", Rokuyo.getRokuyoName(new DateInfo(2011, 6, 1)));
    }
}
