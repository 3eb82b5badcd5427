/*
 * Drives StreakStore with a mutable Calendar clock over real SharedPreferences. It checks first
 * ignition, a missed day bridged by an automatic freeze, the freeze earned on day seven, the
 * seven-day strip, and a streak lost to two missed days. It also checks the premium freeze bank.
 */
package org.mibetec.mibetec.data

import android.content.Context
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StreakStoreTest {
    private val now: Calendar = Calendar.getInstance().apply { clear(); set(2026, Calendar.JANUARY, 5, 12, 0) } // a Monday
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mibetec", Context.MODE_PRIVATE)
    /**
     * The clock lambda returns the same Calendar object, so each nextDay() call moves the store's
     * "today" forward.
     */
    private val streak = StreakStore(prefs) { now }

    private fun nextDay() = now.add(Calendar.DAY_OF_YEAR, 1)

    @Test
    fun aMissedDayIsBridgedByAFreezeAndSevenDaysEarnANewOne() {
        // The first record lights the streak from 0 to 1, and a second record on the same day
        // returns null.
        assertEquals(StreakIgnition(0, 1), streak.recordToday())
        assertNull(streak.recordToday())
        repeat(4) { nextDay(); streak.recordToday() }
        nextDay() // Saturday missed
        nextDay()
        // Days 1 to 5 run Monday to Friday. Saturday is missed, and on Sunday the single free
        // freeze bridges it, leaving none.
        assertTrue(streak.applyAutoFreezeIfNeeded(isPremium = false))
        assertTrue(streak.getYesterdayFrozen())
        assertEquals(0, streak.freezesAvailable(false))
        assertEquals(StreakIgnition(5, 6), streak.recordToday())
        nextDay()
        // The seventh day earns a freeze back, and the next milestone after 7 is 14.
        assertEquals(StreakIgnition(6, 7, earnedFreeze = true), streak.recordToday())
        assertEquals(1, streak.freezesAvailable(false))
        assertEquals(14, streak.nextMilestone())

        val week = streak.last7Days()
        assertEquals("2026-01-12", week.last().date)
        assertTrue(week.last().isToday && week.last().done)
        // The strip runs Tuesday to Monday with Monday as 0 and Sunday as 6, and only Saturday is
        // marked frozen.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 0), week.map { it.weekdayIndex })
        assertEquals(listOf(false, false, false, false, true, false, false), week.map { it.frozen })

        // Today becomes Thursday with Tuesday and Wednesday missed. A freeze is available but
        // cannot cover two days, so the streak resets while the best stays at 7.
        nextDay(); nextDay(); nextDay() // two days missed: no freeze can bridge them
        assertFalse(streak.applyAutoFreezeIfNeeded(isPremium = false))
        assertEquals(0, streak.getCurrentStreak())
        assertEquals(7, streak.getBestStreak())
        assertEquals(395, streak.nextMilestone(365))
    }

    @Test
    fun premiumBankHoldsTwoFreezesAndAnOpenTodayKeepsTheStreak() {
        // Saturday and Sunday recorded, with today, Monday, not done yet, still count as a live
        // streak of 2.
        streak.recordDate("2026-01-03")
        streak.recordDate("2026-01-04")
        assertFalse(streak.getTodayDone())
        assertEquals(2, streak.getCurrentStreak())
        assertEquals(1, streak.freezesAvailable(isPremium = false))
        // Syncing for premium raises the bank to 2, but the free view still reads 1, so the free
        // cap applies when the value is read.
        streak.syncFreezeCap(isPremium = true)
        assertEquals(2, streak.freezesAvailable(isPremium = true))
        assertEquals(1, streak.freezesAvailable(isPremium = false))
    }
}
