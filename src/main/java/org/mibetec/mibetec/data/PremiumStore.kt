/*
 * Persists the premium plan and billing status through Prefs key-value storage, and tracks per-day
 * usage counters. The plan is read back from Prefs on every access, so loadBillingStatus,
 * saveBillingStatus and clearBillingStatus all work on the same keys. The daily counters are tied
 * to a stored date string. ensureToday zeroes both counters whenever that date differs from today,
 * and every counter read or record calls it first, so the day rolls over before any count is used.
 */
package org.mibetec.mibetec.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.mibetec.mibetec.platform.Prefs

class PremiumStore(private val prefs: Prefs) {

    /**
     * Read from Prefs on every access rather than cached in a field, so it always reflects the
     * last stored value.
     */
    var plan: PremiumPlan
        get() = PremiumPlan.fromId(prefs.getString(KEY_PLAN, PremiumPlan.FREE.id))
        set(value) {
            prefs.edit().putString(KEY_PLAN, value.id).apply()
        }

    val isPremium: Boolean get() = plan.isPremium

    /**
     * isPremium never consults this flag, and both saveBillingStatus and clearBillingStatus set it
     * back to false.
     */
    var debugOverride: Boolean
        get() = prefs.getBoolean(KEY_DEBUG_OVERRIDE, false)
        set(value) {
            prefs.edit().putBoolean(KEY_DEBUG_OVERRIDE, value).apply()
        }

    /**
     * Blank stored strings become null again, which undoes the empty strings that
     * saveBillingStatus writes for null fields. lifetime is true if either the plan is LIFETIME or
     * the separate lifetime flag is set.
     */
    fun loadBillingStatus(): BillingStatus {
        val storedPlan = plan
        return BillingStatus(
            plan = storedPlan,
            isPremium = storedPlan.isPremium,
            premiumUntil = prefs.getString(KEY_PREMIUM_UNTIL, null)?.takeIf { it.isNotBlank() },
            trialUntil = prefs.getString(KEY_TRIAL_UNTIL, null)?.takeIf { it.isNotBlank() },
            lifetime = storedPlan == PremiumPlan.LIFETIME || prefs.getBoolean(KEY_LIFETIME, false),
            cancelAtPeriodEnd = prefs.getBoolean(KEY_CANCEL_AT_END, false),
            trialUsed = prefs.getBoolean(KEY_TRIAL_USED, false),
            hasBillingPortal = prefs.getBoolean(KEY_HAS_PORTAL, false),
            stripeStatus = prefs.getString(KEY_STRIPE_STATUS, null)?.takeIf { it.isNotBlank() }
        )
    }

    fun saveBillingStatus(status: BillingStatus) {
        // An inactive status always stores FREE, whatever status.plan says. An active status with
        // a non-premium plan, such as isPremium=true with plan=FREE, stores YEARLY instead, so
        // that isPremium stays true on the next read.
        val nextPlan = if (status.isPremium) {
            if (status.plan.isPremium) {
                status.plan
            } else {
                PremiumPlan.YEARLY // fallback při aktivním entitlementu
            }
        } else {
            PremiumPlan.FREE
        }
        // All keys go into one edit. Null strings are written as empty strings, and the debug
        // override is cleared on every save.
        prefs.edit()
            .putString(KEY_PLAN, nextPlan.id)
            .putString(KEY_PREMIUM_UNTIL, status.premiumUntil ?: "")
            .putString(KEY_TRIAL_UNTIL, status.trialUntil ?: "")
            .putBoolean(KEY_LIFETIME, status.lifetime)
            .putBoolean(KEY_CANCEL_AT_END, status.cancelAtPeriodEnd)
            .putBoolean(KEY_TRIAL_USED, status.trialUsed)
            .putBoolean(KEY_HAS_PORTAL, status.hasBillingPortal)
            .putString(KEY_STRIPE_STATUS, status.stripeStatus ?: "")
            .putBoolean(KEY_DEBUG_OVERRIDE, false)
            .apply()
    }

