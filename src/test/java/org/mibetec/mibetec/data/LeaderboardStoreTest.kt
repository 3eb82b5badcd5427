/*
 * Checks how the leaderboard store resolves a display name, where the current user lands among the
 * practice board's rivals under each sort, and the XP thresholds between leagues.
 */
package org.mibetec.mibetec.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mibetec.mibetec.testApp
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeaderboardStoreTest {
    private val store = testApp().leaderboard
    private val me = LeaderboardEntry("me", "Ann", xp = 600, exercisesDone = 0, streak = 30, bestStreak = 40, isCurrentUser = true)

    @Test
    fun nicknameIsTrimmedAndCutAndTheNameFallsBackToTheAccount() {
        // An email-like account name is trimmed and cut at "@", and a blank one falls back to the
        // default given.
        assertEquals("jan.novak", store.resolvedName(" jan.novak@example.test ", "Student"))
        assertEquals("Student", store.resolvedName("  ", "Student"))
        // The nickname is trimmed, then cut to 32 characters. Once set, it wins over the account
        // name.
        store.setNickname("  " + "x".repeat(40) + "  ")
        assertEquals(32, store.getNickname().length)
        store.setNickname("  Ann  ")
        assertEquals("Ann", store.resolvedName("jan@example.test", "Student"))
    }

    @Test
    fun practiceBoardOrdersByEachSortWithTheUserFirstOnTies() {
        // With 600 XP, a 30-day streak and no exercises, the user sits at index 5 by XP, first by
        // streak and at index 10 by exercises.
        assertEquals(5, store.practiceEntries(me, LeaderboardSort.XP).indexOf(me))
        assertEquals(0, store.practiceEntries(me, LeaderboardSort.STREAK).indexOf(me))
        assertEquals(10, store.practiceEntries(me, LeaderboardSort.EXERCISES).indexOf(me))
        // The twin has the same exercises and streak as rival_2, with XP taken from xpFor. On a
        // tie the user is expected to be placed before the rival.
        val twin = me.copy(xp = LeaderboardStore.xpFor(116, 18), exercisesDone = 116, streak = 18, bestStreak = 18)
        assertEquals(listOf("rival_1", "me", "rival_2"), store.practiceEntries(twin, LeaderboardSort.XP).take(3).map { it.id })
    }

    @Test
    fun leagueFollowsXp() {
        // −5 and 99 are bronze, 100 starts silver, 350 gold and 1500 legend.
        assertEquals(
            listOf(LeaderboardLeague.BRONZE, LeaderboardLeague.BRONZE, LeaderboardLeague.SILVER, LeaderboardLeague.GOLD, LeaderboardLeague.LEGEND),
            listOf(-5, 99, 100, 350, 1500).map { LeaderboardLeague.forXp(it) },
        )
    }
}
