/*
 * Animates the given thread settings DrawerState to closed, suspending the calling coroutine
 * meanwhile.
 */
package com.openai.codexremote

import androidx.compose.material3.DrawerState

internal suspend fun closeThreadSettingsDrawerForCompact(threadSettingsDrawerState: DrawerState) {
    threadSettingsDrawerState.close()
}
