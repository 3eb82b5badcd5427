/*
 * Keeps a device-local streak in Prefs as comma-joined sets of yyyy-MM-dd dates (done days and
 * frozen days), plus a freeze count and a stored best. Every date is derived from nowProvider, so
 * a clock can be injected. The current streak is never stored; it is recomputed by walking back
 * through both sets on every read. The freeze count is created lazily at the cap on first read,
 * and recording or freezing only updates these keys.
 */
package org.mibetec.mibetec.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max
import org.mibetec.mibetec.platform.Prefs

/**
 * Local-first streak ("Ignition Streak").
 *
 *  - It lives on this device, in [Prefs].
 *  - "Activity day" is the local calendar day (midnight to midnight).
 *  - Freezes are earned every [FREEZE_EARN_EVERY_DAYS] qualified days; a
 *    banked freeze is applied automatically to a fully missed yesterday.
 *  - Freeze bank: Free holds at most 1, Premium at most 2.
 */
class StreakStore(
    private val prefs: Prefs,
    private val nowProvider: () -> Calendar = { Calendar.getInstance() },
) {
    companion object {
        const val FREEZE_EARN_EVERY_DAYS = 7
        /**
         * saveSet keeps only the newest 120 entries of each set, so a computed streak can never
         * count more than 120 done days.
         */
        private const val MAX_STORED_DAYS = 120
        private const val KEY_DAYS = "streak_days_v1"
        private const val KEY_FREEZES = "streak_freezes_v1"
        private const val KEY_BEST = "streak_best_v1"
        private const val KEY_FROZEN = "streak_frozen_v1"
        /** Retention milestones the modal celebrates explicitly. */
        val MILESTONES: List<Int> = listOf(3, 7, 14, 30, 50, 100, 365)
    }

    // Device-default zone and local calendar days: ignition streaks are a
    // LOCAL-day concept.
    private fun formatDay(cal: Calendar): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)

    // The clone leaves nowProvider's calendar unchanged, and adding to DAY_OF_YEAR rolls across
    // month and year boundaries.
    private fun dayOffset(days: Int): Calendar {
        val c = nowProvider().clone() as Calendar
        c.add(Calendar.DAY_OF_YEAR, days)
        return c
    }

    // Calendar numbers SUNDAY as 1 through SATURDAY as 7, so Monday gives (2+5)%7 = 0 and Sunday
    // gives (1+5)%7 = 6.
    private fun weekdayZeroMonday(cal: Calendar): Int =
        (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7

    // A missing or empty value splits to one empty string, which the length filter drops, so the
    // result is an empty set.
    private fun loadSet(key: String): MutableSet<String> =
        (prefs.getString(key, "") ?: "").split(',')
            .filter { it.length == 10 }.toMutableSet()

    private fun saveSet(key: String, days: Set<String>) {
        // Sorting yyyy-MM-dd strings is also chronological, so takeLast keeps the most recent
        // dates.
        prefs.edit().putString(key, days.sorted().takeLast(MAX_STORED_DAYS)
            .joinToString(",")).apply()
    }

    fun freezesAvailable(isPremium: Boolean): Int {
        val cap = freezeCap(isPremium)
        // The value -1 means the key was never written.
        val raw = prefs.getInt(KEY_FREEZES, -1)
        if (raw < 0) { // first run: grant the starting bank
            prefs.edit().putInt(KEY_FREEZES, cap).apply()
            return cap
        }
        // This clamps on read only, so a stored 2 reads as 1 for a Free user without being
        // rewritten.
        return raw.coerceIn(0, cap)
    }

    /** Grants the starting bank on first run and tops a Premium bank up to its cap. */
    fun syncFreezeCap(isPremium: Boolean) {
        val cap = freezeCap(isPremium)
        val raw = prefs.getInt(KEY_FREEZES, -1)
        // The write is skipped when a count exists and the user is Free or already at the cap. For
        // example, a Premium bank at 1 becomes 2, while a Free bank at 0 stays 0.
        if (raw >= 0 && (!isPremium || raw >= cap)) return
        prefs.edit().putInt(KEY_FREEZES, cap).apply()
    }

    /** Auto-apply a banked freeze for a fully missed yesterday. Returns true
     *  when a freeze was spent. */
    fun applyAutoFreezeIfNeeded(isPremium: Boolean): Boolean {
        val done = loadSet(KEY_DAYS)
        val frozen = loadSet(KEY_FROZEN)
        // A day already carrying its own record is never frozen over.
        val yesterday = formatDay(dayOffset(-1))
        if (yesterday in done || yesterday in frozen) return false
        // Only freeze an otherwise-intact streak (day-before counted).
        val dayBefore = formatDay(dayOffset(-2))
        // For example, on the 10th with the 9th missed, a freeze is spent only if the 8th is done
        // or frozen.
        if (dayBefore !in done && dayBefore !in frozen) return false
        val available = freezesAvailable(isPremium)
        if (available <= 0) return false
        frozen.add(yesterday)
        saveSet(KEY_FROZEN, frozen)
        // Because available is already clamped to the cap, the stored count becomes the clamped
        // value minus one.
        prefs.edit().putInt(KEY_FREEZES, available - 1).apply()
        return true
    }

    fun getTodayDone(): Boolean = loadSet(KEY_DAYS).contains(formatDay(nowProvider()))

    /** Did yesterday spend a freeze? */
    fun getYesterdayFrozen(): Boolean =
        loadSet(KEY_FROZEN).contains(formatDay(dayOffset(-1)))

    /**
     * Consecutive qualified days walking back from today (or yesterday, if
     * today is still open). A missed day covered by a freeze is walked past
     * without counting; the first uncovered missed day ends the streak.
     */
    fun getCurrentStreak(): Int {
        val done = loadSet(KEY_DAYS)
        val frozen = loadSet(KEY_FROZEN)
        var streak = 0
        // Starting at yesterday when today is not yet done keeps an open today from ending the
        // streak.
        var offset = if (done.contains(formatDay(dayOffset(0)))) 0 else -1
        while (true) {
            val day = formatDay(dayOffset(offset))
            when {
                // For example, with today done, yesterday frozen and the day before done, the walk
                // counts 2 and stops at the first day in neither set.
                day in done -> streak++
                day in frozen -> Unit // freeze bridge — counts as neither
                else -> break
            }
            offset--
        }
        return streak
    }

    // Taking the max covers a current streak that exceeds the stored best before either record
    // method has written it.
    fun getBestStreak(): Int = max(prefs.getInt(KEY_BEST, 0), getCurrentStreak())

    /** Smallest milestone strictly above [streak] (the retention target).
     *  Past the last named one, every +30 days (monthly). */
    fun nextMilestone(streak: Int = getCurrentStreak()): Int =
        MILESTONES.firstOrNull { it > streak } ?: (streak + 30)

    /** Record today's qualified day. Returns null when today was already
     *  recorded. Banks a freeze on every [FREEZE_EARN_EVERY_DAYS] qualified
     *  days up to the cap. */
    fun recordToday(isPremium: Boolean = false): StreakIgnition? {
        val today = formatDay(nowProvider())
        val done = loadSet(KEY_DAYS)
        if (today in done) return null
        // Today is not yet in the set, so previous is counted from yesterday backwards.
        val previous = getCurrentStreak()
        done.add(today)
        saveSet(KEY_DAYS, done)
        val current = getCurrentStreak()
        if (current > prefs.getInt(KEY_BEST, 0)) {
            prefs.edit().putInt(KEY_BEST, current).apply()
        }
        var earned = false
        // Every multiple of 7 qualifies. At 14 days with the bank at 1 and a Premium cap of 2, the
        // bank rises to 2. A full bank earns nothing.
        if (current > 0 && current % FREEZE_EARN_EVERY_DAYS == 0) {
            val cap = freezeCap(isPremium)
            // This call may also create the bank at the cap on first run.
            val n = freezesAvailable(isPremium)
            if (n < cap) {
                prefs.edit().putInt(KEY_FREEZES, n + 1).apply()
                earned = true
            }
        }
        return StreakIgnition(previous, current, earnedFreeze = earned)
    }

    /**
     * Merge a date into the ignition history. Silent merge: no modal,
     * no freeze accrual; only the best streak is updated.
     */
    fun recordDate(isoDate: String) {
        val done = loadSet(KEY_DAYS)
        // A duplicate date skips the save. loadSet later drops any entry whose length is not 10.
        if (done.add(isoDate)) saveSet(KEY_DAYS, done)
        val current = getCurrentStreak()
        if (current > prefs.getInt(KEY_BEST, 0)) {
            prefs.edit().putInt(KEY_BEST, current).apply()
        }
    }

    /** The 7-day strip, oldest → newest, today last. A day is frozen only
     *  when it was not done. */
    fun last7Days(): List<StreakDay> {
        val done = loadSet(KEY_DAYS)
        val frozen = loadSet(KEY_FROZEN)
        // Offsets from -6 to 0 give the oldest day first and today last.
        return (-6..0).map { offset ->
            val cal = dayOffset(offset)
            val day = formatDay(cal)
            StreakDay(
                date = day,
                weekdayIndex = weekdayZeroMonday(cal),
                done = day in done,
                frozen = day !in done && day in frozen,
                isToday = offset == 0,
            )
        }
    }

    /** Max freezes the bank can hold. */
    fun freezeCap(isPremium: Boolean): Int = if (isPremium) 2 else 1
}
