/*
 * The app's bundled content: Supabase connection, translations, subjects, books, courses and the
 * lesson lists, parsed from one JSON document (content.json on the class path).
 */
package org.mibetec.mibetec.data

import org.json.JSONObject

class Content(json: String) {
    private val root = J(JSONObject(json))
    private val lessons = J(root.obj.optJSONObject("lessons") ?: JSONObject())
    private val translations = root.obj.optJSONObject("tr") ?: JSONObject()

    val supabaseUrl: String = root.str("supabaseUrl")
    val supabaseAnonKey: String = root.str("supabaseAnonKey")
    val subjects: List<J> = root.arr("subjects")
    val books: List<J> = root.arr("books")
    val courses: List<J> = root.arr("courses")

    /** Lessons of one list by its key, e.g. "net2"; empty for an unknown key. */
    fun itLessons(key: String): List<J> = lessons.arr(key)

    val netLessons = itLessons("net"); val net2 = itLessons("net2"); val net3 = itLessons("net3"); val net4 = itLessons("net4")
    val hw = itLessons("hw"); val hw2 = itLessons("hw2"); val hw3 = itLessons("hw3"); val hw4 = itLessons("hw4")
    val on = itLessons("on"); val on2 = itLessons("on2"); val on3 = itLessons("on3"); val on4 = itLessons("on4")
    val lit = itLessons("lit"); val lit2 = itLessons("lit2"); val lit3 = itLessons("lit3"); val lit4 = itLessons("lit4")
    val mat0 = itLessons("mat0"); val mat = itLessons("mat"); val mat2 = itLessons("mat2"); val mat3 = itLessons("mat3"); val mat4 = itLessons("mat4")
    val fyz = itLessons("fyz"); val fyz2 = itLessons("fyz2"); val fyz3 = itLessons("fyz3"); val fyz4 = itLessons("fyz4")
    val cs = itLessons("cs"); val cs2 = itLessons("cs2"); val cs3 = itLessons("cs3"); val cs4 = itLessons("cs4")
    val chem = itLessons("chem"); val bio = itLessons("bio")
    val tg = itLessons("tg"); val tg2 = itLessons("tg2"); val tg3 = itLessons("tg3"); val tg4 = itLessons("tg4")
    val pg = itLessons("pg"); val pg2 = itLessons("pg2"); val pg3 = itLessons("pg3"); val pg4 = itLessons("pg4")
    val sw = itLessons("sw"); val sw2 = itLessons("sw2"); val sw3 = itLessons("sw3"); val sw4 = itLessons("sw4")
    val en = itLessons("en"); val en2 = itLessons("en2"); val en3 = itLessons("en3"); val en4 = itLessons("en4")
    val de = itLessons("de"); val de2 = itLessons("de2"); val de3 = itLessons("de3"); val de4 = itLessons("de4")

    /** English lessons of year [y] (1–4). */
    fun enYear(y: Int): List<J> = itLessons(if (y <= 1) "en" else "en$y")

    /** German lessons of year [y] (1–4). */
    fun deYear(y: Int): List<J> = itLessons(if (y <= 1) "de" else "de$y")

    /** Lesson id prefix of a course year without its own prefix. */
    fun coursePrefix(code: String, year: Int): String = "$code$year"

    /** The translation of [key] for [lang], else the key itself. */
    fun tr(key: String, lang: UiLang): String =
        translations.optJSONObject(if (lang == UiLang.En) "en" else "cs")?.optString(key)?.ifEmpty { null } ?: key

    fun fmt(key: String, lang: UiLang, vararg args: Any?): String = String.format(tr(key, lang), *args)

    companion object {
        /** The content that ships with the app. */
        fun bundled(): Content =
            Content(Content::class.java.getResource("/content.json")!!.readText(Charsets.UTF_8))
    }
}
