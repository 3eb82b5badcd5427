/*
 * Exports a long study sheet to PDF through the activity's platform and checks both the saved file
 * and the pages rendered for it. Robolectric runs with native graphics and the ShadowPdfDocument
 * shadow, so the pages that ShadowPdfDocument keeps in lastWrittenPages are real bitmaps that can
 * be scanned for ink. The test expects six chapters of six lines to fill exactly two pages, with
 * body text and a footer on each.
 */
package org.mibetec.mibetec

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mibetec.mibetec.data.J
import org.mibetec.mibetec.data.StudySheet
import org.mibetec.mibetec.stubs.ShadowPdfDocument
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudySheetPdfTest {
    /**
     * True when any pixel in rows top until bottom (bottom excluded), across the full page width,
     * is anything but pure white, so even one grey anti-aliased pixel counts as ink.
     */
    private fun inked(page: Bitmap, top: Int, bottom: Int): Boolean =
        (top until bottom).any { y -> (0 until page.width).any { x -> page.getPixel(x, y) != Color.WHITE } }

    @Test
    fun longSheetExportsToTwoPagesWithTextAndFooter() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Six chapters of six long lines each give more text than one page holds, which is what
        // forces the second page.
        val slides = (1..6).map { n ->
            J(JSONObject().put("kicker", "K$n").put("title", "Kapitola $n").put("tip", "Tip $n")
                .put("lines", JSONArray((1..6).map { "Řádek $it kapitoly $n s trochou textu navíc" })))
        }
        val sheet = StudySheet.fromSlides("Přehled Sítí", "Tahák", "Sítě", "mibetec · tahák", slides)

        val result = activity.vm.platform.exportStudySheetPdf(sheet)

        assertTrue(result.ok)
        // The file is expected in the app's files directory, named from the sheet title as a
        // lower-case ASCII slug: "Přehled Sítí" becomes "prehled-siti.pdf".
        assertEquals(File(activity.filesDir, "prehled-siti.pdf").absolutePath, result.detail)
        assertTrue(File(result.detail).length() > 0)
        val pages = ShadowPdfDocument.lastWrittenPages
        assertEquals(2, pages.size)
        for (page in pages) {
            // Rows 44 to 699 hold the body and rows 806 to 821 the footer; both must carry ink on
            // every page, so a second page with only a footer would fail.
            assertTrue(inked(page, 44, 700))
            assertTrue(inked(page, 806, 822))
        }
    }
}
