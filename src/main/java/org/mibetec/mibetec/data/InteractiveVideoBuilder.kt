/*
 * Turns lesson and book JSON into timed interactive video models and builds the catalog that lists
 * them. fromSlides makes one scene per slide, adds an optional code scene and a fallback scene,
 * and then adds up to two checkpoints. fromLesson and fromBook read their fields from the JSON and
 * build the video through the same beat and checkpoint helpers. buildTimelineBeats sets scene
 * durations from word counts, so the running sceneStart totals depend on the order in which scenes
 * are built. catalog estimates durations and checkpoint counts with the same helpers and only
 * builds each full video lazily through its build lambda.
 */
package org.mibetec.mibetec.data

object InteractiveVideoBuilder {

    /**
     * Removes a leading list number such as "3. " and its whitespace, then trims the line, so
     * numbered source lines become plain bullets.
     */
    private fun cleanLine(raw: String): String =
        raw.replace(Regex("^\\d+\\.\\s+"), "").trim()

    /** Odhad času mluvení podle počtu slov — bez nesmyslně krátkých/dlouhých scén. */
    private fun beatDuration(text: String, isIntro: Boolean = false): Float {
        // Blank text splits into one empty token, so it counts as zero words and gets the minimum
        // duration.
        val words = text.trim().split(Regex("\\s+")).count { it.isNotEmpty() }
        // Intro beats use 2.2 s plus 0.25 s per word, clamped to 2.4–4.8 s; a 4-word title gives
        // 3.2 s and a 20-word title is capped at 4.8 s.
        if (isIntro) return (2.2 + words * 0.25).toFloat().coerceIn(2.4f, 4.8f)
        // Other beats use 3.0 s plus 0.3 s per word, clamped to 3.8–9.5 s; 10 words give 6.0 s and
        // 2 words give 3.6 s, which is raised to 3.8 s.
        return (3.0 + words * 0.30).toFloat().coerceIn(3.8f, 9.5f)
    }

    /**
     * Lays out the beats in a fixed order (title intro, then each point, then the tip), each
     * starting where the previous one ends. Returns the beats with the total scene length.
     */
    private fun buildTimelineBeats(
        sceneIndex: Int,
        title: String,
        beats: List<String>,
        tip: String?,
    ): Pair<List<VideoBeat>, Float> {
        val out = ArrayList<VideoBeat>()
        // Running start time in seconds; after the loop it equals the sum of all beat durations,
        // for example 3.2 + 6.0 + 3.8 = 13.0.
        var t = 0f
        if (title.isNotBlank()) {
            val d = beatDuration(title, isIntro = true)
            // Intro and tip beats pass -1 where point beats pass their position in the bullet
            // list.
            out.add(VideoBeat("s${sceneIndex}_intro", title, VideoBeatKind.INTRO, -1, d, t))
            t += d
        }
        beats.forEachIndexed { i, line ->
            val d = beatDuration(line)
            out.add(VideoBeat("s${sceneIndex}_b$i", line, VideoBeatKind.POINT, i, d, t))
            t += d
        }
        if (!tip.isNullOrBlank()) {
            val d = beatDuration(tip)
            out.add(VideoBeat("s${sceneIndex}_tip", tip, VideoBeatKind.TIP, -1, d, t))
            t += d
        }
        // Reached only when the title and tip are blank and there are no bullets. A 5-second intro
        // keeps every scene at least one beat long and gives it a nonzero length.
        if (out.isEmpty()) {
            out.add(VideoBeat("s${sceneIndex}_intro", title, VideoBeatKind.INTRO, -1, 5f, 0f))
            t = 5f
        }
        return out to t
    }

