/*
 * Holds either a portal session URL or an error key, and both default to null.
 */
package org.mibetec.mibetec.data

data class PortalSessionResult(
    val url: String? = null,
    val error: String? = null
)
