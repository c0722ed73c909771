package com.openai.codexremote

/**
 * Private top-level class, so only this file can use it.
 */
private data class ThreadOpenRequest(
    val threadId: String,
    val requestId: Int
)
