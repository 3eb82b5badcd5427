/*
 * Exercises InteractiveVideoBuilder over TEST_CONTENT, without Android. It covers the catalog
 * order and subject filter, how lesson and book videos pick their single checkpoint, and the clock
 * maths for scenes and beats. It also checks VideoAudioTimeline parsing and how applying a
 * timeline re-times scenes while leaving the audio key alone.
 */
package org.mibetec.mibetec.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mibetec.mibetec.TEST_CONTENT

class InteractiveVideoTest {
    private val content = Content(TEST_CONTENT)
    /**
     * Fixes every fromLesson argument except the lesson JSON, so each checkpoint case below
     * differs only in the lesson it passes.
     */
    private fun lessonVideo(lesson: J) = InteractiveVideoBuilder.fromLesson("v", "Funkce", "", "function", "Matematika", lesson, content, UiLang.Cs)

    @Test
    fun catalogListsFreeItemsFirstLessonsBeforeBooksAndFiltersBySubject() {
        val catalog = InteractiveVideoBuilder.catalog(content, UiLang.Cs)
        // Free items come first (net lesson 0, mat lesson 1, book 1984), then the rest, and within
        // each group lessons come before books. Ids follow "lesson_<group>_<id>" and "book_<id>".
        assertEquals(
            listOf("lesson_net_0", "lesson_mat_1", "book_1984", "lesson_net_5", "lesson_net2_0", "book_babicka"),
            catalog.map { it.id },
        )
        val first = catalog[0]
        assertEquals("Model OSI", first.title)
        assertEquals("Sítě", first.subjectLabel)
        assertEquals("netex0", first.targetPage)
        assertEquals(1, first.checkpointCount)
        // The catalog's estimate must match the built video's total duration within 0.01 s, so the
        // two computations have to stay in step.
        assertEquals(first.build().totalDurationSec, first.estimatedSeconds, 0.01f)
        // Filtering on the "function" subject key keeps only the mat lesson.
        assertEquals(listOf("lesson_mat_1"), InteractiveVideoBuilder.catalog(content, UiLang.Cs, setOf("function")).map { it.id })
    }

    @Test
    fun lessonCheckpointsComeFromTheQuizThenANumericProblemThenRecall() {
        val quiz = InteractiveVideoBuilder.catalog(content, UiLang.Cs)[0].build()
        // The OSI lesson has four quiz entries but yields one checkpoint, from its first question,
        // which sits on the last scene.
        val quizCp = quiz.scenes.mapNotNull { it.checkpoint }.single()
        assertEquals("Která vrstva směruje pakety?", quizCp.prompt)
        assertEquals("Síťová", quizCp.correctLabel)
        assertTrue(quizCp.isMultipleChoice)
        assertEquals(quiz.scenes.last().checkpoint, quizCp)
        assertEquals(VideoVisualTheme.NETWORK, quiz.theme)
        // Even with a blank first option, the checkpoint's correct index must still land on
        // "Přímka" in the options it keeps.
        val blankFirst = lessonVideo(J(JSONObject("""{"quiz":[{"prompt":"Graf lineární funkce?","options":["","Parabola","Přímka"],"correct":2}]}""")))
            .scenes.single().checkpoint!!
        assertEquals("Přímka", blankFirst.options[blankFirst.correct])

        // The net2 lesson has no quiz, so its "num:256" problem becomes a four-way choice of 256,
        // 281, 231 and 512.
        val numeric = lessonVideo(content.net2[0]).scenes.single().checkpoint!!
        assertEquals(setOf("256", "281", "231", "512"), numeric.options.toSet())
        assertEquals("256", numeric.options[numeric.correct])

        // With no quiz and no problem, the checkpoint is a free-recall prompt filled from
        // vid_concept_prompt with the slide title. The answer is the slide's first line with its
        // "1. " numbering stripped.
        val recall = lessonVideo(J(JSONObject("""{"slides":[{"title":"Funkce","lines":["1. Lineární funkce má graf přímku"]}]}""")))
            .scenes.single().checkpoint!!
        assertEquals("Co víš o: Funkce?", recall.prompt)
        assertEquals("Lineární funkce má graf přímku", recall.correctLabel)
        assertFalse(recall.isMultipleChoice)
    }

