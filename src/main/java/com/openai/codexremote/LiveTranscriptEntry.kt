/*
 * Wraps a chat message or a remote activity as one transcript entry.
 */
package com.openai.codexremote

internal data class LiveTranscriptEntry(
    val message: ChatMessage? = null,
    val activity: RemoteActivity? = null,
) {
    /**
     * The prefix keeps message and activity ids apart; message wins if both are set.
     */
    val id: String = when {
        message != null -> "message-${message.id}"
        activity != null -> "activity-${activity.id}"
        else -> "unknown"
    }
    /**
     * Falls back to the activity's sequence, then 0 when neither is present.
     */
    val sequence: Long = message?.liveSequence ?: activity?.liveSequence ?: 0L
}
