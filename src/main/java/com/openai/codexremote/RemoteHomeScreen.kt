/*
 * Lays out the paired app as two nested modal drawers around either the thread screen or the home
 * overview, with the dialogs and the settings screen drawn above them in one Box. RemoteHomeScreen
 * owns the view-local state as remembered holders and passes the same holders to the drawer
 * sheets, SelectedThreadContent and ThreadDialogs. A flag set in one place, such as showNewThread
 * or renamingThread, therefore opens a dialog drawn in another. The inner drawer sits in a
 * right-to-left layout so that it enters from the right. The semantics of whatever is covered are
 * cleared, so only the visible layer can be reached.
 */
package com.openai.codexremote

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The composer's steer and the settings drawer's reset, which the fixed argument lists of
// SelectedThreadContent and ModalDrawerSheetContent don't carry.
internal val LocalSteerTurn = staticCompositionLocalOf<() -> Unit> { {} }
/**
 * Like LocalSteerTurn, it defaults to a no-op lambda, so reading it outside the provider below
 * makes the action do nothing. Because it is static, providing a new value recomposes the whole
 * provided subtree rather than only the places that read it.
 */
internal val LocalResetThreadSettings = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * The paired app: the workspace drawer from the left, the thread settings drawer from the right,
 * the selected thread (or the home overview when none is selected) between them, and the
 * settings screen and dialogs above. Every view-model action arrives as a callback.
 */
