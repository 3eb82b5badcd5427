/*
 * Checks that a subject's label follows the UI language, and that its accent colours keep the hue
 * while staying readable on the light and dark backgrounds.
 */
package org.mibetec.mibetec.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SubjectTest {
    @Test
    fun nameFollowsTheLanguage() {
        val subject = Subject("wifi", "Sítě", "Networks", 0x1565C0)
        assertEquals("Networks", subject.mark(UiLang.En))
        assertEquals("Sítě", subject.mark(UiLang.Cs))
    }

    @Test
    fun accentKeepsTheHueAndStaysReadableInEachMode() {
        val yellow = Subject("bolt", "Fyzika", "Physics", 0xF9A825)
        val light = yellow.accent(ColorMode.Light)
        val dark = yellow.accent(ColorMode.Dark)
        // The solid colour is the raw hue in both modes. Text on it is black on this bright yellow
        // and white on dark blue.
        assertEquals(Color(0xFFF9A825), light.solid)
        assertEquals(light.solid, dark.solid)
        assertEquals(Color.Black, light.onSolid)
        assertEquals(Color.White, Subject("wifi", "", "", 0x1565C0).accent(ColorMode.Light).onSolid)
        // The text colour must reach a contrast of at least 4.5 against each mode's background, so
        // light and dark text differ.
        assertTrue(contrast(light.text, Color(0xFFFAF1E9)) >= 4.5f)
        assertTrue(contrast(dark.text, Color(0xFF1D1A17)) >= 4.5f)
        assertNotEquals(light.text, dark.text)
        // The soft tint is lighter than the solid colour in light mode and darker in dark mode.
        assertTrue(light.soft.luminance() > light.solid.luminance())
        assertTrue(dark.soft.luminance() < dark.solid.luminance())
    }
}
