/*
 * STAND-IN for Android's PDF renderer, for runs under Robolectric only (compiled with the tests).
 * PdfDocument draws through native code that Robolectric does not have, so this shadow gives each
 * page a Canvas over a white page-sized Bitmap, keeps the finished pages and writes them as PNG
 * images one after another. It is not a PDF writer; on a device the real PdfDocument runs.
 */
package org.mibetec.mibetec.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()
    private var current: Bitmap? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        current = bitmap
        val constructor = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(Canvas(bitmap), info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        current?.let { pages.add(it) }
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        pages.forEach { it.compress(Bitmap.CompressFormat.PNG, 100, out) }
        lastWrittenPages = pages.toList()
    }

    @Implementation
    fun close() {
    }

    companion object {
        /** The pages of the document written last, for a run to look at. */
        @JvmStatic
        var lastWrittenPages: List<Bitmap> = emptyList()
    }
}