    /** Klíčové pojmy z textu scény (ne celé věty). */
    private fun extractKeywords(title: String, beats: List<String>, tip: String?): List<String> {
        // LinkedHashSet drops duplicates across passes but keeps the order in which keywords were
        // found, so take(4) keeps the earliest ones.
        val out = LinkedHashSet<String>()
        // The title and tip come before the bullets, so their labels win when the limit of four is
        // reached.
        val texts = listOfNotNull(title, tip) + beats
        for (t in texts) {
            // Takes a 2–24 character prefix ending in a colon or dash, as in "TCP/IP: …". Generic
            // labels such as "tip" or "pozor" are rejected because they say nothing about the
            // topic.
            Regex("^([A-Za-zÀ-ž0-9/#+.\\- ]{2,24})\\s*[:–—]").find(t.trim())
                ?.groupValues?.get(1)?.trim()
                ?.takeIf { it.isNotBlank() && it.lowercase() !in setOf("tip", "cíl", "příklad", "pozor") }
                ?.let { out.add(it) }
            if (out.size >= 4) break
        }
        if (out.size < 4) {
            // Matches short uppercase acronyms, "/24"-style prefixes, four-digit numbers, numbers
            // with a unit (for example "50 Hz" or "230 V"), and single-letter formulas such as "U
            // = R*I".
            val numPat = Regex("""\b([A-Z]{2,6}\d?|/\d{1,2}|\d{4}|\d+\s?(?:Hz|kHz|MHz|GHz|V|A|W|J|N|Ω|kg|m/s|°C|%|bit|B|KB|MB|GB)|[A-Z]\s*=\s*[A-Za-z0-9·/*+\-]{1,10})\b""")
            for (t in texts) {
                for (m in numPat.findAll(t)) {
                    // This break only leaves the inner loop, but every later text breaks again at
                    // once, so the set never grows past four.
                    if (out.size >= 4) break
                    out.add(m.value.trim())
                }
            }
        }
        // Title words are the last resort, used only when fewer than three keywords were found;
        // words of 3–18 characters are taken until there are four.
        if (out.size < 3) {
            title.split(Regex("[\\s,–—:()]+"))
                .map { it.trim() }
                .filter { it.length in 3..18 }
                .forEach { if (out.size < 4) out.add(it) }
        }
        return out.take(4)
    }

    /**
     * Turns multiple-choice quiz items into checkpoints, keeping at most maxCount valid items in
     * source order.
     */
    private fun extractQuizCheckpoints(idPrefix: String, quiz: List<J>, maxCount: Int): List<VideoCheckpoint> {
        val out = ArrayList<VideoCheckpoint>()
        quiz.forEachIndexed { qi, q ->
            if (out.size >= maxCount) return@forEachIndexed
            val prompt = q.str("prompt").trim()
            // Prompts that mention "this lesson" or "this exercise" are skipped, because they
            // depend on context outside the video.
            if (prompt.isEmpty() || prompt.contains("v této lekci", true) ||
                prompt.contains("v tomto cvičení", true)
            ) return@forEachIndexed
            val rawOptions = q.strs("options")
            val options = rawOptions.filter { it.isNotBlank() }
            val rawCorrect = q.int("correct", -1)
            // The source index counts blank options too, so it is moved back by the blanks before
            // it; a blank or missing correct option gives -1.
            val correct = if (rawOptions.getOrNull(rawCorrect).isNullOrBlank()) -1 else rawCorrect - rawOptions.take(rawCorrect).count { it.isBlank() }
            // Needs at least two non-blank options and a correct index within that filtered list;
            // a missing "correct" falls back to -1 and the item is rejected.
            if (options.size < 2 || correct !in options.indices) return@forEachIndexed
            out.add(VideoCheckpoint(
                id = "${idPrefix}_cp_$qi",
                prompt = prompt,
                options = options,
                correct = correct,
                correctLabel = options[correct],
                explanation = q.str("expl").trim(),
            ))
        }
        return out
    }