@Composable
internal fun RemoteHomeScreen(
    state: UiState,
    openRequest: ThreadOpenRequest,
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    onForgetPairing: () -> Unit,
    onSelectProject: (String?) -> Unit,
    onSelectThread: (String) -> Unit,
    onRenameProject: (String, String) -> Unit,
    onDeleteProject: (String) -> Unit,
    onCreateProject: (String, String?) -> Unit,
    onCreateThread: (String?, String?, String?) -> Unit,
    onOpenProjectFiles: (String) -> Unit,
    onListProjectFiles: (String) -> Unit,
    onReadProjectFile: (String) -> Unit,
    onShowHome: () -> Unit,
    onRenameThread: (String, String) -> Unit,
    onUpdateThreadGoal: (String) -> Unit,
    onClearThreadGoal: () -> Unit,
    onCompactThread: () -> Unit,
    onForkThread: () -> Unit,
    onRollbackThread: () -> Unit,
    onArchiveThread: (String) -> Unit,
    onUnarchiveThread: (String) -> Unit,
    onClearArchivedThreads: () -> Unit,
    onResetThreadSettings: () -> Unit,
    onResetMemories: () -> Unit,
    onStartLogin: () -> Unit,
    onCancelLogin: () -> Unit,
    onUpdateSettings: (ThreadSettings) -> Unit,
    onDeleteThread: (String) -> Unit,
    onStartReview: (ReviewTarget) -> Unit,
    onSendPrompt: (String, List<PromptAttachment>) -> Unit,
    onOpenThreadDiff: (String) -> Unit,
    onDismissThreadDiff: () -> Unit,
    onLogout: () -> Unit,
    onInstallPlugin: (String) -> Unit,
    onUninstallPlugin: (String) -> Unit,
    onDeleteQueuedPrompt: (String) -> Unit,
    onStopTurn: () -> Unit,
    onSteerQueuedPrompt: (String) -> Unit,
    onLoadOlderMessages: () -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onQueuePrompt: (String, List<PromptAttachment>) -> Unit,
    onSteerTurn: (String, List<PromptAttachment>) -> Unit,
    onRespondApproval: (String, String) -> Unit,
    onRunTerminalCommand: (String) -> Unit,
    onSetBackgroundRelayEnabled: (Boolean) -> Unit,
    onReconnect: () -> Unit,
    onUpdateDefaultSettings: (ThreadSettings) -> Unit,
) {
    // Tied to this composition, so a drawer animation that is still running is cancelled when the
    // screen leaves composition; both drawers and their sheets launch through it.
    val drawerScope = rememberCoroutineScope()
    val workspaceDrawerState = rememberDrawerState(DrawerValue.Closed)
    val threadSettingsDrawerState = rememberDrawerState(DrawerValue.Closed)
    // The saveable Boolean and String flags survive activity recreation; the holders made with
    // plain remember (the ThreadSummary targets, the attachments and the diff preview) start over
    // empty.
    val showSettings = rememberSaveable { mutableStateOf(false) }
    val newThreadWorkspaceId = rememberSaveable { mutableStateOf<String?>(null) }
    val showNewThread = rememberSaveable { mutableStateOf(false) }
    val showGoalEditor = rememberSaveable { mutableStateOf(false) }
    val showReviewDialog = rememberSaveable { mutableStateOf(false) }
    // A non-null thread here means ThreadDialogs shows the compact dialog for that thread;
    // rollingBackThread, archivingThread and renamingThread follow the same pattern.
    val compactingThread = remember { mutableStateOf<ThreadSummary?>(null) }
    val rollingBackThread = remember { mutableStateOf<ThreadSummary?>(null) }
    val showFilesDialog = rememberSaveable { mutableStateOf(false) }
    val workspaceQuery = rememberSaveable { mutableStateOf("") }
    val homeQuery = rememberSaveable { mutableStateOf("") }
    val showArchived = rememberSaveable { mutableStateOf(false) }
    val showNewProject = rememberSaveable { mutableStateOf(false) }
    val archivingThread = remember { mutableStateOf<ThreadSummary?>(null) }
    val renamingThread = remember { mutableStateOf<ThreadSummary?>(null) }
    val prompt = rememberSaveable { mutableStateOf("") }
    // Only the prompt text is saveable, so after recreation the typed text comes back but the
    // attached files do not.
    val attachments = remember { mutableStateOf(emptyList<PromptAttachment>()) }
    val mobileThreadView = rememberSaveable { mutableStateOf(MobileThreadView.Chat) }
    val showAttachmentDialog = rememberSaveable { mutableStateOf(false) }
    val attachmentError = rememberSaveable { mutableStateOf("") }
    val resettingMemories = rememberSaveable { mutableStateOf(false) }
    // Set by the thread screen's response-diff action from a RemoteActivity's patch and shown by
    // ThreadDialogs; null means no preview.
    val responseDiffPreview = remember { mutableStateOf<ThreadDiffDetails?>(null) }
    // Copied from an open request's requestId and passed down as transcriptScrollRequestId; a
    // changed number is the signal to scroll the transcript.
    val transcriptScrollRequestId = remember { mutableIntStateOf(0) }
    val uriHandler = LocalUriHandler.current
    // With no thread selected the drawer's settings become the defaults of new threads.
    val updateSettings: (ThreadSettings) -> Unit = { next ->
        if (state.selectedThreadId == null) onUpdateDefaultSettings(next) else onUpdateSettings(next)
    }
    // Asks for the project's files first and then raises the dialog flag, so the dialog opens
    // while its listing is requested; the home overview and the settings drawer share this one
    // lambda.
    val openFiles: (String) -> Unit = { projectId ->
        onOpenProjectFiles(projectId)
        showFilesDialog.value = true
    }
    // A request opens its thread once, and scrolls the transcript to its end.
    LaunchedEffect(openRequest) {
        // The effect reruns only when a different openRequest value arrives. An empty threadId is
        // the no-request case: it leaves both the selection and the scroll id untouched.
        if (openRequest.threadId.isNotEmpty()) {
            onSelectThread(openRequest.threadId)
            transcriptScrollRequestId.intValue = openRequest.requestId
        }
    }
    // Enabled only while either drawer is open. close() suspends until its animation ends, so the
    // settings drawer finishes closing before the workspace drawer starts.
    BackHandler(threadSettingsDrawerState.isOpen || workspaceDrawerState.isOpen) {
        drawerScope.launch {
            threadSettingsDrawerState.close()
            workspaceDrawerState.close()
        }
    }
    // Children draw in order: the drawers first, then the dialogs and the settings screen, which
    // therefore cover them.
    Box(Modifier.fillMaxSize().background(AppBackground)) {
        // The workspace drawer keeps the default gestures, so it can be swiped open from the left
        // edge of the content.
        ModalNavigationDrawer(
            drawerContent = {
                Box(Modifier.hiddenWhen(workspaceDrawerState.targetValue == DrawerValue.Closed)) {
                    RemoteHomeDrawerSheet(state, drawerScope, workspaceDrawerState, onSelectThread, workspaceQuery, showNewProject,
                        newThreadWorkspaceId, showNewThread, archivingThread, renamingThread, showSettings)
                }
            },
            modifier = Modifier.hiddenWhen(showSettings.value),
            drawerState = workspaceDrawerState,
        ) {
            // Laid out right to left, this drawer slides in from the right edge; its sheet and the
            // screen under it turn back to left to right.
            val steerTurn = {
                onSteerTurn(prompt.value, attachments.value)
                prompt.value = ""
                attachments.value = emptyList()
            }
            // steerTurn hands the current prompt and attachments to onSteerTurn and only then
            // clears them, so steering consumes the draft the same way a submit does.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, LocalSteerTurn provides steerTurn,
                LocalResetThreadSettings provides onResetThreadSettings) {
                // Swipe gestures work only while this drawer is open, so they can close it but
                // never open it. Opening it by swipe is left to the thread screen's edge swipe
                // zones.
                ModalNavigationDrawer(
                    drawerContent = {
                        Box(Modifier.hiddenWhen(threadSettingsDrawerState.targetValue == DrawerValue.Closed)) {
                            LtrThreadSettingsDrawerSheet(state, drawerScope, threadSettingsDrawerState, updateSettings, onForkThread, openFiles,
                                showSettings, newThreadWorkspaceId, showNewThread, showGoalEditor, showReviewDialog, compactingThread,
                                rollingBackThread, showFilesDialog)
                        }
                    },
                    drawerState = threadSettingsDrawerState,
                    gesturesEnabled = threadSettingsDrawerState.isOpen,
                ) {
                    // Reading targetValue rather than the current value hides the content from
                    // semantics as soon as a drawer starts opening, and restores it as soon as one
                    // starts closing.
                    val drawerOpen = workspaceDrawerState.targetValue == DrawerValue.Open ||
                        threadSettingsDrawerState.targetValue == DrawerValue.Open
                    // Turns the layout back to left to right so the thread screen and the home
                    // overview are not mirrored by the drawer's RTL layout.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { Box(Modifier.hiddenWhen(drawerOpen)) {
                        if (state.selectedThreadId != null) {
                            // A fresh SelectedThreadContent is built on every recomposition and
                            // invoked at once. Its MutableState fields are these same holders, so
                            // its writes show up in the dialogs below.
                            SelectedThreadContent(
                                state, onQueuePrompt, onSendPrompt, onListProjectFiles, openFiles, onUpdateSettings, onForkThread,
                                drawerScope, workspaceDrawerState, onShowHome, threadSettingsDrawerState, onRespondApproval,
                                onOpenThreadDiff, onLoadOlderMessages, onStopTurn, onRunTerminalCommand, onDeleteQueuedPrompt,
                                onSteerQueuedPrompt, prompt, attachments, mobileThreadView, showAttachmentDialog, attachmentError,
                                showReviewDialog, compactingThread, showFilesDialog, showSettings, resettingMemories, showNewProject,
                                newThreadWorkspaceId, showNewThread, responseDiffPreview, transcriptScrollRequestId,
                            ).invoke()
                        } else {
                            // The workspace rows are recomputed from homeQuery on every
                            // recomposition. A selected row passes its projectId, or its path when
                            // it is a plain folder.
                            HomeOverviewLambda(
                                state, homeQuery.value, homeWorkspaceItems(state, homeQuery.value),
                                { value: String -> homeQuery.value = value },
                                { drawerScope.launch { workspaceDrawerState.open() } },
                                { drawerScope.launch { threadSettingsDrawerState.open() } },
                                { item: HomeWorkspaceItem -> onSelectProject(item.projectId ?: item.path) },
                                onSelectThread,
                                openFiles,
                                { workspaceId: String ->
                                    newThreadWorkspaceId.value = workspaceId
                                    // The workspace is stored before the flag is raised, so
                                    // NewThreadDialog picks it up as its initial selection when it
                                    // is first composed.
                                    showNewThread.value = true
                                },
                                { showNewProject.value = true },
                                { thread: ThreadSummary -> renamingThread.value = thread },
                                { thread: ThreadSummary -> archivingThread.value = thread },
                                { showSettings.value = true },
                                onShowHome,
                                onClearArchivedThreads,
                                onStartLogin,
                                onRequestNotificationPermission,
                                onUnarchiveThread,
                                { openNewThread(state, newThreadWorkspaceId, showNewThread) },
                                onDeleteThread,
                                onRenameProject,
                                onDeleteProject,
                                onOpenThreadDiff,
                                onReconnect,
                                onForgetPairing,
                                onSetBackgroundRelayEnabled,
                                { shown: Boolean -> showArchived.value = shown },
                                HOME_THREADS_PER_WORKSPACE,
                                showArchived.value,
                                Modifier.fillMaxSize(),
                                0, 0, 0, 0, 0,
                            ).invoke(currentComposer, 0)
                        }
                    } }
                }
            }
        }
        // Drawn after the drawers so its dialogs sit above them; it reads and clears the same flag
        // and target holders the drawers and the thread screen set.
        ThreadDialogs(
            state, prompt, attachments, attachmentError, showAttachmentDialog, showReviewDialog, compactingThread,
            rollingBackThread, showGoalEditor, showFilesDialog, archivingThread, renamingThread, responseDiffPreview,
            showSettings, resettingMemories, onUpdateSettings, onForkThread, onListProjectFiles, onOpenProjectFiles,
            onReadProjectFile, onStartReview, onCompactThread, onRollbackThread, onUpdateThreadGoal, onClearThreadGoal,
            onArchiveThread, onRenameThread, onDismissThreadDiff,
        )
        // This BackHandler exists only while settings are shown. Composed after the drawer
        // handler, it is consulted first, so Back closes settings before any drawer.
        if (showSettings.value) {
            BackHandler { showSettings.value = false }
            // The theme is passed as its stored value rather than as the enum.
            SettingsScreenLambda(
                state, themeMode.storedValue, onThemeModeChange, onSetBackgroundRelayEnabled,
                { showSettings.value = false }, onStartLogin, onInstallPlugin, onUninstallPlugin, onCancelLogin, onLogout,
                { url: String -> uriHandler.openUri(url) }, onRequestNotificationPermission, onForgetPairing,
                resettingMemories.value, { resetting: Boolean -> resettingMemories.value = resetting }, 0, 0,
            ).invoke(currentComposer, 0)
        }
        // The dialog closes only after onCreateProject is called; when the name field is blank,
        // the dialog passes null for the name.
        if (showNewProject.value) {
            NewProjectDialog(onCreate = { path, name ->
                onCreateProject(path, name)
                showNewProject.value = false
            }, onDismiss = { showNewProject.value = false })
        }
        // Passing a cwd rather than a project id is what creates a folder thread. For example, the
        // id "/work/repo" matches no project, so the call is onCreateThread(title, null,
        // "/work/repo").
        if (showNewThread.value) {
            NewThreadDialog(state, newThreadWorkspaceId.value, onCreate = { title, workspaceId ->
                val project = state.projects.firstOrNull { it.id == workspaceId }
                // A workspace that is not a project is a working directory.
                onCreateThread(title, project?.id, if (project == null) workspaceId else null)
                showNewThread.value = false
            }, onDismiss = { showNewThread.value = false })
        }
        // Confirming resets the memories and then drops the flag; dismissing only drops the flag.
        if (resettingMemories.value) {
            ThreadDialog("Reset memories?", "Reset", onConfirm = {
                onResetMemories()
                resettingMemories.value = false
            }, onDismiss = { resettingMemories.value = false }) {
                Text("The agent forgets what it has remembered across threads.")
            }
        }
    }
}

