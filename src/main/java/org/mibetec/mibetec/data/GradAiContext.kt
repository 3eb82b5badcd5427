/*
 * Optional study details for an AI request; every field defaults to null.
 */
package org.mibetec.mibetec.data

data class GradAiContext(
    val subjectKey: String? = null,
    val subjectLabel: String? = null,
    val topic: String? = null,
    val question: String? = null,
    val userAnswer: String? = null,
    val correctAnswer: String? = null,
    val slideContext: String? = null,
)
