/*
 * Builds a flat pool of StudyQuestion records from the lesson and book data held by Content, and
 * draws balanced exam samples from that pool. questionsForSubjects walks each selected subject's
 * lesson lists through collectLessons. collectLessons drops lessons whose translated title matches
 * an assignment hint and prompts that depend on their lesson context. It then turns quiz items
 * into multiple-choice questions and checkable problems into short-answer ones. slidesForSubject
 * gathers slide decks and book notes for the same subject keys, and sampleExam interleaves topics
 * and subjects so that a capped sample covers them evenly.
 */
package org.mibetec.mibetec.data

/**
 * Pool of study questions collected from the lesson quizzes.
 */
object StudyBank {

    /**
     * Lowercase substrings: a lesson whose translated title contains any of them is skipped
     * entirely by collectLessons, both its quiz and its problems.
     */
    private val assignmentTopicHints = listOf(
        "zadání:", "maturitní zadání", "assignment:", "exam project",
    )

    /**
     * Lowercase substrings marking a prompt that only makes sense next to its own lesson or
     * exercise. Matching is a plain contains on the lowercased prompt, so a hit anywhere in the
     * prompt rejects it.
     */
    private val nonStandalonePromptHints = listOf(
        "v této lekci", "v tomto cvičení", "v tomto úkolu", "z tohoto zadání",
        "v tomto dopisu", "v tomto pohledu", "tohoto rozvržení", "tohoto výkresu",
        "školní pozadí", "školní doostření", "školní pruh", "školní sekvence",
        "školní prolínačka", "školní značka", "školní kompozice", "školní dokument",
        "školní tabulka", "školní dopis", "školní okraje", "školní bat", "školní výkres",
        "školní minimální", "školní zesvětlení", "školní full hd", "školní odevzdání",
        "školní program", "web.txt", "slozky.bat", "frmzaci", "ve cvičení",
        "jak se má stránka jmenovat", "jaké jsou dvě hodnoty zásad",
        "co patří pod sloupec známek", "jaké krytí má", "jak dlouhý je náběh",
        "jak je rozložený text", "co se odevzdává", "co leží ve složce export",
        "in this lesson", "in this exercise", "in this task", "in this assignment",
        "in this letter", "in this view"
    )

    private fun isExamTopic(topic: String): Boolean {
        // Trimming and lowercasing lets the lowercase hints match regardless of the title's case
        // or padding.
        val t = topic.trim().lowercase()
        // True when no hint occurs, so an empty title still counts as an exam topic.
        return assignmentTopicHints.none { t.contains(it) }
    }

    private fun isStandaloneExamPrompt(prompt: String): Boolean {
        val q = prompt.trim().lowercase()
        // Prompts shorter than 8 characters after trimming are rejected before the hint check
        // runs.
        if (q.length < 8) return false

        return nonStandalonePromptHints.none { q.contains(it) }
    }

    /** Flatten quizzes (multiple-choice) and checkable problems (text →
     *  short answer) of the given lessons into the pool. */
    private fun collectLessons(
        content: Content,
        lang: UiLang,
        subjectKey: String,
        lessons: List<J>,
        out: MutableList<StudyQuestion>
    ) {
        for (lesson in lessons) {
            // The topic label is the translated title, falling back to the raw lesson key when the
            // translation is empty. This label is both the input to the topic filter and part of
            // every question id.
            val topic = content.tr(lesson.str("titleKey"), lang).ifEmpty { lesson.str("key") }

            if (!isExamTopic(topic)) continue
            // The lesson's slides are attached to every question this lesson yields, quiz and
            // problem alike.
            val slides = lesson.arr("slides")
            for (q in lesson.arr("quiz")) {
                val prompt = q.str("prompt").trim()
                val opts = q.strs("options")
                // The default of -1 makes a missing index fail the range check below.
                val correct = q.int("correct", -1)
                // Keeps only items with a non-blank standalone prompt, at least two options and a
                // correct index inside the options. For example, three options with correct 3 are
                // dropped, because the valid indices are 0..2.
                if (prompt.isEmpty() || !isStandaloneExamPrompt(prompt) || opts.size < 2 || correct !in opts.indices) continue
                // The id is subject|topic|prompt, so two items with the same prompt under the same
                // topic share an id. The text answer is null for multiple choice.
                out.add(StudyQuestion("$subjectKey|$topic|$prompt", subjectKey, topic, prompt, opts, correct, null, q.str("expl"), slides))
            }
            for (pr in lesson.arr("problems")) {
                val prompt = pr.str("prompt").trim()
                val answer = pr.str("answer").trim()
                // Empty problems and answers starting with draw: are excluded. Unlike quiz items,
                // these prompts are not passed through the standalone check.
                if (prompt.isEmpty() || answer.isEmpty() || answer.startsWith("draw:")) continue
                // Short-answer form: no options, correct index -1, the text answer, and the hint
                // in the slot the quiz uses for expl.
                out.add(StudyQuestion("$subjectKey|$topic|$prompt", subjectKey, topic, prompt,
                    emptyList(), -1, answer, pr.str("hint"), slides))
            }
        }
    }

