/*
 * Models the streak modal as either the hub or an ignition carrying the previous and current
 * streak.
 */
package org.mibetec.mibetec.data

/** Two-state model for the streak modal. */
sealed interface StreakModalState {
    data object Hub : StreakModalState
    data class Ignited(
        val previous: Int,
        val current: Int,
        val earnedFreeze: Boolean = false,
    ) : StreakModalState
}
