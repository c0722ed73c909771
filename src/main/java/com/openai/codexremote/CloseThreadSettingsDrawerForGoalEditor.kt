/*
 * Animates the thread settings drawer closed and suspends until it settles.
 */
package com.openai.codexremote

import androidx.compose.material3.DrawerState

internal suspend fun closeThreadSettingsDrawerForGoalEditor(threadSettingsDrawerState: DrawerState) {
    threadSettingsDrawerState.close()
}
