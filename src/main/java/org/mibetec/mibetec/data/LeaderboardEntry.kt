/*
 * Holds one leaderboard row's stats, with flags for premium status and the current user.
 */
package org.mibetec.mibetec.data

data class LeaderboardEntry(
    val id: String,
    val name: String,
    val xp: Int,
    val exercisesDone: Int,
    val streak: Int,
    val bestStreak: Int,
    val isPremium: Boolean = false,
    val isCurrentUser: Boolean = false
)
