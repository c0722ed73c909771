package com.openai.codexremote

import androidx.compose.material3.DrawerState

/**
 * Call from a coroutine; returns once the drawer has finished closing.
 */
internal suspend fun closeThreadSettingsDrawer8(threadSettingsDrawerState: DrawerState) {
    threadSettingsDrawerState.close()
}