/**
 * Passed to the home overview as how many threads each workspace shows.
 */
private const val HOME_THREADS_PER_WORKSPACE = 5

// A closed drawer stays composed off screen, and an open drawer or the settings screen covers the
// screen under it; this keeps what is covered out of reach (of accessibility and of tests).
private fun Modifier.hiddenWhen(hidden: Boolean): Modifier = if (hidden) clearAndSetSemantics { } else this

/**
 * The home overview's rows: every project, then each working directory that has threads but no
 * project, narrowed by the query.
 */
private fun homeWorkspaceItems(state: UiState, query: String): List<HomeWorkspaceItem> {
    // A project row's detail reads, for example, "/work/app · 3 threads"; its id and projectId are
    // both the project id.
    val projects = state.projects.map { project ->
        HomeWorkspaceItem(project.id, project.name, "${project.path} · ${project.threadCount} threads", project.id, project.path)
    }
    // Only threads without a project are counted, one row per distinct cwd. Its title is the last
    // path segment: "/work/repo/" trims to "/work/repo" and gives "repo", while "/" trims to "",
    // which is blank, so the title falls back to "/". A folder whose path equals a project's path
    // is still listed as its own row.
    val folders = state.threads.filter { it.projectId == null }.map { it.cwd }.distinct().map { cwd ->
        HomeWorkspaceItem(cwd, cwd.trimEnd('/').substringAfterLast('/').ifBlank { cwd }, cwd, path = cwd)
    }
    // An empty or all-space query keeps every row. Otherwise the match is case-insensitive on the
    // title or the detail, so a project can also match by its path or its thread count, and
    // projects stay ahead of folders.
    val needle = query.trim()
    return (projects + folders).filter {
        needle.isEmpty() || it.title.contains(needle, ignoreCase = true) || it.detail.contains(needle, ignoreCase = true)
    }
}

