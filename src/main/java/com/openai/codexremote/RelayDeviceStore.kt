package com.openai.codexremote

import android.content.Context
import java.util.UUID

/**
 * The background relay's device id is made once and kept, so the relay sees one device across
 * service restarts.
 */
class RelayDeviceStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun backgroundDeviceId(): String =
        prefs.getString(KEY_BACKGROUND_DEVICE_ID, null)
            ?: "android-${UUID.randomUUID()}".also { prefs.edit().putString(KEY_BACKGROUND_DEVICE_ID, it).apply() }

    private companion object {
        const val PREFS_NAME = "codex_remote_relay_device"
        const val KEY_BACKGROUND_DEVICE_ID = "background_device_id"
    }
}
