/*
 * What the shared code asks of the device it runs on: the browser step of a sign-in, a folder
 * for cached narration and the PDF export of study sheets.
 */
package org.mibetec.mibetec.platform

import java.io.File
import org.mibetec.mibetec.data.PdfExportResult
import org.mibetec.mibetec.data.StudySheet

interface Platform {
    /**
     * Opens the sign-in page built by [authorizeUrl] from the platform's redirect URI, and calls
     * [onResult] once with the URL the browser was redirected to (null when there is none).
     */
    fun startOAuth(
        doneTitle: String,
        doneBody: String,
        authorizeUrl: (redirectUri: String) -> String,
        onResult: (callbackUrl: String?) -> Unit,
    )

    /** Forgets a pending sign-in without calling its onResult. */
    fun cancelOAuth()

    /** Folder for downloaded narration, or null when the device has none. */
    fun videoAudioCacheDir(): File?

    /** Writes [sheet] as a PDF; ok with the file's path, or not ok with the error. */
    fun exportStudySheetPdf(sheet: StudySheet): PdfExportResult
}