    /**
     * Turns worked problems into checkpoints. Integer answers become four-way choices with
     * generated distractors, and any other answer becomes a free-answer checkpoint with no
     * options.
     */
    private fun extractProblemCheckpoints(idPrefix: String, problems: List<J>, maxCount: Int): List<VideoCheckpoint> {
        val out = ArrayList<VideoCheckpoint>()
        problems.forEachIndexed { pi, p ->
            if (out.size >= maxCount) return@forEachIndexed
            val prompt = p.str("prompt").trim()
            val answer = p.str("answer").trim()
            val hint = p.str("hint").trim()
            if (prompt.isEmpty() || answer.isEmpty()) return@forEachIndexed
            // An optional "num:" prefix marks a numeric answer; decimals or text fail toIntOrNull
            // and take the free-answer path.
            val numeric = answer.removePrefix("num:").trim().toIntOrNull()
            if (numeric != null) {
                // The gap between distractors grows with the answer's size: 3 gives 1, 12 gives 2,
                // 50 gives 5, and 250 gives 25 (a tenth, but never below 10).
                val step = when {
                    kotlin.math.abs(numeric) <= 5 -> 1
                    kotlin.math.abs(numeric) <= 20 -> 2
                    kotlin.math.abs(numeric) > 100 -> (kotlin.math.abs(numeric) / 10).coerceAtLeast(10)
                    else -> 5
                }
                // Candidates are the answer, answer + step, answer − step and double the answer.
                // For 0 the doubled value is replaced by 2·step, so 0 yields 0, 1, −1, 2; for 250
                // they are 250, 275, 225, 500.
                val options = linkedSetOf(
                    numeric,
                    numeric + step,
                    if (numeric - step != numeric) numeric - step else numeric + step * 2,
                    if (numeric != 0) numeric * 2 else step * 2,
                ).map { it.toString() }.distinct().take(4)
                // Collisions can leave fewer than three distinct options; such problems fall
                // through to the free-answer checkpoint below.
                if (options.size >= 3) {
                    // The rotation comes from the hash of prefix plus problem index, so the
                    // correct option's position is the same on every build but differs between
                    // problems.
                    val shifted = (idPrefix + pi).hashCode().let { kotlin.math.abs(it) % options.size }
                    val rotated = options.indices.map { options[(it + shifted) % options.size] }
                    out.add(VideoCheckpoint(
                        id = "${idPrefix}_prob_$pi",
                        prompt = prompt,
                        options = rotated,
                        correct = rotated.indexOf(numeric.toString()),
                        correctLabel = numeric.toString(),
                        explanation = hint,
                    ))
                    // Returns here so a numeric problem does not also get the free-answer
                    // checkpoint below.
                    return@forEachIndexed
                }
            }
            // Volný příklad — interaktivita „řekni správnou odpověď"
            out.add(VideoCheckpoint(
                id = "${idPrefix}_prob_$pi",
                prompt = prompt,
                correctLabel = answer.removePrefix("num:").trim(),
                explanation = hint,
            ))
        }
        return out
    }

    /** Jistota (recall) — když v lekci není kvíz ani vhodný problém. */
    private fun recallCheckpoint(idPrefix: String, topicTitle: String, slides: List<J>, content: Content, lang: UiLang): VideoCheckpoint? {
        val tipSlide = slides.firstOrNull { !it.strOrNull("tip").isNullOrBlank() }
        val tip = tipSlide?.strOrNull("tip")
            ?.replace(Regex("^Tip:\\s*", RegexOption.IGNORE_CASE), "")?.trim()
            ?.takeIf { it.length >= 12 }
        val answer = tip ?: slides.firstOrNull()?.strs("lines")?.map { cleanLine(it) }
            ?.firstOrNull { it.length >= 16 } ?: return null
        // The prompt names the title of the slide the tip came from; when the answer comes from a
        // line, the topic title is used.
        val promptTitle = tip?.let { tipSlide.str("title") }?.takeIf { it.isNotBlank() } ?: topicTitle
        return VideoCheckpoint(
            id = "${idPrefix}_recall",
            prompt = content.fmt("vid_concept_prompt", lang, promptTitle.ifBlank { "Graduately" }),
            options = emptyList(),
            correct = -1,
            correctLabel = answer,
            explanation = content.tr("vid_recall_hint", lang),
        )
    }