/**
 * The thread settings drawer's sheet, built by ModalDrawerSheetContent.
 */
@Composable
internal fun ThreadSettingsDrawerSheet(
    state: UiState,
    drawerScope: CoroutineScope,
    threadSettingsDrawerState: DrawerState,
    onUpdateSettings: (ThreadSettings) -> Unit,
    onForkThread: () -> Unit,
    onOpenProjectFiles: (String) -> Unit,
    showSettings: MutableState<Boolean>,
    newThreadWorkspaceId: MutableState<String?>,
    showNewThread: MutableState<Boolean>,
    showGoalEditor: MutableState<Boolean>,
    showReviewDialog: MutableState<Boolean>,
    compactingThread: MutableState<ThreadSummary?>,
    rollingBackThread: MutableState<ThreadSummary?>,
    showFilesDialog: MutableState<Boolean>,
) {
    // Builds the sheet object and invokes it within this composition, forwarding every holder
    // unchanged.
    ModalDrawerSheetContent(
        state, drawerScope, threadSettingsDrawerState, onUpdateSettings, onForkThread, onOpenProjectFiles, showSettings,
        newThreadWorkspaceId, showNewThread, showGoalEditor, showReviewDialog, compactingThread, rollingBackThread, showFilesDialog,
    ).invoke(currentComposer, 0)
}

