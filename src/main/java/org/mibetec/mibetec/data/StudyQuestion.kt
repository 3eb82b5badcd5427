/*
 * Models one quiz question and derives whether it is multiple choice and which answer text to
 * show.
 */
package org.mibetec.mibetec.data

/** A single question, unified for a multiple-choice and a typed quiz, with its slides and summary notes. */
data class StudyQuestion(
    val id: String,
    val subjectKey: String,
    val topic: String,
    val prompt: String,
    val options: List<String>,
    val correct: Int,
    val answer: String? = "",
    val expl: String = "",
    val slides: List<J> = emptyList(),
    val notes: List<J> = emptyList(),
) {
    /**
     * Needs both options and a non-negative index; otherwise the question is treated as typed.
     */
    val isChoice: Boolean get() = options.isNotEmpty() && correct >= 0
    /**
     * An out-of-range index yields an empty string.
     */
    val correctDisplay: String
        get() = if (isChoice) options.getOrNull(correct).orEmpty()
        else displayExpectedAnswer(answer.orEmpty())
}