    /**
     * Assembles the whole video: slide scenes, then an optional code scene, then a fallback scene
     * only if nothing else exists. Checkpoints are added last, so that attachCheckpoints knows the
     * final scene count.
     */
    fun fromSlides(
        id: String,
        title: String,
        subtitle: String,
        subjectKey: String,
        subjectLabel: String,
        slides: List<J>,
        quiz: List<J> = emptyList(),
        problems: List<J> = emptyList(),
        codeSnippet: String? = null,
        content: Content,
        lang: UiLang,
        targetPage: String? = null,
        isFree: Boolean = true,
    ): InteractiveVideo {
        val all = ArrayList<VideoScene>()
        // Seconds from the start of the video to the current scene; each scene's own duration is
        // added after it is created.
        var sceneStart = 0f

        slides.forEachIndexed { idx, s ->
            val lines = s.strs("lines").map { cleanLine(it) }.filter { it.isNotEmpty() }.take(6)
            val sceneTitle = s.str("title").ifBlank { title }
            val tip = s.strOrNull("tip")?.trim()?.takeIf { it.isNotEmpty() }
            val (beats, dur) = buildTimelineBeats(idx, sceneTitle, lines, tip)
            all.add(VideoScene(
                index = idx,
                kicker = s.str("kicker").ifBlank { content.fmt("vid_scene_fmt", lang, idx + 1, slides.size) },
                title = sceneTitle,
                beats = lines,
                tip = tip,
                codeSnippet = null,
                keywords = extractKeywords(sceneTitle, lines, tip),
                timelineBeats = beats,
                durationSec = dur,
                startSec = sceneStart,
                checkpoint = null,
            ))
            sceneStart += dur
        }

        // A blank or whitespace-only snippet counts as no code, so no code scene is added.
        val code = codeSnippet?.trim()?.takeIf { it.isNotEmpty() }
        if (code != null) {
            // Only the first 12 lines are shown, which keeps the code panel short.
            val cleanCode = code.lines().take(12).joinToString("\n")
            val sceneTitle = content.tr("vid_code_scene_title", lang)
            val bullets = listOf(
                content.tr("vid_code_scene_line1", lang),
                content.tr("vid_code_scene_line2", lang),
            )
            val tip = content.tr("vid_code_scene_tip", lang)
            // all.size is the next free index, so the code scene always follows the last slide
            // scene in both its index and its beat ids.
            val (beats, dur) = buildTimelineBeats(all.size, sceneTitle, bullets, tip)
            all.add(VideoScene(
                index = all.size,
                kicker = content.tr("vid_code_scene_kicker", lang),
                title = sceneTitle,
                beats = bullets,
                tip = tip,
                codeSnippet = cleanCode,
                keywords = listOf("C#", "Main()", "Console"),
                timelineBeats = beats,
                durationSec = dur,
                startSec = sceneStart,
                checkpoint = null,
            ))
        }

        // With no slides and no code, one scene is built from the subtitle (or the title if the
        // subtitle is blank), so the video is never empty.
        if (all.isEmpty()) {
            val line = subtitle.ifBlank { title }
            val (beats, dur) = buildTimelineBeats(0, title, listOf(line), null)
            all.add(VideoScene(0, subjectLabel, title, listOf(line),
                keywords = extractKeywords(title, listOf(subtitle), null), timelineBeats = beats,
                durationSec = dur, startSec = 0f))
        }

        // Checkpoints come from only one source, in order of preference: valid quiz items first,
        // then problems, then a single recall question.
        val checkpoints = run {
            val quizCp = extractQuizCheckpoints(id, quiz, maxCount = 2)
            if (quizCp.isNotEmpty()) quizCp
            else {
                val probCp = extractProblemCheckpoints(id, problems, maxCount = 2)
                if (probCp.isNotEmpty()) probCp
                else listOfNotNull(recallCheckpoint(id, title, slides, content, lang))
            }
        }

        val scenes = attachCheckpoints(all, checkpoints)

        return InteractiveVideo(
            id = id,
            title = title,
            subtitle = subtitle,
            subjectKey = subjectKey,
            subjectLabel = subjectLabel,
            theme = VideoVisualTheme.forSubject(subjectKey),
            scenes = scenes,
            targetPage = targetPage,
            isBook = false,
            isFree = isFree,
        )
    }

