/*
 * Connects the workspace browser drawer to caller-owned state. It builds remembered callbacks that
 * either set the passed MutableState holders or close the drawer, then hands them and the current
 * query text to WorkspaceBrowserDrawerContent. Dialogs open only by flipping the caller's flags.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.WorkspaceDrawerSheet(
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
    // Keep drawer callbacks stable across recompositions.
    val onQueryChange = remember { { value: String -> workspaceQuery.value = value } }
    // Keyed on the scope and the drawer state, so a replaced drawer gets a fresh lambda instead of
    // one that closes the old drawer.
    val onCloseDrawer = remember(drawerScope, workspaceDrawerState) {
        {
            drawerScope.launch { workspaceDrawerState.close() }
            // Ending with Unit makes the lambda's type () -> Unit rather than returning the Job
            // that launch yields.
            Unit
        }
    }
    // The selection handler runs before the close is launched, so the thread is picked even while
    // the drawer is still animating shut.
    val onThreadSelected = remember(onSelectThread, drawerScope, workspaceDrawerState) {
        { threadId: String ->
            onSelectThread(threadId)
            drawerScope.launch { workspaceDrawerState.close() }
            Unit
        }
    }
    val onNewProject = remember { { showNewProject.value = true } }
    // Keyed on state, so openNewThread reads the current UiState rather than the one captured at
    // first composition.
    val onNewThread = remember(state) { { openNewThread(state, newThreadWorkspaceId, showNewThread) } }
    val onArchive = remember { { thread: ThreadSummary -> archivingThread.value = thread } }
    val onRename = remember { { thread: ThreadSummary -> renamingThread.value = thread } }
    val onOpenSettings = remember { { showSettings.value = true } }
    WorkspaceBrowserDrawerContent(
        state = state,
        query = workspaceQuery.value,
        onQueryChange = onQueryChange,
        onCloseDrawer = onCloseDrawer,
        onSelectThread = onThreadSelected,
        onNewProject = onNewProject,
        onNewThread = onNewThread,
        onArchiveThread = onArchive,
        onRenameThread = onRename,
        onOpenSettings = onOpenSettings,
    )
}
