/*
 * Maps an XP total to a league tier that has a localization key.
 */
package org.mibetec.mibetec.data

enum class LeaderboardLeague(val titleKey: String, val minXp: Int) {
    BRONZE("lb_league_bronze", 0),
    SILVER("lb_league_silver", 100),
    GOLD("lb_league_gold", 300),
    DIAMOND("lb_league_diamond", 700),
    LEGEND("lb_league_legend", 1500);

    companion object {
        /**
         * Takes the last league whose minXp is reached, so entries must stay in ascending order.
         * For example, 350 gives GOLD.
         */
        fun forXp(xp: Int): LeaderboardLeague =
            entries.lastOrNull { xp >= it.minXp } ?: BRONZE
    }
}
