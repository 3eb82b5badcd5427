/*
 * Describes a subject and picks its localized name and mode-specific accent colour.
 */
package org.mibetec.mibetec.data

/** One mibetec subject: a stable key, its bilingual name and its assigned hue in light and dark mode. */
class Subject(
    val key: String,
    val cs: String,
    val en: String,
    private val hex: Long,
) {
    /**
     * Light mode uses lightTone and every other mode darkTone, both combined with the stored hex.
     */
    fun accent(mode: ColorMode): Accent = accent(hex, if (mode == ColorMode.Light) lightTone else darkTone)
    /**
     * Every language other than En falls back to the Czech name.
     */
    fun mark(lang: UiLang): String = if (lang == UiLang.En) en else cs
}