    /**
     * Reads slides, problems and code from a lesson object. Falls back from "quiz" to "readQuiz"
     * to "listenQuiz", taking the first non-empty array.
     */
    fun fromLesson(
        id: String,
        title: String,
        subtitle: String,
        subjectKey: String,
        subjectLabel: String,
        lesson: J,
        content: Content,
        lang: UiLang,
        targetPage: String? = null,
        isFree: Boolean = true,
    ): InteractiveVideo = fromSlides(
        id = id,
        title = title,
        subtitle = subtitle,
        subjectKey = subjectKey,
        subjectLabel = subjectLabel,
        slides = lesson.arr("slides"),
        quiz = lesson.arr("quiz").ifEmpty { lesson.arr("readQuiz") }.ifEmpty { lesson.arr("listenQuiz") },
        problems = lesson.arr("problems"),
        codeSnippet = lesson.strOrNull("code"),
        content = content,
        lang = lang,
        targetPage = targetPage,
        isFree = isFree,
    )

    /**
     * Builds a book video from at most five notes, each capped at five lines, with no tips or
     * code. Only the book's own quiz supplies checkpoints.
     */
    fun fromBook(
        book: J,
        content: Content,
        lang: UiLang,
        isFree: Boolean = AccessPolicy.isBookFree(book.str("id")),
    ): InteractiveVideo {
        val id = "book_${book.str("id")}"
        val bookTitle = book.str("title")
        // The subtitle is the genre, or the translated subKey when the genre is blank; it is also
        // used as the fallback scene text.
        val desc = book.str("genre").ifBlank { content.tr(book.str("subKey"), lang) }
        val subjectLabel = content.tr("Maturitní četba", lang)
        val notes = book.arr("notes").take(5)
        var sceneStart = 0f
        // sceneStart is updated inside mapIndexed, so the scenes have to be built in order for
        // their start times to be correct.
        val scenes = notes.mapIndexed { idx, note ->
            val chTitle = note.str("title").ifBlank { bookTitle }
            val lines = note.strs("lines").map { cleanLine(it) }.filter { it.isNotEmpty() }.take(5)
            val (beats, dur) = buildTimelineBeats(idx, chTitle, lines, null)
            val scene = VideoScene(
                index = idx,
                kicker = "${idx + 1} / ${notes.size} · ${content.tr("vid_book_intro_kicker", lang)}",
                title = chTitle,
                beats = lines,
                tip = null,
                keywords = extractKeywords(chTitle, lines, null),
                timelineBeats = beats,
                durationSec = dur,
                startSec = sceneStart,
            )
            sceneStart += dur
            scene
        }.ifEmpty {
            val line = desc.ifBlank { bookTitle }
            val (beats, dur) = buildTimelineBeats(0, bookTitle, listOf(line), null)
            listOf(
                VideoScene(0, content.tr("vid_book_intro_kicker", lang), bookTitle, listOf(line),
                    keywords = extractKeywords(bookTitle, listOf(desc), null), timelineBeats = beats,
                    durationSec = dur, startSec = 0f),
            )
        }

        // There is no problem or recall fallback here, so a book without a valid quiz has no
        // checkpoints.
        val checkpoints = extractQuizCheckpoints(id, book.arr("quiz"), maxCount = 2)
        val withCp = attachCheckpoints(scenes, checkpoints)

        return InteractiveVideo(
            id = id,
            title = bookTitle,
            subtitle = desc,
            subjectKey = "cz",
            subjectLabel = subjectLabel,
            theme = VideoVisualTheme.TIMELINE,
            scenes = withCp,
            targetPage = book.str("page"),
            isBook = true,
            isFree = isFree,
        )
    }

