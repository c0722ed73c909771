/*
 * Shuts the thread settings drawer, returning only once DrawerState.close has completed.
 */
package com.openai.codexremote

import androidx.compose.material3.DrawerState

internal suspend fun closeThreadSettingsDrawerForFiles(threadSettingsDrawerState: DrawerState) {
    threadSettingsDrawerState.close()
}
