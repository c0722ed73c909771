/*
 * Counts a thread's tokens by kind, with each count zero when omitted.
 */
package com.openai.codexremote

data class TokenUsage(
    val inputTokens: Long = 0L,
    val cachedInputTokens: Long = 0L,
    val outputTokens: Long = 0L,
    val reasoningOutputTokens: Long = 0L,
    val totalTokens: Long = 0L
)
