/*
 * Bundles the account, the auth requirement, overall and per-limit-id rate limits, and separate
 * error texts.
 */
package com.openai.codexremote

data class AccountSnapshot(
    val account: AccountSummary? = null,
    val requiresOpenaiAuth: Boolean? = null,
    val rateLimits: RateLimitSnapshot? = null,
    val rateLimitsByLimitId: Map<String, RateLimitSnapshot> = emptyMap(),
    val accountError: String? = null,
    val rateLimitsError: String? = null,
)
