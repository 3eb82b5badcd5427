/*
 * Pins down the free-plan rules. It checks which routes AccessPolicy locks and with which
 * PaywallReason, which routes count as exercises and which one is the last free lesson, the daily
 * exercise and C# run counters, and how billing status is saved, loaded, normalised and cleared.
 * The counter and billing tests go through testApp, so they share the "mibetec" SharedPreferences
 * with the direct writes made here.
 */
package org.mibetec.mibetec.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mibetec.mibetec.Route
import org.mibetec.mibetec.testApp
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FreePlanTest {
    private val locked = PaywallReason.LOCKED_LESSON

    @Test
    fun lockReasonFollowsEachKindOfRoute() {
        // Whole features get their own reason, while a book's quiz route comes back unlocked and
        // the "babicka" book route is locked.
        assertEquals(PaywallReason.MOCK_EXAM, AccessPolicy.lockReasonFor(Route.Exam(0)))
        assertEquals(PaywallReason.MISTAKES, AccessPolicy.lockReasonFor(Route.Mistakes))
        assertNull(AccessPolicy.lockReasonFor(Route.BookQuiz("1984")))
        assertEquals(PaywallReason.LOCKED_BOOK, AccessPolicy.lockReasonFor(Route.Book("babicka")))
        assertEquals(locked, AccessPolicy.lockReasonFor(Route.Net2Map))
        assertEquals(locked, AccessPolicy.lockReasonFor(Route.Fyz3Lesson(0)))
        assertNull(AccessPolicy.lockReasonFor(Route.EnMap(1)))
        assertEquals(locked, AccessPolicy.lockReasonFor(Route.CourseMap(2)))
        // Within a course, index 3 is the last open lesson and 4 is locked. GermanEx follows the
        // same cut-off, but only in unit 0, and UnitMap, EnEx and Vocab are open only at their
        // first indices.
        assertNull(AccessPolicy.lockReasonFor(Route.DeLesson(1, 3)))
        assertEquals(locked, AccessPolicy.lockReasonFor(Route.DeLesson(1, 4)))
        assertEquals(locked, AccessPolicy.lockReasonFor(Route.EnEx(2, 0)))
        assertNull(AccessPolicy.lockReasonFor(Route.NetLesson(3)))
        assertEquals(locked, AccessPolicy.lockReasonFor(Route.ChemEx(4)))
        assertEquals(locked, AccessPolicy.lockReasonFor(Route.MluvEx(4)))
        assertNull(AccessPolicy.lockReasonFor(Route.UnitMap(0)))
        assertEquals(locked, AccessPolicy.lockReasonFor(Route.UnitMap(1)))
        assertNull(AccessPolicy.lockReasonFor(Route.GermanEx(0, 3)))
        assertEquals(locked, AccessPolicy.lockReasonFor(Route.GermanEx(0, 4)))
        assertEquals(locked, AccessPolicy.lockReasonFor(Route.GermanEx(1, 0)))
        assertNull(AccessPolicy.lockReasonFor(Route.Vocab(0)))
        assertEquals(locked, AccessPolicy.lockReasonFor(Route.Vocab(2)))
    }

    @Test
    fun exerciseRoutesAndTheLastFreeLesson() {
        assertTrue(AccessPolicy.isExerciseRoute(Route.NetEx(0)))
        assertTrue(AccessPolicy.isExerciseRoute(Route.BookPlot("rur")))
        assertFalse(AccessPolicy.isExerciseRoute(Route.NetLesson(0)))
        assertFalse(AccessPolicy.isExerciseRoute(Route.Mistakes))
        // True only on the exercise route at the free cut-off. CourseEx(2, 3) shows that the
        // course index matters too, and NetLesson(3) shows that a lesson route at that index does
        // not count.
        assertTrue(AccessPolicy.isLastFreeLesson(Route.MatEx(3)))
        assertFalse(AccessPolicy.isLastFreeLesson(Route.MatEx(2)))
        assertTrue(AccessPolicy.isLastFreeLesson(Route.CourseEx(1, 3)))
        assertFalse(AccessPolicy.isLastFreeLesson(Route.CourseEx(2, 3)))
        assertTrue(AccessPolicy.isLastFreeLesson(Route.GermanEx(0, 3)))
        assertFalse(AccessPolicy.isLastFreeLesson(Route.NetLesson(3)))
    }

    @Test
    fun dailyCountersCountUpAndStartAgainOnANewDay() {
        val premium = testApp().premium
        // Five completions use up the free daily exercises exactly, so remaining is 0, and one C#
        // run leaves 2 runs remaining.
        repeat(5) { premium.recordExerciseCompleted() }
        premium.recordCSharpRun()
        assertEquals(5, premium.dailyExercisesUsed)
        assertEquals(0, premium.dailyExercisesRemaining)
        assertEquals(2, premium.dailyCSharpRunsRemaining)

        // Writing an old date under "premium_daily_date" makes the store see a new day, so both
        // remaining counts are expected back at their full free limits. commit() writes
        // synchronously, so the value is stored before the next read.
        RuntimeEnvironment.getApplication().getSharedPreferences("mibetec", Context.MODE_PRIVATE)
            .edit().putString("premium_daily_date", "2000-01-01").commit()
        assertEquals(AccessPolicy.FREE_DAILY_EXERCISES, premium.dailyExercisesRemaining)
        assertEquals(AccessPolicy.FREE_DAILY_CSHARP_RUNS, premium.dailyCSharpRunsRemaining)
    }

    @Test
    fun billingStatusIsSavedLoadedAndCleared() {
        val premium = testApp().premium
        // Only trialUntil is set, so the expiry is formatted from it: "5. 3. 2026" in Czech and
        // "Mar 5, 2026" in English.
        premium.saveBillingStatus(BillingStatus(PremiumPlan.TRIAL, isPremium = true, trialUntil = "2026-03-05T10:00:00Z", trialUsed = true))
        val trial = premium.loadBillingStatus()
        assertEquals(PremiumPlan.TRIAL, trial.plan)
        assertTrue(premium.isPremium && trial.trialUsed)
        assertNull(trial.premiumUntil)
        assertEquals("5. 3. 2026", trial.formattedExpiry(UiLang.Cs))
        assertEquals("Mar 5, 2026", trial.formattedExpiry(UiLang.En))

        // A FREE plan saved with isPremium and a premiumUntil date is expected to read back as
        // YEARLY.
        premium.saveBillingStatus(BillingStatus(PremiumPlan.FREE, isPremium = true, premiumUntil = "2027-12-31"))
        assertEquals(PremiumPlan.YEARLY, premium.plan)
        assertEquals("Dec 31, 2027", premium.loadBillingStatus().formattedExpiry(UiLang.En))
        // A month of 13 is expected to come out as the numbers stand, with the day's leading zero
        // dropped, and a bare year gives null.
        assertEquals("2027-13-1", BillingStatus(premiumUntil = "2027-13-01").formattedExpiry(UiLang.En))
        assertNull(BillingStatus(premiumUntil = "2027").formattedExpiry(UiLang.Cs))

        // After clearing, loading yields the default BillingStatus() and isPremium turns false.
        premium.clearBillingStatus()
        assertEquals(BillingStatus(), premium.loadBillingStatus())
        assertFalse(premium.isPremium)
    }
}
