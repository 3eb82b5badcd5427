/*
 * Lays the sheet out top to bottom with a single y cursor. Each block is first measured as a
 * StaticLayout, ensureSpace opens a new page when the block would pass bottomLimit, and then the
 * block is drawn and y advances by its height plus a gap. newPage always finishes the current page
 * first, and finishPage stamps the rule, footer text and page number. The last page is closed
 * explicitly before the document is written. The order is a header, then for each section a
 * heading, an optional tip box and bullet lines.
 */
package org.mibetec.mibetec

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import org.mibetec.mibetec.data.PdfExportResult
import org.mibetec.mibetec.data.StudySheet
import org.mibetec.mibetec.platform.Platform

/**
 * [Platform] of the Android app: sign-in runs in the browser and comes back through
 * [MainActivity] as a mibetec:// redirect; files live in the app's own folders.
 */
class AndroidPlatform(private val activity: Activity) : Platform {
    /** The sign-in waiting for its redirect; set on the sync worker, taken on the main thread. */
    @Volatile
    private var pendingOAuth: ((String?) -> Unit)? = null

    override fun startOAuth(
        doneTitle: String,
        doneBody: String,
        authorizeUrl: (redirectUri: String) -> String,
        onResult: (callbackUrl: String?) -> Unit,
    ) {
        val url = authorizeUrl(REDIRECT_URI)
        pendingOAuth = onResult
        activity.runOnUiThread { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    override fun cancelOAuth() {
        pendingOAuth = null
    }

    /** Hands the redirect URL to the pending sign-in, once. */
    fun completeOAuth(callbackUrl: String) {
        val onResult = pendingOAuth ?: return
        pendingOAuth = null
        onResult(callbackUrl)
    }

    override fun videoAudioCacheDir(): File? = File(activity.cacheDir, "video-audio")

    override fun exportStudySheetPdf(sheet: StudySheet): PdfExportResult = runCatching {
        val file = File(activity.filesDir, "${sheet.fileSlug}.pdf")
        writeAndroidPdf(sheet, file)
        PdfExportResult(ok = true, detail = file.absolutePath)
    }.getOrElse { PdfExportResult(ok = false, detail = it.message.orEmpty()) }

    companion object {
        const val REDIRECT_SCHEME = "mibetec"
        const val REDIRECT_URI = "$REDIRECT_SCHEME://auth-callback"
    }
}

/**
 * Vykreslí [StudySheet] do PDF o velikosti A4 pomocí Android nativního [PdfDocument].
 * Layouty textu běží přes [StaticLayout], tipy se kreslí do zaoblených bloků.
 */
internal fun writeAndroidPdf(sheet: StudySheet, outFile: File) {
    // One fixed palette shared by all the paints below.
    val inkArgb = Color.rgb(0x1D, 0x1A, 0x17)
    val mutedArgb = Color.rgb(0x5C, 0x56, 0x4E)
    val accentArgb = Color.rgb(0xB8, 0x5C, 0x22)
    val tipFillArgb = Color.rgb(0xFA, 0xF1, 0xE9)
    val ruleArgb = Color.rgb(0xE1, 0xDA, 0xD0)

    val kickerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentArgb
        textSize = 9.5f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = inkArgb
        textSize = 22f
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    }
    val subtitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = mutedArgb
        textSize = 11.5f
        typeface = Typeface.SANS_SERIF
    }
    val headingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = inkArgb
        textSize = 14f
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    }
    val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = inkArgb
        textSize = 11f
        typeface = Typeface.SANS_SERIF
    }
    val tipPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = inkArgb
        textSize = 10.5f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC)
    }
    val footerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = mutedArgb
        textSize = 9f
        typeface = Typeface.SANS_SERIF
    }
    val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ruleArgb
        strokeWidth = 1f
    }
    val tipBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tipFillArgb
        style = Paint.Style.FILL
    }

    // A4 size in PDF points. contentWidth is 595 − 88 = 507, and bottomLimit 788 keeps text above
    // the footer rule at 806 and the footer text baseline at 820.
    val pageWidth = 595
    val pageHeight = 842
    val margin = 44f
    val contentWidth = (pageWidth - margin * 2).toInt()
    val bottomLimit = pageHeight - 54f

    val document = PdfDocument()
    var pageNumber = 0
    var page: PdfDocument.Page? = null
    var canvas: Canvas? = null
    var y = margin

    // Returns early when no page is open, so the first newPage() call finishes nothing.
    fun finishPage() {
        val current = page ?: return
        val c = canvas ?: return
        c.drawLine(margin, pageHeight - 36f, pageWidth - margin, pageHeight - 36f, linePaint)
        c.drawText(sheet.footer, margin, pageHeight - 22f, footerPaint)
        val nStr = pageNumber.toString()
        // The width is measured so the page number ends flush with the right margin.
        val w = footerPaint.measureText(nStr)
        c.drawText(nStr, pageWidth - margin - w, pageHeight - 22f, footerPaint)
        document.finishPage(current)
    }

    fun newPage() {
        finishPage()
        pageNumber += 1
        val info = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
        page = document.startPage(info)
        canvas = page!!.canvas
        y = margin
    }

    // The width is floored at 40. Lines get 2.5 points added and a 1.15 spacing multiplier.
    fun buildLayout(text: CharSequence, paint: TextPaint, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width.coerceAtLeast(40))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(2.5f, 1.15f)
            .build()

    // Blocks are never split; a block that does not fit moves whole to a fresh page.
    fun ensureSpace(needed: Float) {
        if (y + needed > bottomLimit) newPage()
    }

    fun drawTextBlock(text: CharSequence, paint: TextPaint, x: Float = margin, width: Int = contentWidth, gap: Float = 6f) {
        // Measuring before drawing lets ensureSpace move the whole block.
        val layout = buildLayout(text, paint, width)
        ensureSpace(layout.height + gap)
        canvas!!.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
        y += layout.height + gap
    }

    newPage()

    // Hlavička.
    val eyebrow = if (sheet.subjectName.isNotBlank()) "GRADUATELY · ${sheet.subjectName.uppercase(Locale.ROOT)}" else "GRADUATELY"
    drawTextBlock(eyebrow, kickerPaint, gap = 4f)
    drawTextBlock(sheet.title, titlePaint, gap = 4f)
    if (sheet.subtitle.isNotBlank()) drawTextBlock(sheet.subtitle, subtitlePaint, gap = 10f)
    // The header rule is drawn at the cursor without a space check because it always lands on the
    // first page.
    canvas!!.drawLine(margin, y, pageWidth - margin, y, linePaint)
    y += 14f

    for (section in sheet.sections) {
        if (section.title.isNotBlank() || section.kicker.isNotBlank()) {
            // Reserves 36 points, more than the heading itself needs, so a heading is not left at
            // the very bottom of a page.
            ensureSpace(36f)
            // The title wins; the kicker is used only when the title is blank.
            val text = if (section.title.isBlank()) section.kicker else section.title
            drawTextBlock(text, headingPaint, gap = 5f)
        }
        section.tip?.takeIf { it.isNotBlank() }?.let { tip ->
            val layout = buildLayout(tip, tipPaint, contentWidth - 20)
            val height = layout.height + 14f
            // The box and its 8-point gap are checked together so the box never straddles a page
            // break.
            ensureSpace(height + 8f)
            canvas.drawRoundRect(RectF(margin, y, pageWidth - margin, y + height), 6f, 6f, tipBarPaint)
            canvas.save()
            canvas.translate(margin + 10f, y + 7f)
            layout.draw(canvas)
            canvas.restore()
            y += height + 8f
        }
        for (line in section.lines) {
            // Bullet lines are shifted 4 points right and narrowed by 4 so their right edge still
            // meets the margin.
            drawTextBlock("•  $line", bodyPaint, x = margin + 4f, width = contentWidth - 4, gap = 4f)
        }
        y += 10f
    }

    // Finishes the last page so it gets its footer before the document is written.
    finishPage()
    try { FileOutputStream(outFile).use { document.writeTo(it) } } finally { document.close() }
}
