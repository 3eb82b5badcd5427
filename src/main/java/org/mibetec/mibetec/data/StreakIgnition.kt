package org.mibetec.mibetec.data

/** Result of an ignition event (recording today's qualified day). */
data class StreakIgnition(
    val previous: Int,
    val current: Int,
    val earnedFreeze: Boolean = false,
)
