/*
 * One titled block of a sheet, with optional kicker and tip.
 */
package org.mibetec.mibetec.data

data class StudySheetSection(
    val kicker: String = "",
    val title: String,
    val tip: String? = null,
    val lines: List<String>,
)
