@file:JvmName("BackgroundRelaySettingsStoreKt")

package com.openai.codexremote

/**
 * The enabled setting and notification permission are checked before the service status, so either
 * one being off hides that status.
 */
fun backgroundRelayDetail(
    enabled: Boolean,
    notificationPermissionGranted: Boolean,
    serviceStatus: String,
    lastEventAtMillis: Long? = null,
    lastConnectedAtMillis: Long? = null,
    nowMillis: Long = System.currentTimeMillis(),
): String {
    if (!enabled) return "Off"
    if (!notificationPermissionGranted) return "Notifications off"

    return when (serviceStatus) {
        BackgroundRelaySettingsStore.STATUS_STOPPED -> "Not running"
        BackgroundRelaySettingsStore.STATUS_DISCONNECTED -> "Reconnecting"
        BackgroundRelaySettingsStore.STATUS_CONNECTED -> {
            val eventAge = lastEventAtMillis?.let { relativeAge(nowMillis, it) }
            val connectAge = lastConnectedAtMillis?.let { relativeAge(nowMillis, it) }
            when {
                // The last event time wins over the connect time when both exist.
                eventAge != null -> "Listening - event $eventAge"
                connectAge != null -> "Listening - connected $connectAge"
                else -> "Listening"
            }
        }
        BackgroundRelaySettingsStore.STATUS_CONNECTING,
        BackgroundRelaySettingsStore.STATUS_STARTING,
            -> "Connecting"
        else -> "Ready"
    }
}

private fun relativeAge(nowMillis: Long, thenMillis: Long): String {
    // Future timestamps clamp to zero and read as now. Units round down: 7,200,000 ms is 7200 s,
    // shown as 2h ago.
    val delta = (nowMillis - thenMillis).coerceAtLeast(0L)
    val seconds = (delta / 1000L).toInt()
    return when {
        seconds < 60 -> "now"
        seconds < 3_600 -> "${seconds / 60}m ago"
        seconds < 86_400 -> "${seconds / 3_600}h ago"
        else -> "${seconds / 86_400}d ago"
    }
}

/**
 * Masks relay admission tokens, keys and secrets (query values, and runs of 32+ base64url characters
 * holding a digit) so a stored error never holds them.
 */
internal fun redactDiagnosticText(text: String): String =
    text.replace(Regex("(?i)\\b((?:access_|relay_)?token|key|secret)=[^&\\s\"']+"), "$1=[redacted]")
        .replace(Regex("(?=[A-Za-z0-9_-]*[0-9])[A-Za-z0-9_-]{32,}"), "[redacted]")
