/*
 * Holds one chat entry, with an optional activity and a sequence number.
 */
package com.openai.codexremote

data class ChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val pending: Boolean = false,
    val activity: RemoteActivity? = null,
    val liveSequence: Long = 0L,
)
