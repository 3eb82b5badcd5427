package org.mibetec.mibetec.data

/** One cell of the 7-day streak strip. Index 0 = Monday … 6 = Sunday. */
data class StreakDay(
    val date: String,              // yyyy-MM-dd
    val weekdayIndex: Int,         // 0 = Pondelok … 6 = Nedeľa
    val done: Boolean,
    val frozen: Boolean = false,   // a freeze covered this day
    val isToday: Boolean = false,
)
