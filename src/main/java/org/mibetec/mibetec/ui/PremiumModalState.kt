/*
 * A closed set of the two modal contents, so a when over it can cover both cases without an else
 * branch.
 */
package org.mibetec.mibetec.ui

import org.mibetec.mibetec.data.PaywallReason
import org.mibetec.mibetec.data.PremiumPlan

/**
 * Stav premium modálu: `Celebration` = sheet úspěchu pro zakoupený `plan`,
 * `Paywall` = paywall s důvodem `reason`.
 */
private sealed interface PremiumModalState {
    data class Celebration(val plan: PremiumPlan) : PremiumModalState
    data class Paywall(val reason: PaywallReason) : PremiumModalState
}
