/*
 * Describes one notification button that sends a chosen decision for one approval.
 */
package com.openai.codexremote

data class RemoteNotificationActionSpec(
    val label: String,
    val approvalId: String,
    val decision: String,
)
