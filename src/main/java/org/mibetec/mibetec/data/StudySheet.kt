/*
 * Builds a printable study sheet from a list of slides or from a book's notes, and derives a file
 * name from its title. Both builders map each entry one-to-one onto a section in the same order.
 */
package org.mibetec.mibetec.data

import java.text.Normalizer

data class StudySheet(
    val title: String,
    val subtitle: String = "",
    val subjectName: String = "",
    val footer: String = "Graduately",
    val sections: List<StudySheetSection>,
) {
    /**
     * Lowercases, splits accents off with NFD and strips them, then turns each run of other
     * characters into one hyphen, e.g. "Přehled Dějin" becomes "prehled-dejin"; a title with no
     * letters or digits falls back to a fixed slug, and the result is capped at 48 characters.
     */
    val fileSlug: String
        get() = Normalizer.normalize(title.lowercase(), Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace("[^a-z0-9]+".toRegex(), "-")
            .trim('-')
            .ifEmpty { "graduately-tahak" }
            .take(48)

    companion object {
        // Keeps each slide's kicker and optional tip, so a slide's order in the list is the
        // section order.
        fun fromSlides(
            title: String,
            subtitle: String,
            subjectName: String,
            footer: String,
            slides: List<J>,
        ) = StudySheet(
            title = title,
            subtitle = subtitle,
            subjectName = subjectName,
            footer = footer,
            sections = slides.map { slide ->
                StudySheetSection(
                    kicker = slide.str("kicker"),
                    title = slide.str("title"),
                    tip = slide.strOrNull("tip"),
                    lines = slide.strs("lines"),
                )
            },
        )

        // Takes the sheet title from the book itself; note sections get only a title and lines,
        // leaving kicker empty and tip null.
        fun fromBook(
            book: J,
            subtitle: String,
            subjectName: String,
            footer: String,
        ) = StudySheet(
            title = book.str("title"),
            subtitle = subtitle,
            subjectName = subjectName,
            footer = footer,
            sections = book.arr("notes").map { note ->
                StudySheetSection(
                    title = note.str("title"),
                    lines = note.strs("lines"),
                )
            },
        )
    }
}