    @Test
    fun bookVideoHasASceneANoteAndOnlyItsQuizAsCheckpoint() {
        val free = InteractiveVideoBuilder.fromBook(content.books[0], content, UiLang.Cs)
        assertTrue(free.isBook && free.isFree)
        assertEquals(listOf("Děj", "Témata"), free.scenes.map { it.title })
        // Each note becomes a scene, and each scene starts where the one before it ends.
        assertEquals(listOf(0f, free.scenes[0].durationSec), free.scenes.map { it.startSec })
        assertEquals("Orwell", free.scenes.last().checkpoint!!.correctLabel)
        val locked = InteractiveVideoBuilder.fromBook(content.books[1], content, UiLang.Cs)
        assertFalse(locked.isFree)
        // "babicka" takes its subtitle from its subKey translation, is not free, and has no quiz,
        // so it has zero checkpoints.
        assertEquals("Model OSI", locked.subtitle)
        assertEquals(0, locked.checkpointCount)
    }

    @Test
    fun scenesAndBeatsFollowTheClockAndATimelineRetimesWithoutChangingTheAudioKey() {
        val video = InteractiveVideoBuilder.catalog(content, UiLang.Cs)[0].build()
        val first = video.scenes[0]
        // sceneAt maps a video time to a pair of scene index and offset within that scene. One
        // second past scene 0 gives (1, 1.0), a negative time clamps to (0, 0), and a time past
        // the end clamps to the last scene at its full duration.
        val (scene, offset) = video.sceneAt(first.durationSec + 1f)
        assertEquals(1, scene)
        assertEquals(1f, offset, 0.001f)
        assertEquals(0 to 0f, video.sceneAt(-5f))
        assertEquals(1 to video.scenes[1].durationSec, video.sceneAt(9999f))

        // At time 0 no beat is revealed, the active index is −1 and the caption is the slide
        // title. After the intro beat one beat is shown, and only at the scene's end are both
        // beats and the tip shown, with cue "s0_tip".
        val intro = first.timelineBeats[0]
        assertEquals(0, first.revealedBeatCount(0f))
        assertEquals(-1, first.activeBeatIndex(0f))
        assertEquals("Vrstvy", first.activeCaption(0f))
        assertEquals(1, first.revealedBeatCount(intro.endInSceneSec))
        assertEquals(0, first.activeBeatIndex(intro.endInSceneSec))
        assertFalse(first.tipRevealed(intro.endInSceneSec))
        assertEquals(2, first.revealedBeatCount(first.durationSec))
        assertTrue(first.tipRevealed(first.durationSec))
        assertEquals("s0_tip", first.cueId(first.durationSec))
        // With no timeline beats, both slide lines count as revealed from time 0, and the cue id
        // takes the scene index: "s3_intro".
        val plain = first.copy(index = 3, timelineBeats = emptyList())
        assertEquals(2, plain.revealedBeatCount(0f))
        assertEquals("s3_intro", plain.cueId(0f))

        // The sample holds a scene entry without "i", a beat without "id" and a one-element word
        // pair, and it must still parse.
        val timeline = VideoAudioTimeline.parse(
            """{"duration":5,"scenes":[{"start":0},{"i":0,"start":0,"end":3.2,"beats":[{"start":0,"end":1},
               {"id":"s0_intro","start":0,"end":0.1,"w":[[0.5,4],[1.0,9],[1.5,7],[2.0,14],[3]]},{"id":"s0_b0","start":1,"end":2}]}]}""",
        )!!
        assertEquals(5f, timeline.durationSec, 0f)
        // The character index runs slightly ahead of the word times: at 0.95 it already reaches 9,
        // and at 1.95 it reaches 14. It never moves back: at 1.6 the 1.5 entry's 7 is lower than
        // 9, so 9 stays.
        assertEquals(listOf(0, 9, 9, 14), listOf(0f, 0.95f, 1.6f, 1.95f).map { timeline.spokenCharIndex(0, "s0_intro", it) })
        // A cue without word timings, or a scene index the timeline does not list, gives null.
        assertNull(timeline.spokenCharIndex(0, "s0_b0", 1f))
        assertNull(timeline.spokenCharIndex(1, "s0_intro", 1f))
        assertNull(VideoAudioTimeline.parse("""{"scenes":[]}"""))
        assertNull(VideoAudioTimeline.parse("not json"))

        // Scene 0 takes its timed end of 3.2 s, and the intro beat, timed as 0.1 s, comes out at
        // 0.25 s. The untimed scene 1 stays equal to the original.
        val timed = video.applyingTimeline(timeline)
        assertEquals(3.2f, timed.scenes[0].durationSec, 0.001f)
        assertEquals(0.25f, timed.scenes[0].timelineBeats[0].durationSec, 0f)
        assertEquals(video.scenes[1], timed.scenes[1])
        assertEquals(video.audioKey, timed.audioKey)
        // 64.6 s shows as "1:05", so the fractional second is rounded up to 65.
        assertEquals("1:05", formatVideoTime(64.6f))
    }
}