    /**
     * Puts at most two checkpoints on scenes: one in the middle and one on the last scene. Any
     * further checkpoints are dropped.
     */
    private fun attachCheckpoints(scenes: List<VideoScene>, checkpoints: List<VideoCheckpoint>): List<VideoScene> {
        if (scenes.isEmpty() || checkpoints.isEmpty()) return scenes
        val slots = when {
            // A single scene takes only the first checkpoint; a second one has no slot and is
            // dropped.
            scenes.size == 1 -> listOf(0)
            // A lone checkpoint goes to the end of the video so that all scenes come before it.
            // With two checkpoints, the first goes just before the middle: 5 scenes give slots 1
            // and 4, and 2 scenes give 0 and 1.
            checkpoints.size == 1 -> listOf(scenes.lastIndex)
            else -> listOf((scenes.size / 2 - 1).coerceIn(0, scenes.lastIndex - 1), scenes.lastIndex)
        }
        val map = HashMap<Int, VideoCheckpoint>()
        checkpoints.forEachIndexed { ci, cp -> if (ci < slots.size) map[slots[ci]] = cp }
        return scenes.map { sc ->
            val cp = map[sc.index] ?: return@map sc
            sc.copy(checkpoint = cp)
        }
    }

    // ── Katalog všech lekcí ───────────────────────────────────────────────

