@file:JvmName("BackgroundRelayAutostartReceiverKt")

package com.openai.codexremote

import android.content.Intent

const val DEBUG_BACKGROUND_RELAY_AUTOSTART_ACTION =
    "com.openai.codexremote.DEBUG_BACKGROUND_RELAY_AUTOSTART"
const val DEBUG_BACKGROUND_RELAY_STOP_ACTION =
    "com.openai.codexremote.DEBUG_BACKGROUND_RELAY_STOP"

/**
 * Autostart needs all three: a boot or package-replaced broadcast (or the debug action in debug
 * builds), the setting on, and a saved non-blank pairing.
 */
fun shouldAutostartBackgroundRelay(
    action: String?,
    enabled: Boolean,
    hasSavedPairing: Boolean,
): Boolean {
    return isBackgroundRelayAutostartAction(action) && enabled && hasSavedPairing
}

internal fun isBackgroundRelayAutostartAction(action: String?): Boolean {
    return action == Intent.ACTION_BOOT_COMPLETED ||
        action == Intent.ACTION_MY_PACKAGE_REPLACED ||
        (BuildConfig.DEBUG && action == DEBUG_BACKGROUND_RELAY_AUTOSTART_ACTION)
}
