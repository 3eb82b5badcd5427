/*
 * Lists the leaderboard sort orders, each with a label key for display.
 */
package org.mibetec.mibetec.data

enum class LeaderboardSort(val labelKey: String) {
    XP("lb_sort_xp"),
    STREAK("lb_sort_streak"),
    EXERCISES("lb_sort_exercises")
}
