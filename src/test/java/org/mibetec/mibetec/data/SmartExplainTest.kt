/*
 * Checks how SmartExplain builds an explanation from the slides or book notes that StudyBank
 * gathers for a subject. It chooses the best-matching source, falls back when nothing matches, and
 * keeps any explicit explanation text.
 */
package org.mibetec.mibetec.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mibetec.mibetec.TEST_CONTENT

class SmartExplainTest {
    private val content = Content(TEST_CONTENT)

    @Test
    fun explanationTakesTheBestMatchingSlideAndItsTwoBestLines() {
        // "wifi" gathers slides from both net lessons with slides and from net2: 2 + 1 + 1 = 4,
        // and no book notes.
        val (slides, notes) = StudyBank.slidesForSubject(content, "wifi")
        assertEquals(4, slides.size)
        assertTrue(notes.isEmpty())
        // The words of the question and answer point to "Protokoly". Its best line comes first,
        // and the tip is null because that slide has none.
        val e = SmartExplain.explain("Co dělá router?", "Směruje pakety mezi sítěmi", null, slides)
        assertEquals("Protokoly", e.sourceTitle)
        assertNull(e.tip)
        assertEquals(listOf("Router směruje pakety mezi sítěmi", "TCP je spolehlivý"), e.points)
    }

    @Test
    fun withoutAMatchItFallsBackToTheFirstSlideAndKeepsTheExplicitText() {
        val (slides, _) = StudyBank.slidesForSubject(content, "wifi")
        // With no overlap, the first slide and its tip are used, and the explicit text is kept
        // trimmed.
        val e = SmartExplain.explain("xyz", "qqq", "  Protože. ", slides)
        assertEquals("Protože.", e.explicitExpl)
        assertEquals("Vrstvy", e.sourceTitle)
        assertEquals("Tip: fyzická vrstva je dole.", e.tip)
        assertEquals(2, e.points.size)
        // With no slides and only blank explicit text, the result is empty.
        assertTrue(SmartExplain.explain("xyz", "qqq", " ").isEmpty)
    }

    @Test
    fun bookNotesExplainLiteratureQuestions() {
        // "cz" gathers book notes, and the Winston question matches the "Děj" note.
        val (_, notes) = StudyBank.slidesForSubject(content, "cz")
        val e = SmartExplain.explain("Kde pracuje Winston?", "Na Ministerstvu pravdy", null, notes = notes)
        assertEquals("Děj", e.sourceTitle)
        assertEquals(listOf("Winston pracuje na Ministerstvu pravdy"), e.points)
    }
}
