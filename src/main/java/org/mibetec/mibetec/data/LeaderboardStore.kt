/*
 * Keeps the leaderboard nickname in preferences and builds ranked leaderboard lists. The nickname
 * is trimmed and capped at 32 characters. resolvedName falls back to the part of the account name
 * before '@', then to the caller's fallback. The practice board and the remote merge both end in
 * sortEntries, so every list is ordered by the chosen metric with the same tie-breaks.
 */
package org.mibetec.mibetec.data

import org.mibetec.mibetec.platform.Prefs

class LeaderboardStore(private val prefs: Prefs) {

    /**
     * The stored value is trimmed again on read, and a missing value gives an empty string.
     */
    fun getNickname(): String =
        prefs.getString(KEY_NICKNAME, "")?.trim().orEmpty()

    fun setNickname(value: String) {
        // Trimming happens before the 32-character cut, so padding never uses up the limit; for
        // example "  Ana  " is stored as "Ana".
        prefs.edit().putString(KEY_NICKNAME, value.trim().take(32)).apply()
    }

    fun resolvedName(accountDisplay: String, fallback: String): String =
        getNickname().ifEmpty {
            accountDisplay.trim().substringBefore('@').trim().let { if (it.isNotEmpty()) it.take(32) else fallback }
        }

    fun sortEntries(
        entries: List<LeaderboardEntry>,
        sort: LeaderboardSort,
    ): List<LeaderboardEntry> = when (sort) {
        LeaderboardSort.XP -> entries.sortedWith(
            compareByDescending<LeaderboardEntry> { it.xp }
                .thenByDescending { it.streak }
                .thenByDescending { it.exercisesDone }
                .thenBy { !it.isCurrentUser },
        )
        LeaderboardSort.STREAK -> entries.sortedWith(
            compareByDescending<LeaderboardEntry> { it.streak }
                .thenByDescending { it.bestStreak }
                .thenByDescending { it.xp }
                .thenBy { !it.isCurrentUser },
        )
        LeaderboardSort.EXERCISES -> entries.sortedWith(
            compareByDescending<LeaderboardEntry> { it.exercisesDone }
                .thenByDescending { it.xp }
                .thenByDescending { it.streak }
                .thenBy { !it.isCurrentUser },
        )
    }

    /** Practice board: fixed Czech rivals plus the current user. */
    fun practiceEntries(
        localUser: LeaderboardEntry,
        sort: LeaderboardSort,
    ): List<LeaderboardEntry> {
        // The local user is simply appended to the fixed rivals, and sortEntries then places them.
        return sortEntries(PRACTICE_RIVALS + localUser, sort)
    }

    fun mergeRemote(
        remote: List<LeaderboardEntry>,
        localUser: LeaderboardEntry,
        sort: LeaderboardSort,
    ): List<LeaderboardEntry> {
        // When the remote list has no current-user row, the local entry is appended unchanged.
        if (remote.none { it.isCurrentUser }) {
            return sortEntries(remote + localUser, sort)
        }
        // On the current-user row each counter keeps the larger of the remote and local values, so
        // a stale remote row never lowers progress. The local name wins unless it is empty, and
        // premium is true if either side has it.
        val merged = remote.map { entry ->
            if (!entry.isCurrentUser) entry
            else entry.copy(
                name = localUser.name.ifEmpty { entry.name },
                xp = maxOf(entry.xp, localUser.xp),
                exercisesDone = maxOf(entry.exercisesDone, localUser.exercisesDone),
                streak = maxOf(entry.streak, localUser.streak),
                bestStreak = maxOf(entry.bestStreak, localUser.bestStreak),
                isPremium = localUser.isPremium || entry.isPremium,
            )
        }
        return sortEntries(merged, sort)
    }

    companion object {
        private const val KEY_NICKNAME = "leaderboard_nickname_v1"

        /**
         * Negative inputs count as zero; for example xpFor(142, 24) = 1420 + 360 = 1780.
         */
        fun xpFor(exercisesDone: Int, bestStreak: Int): Int =
            exercisesDone.coerceAtLeast(0) * 10 + bestStreak.coerceAtLeast(0) * 15

        /**
         * Each rival's xp is derived from its own exercisesDone and bestStreak through xpFor.
         */
        private val PRACTICE_RIVALS = listOf(
            LeaderboardEntry("rival_1", "Tereza K.", xp = xpFor(142, 24), exercisesDone = 142, streak = 21, bestStreak = 24, isPremium = true),
            LeaderboardEntry("rival_2", "Jakub N.", xp = xpFor(116, 18), exercisesDone = 116, streak = 18, bestStreak = 18, isPremium = true),
            LeaderboardEntry("rival_3", "Anička S.", xp = xpFor(94, 15), exercisesDone = 94, streak = 12, bestStreak = 15, isPremium = true),
            LeaderboardEntry("rival_4", "Matěj D.", xp = xpFor(72, 11), exercisesDone = 72, streak = 11, bestStreak = 11, isPremium = false),
            LeaderboardEntry("rival_5", "Klára P.", xp = xpFor(58, 9), exercisesDone = 58, streak = 9, bestStreak = 9, isPremium = true),
            LeaderboardEntry("rival_6", "Ondřej V.", xp = xpFor(41, 7), exercisesDone = 41, streak = 6, bestStreak = 7, isPremium = false),
            LeaderboardEntry("rival_7", "Eliška M.", xp = xpFor(28, 5), exercisesDone = 28, streak = 5, bestStreak = 5, isPremium = false),
            LeaderboardEntry("rival_8", "Lukáš H.", xp = xpFor(18, 4), exercisesDone = 18, streak = 3, bestStreak = 4, isPremium = false),
            LeaderboardEntry("rival_9", "Natálie B.", xp = xpFor(11, 2), exercisesDone = 11, streak = 2, bestStreak = 2, isPremium = false),
            LeaderboardEntry("rival_10", "Filip Č.", xp = xpFor(4, 1), exercisesDone = 4, streak = 1, bestStreak = 1, isPremium = false),
        )
    }
}
