/*
 * Carries the outcome of a PDF export: a success flag and detail text, which is empty by default.
 */
package org.mibetec.mibetec.data

data class PdfExportResult(
    val ok: Boolean,
    val detail: String = ""
)
