package com.kl.kitlocate.obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kl.kitlocate.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * The weekly squelch periods and the daily schedule window that pause the location work.
 */
@RunWith(RobolectricTestRunner.class)
public class KitLocateCoreTest {

    // A Wednesday (index 3 of the week's values), 01:30.
    private final Calendar afterMidnight = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 1, 30);

    @Test
    public void squelchStartedYesterdayEndsAtItsStop() {
        KitLocateCore core = KitLocateCore.getInstance();
        StorageAccessor storage = new StorageAccessor(Host.app());
        // From Tuesday 22:00 to Wednesday 07:30: six hours are left.
        assertEquals(TimeUnit.HOURS.toMillis(6), core.computeSquelchDelay(storage, true,
                "-1,-1,2200,-1,-1,-1,-1", "-1,-1,-1,730,-1,-1,-1", 0, 0, afterMidnight));
        // From Tuesday 18:00 to Tuesday 22:00: over before midnight.
        assertEquals(-1, core.computeSquelchDelay(storage, true,
                "-1,-1,1800,-1,-1,-1,-1", "-1,-1,2200,-1,-1,-1,-1", 0, 0, afterMidnight));
        // An end of -1 leaves the window open at both ends.
        assertTrue(core.isTimeInRange(800, -1, afterMidnight));
    }
}
