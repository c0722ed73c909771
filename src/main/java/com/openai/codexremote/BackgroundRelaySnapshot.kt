/*
 * Holds the relay state read from preferences; the timestamps are null when unset.
 */
package com.openai.codexremote

data class BackgroundRelaySnapshot(
    val status: String = BackgroundRelaySettingsStore.STATUS_IDLE,
    val lastStartedAtMillis: Long? = null,
    val lastConnectedAtMillis: Long? = null,
    val lastEventAtMillis: Long? = null,
    val lastError: String? = null,
)
