/*
 * One chat entry; isUser marks the sender, other flags default off.
 */
package org.mibetec.mibetec.data

data class GradAiMessage(
    val id: String,
    val isUser: Boolean,
    val text: String,
    val source: String? = null,
    val isLiveAi: Boolean = false,
)
