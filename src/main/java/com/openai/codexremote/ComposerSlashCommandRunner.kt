/*
 * Packages slash-command handling as a one-argument function: the constructor captures UI state,
 * callbacks and the dialog and flag holders, and each call forwards all of them with the chosen
 * command to runComposerSlashCommand.
 */
package com.openai.codexremote

import androidx.compose.runtime.MutableState

internal class ComposerSlashCommandRunner(
    private val state: UiState,
    private val onUpdateSettings: (ThreadSettings) -> Unit,
    private val onForkThread: () -> Unit,
    private val showReviewDialog: MutableState<Boolean>,
    private val compactingThread: MutableState<ThreadSummary?>,
    private val onOpenProjectFiles: (String) -> Unit,
    private val showFilesDialog: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val resettingMemories: MutableState<Boolean>,
) : Function1<ComposerSlashCommand, Unit> {
    override fun invoke(command: ComposerSlashCommand) {
        // Passing the MutableState holders, not their values, lets writes made by the handler
        // reach the shared Compose state.
        runComposerSlashCommand(state, onUpdateSettings, onForkThread, showReviewDialog, compactingThread, onOpenProjectFiles, showFilesDialog, showSettings, resettingMemories, command)
    }

}
