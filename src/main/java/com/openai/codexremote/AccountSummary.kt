/*
 * Holds an account's type, email and plan type, each possibly absent.
 */
package com.openai.codexremote

data class AccountSummary(
    val type: String? = null,
    val email: String? = null,
    val planType: String? = null,
)
