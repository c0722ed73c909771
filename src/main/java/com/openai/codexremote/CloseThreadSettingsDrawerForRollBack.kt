/*
 * Suspends while the thread settings DrawerState animates to its closed value.
 */
package com.openai.codexremote

import androidx.compose.material3.DrawerState

internal suspend fun closeThreadSettingsDrawerForRollBack(threadSettingsDrawerState: DrawerState) {
    threadSettingsDrawerState.close()
}
