/*
 * Holds the legal page addresses as compile-time constants that any code in the module can
 * reference.
 */
package org.mibetec.mibetec.ui

/**
 * Adresy právních stránek aplikace (EULA, zásady ochrany soukromí,
 * obchodní podmínky).
 */
internal object LegalUrls {
    const val PRIVACY: String = "https://legal.example/privacy.html"
    const val EULA: String = "https://legal.example/eula.html"

    /** Obchodní podmínky. */
    const val TERMS: String = "https://legal.example/terms.html"
}
