/*
 * Maps the stored plan ids to subscription plans; every plan except FREE counts as premium.
 */
package org.mibetec.mibetec.data

enum class PremiumPlan(val id: String) {
    FREE("free"),
    TRIAL("trial"),
    MONTHLY("monthly"),
    YEARLY("yearly"),
    LIFETIME("lifetime");

    val isPremium: Boolean get() = this != FREE

    companion object {
        /**
         * A null or unknown id falls back to FREE, so an unrecognised stored value never grants
         * premium.
         */
        fun fromId(raw: String?): PremiumPlan =
            entries.firstOrNull { it.id == raw } ?: FREE
    }
}
