/*
 * Holds one wrongly answered question: its subject, the prompt and any options, the index of the
 * correct option, how often it failed and when it last failed.
 */
package org.mibetec.mibetec.data

/** Jedna uložená chyba (otázka, na kterou uživatel odpověděl špatně). */
data class MistakeItem(
    val id: String,
    val subjectKey: String,
    /** Zdrojový topic, může být i prázdný */
    val topic: String,
    val prompt: String,
    val options: List<String>,
    val correct: Int,
    val answer: String = "",
    val expl: String = "",
    /** Kolikrát uživatel na tuto konkrétní otázku odpověděl špatně. Inkrementuje se při každé nové chybě. */
    val wrongCount: Int = 1,
    /** Timestamp posledního zaznamenaného selhání. */
    val lastWrong: Long = System.currentTimeMillis()
) {
    /**
     * This is true only when options exist and the correct index is non-negative. The store sets
     * the index to -1 for entries that never had options.
     */
    val isChoice: Boolean get() = options.isNotEmpty() && correct >= 0
}
