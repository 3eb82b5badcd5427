/*
 * A thin reader over one JSON object of the bundled content. Missing keys give empty values, so
 * callers never handle JSON exceptions.
 */
package org.mibetec.mibetec.data

import org.json.JSONObject

class J(val obj: JSONObject) {
    /** The value as text, "" when missing or null. */
    fun str(key: String): String = strOrNull(key).orEmpty()

    fun strOrNull(key: String): String? = if (obj.isNull(key)) null else obj.optString(key)

    /** The text items of an array, empty when missing. */
    fun strs(key: String): List<String> {
        val a = obj.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).filterNot { a.isNull(it) }.map { a.optString(it) }
    }

    /** The object items of an array, empty when missing. */
    fun arr(key: String): List<J> {
        val a = obj.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::J) }
    }

    fun int(key: String, default: Int = 0): Int = obj.optInt(key, default)
}
