/*
 * Immutable account state whose defaults describe an idle, signed-out session with no custom URL,
 * key or pending message.
 */
package org.mibetec.mibetec.data

data class AccountState(
    val status: String = "idle",
    val userDisplay: String = "",
    val isSignedIn: Boolean = false,
    val hasBuiltInConfig: Boolean = false,
    val customUrl: String = "",
    val customAnonKey: String = "",
    val messageKey: String? = null,
    val messageCount: Int? = null,
)
