/*
 * Closes the thread settings drawer; must run in a coroutine, since close suspends.
 */
package com.openai.codexremote

import androidx.compose.material3.DrawerState

internal suspend fun closeThreadSettingsDrawerForFork(threadSettingsDrawerState: DrawerState) {
    threadSettingsDrawerState.close()
}
