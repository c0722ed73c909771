package com.openai.codexremote

/**
 * Internal top-level class, so code outside this module can't use it.
 */
internal data class ThreadOpenRequest(
    val threadId: String,
    val requestId: Int
)
