/*
 * Forces left-to-right layout around the thread settings drawer sheet. It forwards the caller's
 * state, drawer scope, callbacks and dialog-flag holders untouched and adds no state of its own.
 * Writes the sheet makes into those holders reach any caller code that reads them on its next
 * recomposition.
 */
package com.openai.codexremote

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Renders ThreadSettingsDrawerSheet with every argument passed through unchanged. The MutableState holders
 * stay owned by the caller, so dialog flags set inside are seen outside.
 */
@Composable
internal fun LtrThreadSettingsDrawerSheet(
    state: UiState,
    drawerScope: kotlinx.coroutines.CoroutineScope,
    threadSettingsDrawerState: DrawerState,
    onUpdateSettings: (ThreadSettings) -> Unit,
    onForkThread: () -> Unit,
    onOpenProjectFiles: (String) -> Unit,
    showSettings: androidx.compose.runtime.MutableState<Boolean>,
    newThreadWorkspaceId: androidx.compose.runtime.MutableState<String?>,
    showNewThread: androidx.compose.runtime.MutableState<Boolean>,
    showGoalEditor: androidx.compose.runtime.MutableState<Boolean>,
    showReviewDialog: androidx.compose.runtime.MutableState<Boolean>,
    compactingThread: androidx.compose.runtime.MutableState<ThreadSummary?>,
    rollingBackThread: androidx.compose.runtime.MutableState<ThreadSummary?>,
    showFilesDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Providing Ltr for LocalLayoutDirection overrides any right-to-left direction set higher in
    // the tree. Everything composed inside this block lays out left to right. Only this subtree is
    // affected, and the outer direction applies again once the block ends.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // This call sits inside the provider lambda, so the direction override covers the whole
        // sheet and every composable it calls.
        ThreadSettingsDrawerSheet(
            state = state,
            drawerScope = drawerScope,
            threadSettingsDrawerState = threadSettingsDrawerState,
            onUpdateSettings = onUpdateSettings,
            onForkThread = onForkThread,
            onOpenProjectFiles = onOpenProjectFiles,
            showSettings = showSettings,
            newThreadWorkspaceId = newThreadWorkspaceId,
            showNewThread = showNewThread,
            showGoalEditor = showGoalEditor,
            showReviewDialog = showReviewDialog,
            compactingThread = compactingThread,
            rollingBackThread = rollingBackThread,
            showFilesDialog = showFilesDialog,
        )
    }
}
