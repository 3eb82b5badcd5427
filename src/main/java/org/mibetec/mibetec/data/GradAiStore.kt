/*
 * Keeps a per-day count of AI sends in Prefs. Each public read or write first runs ensureToday, so
 * the count only covers the date todayProvider returns. The count rises by one per local send, or
 * is replaced from the server's reported remaining and limit. Non-premium users get a limit of
 * zero, so canSend is always false for them.
 */
package org.mibetec.mibetec.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.mibetec.mibetec.platform.Prefs

class GradAiStore(
    private val prefs: Prefs,
    private val todayProvider: () -> String = {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
    },
) {
    // Resets the used counter when the stored date is not today.
    private fun ensureToday() {
        val today = todayProvider()
        if (prefs.getString(KEY_DATE, "") != today) {
            prefs.edit().putString(KEY_DATE, today).putInt(KEY_USED, 0).apply()
        }
    }

    fun getUsedToday(): Int {
        ensureToday()
        return prefs.getInt(KEY_USED, 0).coerceAtLeast(0)
    }

    fun remaining(isPremium: Boolean): Int =
        (dailyLimit(isPremium) - getUsedToday()).coerceAtLeast(0)

    fun canSend(isPremium: Boolean): Boolean = remaining(isPremium) > 0

    fun recordLocalSend() {
        ensureToday()
        prefs.edit().putInt(KEY_USED, getUsedToday() + 1).apply()
    }

    fun syncServerRemaining(remaining: Int, limit: Int) {
        ensureToday()
        // Example: limit 25 and remaining 20 store used 5; a remaining above the limit clamps used
        // to 0.
        val used = (limit - remaining).coerceIn(0, limit.coerceAtLeast(0))
        prefs.edit().putInt(KEY_USED, used).apply()
    }

    fun dailyLimit(isPremium: Boolean): Int =
        if (isPremium) AccessPolicy.PREMIUM_DAILY_GRAD_AI else AccessPolicy.FREE_DAILY_GRAD_AI

    companion object {
        private const val KEY_DATE = "grad_ai_date_v1"
        private const val KEY_USED = "grad_ai_used_v1"
    }
}
