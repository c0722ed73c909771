/*
 * Pairs a preset's labels with its approval policy, reviewer, sandbox mode and network flag.
 */
package com.openai.codexremote

data class PermissionPreset(
    val id: String,
    val label: String,
    val menuLabel: String,
    val detail: String,
    val approvalPolicy: String,
    val approvalsReviewer: String,
    val sandboxMode: String,
    val networkAccess: Boolean,
)
