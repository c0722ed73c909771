/*
 * Animates the workspace drawer open, suspending until done, inside a coroutine.
 */
package com.openai.codexremote

import androidx.compose.material3.DrawerState

internal suspend fun openWorkspaceDrawerFromEdge(workspaceDrawerState: DrawerState) {
    workspaceDrawerState.open()
}
