/*
 * Closes the thread settings drawer, suspending until the DrawerState close animation finishes.
 */
package com.openai.codexremote

import androidx.compose.material3.DrawerState

internal suspend fun closeThreadSettingsDrawer(threadSettingsDrawerState: DrawerState) {
    threadSettingsDrawerState.close()
}