    /**
     * Overwrites the same keys with FREE defaults instead of removing them, and it also resets
     * trialUsed to false.
     */
    fun clearBillingStatus() {
        prefs.edit()
            .putString(KEY_PLAN, PremiumPlan.FREE.id)
            .putString(KEY_PREMIUM_UNTIL, "")
            .putString(KEY_TRIAL_UNTIL, "")
            .putBoolean(KEY_LIFETIME, false)
            .putBoolean(KEY_CANCEL_AT_END, false)
            .putBoolean(KEY_TRIAL_USED, false)
            .putBoolean(KEY_HAS_PORTAL, false)
            .putString(KEY_STRIPE_STATUS, "")
            .putBoolean(KEY_DEBUG_OVERRIDE, false)
            .apply()
    }

    // ── Denní limity používání ─────────────────────────────────────────────────

    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * today() formats the date as yyyy-MM-dd in the default time zone. On first use the stored
     * date is empty, so it differs and both counters start at 0. Both counters are always reset
     * together.
     */
    private fun ensureToday() {
        val day = today()
        val stored = prefs.getString(KEY_DAILY_DATE, "")
        if (stored != day) {
            prefs.edit()
                .putString(KEY_DAILY_DATE, day)
                .putInt(KEY_DAILY_EX, 0)
                .putInt(KEY_DAILY_CS, 0)
                .apply()
        }
    }

    val dailyExercisesUsed: Int get() { ensureToday(); return prefs.getInt(KEY_DAILY_EX, 0) }
    /**
     * The daily limit is 4. If the count has gone past it, for example 5 used, then 4-5=-1 is
     * clamped to 0.
     */
    val dailyExercisesRemaining: Int get() = (AccessPolicy.FREE_DAILY_EXERCISES - dailyExercisesUsed).coerceAtLeast(0)

    fun recordExerciseCompleted() {
        ensureToday()
        // The getter dailyExercisesUsed runs ensureToday again and reads the current count, and
        // the stored value becomes that count plus one, so 2 becomes 3. The counter itself is not
        // capped here; only the remaining value is clamped.
        prefs.edit().putInt(KEY_DAILY_EX, dailyExercisesUsed + 1).apply()
    }

    val dailyCSharpRunsUsed: Int get() { ensureToday(); return prefs.getInt(KEY_DAILY_CS, 0) }
    /**
     * The daily limit is 3 runs, clamped at 0 the same way as exercises.
     */
    val dailyCSharpRunsRemaining: Int get() = (AccessPolicy.FREE_DAILY_CSHARP_RUNS - dailyCSharpRunsUsed).coerceAtLeast(0)

    fun recordCSharpRun() {
        ensureToday()
        prefs.edit().putInt(KEY_DAILY_CS, dailyCSharpRunsUsed + 1).apply()
    }

    /**
     * Unlike ensureToday, this zeroes both counters even when the stored date is already today.
     */
    fun resetDailyLimits() {
        prefs.edit()
            .putString(KEY_DAILY_DATE, today())
            .putInt(KEY_DAILY_EX, 0)
            .putInt(KEY_DAILY_CS, 0)
            .apply()
    }

    companion object {
        private const val KEY_PLAN = "premium_plan"
        private const val KEY_PREMIUM_UNTIL = "premium_until"
        private const val KEY_TRIAL_UNTIL = "premium_trial_until"
        private const val KEY_LIFETIME = "premium_lifetime"
        private const val KEY_CANCEL_AT_END = "premium_cancel_at_end"
        private const val KEY_TRIAL_USED = "premium_trial_used"
        private const val KEY_HAS_PORTAL = "premium_has_portal"
        private const val KEY_STRIPE_STATUS = "premium_stripe_status"
        private const val KEY_DEBUG_OVERRIDE = "premium_debug_override"
        private const val KEY_DAILY_DATE = "premium_daily_date"
        private const val KEY_DAILY_EX = "premium_daily_ex"
        private const val KEY_DAILY_CS = "premium_daily_cs"
    }
}
