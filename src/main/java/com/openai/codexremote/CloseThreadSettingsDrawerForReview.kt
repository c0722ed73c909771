/*
 * Closes the given thread settings drawer, suspending while DrawerState animates it shut.
 */
package com.openai.codexremote

import androidx.compose.material3.DrawerState

internal suspend fun closeThreadSettingsDrawerForReview(threadSettingsDrawerState: DrawerState) {
    threadSettingsDrawerState.close()
}
