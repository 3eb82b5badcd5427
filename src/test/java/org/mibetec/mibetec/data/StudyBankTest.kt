/*
 * Checks which lesson and book questions StudyBank accepts into its question bank, how ids and
 * displayed answers are formed, how an exam sample is spread across subjects and topics, and the
 * grade bands of mibetecGrade.
 */
package org.mibetec.mibetec.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.mibetec.mibetec.TEST_CONTENT

class StudyBankTest {
    private val content = Content(TEST_CONTENT)
    /**
     * An empty subject set means every subject.
     */
    private val all = StudyBank.questionsForSubjects(content, UiLang.Cs, emptySet())

    @Test
    fun questionBankKeepsOnlyStandaloneCheckableQuestions() {
        val wifi = StudyBank.questionsForSubjects(content, UiLang.Cs, setOf("wifi"))
        // Left out are the self-referring quiz question, the one whose correct index is out of
        // range, the one-option question, the "draw:" problem and the "t_assign" lesson's
        // question.
        assertEquals(
            listOf("Která vrstva směruje pakety?", "Kolik vrstev má OSI?", "Jak se jmenuje zařízení mezi sítěmi?",
                "Kolik bitů má IPv6 adresa?", "Kolik adres má maska /24?"),
            wifi.map { it.prompt },
        )
        // Ids join subject key, topic title and prompt with "|".
        assertEquals("wifi|Model OSI|Která vrstva směruje pakety?", wifi[0].id)
        // For "kw:" answers only the first keyword is shown.
        assertEquals(listOf("Síťová", "7", "router"), wifi.take(3).map { it.correctDisplay })
        assertEquals(2, wifi[0].slides.size)

        val book = StudyBank.questionsForSubjects(content, UiLang.Cs, setOf("cz")).single()
        assertEquals("cz|1984|Kdo napsal 1984?", book.id)
        assertEquals(2, book.notes.size)
        assertEquals(setOf("wifi", "cz", "function"), all.map { it.subjectKey }.toSet())
        // 5 wifi questions, 1 book question and 1 mat question.
        assertEquals(7, all.size)
        val cs = Content("""{"lessons":{"cs2":[{"key":"cykly","quiz":[{"prompt":"Který cyklus má počítadlo?","options":["for","if"],"correct":0}]}]}}""")
        // The "cs2" group maps to subject "code" and uses the lesson's "key" as its topic.
        assertEquals(listOf("code|cykly|Který cyklus má počítadlo?"), StudyBank.questionsForSubjects(cs, UiLang.Cs, emptySet()).map { it.id })
    }

    @Test
    fun examSampleSpreadsOverSubjectsAndTopics() {
        // Three questions take one from each subject. Asking for more than the pool returns
        // everything, and two wifi questions come from two different topics.
        assertEquals(setOf("wifi", "cz", "function"), StudyBank.sampleExam(all, 3).map { it.subjectKey }.toSet())
        assertEquals(all.toSet(), StudyBank.sampleExam(all, 10).toSet())
        val wifi = all.filter { it.subjectKey == "wifi" }
        assertEquals(2, StudyBank.sampleExam(wifi, 2).map { it.topic }.distinct().size)
    }

    @Test
    fun gradesFollowTheBandsAndExpectedAnswersLoseTheirMatcher() {
        // Percent bands: 88 and up gives 1, 75 gives 2, 60 gives 3, 44 gives 4, and below that 5.
        // 7 of 8 is 87.5 %, which gives 2, and 0 of 0 gives 5.
        assertEquals(listOf(1, 2, 2, 3, 3, 4, 4, 5), listOf(88, 87, 75, 74, 60, 59, 44, 43).map { mibetecGrade(it, 100) })
        assertEquals(2, mibetecGrade(7, 8))
        assertEquals(5, mibetecGrade(0, 0))
        // The matcher prefix is dropped, and only the first alternative is shown, trimmed.
        assertEquals("12", displayExpectedAnswer(" num:12 | 12.0"))
        assertEquals("router", displayExpectedAnswer("kw:router|směrovač"))
        // A correct index outside the options gives an empty answer.
        assertEquals("", StudyQuestion("q", "wifi", "", "?", listOf("a", "b"), 5).correctDisplay)
    }
}
