/*
 * Turns answer specs into display text and converts quiz scores into grades.
 */
package org.mibetec.mibetec.data

/** Returns the first accepted answer without its matcher prefix, ready for user-facing display. */
fun displayExpectedAnswer(spec: String): String =
    spec.split("|").firstOrNull()?.trim().orEmpty()
        .removePrefix("num:")
        .removePrefix("kw:")

/** Czech graduation grade from a score percentage (1 = excellent … 5 = failed). */
fun mibetecGrade(correct: Int, total: Int): Int {
    // A zero or negative total returns a failing grade instead of dividing by zero.
    if (total <= 0) return 5
    // Integer division truncates, e.g. 7 of 8 gives 87 and therefore grade 2.
    val pct = correct * 100 / total
    return when {
        pct >= 88 -> 1
        pct >= 75 -> 2
        pct >= 60 -> 3
        pct >= 44 -> 4
        else -> 5
    }
}