    /** All questions for one subject (convenience wrapper). */

    fun questionsForSubject(content: Content, lang: UiLang, subjectKey: String?): List<StudyQuestion> =
        questionsForSubjects(content, lang, subjectKey?.let { setOf(it) } ?: emptySet())

    /**
     * Collect questions. If [subjectKeys] is non-empty, ONLY those subjects are
     * included; empty → EVERY subject.
     */
    fun questionsForSubjects(
        content: Content,
        lang: UiLang,
        subjectKeys: Set<String>
    ): List<StudyQuestion> {
        val out = mutableListOf<StudyQuestion>()
        // An empty set selects every subject; for example, setOf("cz") makes want true only for
        // "cz".
        fun want(k: String) = subjectKeys.isEmpty() || k in subjectKeys
        // Each built-in subject key maps to several lesson lists, all collected in order into the
        // same output list.
        if (want("wifi")) { collectLessons(content, lang, "wifi", content.netLessons, out); collectLessons(content, lang, "wifi", content.net2, out); collectLessons(content, lang, "wifi", content.net3, out); collectLessons(content, lang, "wifi", content.net4, out) }
        if (want("chip")) { collectLessons(content, lang, "chip", content.hw, out); collectLessons(content, lang, "chip", content.hw2, out); collectLessons(content, lang, "chip", content.hw3, out); collectLessons(content, lang, "chip", content.hw4, out) }
        if (want("people")) { collectLessons(content, lang, "people", content.on, out); collectLessons(content, lang, "people", content.on2, out); collectLessons(content, lang, "people", content.on3, out); collectLessons(content, lang, "people", content.on4, out) }
        if (want("cz")) {
            collectLessons(content, lang, "cz", content.lit, out)
            collectLessons(content, lang, "cz", content.lit2, out)
            collectLessons(content, lang, "cz", content.lit3, out)
            collectLessons(content, lang, "cz", content.lit4, out)
            // Book quizzes bypass collectLessons, so there is no topic or standalone filtering.
            // The topic is the book title, and the book's notes are passed as notes instead of
            // slides.
            content.books.forEach { b ->
                val bookTitle = b.str("title"); val notes = b.arr("notes")
                for (q in b.arr("quiz")) {
                    val prompt = q.str("prompt").trim()
                    val opts = q.strs("options")
                    val correct = q.int("correct", -1)
                    // Same validity rule as lesson quizzes: non-empty prompt, at least two options
                    // and a correct index in range.
                    if (prompt.isEmpty() || opts.size < 2 || correct !in opts.indices) continue
                    out.add(StudyQuestion("cz|$bookTitle|$prompt", "cz", bookTitle, prompt, opts, correct,
                        null, q.str("expl"), notes = notes))
                }
            }
        }
        if (want("flask")) { collectLessons(content, lang, "flask", content.chem, out); collectLessons(content, lang, "flask", content.bio, out) }
        if (want("bolt")) { collectLessons(content, lang, "bolt", content.fyz, out); collectLessons(content, lang, "bolt", content.fyz2, out); collectLessons(content, lang, "bolt", content.fyz3, out); collectLessons(content, lang, "bolt", content.fyz4, out) }
        if (want("function")) { collectLessons(content, lang, "function", content.mat0, out); collectLessons(content, lang, "function", content.mat, out); collectLessons(content, lang, "function", content.mat2, out); collectLessons(content, lang, "function", content.mat3, out); collectLessons(content, lang, "function", content.mat4, out) }
        if (want("ruler")) { collectLessons(content, lang, "ruler", content.tg, out); collectLessons(content, lang, "ruler", content.tg2, out); collectLessons(content, lang, "ruler", content.tg3, out); collectLessons(content, lang, "ruler", content.tg4, out) }
        if (want("brush")) { collectLessons(content, lang, "brush", content.pg, out); collectLessons(content, lang, "brush", content.pg2, out); collectLessons(content, lang, "brush", content.pg3, out); collectLessons(content, lang, "brush", content.pg4, out) }
        if (want("apps")) { collectLessons(content, lang, "apps", content.sw, out); collectLessons(content, lang, "apps", content.sw2, out); collectLessons(content, lang, "apps", content.sw3, out); collectLessons(content, lang, "apps", content.sw4, out) }
        if (want("code")) { collectLessons(content, lang, "code", content.cs, out); collectLessons(content, lang, "code", content.cs2, out); collectLessons(content, lang, "code", content.cs3, out); collectLessons(content, lang, "code", content.cs4, out) }
        if (want("uk")) { collectLessons(content, lang, "uk", content.en, out); collectLessons(content, lang, "uk", content.en2, out); collectLessons(content, lang, "uk", content.en3, out); collectLessons(content, lang, "uk", content.en4, out) }
        if (want("de")) { collectLessons(content, lang, "de", content.de, out); collectLessons(content, lang, "de", content.de2, out); collectLessons(content, lang, "de", content.de3, out); collectLessons(content, lang, "de", content.de4, out) }
        // Extra courses are keyed by their icon string, and every lesson of every year goes
        // through collectLessons. A course whose icon equals a built-in key adds to that subject's
        // pool as well.
        content.courses.forEach { c ->
            val icon = c.str("icon")
            // return@forEach skips only this course and moves on to the next one.
            if (!want(icon)) return@forEach
            c.arr("years").forEach { y ->
                collectLessons(content, lang, icon, y.arr("lessons"), out)
            }
        }
        // Order follows subject, then lesson list, then lesson; any shuffling is left to
        // sampleExam.
        return out
    }

