/*
 * Describes a notification to post: stable id, text, optional thread id, priority and buttons.
 */
package com.openai.codexremote

data class RemoteNotificationSpec(
    val id: Int,
    val title: String,
    val body: String,
    val threadId: String? = null,
    val priority: Int = 0,
    val actions: List<RemoteNotificationActionSpec> = emptyList(),
)
