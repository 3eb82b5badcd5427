/*
 * Maps a subject key to one of eight animation styles through forSubject.
 */
package org.mibetec.mibetec.data

/** Vizuálny štýl animácie podľa predmetu. */
enum class VideoVisualTheme {
    NETWORK,       // Wi-Fi, čipy, siete
    WAVE,          // Elektrina, sila, mechanika
    GRAPH,         // STV, grafy, funkcie
    CODE,          // Aplikácie, programovanie
    MOLECULE,      // Chémia
    TIMELINE,      // Ostatné predmety
    AUDIO_WAVE,    // Nemčina, angličtina, jazyky
    DATA_CHART;    // Štatistika, ekonomika, občianka

    companion object {
        /**
         * Keys must match exactly and are case-sensitive. Any key not listed falls back to
         * TIMELINE, so "chip" gives NETWORK but "CHIP" gives TIMELINE.
         */
        fun forSubject(subjectKey: String): VideoVisualTheme = when (subjectKey) {
            "chip", "wifi" -> NETWORK
            "elk", "bolt", "str" -> WAVE
            "stv", "ruler", "function" -> GRAPH
            "zdr", "flask" -> MOLECULE
            "apps", "code" -> CODE
            "pg", "eko", "gas", "uct", "zem" -> DATA_CHART
            "de", "uk" -> AUDIO_WAVE
            else -> TIMELINE
        }
    }
}
