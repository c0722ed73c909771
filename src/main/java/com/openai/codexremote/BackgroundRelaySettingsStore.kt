/*
 * Persists the background relay's on/off setting and its last-known connection state in private
 * shared preferences, and turns that state into a short status label. Callers advance the status
 * through the mark methods. Starting, connecting, connected and event each clear the stored error,
 * markDisconnected sets or clears it, and markStopped leaves it as it was. readSnapshot reads
 * everything back, turning missing or non-positive timestamps into null. backgroundRelayDetail
 * combines the enabled flag, the notification permission, the status and the timestamps into the
 * label.
 */
package com.openai.codexremote

import android.content.Context
import android.content.SharedPreferences

class BackgroundRelaySettingsStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(): Boolean {
        // The default is true, so a fresh install counts as enabled until setEnabled(false) is
        // stored.
        return prefs.getBoolean(KEY_ENABLED, true)
    }

    fun setEnabled(enabled: Boolean) {
        // apply commits asynchronously, so an immediate read in the same process still sees the
        // new value.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun readSnapshot(): BackgroundRelaySnapshot {
        return BackgroundRelaySnapshot(
            status = prefs.getString(KEY_STATUS, STATUS_IDLE) ?: STATUS_IDLE,
            lastStartedAtMillis = prefs.getNullableLong(KEY_LAST_STARTED_AT),
            lastConnectedAtMillis = prefs.getNullableLong(KEY_LAST_CONNECTED_AT),
            lastEventAtMillis = prefs.getNullableLong(KEY_LAST_EVENT_AT),
            lastError = prefs.getString(KEY_LAST_ERROR, null),
        )
    }

    fun markStarting(nowMillis: Long = System.currentTimeMillis()) {
        prefs.edit()
            .putString(KEY_STATUS, STATUS_STARTING)
            .putLong(KEY_LAST_STARTED_AT, nowMillis)
            .remove(KEY_LAST_ERROR)
            .apply()
    }

    fun markConnecting() {
        prefs.edit()
            .putString(KEY_STATUS, STATUS_CONNECTING)
            .remove(KEY_LAST_ERROR)
            .apply()
    }

    fun markConnected(nowMillis: Long = System.currentTimeMillis()) {
        prefs.edit()
            .putString(KEY_STATUS, STATUS_CONNECTED)
            .putLong(KEY_LAST_CONNECTED_AT, nowMillis)
            .remove(KEY_LAST_ERROR)
            .apply()
    }

    /**
     * An event also sets the status to connected, but it leaves last_connected_at unchanged.
     */
    fun markEvent(nowMillis: Long = System.currentTimeMillis()) {
        prefs.edit()
            .putString(KEY_STATUS, STATUS_CONNECTED)
            .putLong(KEY_LAST_EVENT_AT, nowMillis)
            .remove(KEY_LAST_ERROR)
            .apply()
    }

    fun markDisconnected(error: String? = null) {
        prefs.edit()
            .putString(KEY_STATUS, STATUS_DISCONNECTED)
            .putOrRemoveError(error)
            .apply()
    }

    /**
     * The last error and all timestamps are kept.
     */
    fun markStopped() {
        prefs.edit()
            .putString(KEY_STATUS, STATUS_STOPPED)
            .apply()
    }

    private fun SharedPreferences.Editor.putOrRemoveError(
        error: String?,
    ): SharedPreferences.Editor {
        return if (error.isNullOrBlank()) {
            remove(KEY_LAST_ERROR)
        } else {
            // Redaction runs before truncation, so only the first 500 characters of the redacted
            // text are stored.
            putString(KEY_LAST_ERROR, redactDiagnosticText(error).take(MAX_STORED_ERROR_CHARS))
        }
    }

    private fun SharedPreferences.getNullableLong(key: String): Long? {
        // 0 stands for "never set", so a stored 0 or a negative value reads back as null.
        val value = getLong(key, 0L)
        return value.takeIf { it > 0 }
    }

    companion object {
        const val PREFS_NAME = "codex_remote_background_relay"
        const val KEY_ENABLED = "enabled"
        const val KEY_STATUS = "status"
        const val KEY_LAST_STARTED_AT = "last_started_at"
        const val KEY_LAST_CONNECTED_AT = "last_connected_at"
        const val KEY_LAST_EVENT_AT = "last_event_at"
        const val KEY_LAST_ERROR = "last_error"

        const val STATUS_IDLE = "idle"
        const val STATUS_STARTING = "starting"
        const val STATUS_CONNECTING = "connecting"
        const val STATUS_CONNECTED = "connected"
        const val STATUS_DISCONNECTED = "disconnected"
        const val STATUS_STOPPED = "stopped"

        private const val MAX_STORED_ERROR_CHARS = 500
    }
}

fun backgroundRelayDetail(
    enabled: Boolean,
    notificationPermissionGranted: Boolean,
    serviceStatus: String,
    lastEventAtMillis: Long? = null,
    lastConnectedAtMillis: Long? = null,
    nowMillis: Long = System.currentTimeMillis(),
): String {
    // Checks run in order: a disabled relay beats a missing notification permission, and both beat
    // the service status.
    if (!enabled) return "Off"
    if (!notificationPermissionGranted) return "Notifications off"

    return when (serviceStatus) {
        BackgroundRelaySettingsStore.STATUS_STOPPED -> "Not running"
        BackgroundRelaySettingsStore.STATUS_DISCONNECTED -> "Reconnecting"
        BackgroundRelaySettingsStore.STATUS_CONNECTED -> {
            val eventAge = lastEventAtMillis?.let { relativeAge(nowMillis, it) }
            val connectAge = lastConnectedAtMillis?.let { relativeAge(nowMillis, it) }
            when {
                // The age of the last event is preferred, for example "Listening - event 5m ago".
                // The connect age is shown only when no event time is stored.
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
    // Clamping to zero makes a timestamp in the future read as "now".
    val delta = (nowMillis - thenMillis).coerceAtLeast(0L)
    // For example, 5,400,000 ms is 5,400 s, which falls in the hour branch as 5400 / 3600 = "1h
    // ago". 90 s gives "1m ago".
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
