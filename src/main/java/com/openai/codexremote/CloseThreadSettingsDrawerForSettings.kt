package com.openai.codexremote

import androidx.compose.material3.DrawerState

/**
 * Closes the thread settings drawer; callers resume only after the close animation ends.
 */
internal suspend fun closeThreadSettingsDrawerForSettings(threadSettingsDrawerState: DrawerState) {
    threadSettingsDrawerState.close()
}
