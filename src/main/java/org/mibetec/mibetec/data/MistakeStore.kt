/*
 * Keeps the user's wrong answers in an in-memory map that is loaded from Prefs JSON on
 * construction and rewritten in full after every change. Each entry is keyed by the subject plus
 * the trimmed, lowercased prompt. record merges a repeated failure into the existing entry, trims
 * the map to the size limit, then saves. resolve, resolveByPrompt and clear remove entries and
 * save only when something actually changed. items and subjectCounts read the map alone and never
 * touch storage.
 */
package org.mibetec.mibetec.data

import org.json.JSONArray
import org.json.JSONObject
import org.mibetec.mibetec.platform.Prefs

/**
 * Persistentní úložiště chyb uživatele napříč zkouškami.
 *
 * Každá otázka (identifikovaná subjektem + normalizovaným promptem) se v úložišti
 * nachází maximálně jednou, `wrongCount` se inkrementuje při každé další nezdařené odpovědi na tutéž
 * otázku, `resolve()` ji smaže.
 */
class MistakeStore(private val prefs: Prefs) {

    /**
     * Insertion order becomes the order of the saved JSON array. Re-recording an existing key
     * keeps that entry's original position.
     */
    private val map = LinkedHashMap<String, MistakeItem>()

    val count: Int get() = map.size

    init { load() }

    /**
     * A null subject returns every entry. Entries with more failures come first, and ties put the
     * oldest lastWrong first.
     */
    fun items(subjectKey: String? = null): List<MistakeItem> =
        map.values
            .filter { subjectKey == null || it.subjectKey == subjectKey }
            .sortedWith(compareByDescending<MistakeItem> { it.wrongCount }.thenBy { it.lastWrong })

    /** Počty chyb agregované per subjekt. */
    fun subjectCounts(): Map<String, Int> =
        map.values.groupingBy { it.subjectKey }.eachCount()

    fun record(
        subjectKey: String, topic: String,
        prompt: String, options: List<String>, correct: Int,
        answer: String = "", expl: String = ""
    ) {
        // A blank prompt is ignored, so no entry is ever keyed by the subject alone.
        if (prompt.trim().isEmpty()) return
        // The prompts "Cell? " and "cell?" map to the same id. The stored prompt keeps the casing
        // of the latest call.
        val id = mistakeId(subjectKey, prompt)
        val prev = map[id]
        // Empty new values fall back to the previous entry's values. Options and correct are taken
        // as a pair, so a call without options keeps the old pair. wrongCount goes 0+1=1 on a
        // first failure and 2+1=3 on a third.
        map[id] = MistakeItem(
            id = id,
            subjectKey = subjectKey,
            topic = topic.ifEmpty { prev?.topic ?: "" },
            prompt = prompt.trim(),
            options = if (options.isNotEmpty()) options else (prev?.options ?: emptyList()),
            correct = if (options.isNotEmpty()) correct else (prev?.correct ?: -1),
            answer = answer.ifEmpty { prev?.answer ?: "" },
            expl = expl.ifEmpty { prev?.expl ?: "" },
            wrongCount = (prev?.wrongCount ?: 0) + 1,
            lastWrong = System.currentTimeMillis()
        )
        // Trimming runs before saving, so the persisted list never exceeds MAX_ITEMS.
        trimToMax()
        save()
    }

    fun resolve(id: String): Boolean {
        val removed = map.remove(id) != null
        if (removed) save()
        return removed
    }

    /**
     * The prompt is normalised through mistakeId, so any whitespace or casing variant resolves the
     * same entry.
     */
    fun resolveByPrompt(subjectKey: String, prompt: String): Boolean =
        resolve(mistakeId(subjectKey, prompt))

    fun clear() {
        if (map.isEmpty()) return
        map.clear()
        save()
    }

    // Při překročení limitu odstraňuje položky s nejnižším wrongCount, při shodě nejstarší.
    private fun trimToMax() {
        // Each pass removes the entry with the lowest wrongCount, choosing the earliest lastWrong
        // among ties.
        while (map.size > MAX_ITEMS) {
            val victim = map.values.minWithOrNull(
                compareBy<MistakeItem> { it.wrongCount }.thenBy { it.lastWrong }
            ) ?: return
            map.remove(victim.id)
        }
    }

    private fun load() {
        val raw = prefs.getString(KEY, null) ?: return
        // A missing or unparsable stored string leaves the map empty, and the next save overwrites
        // it.
        val arr = try { JSONArray(raw) } catch (e: Exception) { return }
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries without an id or prompt are skipped. Empty option strings are dropped.
            val id = o.optString("id").takeIf { it.isNotEmpty() } ?: continue
            val prompt = o.optString("prompt").takeIf { it.isNotEmpty() } ?: continue
            val optsArr = o.optJSONArray("options")
            val opts = if (optsArr != null) (0 until optsArr.length()).mapNotNull {
                optsArr.optString(it).takeIf { s -> s.isNotEmpty() }
            } else emptyList()
            // A missing wrongCount loads as 1, never below 1. A missing lastWrong loads as 0, so
            // that entry sorts as the oldest.
            map[id] = MistakeItem(
                id = id,
                subjectKey = o.optString("subjectKey"),
                topic = o.optString("topic"),
                prompt = prompt,
                options = opts,
                correct = o.optInt("correct", -1),
                answer = o.optString("answer"),
                expl = o.optString("expl"),
                wrongCount = o.optInt("wrongCount", 1).coerceAtLeast(1),
                lastWrong = o.optLong("lastWrong", 0L)
            )
        }
    }

    private fun save() {
        val arr = JSONArray()
        for (m in map.values) {
            val o = JSONObject()
            o.put("id", m.id)
            o.put("subjectKey", m.subjectKey)
            o.put("topic", m.topic)
            o.put("prompt", m.prompt)
            o.put("options", JSONArray(m.options))
            o.put("correct", m.correct)
            // answer and expl are omitted when empty. On load, optString returns an empty string
            // for them, so the round trip is unchanged.
            if (m.answer.isNotEmpty()) o.put("answer", m.answer)
            if (m.expl.isNotEmpty()) o.put("expl", m.expl)
            o.put("wrongCount", m.wrongCount)
            o.put("lastWrong", m.lastWrong)
            arr.put(o)
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val KEY = "graduately_mistakes_v1"
        private const val MAX_ITEMS = 200

        /**
         * For example, subject "bio" with prompt " Cell? " gives the id "bio|cell?".
         */
        fun mistakeId(subjectKey: String, prompt: String): String =
            "$subjectKey|${prompt.trim().lowercase()}"
    }
}
