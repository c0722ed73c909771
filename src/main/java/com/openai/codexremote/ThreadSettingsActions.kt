/*
 * Maps thread menu actions to callbacks and sets the screen-level flags those callbacks use.
 * runThreadSettingsAction picks a handler by exact, case-sensitive action name. The open and
 * confirm functions each set the settings-screen flag together with the compact, review or
 * memory-reset holders that the dialogs read. Each action raises either the settings screen or one
 * dialog, never both.
 */
package com.openai.codexremote

import androidx.compose.runtime.MutableState

/**
 * Runs the handler of one thread menu action; an unknown action does nothing.
 */
internal fun runThreadSettingsAction(
    state: UiState,
    action: String,
    onUpdateSettings: (ThreadSettings) -> Unit,
    onForkThread: () -> Unit,
    onReview: () -> Unit,
    onCompactThread: () -> Unit,
    onProjectFiles: () -> Unit,
    onOpenFiles: () -> Unit,
    onProjectInstructions: () -> Unit,
    onSkills: () -> Unit,
    onWorkspaceMemory: () -> Unit,
    onGlobalMemory: () -> Unit,
    onResetMemories: () -> Unit,
) {
    // An unknown or misspelt action matches no branch, so nothing runs.
    when (action) {
        "review" -> onReview()
        "compact" -> onCompactThread()
        "fork" -> onForkThread()
        "files" -> onOpenFiles()
        "projectFiles" -> onProjectFiles()
        "instructions" -> onProjectInstructions()
        "skills" -> onSkills()
        "workspaceMemory" -> onWorkspaceMemory()
        "globalMemory" -> onGlobalMemory()
        "resetMemories" -> onResetMemories()
    }
}

// Each action hides the settings screen or opens it, then shows its own dialog or section.

internal fun openReviewDialog(state: UiState, showSettings: MutableState<Boolean>, showReviewDialog: MutableState<Boolean>) {
    showSettings.value = false
    showReviewDialog.value = true
}

internal fun openCompactDialog(state: UiState, showSettings: MutableState<Boolean>, compactingThread: MutableState<ThreadSummary?>) {
    showSettings.value = false
    // With no thread selected this stores null, which shows no compact dialog.
    compactingThread.value = state.selectedThread
}

// Instructions, skills and memories are shown by the settings screen.
internal fun openProjectInstructions(state: UiState, showSettings: MutableState<Boolean>, compactingThread: MutableState<ThreadSummary?>) {
    // A pending compact confirmation is dropped before the settings screen opens, so the two are
    // not shown together.
    compactingThread.value = null
    showSettings.value = true
}

internal fun openSkillsSettings(state: UiState, showSettings: MutableState<Boolean>, compactingThread: MutableState<ThreadSummary?>) {
    compactingThread.value = null
    showSettings.value = true
}

internal fun openWorkspaceMemorySettings(state: UiState, showSettings: MutableState<Boolean>, compactingThread: MutableState<ThreadSummary?>) {
    compactingThread.value = null
    showSettings.value = true
}

internal fun openGlobalMemorySettings(
    state: UiState,
    showSettings: MutableState<Boolean>,
    compactingThread: MutableState<ThreadSummary?>,
    resettingMemories: MutableState<Boolean>,
) {
    compactingThread.value = null
    // Also lowers a pending memory reset, so that prompt does not stay raised under the settings
    // screen.
    resettingMemories.value = false
    showSettings.value = true
}

// Asks "Reset memories?" over the home screen.
internal fun confirmResetMemories(
    state: UiState,
    showSettings: MutableState<Boolean>,
    compactingThread: MutableState<ThreadSummary?>,
    resettingMemories: MutableState<Boolean>,
) {
    // The compact holder is cleared too, so the reset prompt is the only one of these raised.
    compactingThread.value = null
    showSettings.value = false
    resettingMemories.value = true
}
