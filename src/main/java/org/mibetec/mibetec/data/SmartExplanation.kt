/*
 * Holds what SmartExplain.explain returns.
 */
package org.mibetec.mibetec.data

/**
 * Výsledek vysvětlení odpovědi — kombinace explicitního vysvětlení
 * a materiálů modulu, z nichž se vysvětlení poskládá lokálně.
 */
data class SmartExplanation(
    /** Explicitně zadané vysvětlení. */
    val explicitExpl: String?,
    /** Název stránky/materiálu, z něhož byla nápověda vybrána. */
    val sourceTitle: String?,
    /** Krátká nápověda/tip z nejrelevantnější stránky. */
    val tip: String?,
    /** Několik bodů z materiálů, které se věcně týkají této otázky. */
    val points: List<String>
) {
    /**
     * A result with only a sourceTitle still counts as empty.
     */
    val isEmpty: Boolean get() = explicitExpl.isNullOrBlank() && tip.isNullOrBlank() && points.isEmpty()
}