    fun catalog(content: Content, lang: UiLang, subjectKeys: Set<String>? = null): List<VideoCatalogItem> {
        val out = ArrayList<VideoCatalogItem>()

        // Finds the subject with this icon and shows its translated name; unknown icons are shown
        // in upper case.
        fun subjectName(icon: String): String {
            val s = content.subjects.find { it.str("icon") == icon }
            return if (s != null) content.tr(s.str("key"), lang) else icon.uppercase()
        }
        fun include(icon: String) = subjectKeys == null || icon in subjectKeys

        fun addLessonList(
            prefix: String,
            subjectKey: String,
            lessons: List<J>,
            yearForPaywall: Int,
            videoIdFor: (Int) -> String,
        ) {
            // The subject filter is checked once per list; a null filter includes every subject.
            if (!include(subjectKey)) return
            val subjectLabel = subjectName(subjectKey)
            lessons.forEach { lesson ->
                val slides = lesson.arr("slides")
                // Lessons with no slides are left out of the catalog.
                if (slides.isEmpty()) return@forEach
                val lessonIdx = lesson.int("id")
                val lessonId = "lesson_${prefix}_$lessonIdx"
                val title = content.tr(lesson.str("titleKey"), lang)
                val subtitle = content.tr(lesson.str("subKey"), lang)
                // Only the first three lesson ids of year-1 lists are free.
                val isFree = yearForPaywall <= 1 && lessonIdx <= 3
                val quiz = lesson.arr("quiz").ifEmpty { lesson.arr("readQuiz") }.ifEmpty { lesson.arr("listenQuiz") }
                val problems = lesson.arr("problems")
                val hasCode = !lesson.strOrNull("code").isNullOrBlank()
                var totalSec = 0.0
                for (s in slides) {
                    // Estimates the video length from the same beat formula fromSlides uses,
                    // without building the video. Each slide is timed as a scene of at most six
                    // non-empty cleaned lines, under the lesson title when its own is blank.
                    val lines = s.strs("lines").map { cleanLine(it) }.filter { it.isNotEmpty() }.take(6)
                    totalSec += buildTimelineBeats(0, s.str("title").ifBlank { title }, lines, s.strOrNull("tip")?.trim()).second.toDouble()
                }
                val quizCheckpointCount = extractQuizCheckpoints(lessonId, quiz, 2).size
                // A code scene is counted as a flat 13 seconds, and every estimate is at least 10
                // seconds.
                val estimated = (totalSec.toFloat() + if (hasCode) 13f else 0f).coerceAtLeast(10f)
                // With no quiz checkpoints, the problem count is used, raised to at least 1 to
                // stand for the recall question that fromSlides may add instead.
                val cpCount = quizCheckpointCount.takeIf { it > 0 }
                    ?: extractProblemCheckpoints(lessonId, problems, 2).size.coerceAtLeast(1)
                val targetPage = videoIdFor(lessonIdx)
                out.add(VideoCatalogItem(
                    id = lessonId,
                    title = title,
                    subtitle = subtitle,
                    subjectKey = subjectKey,
                    subjectLabel = subjectLabel,
                    estimatedSeconds = estimated,
                    checkpointCount = cpCount,
                    isFree = isFree,
                    isBook = false,
                    targetPage = targetPage,
                    build = { fromLesson(lessonId, title, subtitle, subjectKey, subjectLabel, lesson, content, lang, targetPage, isFree) },
                ))
            }
        }

        // The order of these calls is the catalog order within each group, because the final sort
        // is stable.
        addLessonList("net", "wifi", content.netLessons, 1) { "netex$it" }
        addLessonList("net2", "wifi", content.itLessons("net2"), 2) { "net2ex$it" }
        addLessonList("net3", "wifi", content.itLessons("net3"), 3) { "net3ex$it" }
        addLessonList("net4", "wifi", content.itLessons("net4"), 4) { "net4ex$it" }
        addLessonList("hw", "chip", content.hw, 1) { "hwex$it" }
        addLessonList("hw2", "chip", content.itLessons("hw2"), 2) { "hw2ex$it" }
        addLessonList("hw3", "chip", content.itLessons("hw3"), 3) { "hw3ex$it" }
        addLessonList("hw4", "chip", content.itLessons("hw4"), 4) { "hw4ex$it" }
        addLessonList("lit", "cz", content.lit, 1) { "litex$it" }
        addLessonList("lit2", "cz", content.lit2, 2) { "lit2ex$it" }
        addLessonList("lit3", "cz", content.lit3, 3) { "lit3ex$it" }
        addLessonList("lit4", "cz", content.lit4, 4) { "lit4ex$it" }
        addLessonList("mat", "function", content.mat, 1) { "matex$it" }
        addLessonList("mat2", "function", content.mat2, 2) { "mat2ex$it" }
        addLessonList("mat3", "function", content.mat3, 3) { "mat3ex$it" }
        addLessonList("mat4", "function", content.mat4, 4) { "mat4ex$it" }
        addLessonList("mat0", "function", content.mat0, 1) { "mat0ex$it" }
        addLessonList("fyz", "bolt", content.fyz, 1) { "fyzex$it" }
        addLessonList("fyz2", "bolt", content.fyz2, 2) { "fyz2ex$it" }
        addLessonList("fyz3", "bolt", content.fyz3, 3) { "fyz3ex$it" }
        addLessonList("fyz4", "bolt", content.fyz4, 4) { "fyz4ex$it" }
        addLessonList("cs", "code", content.cs, 1) { "csunit$it" }
        addLessonList("cs2", "code", content.cs2, 2) { "cs2unit$it" }
        addLessonList("cs3", "code", content.cs3, 3) { "cs3unit$it" }
        addLessonList("cs4", "code", content.cs4, 4) { "cs4unit$it" }
        addLessonList("on", "people", content.on, 1) { "onex$it" }
        addLessonList("on2", "people", content.on2, 2) { "on2ex$it" }
        addLessonList("on3", "people", content.on3, 3) { "on3ex$it" }
        addLessonList("on4", "people", content.on4, 4) { "on4ex$it" }
        addLessonList("chem", "flask", content.chem, 1) { "chemex$it" }
        addLessonList("bio", "flask", content.bio, 1) { "bioex$it" }
        // English and German lessons come in yearly lists, each gated by its own year.
        for (y in 1..4) {
            addLessonList("en$y", "uk", content.enYear(y), y) { "en${y}ex$it" }
            addLessonList("de$y", "de", content.deYear(y), y) { "de${y}ex$it" }
        }
        addLessonList("tg", "ruler", content.tg, 1) { "tgex$it" }
        addLessonList("tg2", "ruler", content.tg2, 2) { "tg2ex$it" }
        addLessonList("tg3", "ruler", content.tg3, 3) { "tg3ex$it" }
        addLessonList("tg4", "ruler", content.tg4, 4) { "tg4ex$it" }
        addLessonList("pg", "brush", content.pg, 1) { "pgex$it" }
        addLessonList("pg2", "brush", content.pg2, 2) { "pg2ex$it" }
        addLessonList("pg3", "brush", content.pg3, 3) { "pg3ex$it" }
        addLessonList("pg4", "brush", content.pg4, 4) { "pg4ex$it" }
        addLessonList("sw", "apps", content.sw, 1) { "swex$it" }
        addLessonList("sw2", "apps", content.sw2, 2) { "sw2ex$it" }
        addLessonList("sw3", "apps", content.sw3, 3) { "sw3ex$it" }
        addLessonList("sw4", "apps", content.sw4, 4) { "sw4ex$it" }

        for (course in content.courses) {
            val code = course.str("code")
            val icon = course.str("icon")
            for (yObj in course.arr("years")) {
                val y = yObj.int("year")
                // Uses the year object's own prefix when it has one, otherwise the one content
                // derives from the course code and year.
                val prefix = yObj.str("prefix").ifEmpty { content.coursePrefix(code, y) }
                addLessonList(prefix, icon, yObj.arr("lessons"), y) { e -> "course_${code}_y${y}_e$e" }
            }
        }

        // Books belong to the "cz" subject, so they are listed only when that subject is included.
        if (include("cz")) {
            val subjectLabel = content.tr("Maturitní četba", lang)
            for (book in content.books) {
                val notes = book.arr("notes")
                if (notes.isEmpty()) continue
                val bookId = "book_${book.str("id")}"
                val isFree = AccessPolicy.isBookFree(book.str("id"))
                var sec = 0.0
                // Timed with the same caps as fromBook, at most five notes of five lines each, so
                // the estimate matches the built video.
                for (n in notes.take(5)) {
                    val lines = n.strs("lines").map { cleanLine(it) }.take(5)
                    sec += buildTimelineBeats(0, n.str("title"), lines, null).second.toDouble()
                }
                // Unlike lessons, this count is not raised to 1, because book videos have no
                // recall fallback.
                val cpCount = extractQuizCheckpoints(bookId, book.arr("quiz"), 2).size
                out.add(VideoCatalogItem(
                    id = bookId,
                    title = book.str("title"),
                    subtitle = book.str("genre").ifBlank { content.tr(book.str("subKey"), lang) },
                    subjectKey = "cz",
                    subjectLabel = subjectLabel,
                    estimatedSeconds = sec.toFloat().coerceAtLeast(10f),
                    checkpointCount = cpCount,
                    isFree = isFree,
                    isBook = true,
                    targetPage = book.str("page"),
                    build = { fromBook(book, content, lang, isFree) },
                ))
            }
        }

        // Free items come first and, within each group, lessons come before books. The sort is
        // stable, so the order of the calls above is kept otherwise.
        return out.sortedWith(compareByDescending<VideoCatalogItem> { it.isFree }.thenBy { it.isBook })
    }
}
