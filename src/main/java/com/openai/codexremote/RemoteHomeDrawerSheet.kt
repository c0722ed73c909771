/*
 * Renders the home drawer's sheet: a Material3 ModalDrawerSheet styled with the app's pane and
 * primary text colours, whose body is RemoteHomeDrawerContent. Every parameter passes straight
 * through unchanged, so the content works on the same drawer state, coroutine scope and shared
 * state holders as the caller.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RemoteHomeDrawerSheet(
    state: UiState,
    drawerScope: CoroutineScope,
    workspaceDrawerState: DrawerState,
    onSelectThread: (String) -> Unit,
    workspaceQuery: MutableState<String>,
    showNewProject: MutableState<Boolean>,
    newThreadWorkspaceId: MutableState<String?>,
    showNewThread: MutableState<Boolean>,
    archivingThread: MutableState<ThreadSummary?>,
    renamingThread: MutableState<ThreadSummary?>,
    showSettings: MutableState<Boolean>,
) {
    ModalDrawerSheet(
        modifier = Modifier.fillMaxWidth(0.92f),
        drawerContainerColor = Pane,
        drawerContentColor = TextPrimary,
    ) {
        RemoteHomeDrawerContent(state, drawerScope, workspaceDrawerState, onSelectThread, workspaceQuery, showNewProject, newThreadWorkspaceId, showNewThread, archivingThread, renamingThread, showSettings)
    }
}
