/*
 * AI request result; remaining and limit may be null, others default.
 */
package org.mibetec.mibetec.data

data class GradAiReply(
    val reply: String,
    val remaining: Int?,
    val limit: Int?,
    val isLive: Boolean,
    val quotaExceeded: Boolean = false,
    val errorKey: String? = null,
)
