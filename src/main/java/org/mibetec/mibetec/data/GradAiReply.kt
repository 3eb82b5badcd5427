/*
 * AI request result; remaining and limit may be null, others default.
 */
package org.mibetec.mibetec.data

data class GradAiReply(
    val reply: String,
    val remaining: Int?,
    val limit: Int?,
    val fromServer: Boolean,
    val rateLimited: Boolean = false,
    val error: String? = null,
)
