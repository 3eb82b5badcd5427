/*
 * Holds billing state, defaulting to the free plan, and formats its trial or premium expiry
 * timestamp as a date for the UI language.
 */
package org.mibetec.mibetec.data

data class BillingStatus(
    val plan: PremiumPlan = PremiumPlan.FREE,
    val isPremium: Boolean = false,
    val premiumUntil: String? = null,
    val trialUntil: String? = null,
    val lifetime: Boolean = false,
    val cancelAtPeriodEnd: Boolean = false,
    val trialUsed: Boolean = false,
    val hasBillingPortal: Boolean = false,
    val stripeStatus: String? = null,
) {
    /** Formats the yyyy-MM-dd prefix of the trial or premium expiry for the given language. */
    fun formattedExpiry(lang: UiLang): String? {
        // A trial plan uses trialUntil unless it is blank; otherwise premiumUntil is used, and
        // null yields null.
        val rawTs = when {
            plan == PremiumPlan.TRIAL && !trialUntil.isNullOrBlank() -> trialUntil
            else -> premiumUntil
        } ?: return null
        // Substrings 0-4, 5-7 and 8-10 are parsed as integers, so a month of 03 becomes 3.
        if (rawTs.length < 10) return null
        val year = rawTs.substring(0, 4).toIntOrNull() ?: return null
        val month = rawTs.substring(5, 7).toIntOrNull() ?: return null
        val day = rawTs.substring(8, 10).toIntOrNull() ?: return null
        return if (lang == UiLang.En) {
            // A month outside 1 to 12 falls back to year-month-day numbers.
            val monthEn = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
                .getOrNull(month - 1) ?: return "$year-$month-$day"
            "$monthEn $day, $year"
        } else {
            "$day. $month. $year"
        }
    }
}
