/*
 * Builds an answer explanation locally by matching the words of the question against module slides
 * and notes. tokenize turns text into accent-free lowercase keywords, and scoreOverlap rates a
 * text against the query keywords. explain feeds every slide and note through consider to keep the
 * best-scoring one, then keeps that candidate's two most relevant lines. If nothing scores above
 * 0, it falls back to the first slide, or to no points at all.
 */
package org.mibetec.mibetec.data

import java.text.Normalizer
import java.util.Locale

/**
 * Vysvětlení odpovědi poskládané lokálně — z materiálů se vybere
 * nejrelevantnější stránka (nejlepší překryv klíčových slov otázky
 * a správné odpovědi) a její tip a body.
 */
object SmartExplain {

    /**
     * Czech words appear without diacritics because tokenize strips accents before this set is
     * checked.
     */
    private val stopWords = setOf(
        "a", "i", "o", "u", "v", "s", "z", "k", "na", "do", "od", "po", "pro", "pri",
        "bez", "nad", "pod", "je", "jsou", "byl", "byla", "bylo", "byt", "se", "si", "to",
        "ten", "ta", "ty", "co", "jak", "kde", "kdy", "kdo", "ktery", "ktera", "ktere",
        "neni", "ale", "nebo", "jako", "jen", "kdyz", "ze", "ve",
        "the", "and", "for", "with", "that", "this", "what", "which", "are", "was", "were",
        "from", "into", "not", "but", "how", "does", "why", "who", "when", "where",
        "can", "has", "have", "its", "your"
    )

    /**
     * NFD splits each accented letter into a base letter plus a combining mark, and the regex
     * drops the marks, so "příklad" becomes "priklad". Any character outside a-z0-9 separates
     * words. Tokens shorter than 2 are dropped, and the result is a set, so a repeated word counts
     * once.
     */
    private fun tokenize(text: String): Set<String> {
        val normalized = Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        return normalized.split("[^a-z0-9]+".toRegex())
            .filter { it.length >= 2 && it !in stopWords }
            .toSet()
    }

    /**
     * Boduje shodu klíčových slov otázky (včetně správné odpovědi) s kandidátním textem.
     * Delší slova znamenají vyšší důležitost; prefixová shoda (≥5 znaků) zachytí
     * jednoduché skloňování (např. „odpovědník“ vs „odpovědi“).
     */
    private fun scoreOverlap(queryTokens: Set<String>, candidateText: String): Int {
        if (queryTokens.isEmpty() || candidateText.isBlank()) return 0
        val candidateTokens = tokenize(candidateText)
        var score = 0
        // An exact match earns 3 for tokens of 5 or more characters and 2 otherwise. A longer
        // token without an exact match earns 1 if any candidate word starts with its first 5
        // letters. For example, query {"rekurze","fn"} against "rekurzivni fn" scores 1+2=3.
        for (tok in queryTokens) {
            if (tok in candidateTokens) {
                score += if (tok.length >= 5) 3 else 2
            } else {
                if (tok.length >= 5) {
                    val prefix = tok.take(5)
                    if (candidateTokens.any { it.startsWith(prefix) }) score += 1
                }
            }
        }
        return score
    }

    /**
     * @param prompt    otázka
     * @param correctText správná odpověď v plném znění
     * @param explicitExpl explicitní vysvětlení
     * @param slides    volitelné slajdy modulu (fallback nápověda)
     * @param notes     volitelné studijní poznámky (fallback nápověda)
     */
    fun explain(
        prompt: String,
        correctText: String,
        explicitExpl: String?,
        slides: List<J> = emptyList(),
        notes: List<J> = emptyList()
    ): SmartExplanation {
        // The question and the correct answer are tokenized together, so words from either one
        // count toward a match.
        val queryTokens = tokenize("$prompt $correctText")
        val explicit = explicitExpl?.trim()?.takeIf { it.isNotEmpty() }

        var bestTitle: String? = null
        var bestTip: String? = null
        var bestPoints: List<String> = emptyList()
        var bestScore = 0

        // Title, tip and lines are scored as one text. Because the comparison is strictly
        // greater-than, an earlier candidate keeps its place on a tie, so a slide beats a note
        // with an equal score, and a candidate scoring 0 is never chosen.
        fun consider(title: String, tip: String?, lines: List<String>) {
            val blob = buildString {
                append(title)
                if (!tip.isNullOrBlank()) append(' ').append(tip)
                for (line in lines) append(' ').append(line)
            }
            val s = scoreOverlap(queryTokens, blob)
            if (s > bestScore) {
                bestScore = s
                bestTitle = title.ifBlank { null }
                bestTip = tip?.takeIf { it.isNotBlank() }
                bestPoints = lines
            }
        }

        // Slides are considered before notes, and notes are passed with no tip.
        for (s in slides) consider(s.str("title"), s.strOrNull("tip"), s.strs("lines"))
        for (n in notes) consider(n.str("title"), null, n.strs("lines"))

        // Řádky seřadíme podle překryvu s otázkou a necháme dva nejlepší.
        val topPoints = if (bestScore > 0 && bestPoints.isNotEmpty()) {
            bestPoints
                .map { it to scoreOverlap(queryTokens, it) }
                .sortedByDescending { it.second }
                .take(2)
                .map { it.first }
        } else if (slides.isNotEmpty()) {
            // Jinak aspoň úvodní slajd.
            val first = slides.first()
            // This branch is reached when no candidate scored above 0, or when the winner has no
            // lines. In that case the title and tip are replaced with those of the first slide.
            bestTitle = first.str("title").ifBlank { null }
            bestTip = first.strOrNull("tip")
            first.strs("lines").take(2)
        } else {
            emptyList()
        }

        return SmartExplanation(
            explicitExpl = explicit,
            sourceTitle = bestTitle,
            tip = bestTip,
            points = topPoints
        )
    }
}
