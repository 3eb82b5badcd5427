/*
 * Checks MistakeStore: records with the same prompt merge, records survive a reload from
 * SharedPreferences, a record can be resolved by prompt, mistakes are counted per subject, and the
 * store holds at most 200 entries. Each test works on a fresh store from testApp.
 */
package org.mibetec.mibetec.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mibetec.mibetec.testApp
import org.mibetec.mibetec.ui.DescendingByValueComparator
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MistakeStoreTest {
    private val store = testApp().mistakes

    @Test
    fun repeatedPromptMergesCountsUpAndSurvivesAReload() {
        store.record("wifi", "OSI", "Která vrstva směruje?", listOf("Fyzická", "Síťová"), 1, expl = "Síťová.")
        // This prompt differs from the first only in case and spaces, so it merges into it. The
        // count rises to 2, while the first record's topic, options and expl win over the blank
        // topic and empty options.
        store.record("wifi", "", "  která vrstva SMĚRUJE? ", emptyList(), -1)
        store.record("bio", "Buňka", "Co je buňka?", emptyList(), -1, answer = "základ života")

        // A second store over the same prefs file must read the three records back as two items,
        // with the most-missed one first.
        val reloaded = MistakeStore(RuntimeEnvironment.getApplication().getSharedPreferences("mibetec", Context.MODE_PRIVATE))
        val top = reloaded.items().first()
        assertEquals(2, reloaded.count)
        assertEquals(2, top.wrongCount)
        assertEquals("OSI", top.topic)
        assertEquals(listOf("Fyzická", "Síťová"), top.options)
        assertTrue(top.isChoice)
        assertEquals("Síťová.", top.expl)
        assertEquals(listOf("bio"), reloaded.items("bio").map { it.subjectKey })
        assertFalse(reloaded.items("bio").single().isChoice)

        // Resolving matches the prompt without regard to case and removes the item, so a second
        // call finds nothing.
        assertTrue(store.resolveByPrompt("wifi", "KTERÁ VRSTVA SMĚRUJE?"))
        assertFalse(store.resolveByPrompt("wifi", "Která vrstva směruje?"))
        assertEquals(1, store.count)
    }

    @Test
    fun subjectCountsSortLargestFirstAndTheStoreKeepsAtMost200() {
        repeat(3) { store.record("bio", "", "Otázka $it", emptyList(), -1) }
        store.record("wifi", "", "Otázka", emptyList(), -1)
        val sorted = store.subjectCounts().entries.sortedWith(DescendingByValueComparator())
        assertEquals(listOf("bio" to 3, "wifi" to 1), sorted.map { it.key to it.value })

        store.record("wifi", "", "Otázka", emptyList(), -1)
        // Re-recording "Otázka" lifts wifi to 2 misses. Then 205 chem records push the store past
        // 200, and the oldest single misses, such as "Otázka 0" and "Příklad 0", are expected to
        // drop while the twice-missed wifi item stays.
        repeat(205) { store.record("chem", "", "Příklad $it", emptyList(), -1) }
        assertEquals(200, store.count)
        assertEquals(2, store.items("wifi").single().wrongCount)
        assertFalse(store.items().any { it.prompt == "Otázka 0" || it.prompt == "Příklad 0" })
    }
}
