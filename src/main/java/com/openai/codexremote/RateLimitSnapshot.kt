/*
 * Describes one rate limit keyed by limitId, with optional primary and secondary windows, credits
 * and plan details; every other field defaults to null.
 */
package com.openai.codexremote

data class RateLimitSnapshot(
    val limitId: String,
    val limitName: String? = null,
    val primary: RateLimitWindow? = null,
    val secondary: RateLimitWindow? = null,
    val credits: CreditsSnapshot? = null,
    val planType: String? = null,
    val rateLimitReachedType: String? = null
)
