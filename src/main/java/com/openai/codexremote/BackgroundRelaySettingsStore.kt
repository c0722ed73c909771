package com.openai.codexremote

import android.content.Context
import android.content.SharedPreferences

/**
 * All writes use apply, so they persist asynchronously while later reads in the process already
 * see the new values.
 */
class BackgroundRelaySettingsStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(): Boolean {
        // Enabled defaults to true, so a fresh install autostarts once a pairing is saved.
        return prefs.getBoolean(KEY_ENABLED, true)
    }

    fun setEnabled(enabled: Boolean) {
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
            .applyError(error)
            .apply()
    }

    /**
     * Unlike the other transitions, stopping leaves any earlier error in place.
     */
    fun markStopped() {
        prefs.edit()
            .putString(KEY_STATUS, STATUS_STOPPED)
            .apply()
    }

    private fun SharedPreferences.Editor.applyError(
        error: String?,
    ): SharedPreferences.Editor {
        // A null or blank error clears the stored one. Otherwise the error is redacted, then cut
        // to 500 characters.
        return if (error.isNullOrBlank()) {
            remove(KEY_LAST_ERROR)
        } else {
            putString(KEY_LAST_ERROR, redactDiagnosticText(error).take(MAX_STORED_ERROR_CHARS))
        }
    }

    private fun SharedPreferences.getNullableLong(key: String): Long? {
        val value = getLong(key, 0L)
        // Zero or below counts as unset, because 0L is also the result for a missing key.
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
