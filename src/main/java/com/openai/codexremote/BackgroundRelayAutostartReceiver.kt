/*
 * Restarts the background relay after a device boot or an app update, but only when the relay
 * setting is on and a non-blank pairing is saved. Any other case records the relay as stopped.
 * onReceive filters the action on the main thread and then calls goAsync, so the pairing read and
 * the service start can run on the IO dispatcher. The coroutine must call finish on every path.
 * Debug builds also accept one extra action that stops the service and one that triggers an
 * autostart.
 */
package com.openai.codexremote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BackgroundRelayAutostartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        val appContext = context.applicationContext
        val settingsStore = BackgroundRelaySettingsStore(appContext)
        // This check runs before the autostart filter, because isBackgroundRelayAutostartAction
        // would reject the stop action.
        if (BuildConfig.DEBUG && action == DEBUG_BACKGROUND_RELAY_STOP_ACTION) {
            appContext.stopService(Intent(appContext, RemoteRelayService::class.java))
            settingsStore.markStopped()
            return
        }
        if (!isBackgroundRelayAutostartAction(action)) return
        if (!settingsStore.isEnabled()) return

        // The broadcast stays alive until pendingResult.finish, which the finally block always
        // reaches.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val hasPairing = !EncryptedPairingStore(appContext).read().isNullOrBlank()
                // enabled is passed as true because the check above already returned when the
                // setting was off.
                if (shouldAutostartBackgroundRelay(action, enabled = true, hasSavedPairing = hasPairing)) {
                    RemoteRelayService.start(appContext)
                } else {
                    settingsStore.markStopped()
                }
            } catch (error: Throwable) {
                // Any Throwable from the pairing read or the service start is stored as a
                // disconnect with its message, so it shows in the status instead of crashing the
                // receiver.
                settingsStore.markDisconnected(error.message)
            } finally {
                pendingResult.finish()
            }
        }
    }
}

const val DEBUG_BACKGROUND_RELAY_AUTOSTART_ACTION =
    "com.openai.codexremote.DEBUG_BACKGROUND_RELAY_AUTOSTART"
const val DEBUG_BACKGROUND_RELAY_STOP_ACTION =
    "com.openai.codexremote.DEBUG_BACKGROUND_RELAY_STOP"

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
