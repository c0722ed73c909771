/*
 * Record of one prompt tied to a thread id; createdAt defaults to 0 and source to "mobile".
 */
package com.openai.codexremote

data class QueuedPrompt(
    val id: String,
    val threadId: String,
    val text: String,
    val displayText: String,
    val attachments: List<PromptAttachment> = emptyList(),
    val createdAt: Long = 0,
    val source: String = "mobile",
)
