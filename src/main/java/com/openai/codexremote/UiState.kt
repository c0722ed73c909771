/*
 * Holds one immutable snapshot of everything the remote client shows, including pairing and relay
 * status, project and thread lists, the open conversation, file browser, account and thread
 * settings, as a data class replaced through copy. The body derives the current thread and
 * workspace from the stored ids: selectedThread looks the selected id up in threads, and both
 * workspace getters build on it, so all three are recomputed on each read and never stored.
 */
package com.openai.codexremote

/**
 * The defaults describe an unpaired, disconnected client with empty lists, though background relay
 * and notification permission start as true. Generated equality and copy cover only these
 * constructor properties, not the getters below.
 */
data class UiState(
    val paired: Boolean = false,
    val hasSavedPairing: Boolean = false,
    val status: String = "disconnected",
    val error: String? = null,
    val projects: List<ProjectSummary> = emptyList(),
    val selectedProjectId: String? = null,
    val threads: List<ThreadSummary> = emptyList(),
    val archivedThreads: List<ThreadSummary> = emptyList(),
    val selectedThreadId: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val messageHistoryCursor: String? = null,
    val isThreadLoading: Boolean = false,
    val isLoadingOlderMessages: Boolean = false,
    val fileBrowserProjectId: String? = null,
    val fileBrowserPath: String? = null,
    val fileEntries: List<ProjectFileEntry> = emptyList(),
    val selectedFile: ProjectFileContent? = null,
    val isFileBrowserLoading: Boolean = false,
    val fileBrowserError: String? = null,
    val account: AccountSnapshot? = null,
    val accountLoginChallenge: AccountLoginChallenge? = null,
    val accountSessionError: String? = null,
    val pairingEndpoint: PairingEndpointSummary? = null,
    val backgroundRelayEnabled: Boolean = true,
    val notificationPermissionGranted: Boolean = true,
    val backgroundRelayStatus: String = "idle",
    val backgroundRelayLastConnectedAtMillis: Long? = null,
    val backgroundRelayLastEventAtMillis: Long? = null,
    val backgroundRelayLastError: String? = null,
    val extensions: ExtensionSnapshot? = null,
    val models: List<ModelOption> = emptyList(),
    val collaborationModes: List<CollaborationModeOption> = emptyList(),
    val profileOptions: List<ConfigProfileOption> = emptyList(),
    val settings: ThreadSettings = ThreadSettings(),
    val defaultSettings: ThreadSettings = ThreadSettings(),
    val activities: List<RemoteActivity> = emptyList(),
    val queuedPrompts: List<QueuedPrompt> = emptyList(),
    val terminalEntries: List<TerminalEntry> = emptyList(),
    val terminalRunning: Boolean = false,
    val streamingText: String = "",
    val isStreaming: Boolean = false,
    val activeTurnId: String? = null,
    val threadDiff: ThreadDiffDetails? = null,
    val isThreadDiffLoading: Boolean = false,
    val threadDiffError: String? = null,
) {
    // Searches only threads, not archivedThreads, so a selected archived thread gives null here,
    // as does an id found in no entry. With threads of ids "a" and "b" and selectedThreadId "b",
    // the second summary is returned, and on duplicate ids the first match wins.
    val selectedThread: ThreadSummary?
        get() = threads.firstOrNull { it.id == selectedThreadId }

    // Workspaces are projects: the selected one, else the selected thread's.
    val selectedWorkspaceId: String?
        get() = selectedProjectId ?: selectedThread?.projectId

    /**
     * Where a new thread goes when no workspace is selected: the first project, or "" when there
     * is none.
     */
    val pickerWorkspaceId: String
        get() = selectedWorkspaceId ?: projects.firstOrNull()?.id.orEmpty()
}