/**
 * The workspace drawer's sheet content.
 */
@Composable
internal fun ColumnScope.RemoteHomeDrawerContent(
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
    // Forwards every argument unchanged; the drawer reads and sets these holders directly.
    WorkspaceDrawerSheet(state, drawerScope, workspaceDrawerState, onSelectThread, workspaceQuery, showNewProject,
        newThreadWorkspaceId, showNewThread, archivingThread, renamingThread, showSettings)
}

/**
 * Opens the new thread dialog for the selected workspace, else the first project.
 */
internal fun openNewThread(
    state: UiState,
    newThreadWorkspaceId: MutableState<String?>,
    showNewThread: MutableState<Boolean>,
) {
    // Stores the id first and then raises the flag, the same order the home overview and thread
    // screen use.
    newThreadWorkspaceId.value = state.selectedWorkspaceId ?: state.pickerWorkspaceId
    showNewThread.value = true
}

/**
 * The create button is enabled only while the path is non-blank. The path goes out untrimmed, and
 * a blank name becomes null.
 */
@Composable
private fun NewProjectDialog(onCreate: (String, String?) -> Unit, onDismiss: () -> Unit) {
    var path by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    ThreadDialog("New project", "Create project", path.isNotBlank(), onConfirm = { onCreate(path, name.ifBlank { null }) }, onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(path, { path = it }, Modifier.fillMaxWidth(), label = { Text("Project path") }, singleLine = true,
                colors = codexTextFieldColors())
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Project name") }, singleLine = true,
                colors = codexTextFieldColors())
        }
    }
}

@Composable
private fun NewThreadDialog(state: UiState, initialWorkspaceId: String?, onCreate: (String?, String) -> Unit, onDismiss: () -> Unit) {
    // The title is trimmed and sent as null when blank. The workspace starts from
    // initialWorkspaceId and is kept across recreation. If that id is a folder path, no project
    // row is highlighted, but create stays enabled because the id is non-blank.
    var title by rememberSaveable { mutableStateOf("") }
    var workspaceId by rememberSaveable { mutableStateOf(initialWorkspaceId.orEmpty()) }
    ThreadDialog("New thread", "Create thread", workspaceId.isNotBlank(), onConfirm = { onCreate(title.trim().ifBlank { null }, workspaceId) },
        onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Thread title") }, singleLine = true,
                colors = codexTextFieldColors())
            SettingLabel("Project")
            state.projects.forEach { project ->
                SelectableSettingRow(project.name, project.path, project.id == workspaceId) { workspaceId = project.id }
            }
            // With no projects, only this hint is shown. A non-blank initial workspace id still
            // allows creating a thread in that folder.
            if (state.projects.isEmpty()) {
                Text("Create a project first.", color = TextMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
