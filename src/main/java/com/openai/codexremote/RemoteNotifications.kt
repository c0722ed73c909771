/*
 * Turns an incoming event name and its JSON parameters into a notification description, or null
 * when the event should not notify. The thread and its display title are resolved once, then the
 * code branches on the event name. Approval events get buttons built from the decisions listed in
 * the parameters. Ids are hashes of a prefix and a key, so repeated events for the same key get
 * the same id.
 */
package com.openai.codexremote

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import org.json.JSONObject

/**
 * Before Android 13 (TIRAMISU) there is no runtime notification permission, so this is true; from
 * then on POST_NOTIFICATIONS must be granted.
 */
internal fun Context.canPostRemoteNotifications(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

internal fun remoteNotificationForEvent(
    event: String,
    params: JSONObject,
    state: UiState,
): RemoteNotificationSpec? {
    val threadId = params.optEventThreadId()
    val thread = threadId?.let { id -> state.threads.firstOrNull { it.id == id } }
    // The chain ends in a fixed label, so the title is never null. It falls back from the event's
    // fields to the known thread's non-blank title.
    val threadTitle = params.optNullableString("threadTitle")
        ?: params.optNullableString("threadName")
        ?: thread?.title?.takeIf { it.isNotBlank() }
        ?: "Codex thread"

    return when (event) {
        "approval.requested" -> {
            val approvalId = params.optNullableString("approvalId")
                ?: params.optNullableString("approval_id")
            val title = params.optNullableString("title") ?: "Codex approval needed"
            val detail = params.optNullableString("detail")
                ?: params.optNullableString("command")
                ?: threadTitle
            // The id key falls back from approval id to item id to thread id; with all missing it
            // becomes "global", so such approvals share one id.
            RemoteNotificationSpec(
                id = stableNotificationId("approval", approvalId ?: params.optNullableString("itemId") ?: threadId),
                title = title,
                body = detail,
                threadId = threadId,
                priority = NotificationCompat.PRIORITY_HIGH,
                actions = approvalId?.let {
                    // Buttons are built only when an approval id exists, because each button must
                    // name the approval it answers.
                    backgroundApprovalActions(it, params.approvalDecisions())
                }.orEmpty(),
            )
        }

        "turn.started" -> {
            // Skipped while that thread is selected and already streaming; a null thread id also
            // matches when nothing is selected.
            if (threadId == state.selectedThreadId && state.isStreaming) {
                null
            } else {
                RemoteNotificationSpec(
                    id = stableNotificationId("turn-started", threadId),
                    title = "Codex turn started",
                    body = threadTitle,
                    threadId = threadId,
                )
            }
        }

        "turn.interrupted" -> RemoteNotificationSpec(
            id = stableNotificationId("turn-interrupted", threadId),
            title = "Codex turn stopped",
            body = threadTitle,
            threadId = threadId,
        )

        "turn.completed" -> RemoteNotificationSpec(
            id = stableNotificationId("turn-completed", threadId),
            title = "Codex turn completed",
            body = threadTitle,
            threadId = threadId,
            priority = NotificationCompat.PRIORITY_HIGH,
        )

        "account.login.completed" -> {
            // A missing success field counts as failure, so only confirmed sign-ins notify.
            if (params.optBoolean("success", false)) {
                RemoteNotificationSpec(
                    id = stableNotificationId("account-login", params.optNullableString("loginId")),
                    title = "Codex account connected",
                    body = "ChatGPT sign-in completed.",
                )
            } else {
                null
            }
        }

        else -> null
    }
}

/**
 * String.hashCode is deterministic, so the same prefix and key always give the same Int.
 */
private fun stableNotificationId(prefix: String, value: String?): Int =
    "codex-remote:$prefix:${value ?: "global"}".hashCode()

private fun JSONObject.approvalDecisions(): List<String> {
    // Accepts camelCase or snake_case; with neither key present there are no decisions and so no
    // buttons.
    val array = optJSONArray("availableDecisions")
        ?: optJSONArray("available_decisions")
        ?: return emptyList()
    // Keeps array order and drops blank entries, so the list can be shorter than the array.
    return (0 until array.length()).mapNotNull { index ->
        array.optString(index).takeIf { it.isNotBlank() }
    }
}

// Picks at most one approve, one session-wide approve and one deny decision for the notification buttons.
private fun backgroundApprovalActions(
    approvalId: String,
    decisions: List<String>,
): List<RemoteNotificationActionSpec> {
    // Session-wide decisions are excluded here, so Approve and Session never carry the same
    // decision.
    val approve = decisions.firstOrNull { isApprovalApproveDecision(it) && !isApprovalSessionDecision(it) }
    val session = decisions.firstOrNull { isApprovalSessionDecision(it) }
    val deny = decisions.firstOrNull { isApprovalDenyDecision(it) }
    // Button order is always Approve, Session, Deny, whatever order the decisions arrive in.
    return buildList {
        if (approve != null) {
            add(RemoteNotificationActionSpec("Approve", approvalId, approve))
        }
        if (session != null) {
            add(RemoteNotificationActionSpec("Session", approvalId, session))
        }
        if (deny != null) {
            add(RemoteNotificationActionSpec("Deny", approvalId, deny))
        }
    }
}
