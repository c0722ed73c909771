/*
 * Renders the screen for the selected thread by passing UiState, the caller's callbacks and its
 * MutableState holders into MobileThreadScreen, with DrawerEdgeSwipeZones layered over it. Prompt
 * text, attachments, the current view and the dialog flags live in holders that the caller owns.
 * This code reads them during composition and writes them from UI callbacks. Two nested callable
 * classes turn a project-files path or a settings action string into calls on the outer callbacks.
 * Drawer openings run inside drawerScope.launch, so click handlers return at once.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectedThreadContent(
    private val state: UiState,
    private val onQueuePrompt: (String, List<PromptAttachment>) -> Unit,
    private val onSendPrompt: (String, List<PromptAttachment>) -> Unit,
    private val onListProjectFiles: (String) -> Unit,
    private val onOpenProjectFiles: (String) -> Unit,
    private val onUpdateSettings: (ThreadSettings) -> Unit,
    private val onForkThread: () -> Unit,
    private val drawerScope: CoroutineScope,
    private val workspaceDrawerState: DrawerState,
    private val onShowHome: () -> Unit,
    private val threadSettingsDrawerState: DrawerState,
    private val onRespondApproval: (String, String) -> Unit,
    private val onOpenThreadDiff: (String) -> Unit,
    private val onLoadOlderMessages: () -> Unit,
    private val onStopTurn: () -> Unit,
    private val onRunTerminalCommand: (String) -> Unit,
    private val onDeleteQueuedPrompt: (String) -> Unit,
    private val onSteerQueuedPrompt: (String) -> Unit,
    private val prompt: MutableState<String>,
    private val attachments: MutableState<List<PromptAttachment>>,
    private val mobileThreadView: MutableState<MobileThreadView>,
    private val showAttachmentDialog: MutableState<Boolean>,
    private val attachmentError: MutableState<String>,
    private val showReviewDialog: MutableState<Boolean>,
    private val compactingThread: MutableState<ThreadSummary?>,
    private val showFilesDialog: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val resettingMemories: MutableState<Boolean>,
    private val showNewProject: MutableState<Boolean>,
    private val newThreadWorkspaceId: MutableState<String?>,
    private val showNewThread: MutableState<Boolean>,
    private val responseDiffPreview: MutableState<ThreadDiffDetails?>,
    private val transcriptScrollRequestId: MutableState<Int>
) : @Composable () -> Unit {
    // Reading each holder's `.value` here, during composition, makes Compose recompose this
    // content whenever the caller or a callback changes that value.
    @Composable
    override fun invoke() {
                // DrawerEdgeSwipeZones is the last child of the Box, so it is drawn above
                // MobileThreadScreen and receives touches in its zones first.
                Box(modifier = Modifier.fillMaxSize()) {
                    // onAttachmentError is remembered with no keys, so the lambda created in the
                    // first composition is reused and keeps writing to the attachmentError holder
                    // captured at that time.
                    MobileThreadScreen(
                        state = state,
                        prompt = prompt.value,
                        attachments = attachments.value,
                        view = mobileThreadView.value,
                        onViewChange = { nextView -> mobileThreadView.value = nextView },
                        onPromptChange = { value -> prompt.value = value },
                        // Queues the prompt while a turn is still streaming, otherwise sends it right away.
                        onSubmitPrompt = {
                            if (state.isStreaming) {
                                // Prompt and attachments are read before the clearing below, which
                                // runs after both branches. The input always resets, whether the
                                // prompt was queued or sent.
                                onQueuePrompt(prompt.value, attachments.value)
                            } else {
                                // For example, when no turn is streaming, typing "hi" with one
                                // attachment sends ("hi", [that attachment]) at once, then leaves
                                // the prompt as "" and the attachment list empty.
                                onSendPrompt(prompt.value, attachments.value)
                            }
                            prompt.value = ""
                            attachments.value = emptyList()
                        },
                        onAttachClick = { showAttachmentDialog.value = true },
                        onAttachmentError = remember {
                            { message -> attachmentError.value = message }
                        },
                        onRemoveAttachment = { attachment -> attachments.value = attachments.value - attachment },
                        onProjectFiles = remember(state, onListProjectFiles, onOpenProjectFiles) {
                            // Keyed on state and both callbacks, so a new UiState instance yields
                            // a new action object. It never checks a stale selection, and it keeps
                            // one instance while the keys stay equal.
                            ProjectFilesActions(
                                state = state,
                                onListProjectFiles = onListProjectFiles,
                                onOpenProjectFiles = onOpenProjectFiles,
                            )
                        },
                        onThreadSettings = remember(
                            state,
                            onUpdateSettings,
                            onOpenProjectFiles,
                            onForkThread,
                        ) {
                            // The keys are state and three callbacks. The MutableState holders are
                            // not keys, so the instance keeps the holders it captured when these
                            // keys last changed.
                            ThreadSettingsActions(
                                state = state,
                                onUpdateSettings = onUpdateSettings,
                                onForkThread = onForkThread,
                                showReviewDialog = showReviewDialog,
                                compactingThread = compactingThread,
                                onOpenProjectFiles = onOpenProjectFiles,
                                showFilesDialog = showFilesDialog,
                                showSettings = showSettings,
                                resettingMemories = resettingMemories,
                            )
                        },
                        onNewProject = { showNewProject.value = true },
                        onNewThread = {
                            newThreadWorkspaceId.value = state.selectedWorkspaceId ?: state.pickerWorkspaceId
                            showNewThread.value = true
                        },
                        onOpenWorkspaces = remember(drawerScope, workspaceDrawerState) {
                            {
                                // Remembered on the scope and the drawer state, so the same click
                                // lambda survives recompositions. The Job returned by launch is
                                // discarded, because the slot expects Unit.
                                drawerScope.launch { openWorkspaceDrawer(workspaceDrawerState) }
                            }
                        },
                        onShowHome = onShowHome,
                        onOpenThreadSettings = remember(drawerScope, threadSettingsDrawerState) {
                            {
                                // Uses the same pattern as the workspace drawer, but opens the
                                // thread settings drawer through its own DrawerState.
                                drawerScope.launch { openThreadSettingsDrawer(threadSettingsDrawerState) }
                            }
                        },
                        onUpdateSettings = onUpdateSettings,
                        onRespondApproval = onRespondApproval,
                        onOpenThreadDiff = onOpenThreadDiff,
                        onOpenResponseDiff = { activity: RemoteActivity ->
                            responseDiffPreview.value = activity.toThreadDiffDetails(state.selectedThreadId)
                        },
                        onLoadOlderMessages = onLoadOlderMessages,
                        onStopTurn = onStopTurn,
                        onRunTerminalCommand = onRunTerminalCommand,
                        onDeleteQueuedPrompt = onDeleteQueuedPrompt,
                        onSteerQueuedPrompt = onSteerQueuedPrompt,
                        transcriptScrollRequestId = transcriptScrollRequestId.value,
                    )
                    // Edge swipes call the FromEdge variants of the drawer openers. These lambdas
                    // are not remembered, so each recomposition creates new ones.
                    DrawerEdgeSwipeZones(
                        onOpenWorkspace = {
                            drawerScope.launch { openWorkspaceDrawerFromEdge(workspaceDrawerState) }
                        },
                        onOpenThreadSettings = {
                            drawerScope.launch { openThreadSettingsDrawerFromEdge(threadSettingsDrawerState) }
                        },
                    )
                }
    }

    // Lists files of the selected thread, or opens the project files of the current workspace.
    private class ProjectFilesActions(
        private val state: UiState,
        private val onListProjectFiles: (String) -> Unit,
        private val onOpenProjectFiles: (String) -> Unit,
    ) : (String) -> Unit {
        /**
         * A selected thread takes priority and receives the path. Otherwise the path is ignored
         * and a workspace is opened instead. For example, with no thread, selectedWorkspaceId null
         * and pickerWorkspaceId "w1", this calls onOpenProjectFiles("w1").
         */
        override fun invoke(path: String) {
            // Read once into a local, so the null check and the branch use the same snapshot of
            // the selection.
            val threadTarget = state.selectedThread
            if (threadTarget != null) {
                onListProjectFiles(path)
                return
            }
            // Falls back from the selected workspace to the picker's workspace. If the result is
            // an empty string, neither callback runs and the call does nothing.
            val workspaceId = state.selectedWorkspaceId ?: state.pickerWorkspaceId
            if (workspaceId.isNotEmpty()) {
                onOpenProjectFiles(workspaceId)
            }
        }
    }

    // Turns a settings action string into one handler call. runThreadSettingsAction decides which
    // string maps to which handler. This class only supplies the handlers, bound to the outer
    // state and holders.
    private class ThreadSettingsActions(
        private val state: UiState,
        private val onUpdateSettings: (ThreadSettings) -> Unit,
        private val onForkThread: () -> Unit,
        private val showReviewDialog: MutableState<Boolean>,
        private val compactingThread: MutableState<ThreadSummary?>,
        private val onOpenProjectFiles: (String) -> Unit,
        private val showFilesDialog: MutableState<Boolean>,
        private val showSettings: MutableState<Boolean>,
        private val resettingMemories: MutableState<Boolean>,
    ) : (String) -> Unit {
        /**
         * Each handler is a lambda built on this call, so it reads state and the holders at the
         * moment the action runs. Most helpers receive showSettings and can change the settings
         * panel, while onOpenFiles only raises showFilesDialog.
         */
        override fun invoke(action: String) {
            // compactingThread is handed to several helpers besides the compact dialog.
            // resettingMemories goes only to the global memory and reset handlers.
            runThreadSettingsAction(
                state = state,
                action = action,
                onUpdateSettings = onUpdateSettings,
                onForkThread = onForkThread,
                onReview = { openReviewDialog(state, showSettings, showReviewDialog) },
                onCompactThread = { openCompactDialog(state, showSettings, compactingThread) },
                onProjectFiles = {
                    showSettings.value = false
                    val threadTarget = state.selectedThread
                    if (threadTarget != null) {
                        // Opens the thread's working directory; the settings panel is already hidden
                        // even when no thread is selected and nothing opens.
                        onOpenProjectFiles(threadTarget.cwd)
                    }
                },
                onOpenFiles = { showFilesDialog.value = true },
                onProjectInstructions = { openProjectInstructions(state, showSettings, compactingThread) },
                onSkills = { openSkillsSettings(state, showSettings, compactingThread) },
                onWorkspaceMemory = { openWorkspaceMemorySettings(state, showSettings, compactingThread) },
                onGlobalMemory = {
                    openGlobalMemorySettings(state, showSettings, compactingThread, resettingMemories)
                },
                onResetMemories = {
                    confirmResetMemories(state, showSettings, compactingThread, resettingMemories)
                },
            )
        }
    }
}
