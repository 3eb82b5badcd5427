/*
 * Checks GradAiStore's daily quota. A free account cannot send at all, while premium sends are
 * counted per day under a day string that the test supplies, and server-reported remaining and
 * limit values replace the local count.
 */
package org.mibetec.mibetec.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mibetec.mibetec.testApp
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GradAiStoreTest {
    @Test
    fun freePlanHasNoQuotaAndPremiumCountsPerDayAndFollowsTheServer() {
        assertFalse(testApp().gradAi.canSend(isPremium = false))
        var day = "2026-01-05"
        // The lambda reads the mutable day variable on each call, so reassigning day later moves
        // the store onto a new day without rebuilding it.
        val store = GradAiStore(RuntimeEnvironment.getApplication().getSharedPreferences("mibetec", Context.MODE_PRIVATE)) { day }
        assertEquals(AccessPolicy.FREE_DAILY_GRAD_AI, store.dailyLimit(isPremium = false))
        store.recordLocalSend()
        store.recordLocalSend()
        assertEquals(AccessPolicy.PREMIUM_DAILY_GRAD_AI - 2, store.remaining(isPremium = true))
        // Used is taken as limit minus remaining: 25 − 20 = 5. A remaining above the limit (30 of
        // 25) gives 0 used, not −5.
        store.syncServerRemaining(remaining = 20, limit = 25)
        assertEquals(5, store.getUsedToday())
        store.syncServerRemaining(remaining = 30, limit = 25)
        assertEquals(0, store.getUsedToday())
        store.syncServerRemaining(remaining = 0, limit = 25)
        assertFalse(store.canSend(isPremium = true))
        // A new day string resets the count, so sending is allowed again after the quota hit zero.
        day = "2026-01-06"
        assertTrue(store.canSend(isPremium = true))
        assertEquals(0, store.getUsedToday())
    }
}
