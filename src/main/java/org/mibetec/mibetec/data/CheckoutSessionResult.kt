package org.mibetec.mibetec.data

/** Outcome of creating a checkout session. */
data class CheckoutSessionResult(
    val url: String? = null,
    val alreadyPremium: Boolean = false,
    val existingPlan: PremiumPlan? = null,
    val usePortal: Boolean = false,
    val error: String? = null,
)