    /** Slide decks + book notes for one subject, as (slides, notes). */
    fun slidesForSubject(content: Content, subjectKey: String): Pair<List<J>, List<J>> {
        // slides collects the per-lesson slide decks; notes is filled only for "cz", from the
        // books.
        val slides = mutableListOf<J>(); val notes = mutableListOf<J>()
        fun add(list: List<J>) = list.forEach { slides.addAll(it.arr("slides")) }
        when (subjectKey) {
            "function" -> { add(content.mat0); add(content.mat); add(content.mat2); add(content.mat3); add(content.mat4) }
            "bolt" -> { add(content.fyz); add(content.fyz2); add(content.fyz3); add(content.fyz4) }
            "flask" -> { add(content.chem); add(content.bio) }
            "cz" -> { add(content.lit); add(content.lit2); add(content.lit3); add(content.lit4); content.books.forEach { notes.addAll(it.arr("notes")) } }
            "people" -> { add(content.on); add(content.on2); add(content.on3); add(content.on4) }
            "chip" -> { add(content.hw); add(content.hw2); add(content.hw3); add(content.hw4) }
            "wifi" -> { add(content.netLessons); add(content.net2); add(content.net3); add(content.net4) }
            "code" -> { add(content.cs); add(content.cs2); add(content.cs3); add(content.cs4) }
            "brush" -> { add(content.pg); add(content.pg2); add(content.pg3); add(content.pg4) }
            "ruler" -> { add(content.tg); add(content.tg2); add(content.tg3); add(content.tg4) }
            "uk" -> { add(content.en); add(content.en2); add(content.en3); add(content.en4) }
            "de" -> { add(content.de); add(content.de2); add(content.de3); add(content.de4) }
            "apps" -> { add(content.sw); add(content.sw2); add(content.sw3); add(content.sw4) }
            else -> { // other courses, matched by icon or code: slides of every lesson of every year
                // Only the first course whose icon or code matches is used. An unknown key yields
                // two empty lists.
                content.courses.firstOrNull { it.str("icon") == subjectKey || it.str("code") == subjectKey }?.arr("years")?.forEach { y -> y.arr("lessons").forEach { slides.addAll(it.arr("slides")) } }
            }
        }
        return slides to notes
    }

    /**
     * Balanced exam sample of [count] questions: spread across AND within
     * subjects (round-robin over every subject, then over its topics) so one
     * subject or one lesson can't dominate the test.
     */
    fun sampleExam(
        questions: List<StudyQuestion>,
        count: Int
    ): List<StudyQuestion> {
        // When the pool is no larger than count, everything is returned in random order, so the
        // result can be shorter than count.
        if (questions.size <= count) return questions.shuffled()
        // subject -> list of "topic buckets", each bucket shuffled internally
        val perSubject = questions.groupBy { it.subjectKey }.map { (_, qs) ->
            val topics = qs.groupBy { it.topic }.values
                .map { it.shuffled() }.shuffled()   // buckets in random order
            // round-robin over this subject's topics: 1st q of topic A, 1st of
            // topic B, ..., then 2nd of each... — topics interleave evenly
            val rr = ArrayDeque<StudyQuestion>()
            // i is the position read from each topic bucket in the current pass.
            var i = 0
            // Each pass takes the i-th question of every bucket long enough to have one. For
            // example, buckets A of size 3 and B of size 1 give A0 B0 A1 A2.
            while (rr.size < qs.size) {
                var added = false
                for (b in topics) if (i < b.size) { rr.addLast(b[i]); added = true }
                // Ends the loop once every bucket is exhausted, even if the size condition above
                // would not.
                if (!added) break
                i++
            }
            rr
        }.shuffled()
        // round-robin over subjects until we reach [count]
        val picked = mutableListOf<StudyQuestion>()
        // Each pass takes one question from the front of every non-empty subject queue. For
        // example, count 5 with subjects holding 4, 1 and 1 questions gives 3 picks in the first
        // pass, then one per pass from the first subject until 5.
        while (picked.size < count) {
            var any = false
            for (dq in perSubject) {
                // removeFirst consumes the queues built above, which exist only within this call.
                if (dq.isNotEmpty()) { picked.add(dq.removeFirst()); any = true
                    // Stopping mid-pass keeps the result at exactly count; subjects earlier in the
                    // shuffled order get the extra picks.
                    if (picked.size == count) break }
            }
            if (!any) break
        }
        // The final shuffle removes the round-robin order from the returned list.
        return picked.shuffled()
    }
}
