/*
 * Drives a remote-control UI over a relay: one AndroidViewModel holds an immutable UiState in a
 * StateFlow, and user actions launch viewModelScope coroutines that send named JSON requests
 * through RelayClient and fold the replies back with update and copy. Per-thread caches of live
 * activities, streamed assistant output, active turn ids, diff stats and prompt queues sit beside
 * the flow, so switching threads can show in-progress output before history arrives. Relay events
 * enter through handleEvent, and link status changes enter through handleConnectionState, which
 * schedules backoff reconnects. Requests need a connected pairing, since relayClient stays null
 * until connect succeeds, and ensureRunningRefresh polls while a thread runs.
 */
package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

// Only the most recent local prompts are kept per thread.
private const val MAX_QUEUED_PROMPTS = 20

/**
 * Owns the relay client, the coroutine jobs bound to it and the per-thread caches below, and
 * forgetPairing and onCleared tear these down. The caches are plain collections with no locking.
 * They are touched from viewModelScope coroutines and from handleEvent.
 */
class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal rather than private, so other classes in the module that are handed this view model
     * can reach it. Changes go through update or copy, except the full reset in forgetPairing and
     * the compareAndSet loops in runTerminalCommand.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    internal val pairingStore: PairingStore = EncryptedPairingStore(application)
    /**
     * Read by refreshRuntimeState and written only in setBackgroundRelayEnabled.
     */
    private val backgroundRelaySettingsStore = BackgroundRelaySettingsStore(application)

    /**
     * The current client, or null before a pairing connects and after forgetPairing.
     * scheduleReconnect stops once this no longer holds the same client, and the polling loop
     * stops when it becomes null.
     */
    internal var relayClient: RelayClient? = null
    /**
     * Collector of the client's connection states, started in connect. It is cancelled before a
     * new client takes over, so the old collector stops feeding handleConnectionState.
     */
    private var connectionJob: Job? = null
    /**
     * Collector of relay events for the current client, started in connect and cancelled together
     * with the other jobs in connect, forgetPairing and onCleared.
     */
    private var eventJob: Job? = null
    /**
     * The polling loop started by ensureRunningRefresh. That method checks whether it is active,
     * so it never starts a second loop beside a live one.
     */
    private var runningRefreshJob: Job? = null
    /**
     * The backoff loop started by scheduleReconnect. While it is active, further disconnect
     * reports for the same client do not start a second one.
     */
    private var reconnectJob: Job? = null
    /**
     * Starts at 1 so that a liveSequence of 0 or less can mean not yet sequenced. upsertActivity
     * and appendLiveAssistantDelta both draw from it, giving live items one increasing order
     * across threads.
     */
    private var liveSequenceCounter = 1L

    /**
     * Live activities per thread, merged by id and capped at the last 24 in upsertActivity.
     * Selecting a thread restores its list from here before any refresh.
     */
    private val liveActivitiesByThread = mutableMapOf<String, List<RemoteActivity>>()
    /**
     * Assistant messages built from agent.message.delta events that carry an item id, capped at 20
     * per thread. At turn end they are marked not pending and moved into the completed map.
     */
    private val liveAssistantMessagesByThread = mutableMapOf<String, List<ChatMessage>>()
    /**
     * Assistant messages from a completed turn, merged into the shown messages until refreshThread
     * finds every one of them in the fetched history.
     */
    private val completedLiveAssistantMessagesByThread = mutableMapOf<String, List<ChatMessage>>()
    /**
     * Raw streamed text for deltas without an item id. It is reset to empty when a turn starts.
     */
    private val streamingTextByThread = mutableMapOf<String, String>()
    /**
     * Streamed text saved at turn.completed and shown as streamingText until the thread's fetched
     * history contains it.
     */
    private val completedStreamingTextByThread = mutableMapOf<String, String>()
    /**
     * A present key marks a turn as running even when its value is null, which turn.started, agent
     * deltas or a status change can store when no turn id came with the event.
     * drainNextQueuedPrompt and refreshThread test the key, not the value.
     */
    private val activeTurnByThread = mutableMapOf<String, String?>()
    /**
     * Last known diff stats per thread, used as a fallback when a listing or read reply omits
     * them.
     */
    private val diffStatsByThread = mutableMapOf<String, DiffStats?>()
    /**
     * Prompts queued on this device, waiting for drainNextQueuedPrompt to send them one at a time
     * once the thread is idle.
     */
    private val queuedPromptsByThread = mutableMapOf<String, List<QueuedPrompt>>()
    /**
     * Prompts held in the relay's own queue. The list is replaced wholesale from thread reads,
     * queue events and the replies to queue requests.
     */
    private val remoteQueuedPromptsByThread = mutableMapOf<String, List<QueuedPrompt>>()
    /**
     * Threads whose next queued prompt is being sent. A thread is added before the launch, so a
     * second drain call for it returns until the send finishes.
     */
    private val drainingQueuedThreads = mutableSetOf<String>()

    /**
     * Runtime flags are read synchronously first, so the UI has them before the saved pairing is
     * read on IO.
     */
    init {
        refreshRuntimeState()
        viewModelScope.launch {
            try {
                // Only the pairing read runs on the IO dispatcher; the rest of this coroutine
                // continues on viewModelScope's dispatcher.
                val saved = withContext(Dispatchers.IO) { SavedPairingReader(this@CodexRemoteViewModel).read() }
                // With no stored pairing, the relay service is not started and hasSavedPairing stays
                // unset.
                if (saved.isNullOrBlank()) {
                    return@launch
                }

                // The service is started before connect, so it stays started even if the connect
                // attempt below fails.
                RemoteRelayService.start(getApplication())
                _state.update {
                    it.copy(
                        hasSavedPairing = true,
                        status = "connecting",
                    )
                }
                // persist is false because the payload came from storage. connect catches its own
                // parse and connect failures, so the catch below mainly sees failures from the
                // read and the service start.
                connect(saved, persist = false)
            } catch (error: Throwable) {
                _state.update {
                    it.copy(
                        status = "disconnected",
                        error = error.message,
                    )
                }
            }
        }
    }

    /**
     * Public and synchronous: the store snapshot, the enabled flag and the notification permission
     * are read on the calling thread and copied into state in one update.
     */
    fun refreshRuntimeState() {
        val snapshot = backgroundRelaySettingsStore.readSnapshot()
        _state.update {
            it.copy(
                backgroundRelayEnabled = backgroundRelaySettingsStore.isEnabled(),
                notificationPermissionGranted = getApplication<Application>().canPostRemoteNotifications(),
                backgroundRelayStatus = snapshot.status,
                backgroundRelayLastConnectedAtMillis = snapshot.lastConnectedAtMillis,
                backgroundRelayLastEventAtMillis = snapshot.lastEventAtMillis,
                backgroundRelayLastError = snapshot.lastError,
            )
        }
    }

    /**
     * The new flag is stored and mirrored into state before the service is touched. Enabling
     * starts the service only when a pairing is stored, while disabling stops it whether or not
     * one is.
     */
    fun setBackgroundRelayEnabled(enabled: Boolean) {
        viewModelScope.launch {
            backgroundRelaySettingsStore.setEnabled(enabled)
            refreshRuntimeState()
            if (enabled) {
                // Only the pairing check is moved to IO; setEnabled above runs on the calling
                // dispatcher.
                val hasPairing = withContext(Dispatchers.IO) { hasPairingStored() }
                if (hasPairing) {
                    RemoteRelayService.start(getApplication())
                }
            } else {
                RemoteRelayService.stop(getApplication())
            }
        }
    }

    /**
     * persist is true, so a successful connect saves the payload and starts the relay service. A
     * failed one leaves the stored pairing as it was.
     */
    fun pair(rawPairingPayload: String) {
        viewModelScope.launch {
            connect(rawPairingPayload, persist = true)
        }
    }

    fun forgetPairing() {
        viewModelScope.launch {
            // The jobs are cancelled before the client is closed and nulled, so the reconnect
            // loop, the polling loop and the collectors stop before relayClient goes away.
            RemoteRelayService.stop(getApplication())
            reconnectJob?.cancel()
            runningRefreshJob?.cancel()
            connectionJob?.cancel()
            eventJob?.cancel()
            relayClient?.close()
            relayClient = null
            // Stored pairing data is cleared on IO while the caches are still populated; the
            // caches are emptied right after.
            withContext(Dispatchers.IO) { PairingClearer(this@CodexRemoteViewModel).clear() }
            // Every per-thread cache is emptied, so a later thread selection cannot restore live
            // output, a turn id or a queued prompt from the old pairing.
            liveActivitiesByThread.clear()
            liveAssistantMessagesByThread.clear()
            completedLiveAssistantMessagesByThread.clear()
            streamingTextByThread.clear()
            completedStreamingTextByThread.clear()
            activeTurnByThread.clear()
            diffStatsByThread.clear()
            queuedPromptsByThread.clear()
            remoteQueuedPromptsByThread.clear()
            drainingQueuedThreads.clear()
            // The state is replaced wholesale rather than updated, which drops threads, projects,
            // settings and account data. refreshRuntimeState then puts the background relay fields
            // back.
            _state.value = UiState(
                status = "disconnected",
            )
            refreshRuntimeState()
        }
    }

    /**
     * Clears the selection and the per-thread view fields but keeps the caches, so reselecting a
     * thread can restore its live output.
     */
    fun showHome() {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    selectedThreadId = null,
                    selectedProjectId = null,
                    messages = emptyList(),
                    messageHistoryCursor = null,
                    isThreadLoading = false,
                    isLoadingOlderMessages = false,
                    activities = emptyList(),
                    queuedPrompts = emptyList(),
                    terminalEntries = emptyList(),
                    terminalRunning = false,
                    streamingText = "",
                    isStreaming = false,
                    activeTurnId = null,
                )
            }
            // refreshWorkspace may select a project again. With no selected thread,
            // refreshProjects falls back to the first project, so with projects [a, b]
            // selectedProjectId ends as a.
            runCatching {
                refreshWorkspace()
            }
                .onFailure { error ->
                    _state.update { it.copy(error = error.message) }
                }
        }
    }

    /**
     * Runs synchronously: the thread list is filtered in the update lambda and the first match
     * becomes the selection. A separate call then loads that thread.
     */
    fun selectProject(projectId: String?) {
        // Written inside the update lambda. update may run the lambda more than once under
        // contention, and this var holds the value from the run that was committed.
        var focusedThreadId: String? = null
        _state.update {
            // A thread belongs to the project when its projectId or its cwd equals projectId. A
            // null projectId keeps every thread.
            val projectThreads = it.threads.filter { thread ->
                projectId == null || thread.projectId == projectId ||
                    thread.cwd == projectId
            }
            val nextThreadId = projectThreads.firstOrNull()?.id
            focusedThreadId = nextThreadId
            // Loaded messages are reused only when the chosen thread is already the selected one;
            // otherwise the view starts empty and fills from the caches.
            val keepLoadedMessages = nextThreadId != null && nextThreadId == it.selectedThreadId
            // Loading is shown only when the selection changes. Streaming is derived from the
            // chosen thread's listed status rather than from the previous state.
            it.copy(
                    selectedProjectId = projectId,
                    selectedThreadId = nextThreadId,
                    messages = if (keepLoadedMessages) it.messages else emptyList(),
                messageHistoryCursor = if (keepLoadedMessages) it.messageHistoryCursor else null,
                isLoadingOlderMessages = false,
                activities = when {
                    keepLoadedMessages -> it.activities
                    nextThreadId != null -> cachedActivitiesForThread(nextThreadId)
                    else -> emptyList()
                },
                queuedPrompts = nextThreadId?.let(this::cachedQueuedPromptsForThread).orEmpty(),
                isThreadLoading = nextThreadId != null && nextThreadId != it.selectedThreadId,
                streamingText = if (keepLoadedMessages) it.streamingText else nextThreadId?.let(this::cachedStreamingTextForThread).orEmpty(),
                isStreaming = nextThreadId != null &&
                    projectThreads.any { thread ->
                        thread.id == nextThreadId && thread.status == "running"
                    },
                activeTurnId = when {
                    // The current turn id is kept when the selection is unchanged, which includes
                    // the case where both are null. A newly chosen thread takes its id from the
                    // turn cache.
                    nextThreadId == it.selectedThreadId -> it.activeTurnId
                    nextThreadId != null -> activeTurnByThread[nextThreadId]
                    else -> null
                },
            )
        }
        // Copied to a val so the captured var can be smart-cast.
        val focusThreadId = focusedThreadId
        if (focusThreadId != null) {
            // selectThread sees this thread as already selected, so it keeps the messages set
            // above. If they were cleared, its empty-messages check still marks the thread as
            // loading.
            selectThread(focusThreadId)
        } else {
            viewModelScope.launch {
                // With no thread to focus, only the default settings are loaded.
                refreshSettings(null)
            }
        }
    }

    /**
     * The view is switched at once from the caches. Then the thread's full history, its settings
     * and the polling loop are loaded in that order, and any failure stops the sequence and is
     * reported.
     */
    fun selectThread(threadId: String) {
        viewModelScope.launch {
            _state.update {
                // Read from the current list, so a thread listed as running keeps streaming on.
                val threadStillRunning = it.threads.any { thread ->
                    thread.id == threadId && thread.status == "running"
                }
                val keepLoadedMessages = it.selectedThreadId == threadId
                // Loading shows for a new thread, or for the same thread when nothing is loaded
                // yet. For example, selectProject clears the messages and then calls here, and the
                // empty list sets loading to true.
                it.copy(
                selectedThreadId = threadId,
                messages = if (keepLoadedMessages) it.messages else emptyList(),
                messageHistoryCursor = if (keepLoadedMessages) it.messageHistoryCursor else null,
                isLoadingOlderMessages = false,
                isThreadLoading = !keepLoadedMessages || it.messages.isEmpty(),
                activities = if (keepLoadedMessages) it.activities else cachedActivitiesForThread(threadId),
                queuedPrompts = cachedQueuedPromptsForThread(threadId),
                terminalEntries = if (keepLoadedMessages) it.terminalEntries else emptyList(),
                terminalRunning = if (keepLoadedMessages) it.terminalRunning else false,
                streamingText = if (keepLoadedMessages) it.streamingText else cachedStreamingTextForThread(threadId),
                isStreaming = threadStillRunning,
                activeTurnId = if (threadStillRunning) {
                    // For a running thread, the id in state is kept when the selection is the
                    // same, and a new selection takes its id from the turn cache. A thread not
                    // listed as running gets null even if the cache holds an id.
                    if (keepLoadedMessages) it.activeTurnId else activeTurnByThread[threadId]
                } else {
                    null
                },
                )
            }
            runCatching {
                // includeMessages selects thread.resume, so the full message list and cursor are
                // fetched and replace the cached view.
                refreshThread(threadId, includeMessages = true)
                refreshSettings(threadId)
                ensureRunningRefresh()
            }
                .onFailure { error ->
                    _state.update {
                        // The user may have switched threads by now, so isThreadLoading is cleared
                        // only if this thread is still selected.
                        if (it.selectedThreadId == threadId) {
                            it.copy(error = error.message, isThreadLoading = false)
                        } else {
                            it.copy(error = error.message)
                        }
                    }
                }
        }
    }

    fun createProject(
        path: String,
        name: String? = null,
    ) {
        // The path is trimmed before validation, so leading or trailing spaces neither fail the
        // check nor reach ProjectCreator.
        val cleanPath = path.trim()
        val pathError = projectPathValidationMessage(cleanPath)
        // A validation message is shown through error and nothing is sent. Valid input goes, with
        // the optional name, to ProjectCreator inside viewModelScope.
        if (pathError != null) {
            _state.update { it.copy(error = pathError) }
            return
        }
        viewModelScope.launch {
            ProjectCreator(cleanPath, name, this@CodexRemoteViewModel).create()
        }
    }

    fun deleteProject(projectId: String) {
        viewModelScope.launch {
            runCatching {
                // With no client, the request is skipped and refreshWorkspace changes nothing
                // either, since each refresh returns early. A request failure skips the refresh
                // and shows the message.
                relayClient?.request("project.delete", JSONObject().put("projectId", projectId))
                refreshWorkspace()
            }.onFailure { error ->
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    fun renameProject(projectId: String, name: String) {
        val cleanName = name.trim()
        // Blank names are dropped without setting an error.
        if (cleanName.isBlank()) return
        viewModelScope.launch {
            runCatching {
                // return@launch leaves the whole coroutine from inside runCatching when there is
                // no client or no reply.
                val result = relayClient?.request(
                    "project.rename",
                    JSONObject()
                        .put("projectId", projectId)
                        .put("name", cleanName),
                ) ?: return@launch
                // getJSONObject throws when the reply lacks a project object, which lands in
                // onFailure. A project with the same id is replaced in place, so list order is
                // kept.
                val project = result.getJSONObject("project").toProjectSummary()
                _state.update { current ->
                    current.copy(
                        error = null,
                        projects = current.projects.map { if (it.id == project.id) project else it },
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    /**
     * The project id doubles as the starting path, so the first listing requests the project's
     * root under its own id.
     */
    fun openProjectFiles(projectId: String) {
        if (projectId.isBlank()) return
        viewModelScope.launch {
            listProjectFiles(projectId, projectId)
        }
    }

    /**
     * Needs a project opened earlier through openProjectFiles; without fileBrowserProjectId the
     * call is ignored. It resolves to the two-argument private overload below.
     */
    fun listProjectFiles(path: String) {
        val projectId = _state.value.fileBrowserProjectId ?: return
        viewModelScope.launch {
            listProjectFiles(projectId, path)
        }
    }

    fun readProjectFile(path: String) {
        // Same requirement as listProjectFiles: a file can only be read inside the project
        // currently open in the browser.
        val projectId = _state.value.fileBrowserProjectId ?: return
        viewModelScope.launch {
            runCatching {
                _state.update { it.copy(isFileBrowserLoading = true, fileBrowserError = null) }
                val result = relayClient?.request(
                    "project.file.read",
                    JSONObject()
                        .put("projectId", projectId)
                        .put("path", path),
                ) ?: run {
                    _state.update { it.copy(isFileBrowserLoading = false) }
                    return@runCatching
                }
                _state.update {
                    it.copy(
                        selectedFile = result.getJSONObject("file").toProjectFileContent(),
                        isFileBrowserLoading = false,
                        fileBrowserError = null,
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(isFileBrowserLoading = false, fileBrowserError = error.message) }
            }
        }
    }

    /**
     * The target path is set and the selected file cleared before the request, so the browser
     * shows where it is going while loading. A failure keeps that path with the old entries.
     */
    private suspend fun listProjectFiles(projectId: String, path: String) {
        _state.update {
            it.copy(
                isFileBrowserLoading = true,
                fileBrowserProjectId = projectId,
                fileBrowserPath = path,
                selectedFile = null,
                fileBrowserError = null,
            )
        }
        try {
            val result = relayClient?.request(
                "project.files.list",
                JSONObject().put("projectId", projectId).put("path", path),
            )
            // No client means no listing: only the loading flag is cleared, and the previous
            // entries stay.
            if (result == null) {
                _state.update { it.copy(isFileBrowserLoading = false) }
                return
            }
            _state.update {
                it.copy(
                    fileBrowserPath = path,
                    fileEntries = result.getJSONArray("entries").toProjectFileEntries(),
                    isFileBrowserLoading = false,
                    fileBrowserError = null,
                )
            }
        } catch (error: Throwable) {
            _state.update {
                it.copy(isFileBrowserLoading = false, fileBrowserError = error.message)
            }
        }
    }

    fun createThread(title: String? = null, projectId: String? = null, cwd: String? = null) {
        viewModelScope.launch {
            try {
                val snapshotState = _state.value
                // A blank or missing projectId falls back to the selected project, and a blank cwd
                // counts as missing. At least one of the two must remain for the request to be
                // sent.
                val targetProjectId = projectId?.trim()?.takeIf { it.isNotBlank() } ?: snapshotState.selectedProjectId
                val targetCwd = cwd?.trim()?.takeIf { it.isNotBlank() }
                if (targetProjectId == null && targetCwd == null) {
                    _state.update { it.copy(error = "Choose a workspace before creating a thread.") }
                    return@launch
                }
                val result = relayClient?.request(
                    "thread.create",
                    JSONObject().apply {
                        if (targetProjectId != null) put("projectId", targetProjectId)
                        if (targetCwd != null) put("cwd", targetCwd)
                        if (!title.isNullOrBlank()) put("title", title.trim())
                        // The settings come from the snapshot taken at the start, so edits made
                        // while this request is in flight are not sent.
                        put("settings", snapshotState.settings.toJson())
                    },
                ) ?: return@launch
                val thread = result.getJSONObject("thread").toThreadSummary()
                _state.update {
                    // Any entry with the same id is removed before the new thread is added, so
                    // that id appears once, and the list is re-sorted newest first by updatedAt.
                    // The reply's first page of messages and its optional older cursor fill the
                    // view without a separate read.
                    it.copy(
                        error = null,
                        threads = (it.threads.filterNot { existing -> existing.id == thread.id } + thread)
                            .sortedByDescending { entry -> entry.updatedAt },
                        selectedProjectId = thread.projectId ?: it.selectedProjectId,
                        selectedThreadId = thread.id,
                        messages = result.getJSONArray("messages").toMessages(),
                        messageHistoryCursor = result.optNullableString("olderCursor"),
                        isLoadingOlderMessages = false,
                        isThreadLoading = false,
                    )
                }
                // refreshThreads keeps the new selection only while the thread is visible under
                // selectedProjectId, which was set above from the thread's projectId when it has
                // one.
                refreshWorkspace()
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    fun renameThread(threadId: String, title: String) {
        val clean = title.trim()
        if (clean.isBlank()) return
        viewModelScope.launch {
            try {
                // The renamed thread replaces its entry in place; the list is not re-sorted.
                val result = relayClient?.request("thread.rename", JSONObject().put("threadId", threadId).put("title", clean))
                    ?: return@launch
                val thread = result.getJSONObject("thread").toThreadSummary()
                _state.update {
                    it.copy(
                        error = null,
                        threads = it.threads.map { entry -> if (entry.id == thread.id) thread else entry },
                    )
                }
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    fun updateThreadGoal(objective: String) {
        // The thread id is captured at call time, so the goal is written to that thread even if
        // the user selects another before the reply.
        val threadId = _state.value.selectedThreadId ?: return
        val cleanObjective = objective.trim()
        if (cleanObjective.isBlank()) return
        viewModelScope.launch {
            try {
                // Without a client or a reply, state is left untouched, including any earlier
                // error.
                val client = relayClient ?: return@launch
                val response = client.request(
                    "thread.goal.update",
                    JSONObject()
                        .put("threadId", threadId)
                        .put("objective", cleanObjective),
                )
                // A reply without a goal object yields a local goal with the trimmed objective and
                // status "active".
                val goal = response.optJSONObject("goal")?.toThreadGoal() ?: ThreadGoal(
                    objective = cleanObjective,
                    status = "active",
                )
                updateThreadGoalState(threadId, goal)
                _state.update { it.copy(error = null) }
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    fun clearThreadGoal() {
        val threadId = _state.value.selectedThreadId ?: return
        viewModelScope.launch {
            try {
                // With no client, the request is skipped but the goal is still cleared locally and
                // the error reset.
                relayClient?.request("thread.goal.clear", JSONObject().put("threadId", threadId))
                updateThreadGoalState(threadId, null)
                _state.update { it.copy(error = null) }
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    fun archiveThread(threadId: String) {
        viewModelScope.launch {
            try {
                // With no client, the request is skipped and the thread is still removed locally.
                relayClient?.request("thread.archive", JSONObject().put("threadId", threadId))
                _state.update { current ->
                    val remaining = current.threads.filterNot { it.id == threadId }
                    // Threads that remain visible under the currently selected project
                    val projectVisible = remaining.filter {
                        current.selectedProjectId == null || it.projectId == current.selectedProjectId || it.cwd == current.selectedProjectId
                    }
                    // A new selection is picked only when the archived thread was the selected
                    // one. It is the first remaining thread visible under the selected project, or
                    // null.
                    val nextSelectedThreadId = if (current.selectedThreadId == threadId) projectVisible.firstOrNull()?.id else current.selectedThreadId
                    // The view is kept only when another thread was archived. When the selected
                    // one goes, messages, cursor and activities start empty, and stay so through
                    // refreshThreads until refreshThread loads the new selection's history. The
                    // turn id survives only an unchanged selection.
                    current.copy(
                        threads = remaining,
                        selectedThreadId = nextSelectedThreadId,
                        messageHistoryCursor = if (nextSelectedThreadId != null && current.selectedThreadId != threadId) current.messageHistoryCursor else null,
                        messages = if (nextSelectedThreadId != null && current.selectedThreadId != threadId) current.messages else emptyList(),
                        activities = if (nextSelectedThreadId != null && current.selectedThreadId != threadId) current.activities else emptyList(),
                        queuedPrompts = nextSelectedThreadId?.let { cachedQueuedPromptsForThread(it) }.orEmpty(),
                        streamingText = if (current.selectedThreadId == threadId) "" else current.streamingText,
                        isStreaming = if (current.selectedThreadId == threadId) false else current.isStreaming,
                        activeTurnId = if (nextSelectedThreadId == current.selectedThreadId) current.activeTurnId else null,
                    )
                }
                refreshWorkspace()
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    fun unarchiveThread(threadId: String) {
        viewModelScope.launch {
            runCatching {
                // Nothing happens without a client or a reply. The restored thread leaves the
                // archive list, joins the active list sorted newest first and is selected with an
                // empty view. refreshWorkspace then loads its history through refreshThreads.
                relayClient?.request("thread.unarchive", JSONObject().put("threadId", threadId))?.let { result ->
                    result.getJSONObject("thread").toThreadSummary().let { thread ->
                        _state.update { state ->
                            val archivedThreads = state.archivedThreads.filterNot { it.id == threadId }
                            val threads = (state.threads.filterNot { it.id == thread.id } + thread)
                                .sortedByDescending { it.updatedAt }
                            state.copy(
                                error = null,
                                selectedProjectId = thread.projectId ?: state.selectedProjectId,
                                threads = threads,
                                archivedThreads = archivedThreads,
                                selectedThreadId = thread.id,
                                messages = emptyList(),
                                messageHistoryCursor = null,
                                isLoadingOlderMessages = false,
                                activities = emptyList(),
                                queuedPrompts = cachedQueuedPromptsForThread(thread.id),
                            )
                        }
                        refreshWorkspace()
                    }
                }
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.message) }
            }
        }
    }

    fun deleteThread(threadId: String) {
        viewModelScope.launch {
            runCatching {
                // Works like archiveThread, but the thread is also dropped from archivedThreads.
                relayClient?.request("thread.delete", JSONObject().put("threadId", threadId))
                _state.update { state ->
                    val nextThreads = state.threads.filterNot { it.id == threadId }
                    // Threads still visible under the selected project, used to pick the next selection.
                    val visibleThreads = nextThreads.filter { thread ->
                        state.selectedProjectId == null ||
                            thread.projectId == state.selectedProjectId ||
                            thread.cwd == state.selectedProjectId
                    }
                    val deletingSelected = state.selectedThreadId == threadId
                    val nextSelectedThreadId = if (deletingSelected) {
                        visibleThreads.firstOrNull()?.id
                    } else {
                        state.selectedThreadId
                    }
                    val nextArchivedThreads = state.archivedThreads.filterNot { it.id == threadId }
                    // The current view survives only when a different thread was deleted and a
                    // selection remains.
                    val nextMessages = if (deletingSelected || nextSelectedThreadId == null) {
                        emptyList()
                    } else {
                        state.messages
                    }
                    val nextHistoryCursor = if (deletingSelected || nextSelectedThreadId == null) {
                        null
                    } else {
                        state.messageHistoryCursor
                    }
                    val nextActivities = if (deletingSelected || nextSelectedThreadId == null) {
                        emptyList()
                    } else {
                        state.activities
                    }
                    val nextQueuedPrompts = nextSelectedThreadId?.let { cachedQueuedPromptsForThread(it) } ?: emptyList()
                    // The turn id survives only when the deleted thread was not selected and the
                    // selection did not change.
                    state.copy(
                        error = null,
                        threads = nextThreads,
                        archivedThreads = nextArchivedThreads,
                        selectedThreadId = nextSelectedThreadId,
                        messages = nextMessages,
                        messageHistoryCursor = nextHistoryCursor,
                        isLoadingOlderMessages = false,
                        activities = nextActivities,
                        queuedPrompts = nextQueuedPrompts,
                        streamingText = if (deletingSelected) "" else state.streamingText,
                        isStreaming = if (deletingSelected) false else state.isStreaming,
                        activeTurnId = if (!deletingSelected && nextSelectedThreadId == state.selectedThreadId) state.activeTurnId else null,
                    )
                }
                refreshWorkspace()
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.message) }
            }
        }
    }

    fun clearArchivedThreads() {
        viewModelScope.launch {
            runCatching {
                // The archive list is emptied locally even when there is no client to send the
                // request to.
                relayClient?.request("thread.archive.clear")
                _state.update { it.copy(error = null, archivedThreads = emptyList()) }
                refreshWorkspace()
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.message) }
            }
        }
    }

    fun compactThread() {
        val threadId = _state.value.selectedThreadId ?: return
        viewModelScope.launch {
            try {
                // compacting is a transient status. It returns to connected after the request,
                // whether or not a client exists, and also on failure.
                _state.update { it.copy(status = "compacting") }
                val result = relayClient?.request("thread.compact", JSONObject().put("threadId", threadId))
                // The relay may return the updated thread; apply it before refreshing.
                result?.optJSONObject("thread")?.toThreadSummary()?.let { updateThreadState(it) }
                _state.update { it.copy(status = "connected", error = null) }
                // Called without messages, so thread.read is used. For the selected thread, this
                // still replaces the message list with the compacted history.
                refreshThread(threadId)
                refreshWorkspace()
            } catch (error: Throwable) {
                _state.update { it.copy(status = "connected", error = error.message) }
            }
        }
    }

    fun forkThread() {
        // The fork is taken from the thread selected at call time. The reply's thread and messages
        // then become the selection and the view.
        val threadId = _state.value.selectedThreadId ?: return
        viewModelScope.launch {
            try {
                _state.update { it.copy(status = "forking") }
                val result = relayClient?.request("thread.fork", JSONObject().put("threadId", threadId))
                    ?: return@launch
                val thread = result.getJSONObject("thread").toThreadSummary()
                val messages = result.getJSONArray("messages").toMessages()
                // Select the forked thread and show its messages.
                _state.update { state ->
                    state.copy(
                        status = "connected",
                        error = null,
                        selectedProjectId = thread.projectId ?: state.selectedProjectId,
                        threads = (state.threads.filterNot { it.id == thread.id } + thread)
                            .sortedByDescending { it.updatedAt },
                        selectedThreadId = thread.id,
                        messages = messages,
                        messageHistoryCursor = result.optNullableString("olderCursor"),
                        isLoadingOlderMessages = false,
                    )
                }
                // Settings are loaded for the fork before the workspace, so the controls match the
                // new thread.
                refreshSettings(thread.id)
                refreshWorkspace()
            } catch (error: Throwable) {
                _state.update { it.copy(status = "connected", error = error.message) }
            }
        }
    }

    fun rollbackThread() {
        val threadId = state.value.selectedThreadId ?: return
        viewModelScope.launch {
            try {
                _state.update { it.copy(status = "rolling back") }
                // numTurns is fixed at 1, so each call rolls back one turn of the thread selected
                // at call time.
                val result = relayClient?.request(
                    "thread.rollback",
                    JSONObject()
                        .put("threadId", threadId)
                        .put("numTurns", 1),
                ) ?: return@launch
                val rolledBack = result.getJSONObject("thread").toThreadSummary()
                val messages = result.getJSONArray("messages").toMessages()
                _state.update { current ->
                    val withRolledBack = current.threads
                        .filterNot { it.id == rolledBack.id } + rolledBack
                    // The returned messages and cursor are applied, and the streaming fields
                    // reset, only when the rolled-back thread is still selected. Another selection
                    // keeps its view.
                    current.copy(
                        status = "connected",
                        error = null,
                        threads = withRolledBack.sortedByDescending { it.id },
                        messages = if (current.selectedThreadId == rolledBack.id) messages else current.messages,
                        messageHistoryCursor = if (current.selectedThreadId == rolledBack.id) {
                            result.optNullableString("olderCursor")
                        } else {
                            current.messageHistoryCursor
                        },
                        isLoadingOlderMessages = if (current.selectedThreadId == rolledBack.id) {
                            false
                        } else {
                            current.isLoadingOlderMessages
                        },
                        streamingText = if (current.selectedThreadId == rolledBack.id) "" else current.streamingText,
                        isStreaming = if (current.selectedThreadId == rolledBack.id) false else current.isStreaming,
                        activeTurnId = if (current.selectedThreadId == rolledBack.id) null else current.activeTurnId,
                    )
                }
                refreshWorkspace()
            } catch (error: Throwable) {
                _state.update { it.copy(status = "connected", error = error.message) }
            }
        }
    }

    fun updateSettings(settings: ThreadSettings) {
        viewModelScope.launch {
            updateSettingsRequest(settings)
        }
    }

    fun updateDefaultSettings(settings: ThreadSettings) {
        viewModelScope.launch {
            try {
                val payload = relayClient?.request(
                    "settings.update",
                    JSONObject().put("settings", settings.toJson()),
                ) ?: return@launch
                // getJSONObject throws when the reply has no settings, which shows as an error and
                // leaves state unchanged.
                val updatedDefaults = payload.getJSONObject("settings").toThreadSettings()
                // Lists missing from the reply keep their current values.
                val models = payload.optJSONArray("models")?.toModelOptions() ?: _state.value.models
                val collaborationModes = payload.optJSONArray("collaborationModes")?.toCollaborationModeOptions()
                    ?: _state.value.collaborationModes
                val profileOptions = payload.optJSONArray("profiles")?.toConfigProfileOptions()
                    ?: _state.value.profileOptions
                // The visible settings change only when no thread is selected, because then they
                // are the defaults. A selected thread keeps its own until the re-read below.
                _state.update { current ->
                    current.copy(
                        error = null,
                        models = models,
                        collaborationModes = collaborationModes,
                        profileOptions = profileOptions,
                        settings = if (current.selectedThreadId == null) updatedDefaults else current.settings,
                        defaultSettings = updatedDefaults,
                    )
                }
                // Settings are re-read afterwards for the current selection, so both thread and
                // default settings come from the relay.
                refreshSettings(_state.value.selectedThreadId)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    fun resetThreadSettings() {
        val threadId = _state.value.selectedThreadId ?: return
        viewModelScope.launch {
            try {
                val client = relayClient ?: return@launch
                // Resets the selected thread's settings on the relay and applies the reply. Option
                // lists missing from the reply keep their current values.
                val result = client.request("settings.reset", JSONObject().put("threadId", threadId))
                val settings = result.getJSONObject("settings").toThreadSettings()
                val models = result.optJSONArray("models")?.toModelOptions() ?: _state.value.models
                val collaborationModes = result.optJSONArray("collaborationModes")
                    ?.toCollaborationModeOptions()
                    ?: _state.value.collaborationModes
                val profileOptions = result.optJSONArray("profiles")
                    ?.toConfigProfileOptions()
                    ?: _state.value.profileOptions
                _state.update {
                    it.copy(
                        error = null,
                        models = models,
                        collaborationModes = collaborationModes,
                        profileOptions = profileOptions,
                        settings = settings
                    )
                }
                // Only the thread list is refreshed afterwards, not the whole workspace.
                refreshThreads()
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    fun resetMemories() {
        viewModelScope.launch {
            try {
                // The error is cleared even when there is no relay connection.
                relayClient?.request("memory.reset", JSONObject())
                _state.update {
                    it.copy(
                        error = null
                    )
                }
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    fun startAccountDeviceLogin() {
        viewModelScope.launch {
            try {
                // The status is set before the connection check, so it stays "starting sign in"
                // when there is no client.
                _state.update { it.copy(status = "starting sign in", accountSessionError = null) }
                val client = relayClient ?: return@launch
                // The reply is parsed into the login challenge shown to the user, and parse
                // failures go to the catch below.
                val result = client.request("account.login.start", JSONObject())
                _state.update {
                    it.copy(
                        status = "connected",
                        accountLoginChallenge = result.toAccountLoginChallenge(),
                        accountSessionError = null
                    )
                }
            } catch (error: Throwable) {
                // A failure returns the status to "connected" and shows the message as both error
                // and accountSessionError.
                _state.update {
                    it.copy(
                        status = "connected",
                        error = error.message,
                        accountSessionError = error.message
                    )
                }
            }
        }
    }

    fun cancelAccountLogin() {
        // Cancelling needs a pending challenge with a login id; otherwise nothing is sent.
        val challenge = _state.value.accountLoginChallenge ?: return
        val loginId = challenge.loginId ?: return
        viewModelScope.launch {
            try {
                // The challenge is dropped even when there is no relay connection.
                relayClient?.request("account.login.cancel", JSONObject().put("loginId", loginId))
                _state.update {
                    it.copy(
                        accountLoginChallenge = null,
                        accountSessionError = null
                    )
                }
            } catch (error: Throwable) {
                _state.update {
                    it.copy(
                        error = error.message,
                        accountSessionError = error.message
                    )
                }
            }
        }
    }

    fun logoutAccount() {
        viewModelScope.launch {
            try {
                _state.update { it.copy(status = "signing out", accountSessionError = null) }
                relayClient?.request("account.logout", JSONObject())
                // refreshAccount catches its own failures, so the catch below only sees the logout
                // request failing.
                refreshAccount()
                // Status returns to connected only when paired; otherwise the "signing out" status
                // set above is kept.
                _state.update { it.copy(status = if (it.paired) "connected" else it.status, accountLoginChallenge = null, accountSessionError = null) }
            } catch (error: Throwable) {
                // The error goes to both error and accountSessionError so the login view can show it.
                _state.update { it.copy(status = "connected", error = error.message, accountSessionError = error.message) }
            }
        }
    }

    fun startReview(target: ReviewTarget) {
        val threadId = _state.value.selectedThreadId ?: return
        viewModelScope.launch {
            try {
                _state.update { it.copy(status = "starting review") }
                // delivery is "detached", and the reply may name a separate review thread. Its id
                // is taken from reviewThreadId, then review_thread_id, then the returned thread's
                // id.
                val result = relayClient?.request(
                    "review.start",
                    JSONObject()
                        .put("threadId", threadId)
                        .put("delivery", "detached")
                        .put("target", target.toJson())
                ) ?: return@launch
                val reviewThread = result.optJSONObject("thread")?.toThreadSummary()
                val reviewThreadId = result.optNullableString("reviewThreadId")
                    ?: result.optNullableString("review_thread_id")
                    ?: reviewThread?.id
                // Messages are cleared when the view switches to a different thread, so the old
                // history is not shown under the review. Streaming follows the review thread's
                // reported status.
                _state.update { state ->
                    state.copy(
                        status = if (reviewThread?.status == "running") "running" else "connected",
                        error = null,
                        threads = if (reviewThread == null) state.threads else (
                            state.threads.filterNot { it.id == reviewThread.id } + reviewThread
                        ).sortedByDescending { it.updatedAt },
                        selectedThreadId = reviewThreadId ?: state.selectedThreadId,
                        selectedProjectId = reviewThread?.projectId ?: state.selectedProjectId,
                        messages = if (reviewThreadId != null && reviewThreadId != state.selectedThreadId) emptyList() else state.messages,
                        activeTurnId = null,
                        isStreaming = reviewThread?.status == "running",
                    )
                }
                // refreshWorkspace runs refreshThreads, which drops a selected thread that is not
                // visible under the selected project. The update at the end selects the review
                // thread again.
                refreshWorkspace()
                reviewThreadId ?: return@launch
                // A failed thread or settings refresh still leaves the review thread selected
                runCatching {
                    refreshThread(reviewThreadId)
                    refreshSettings(reviewThreadId)
                }
                // Status becomes running only if the listed review thread is running; otherwise
                // the current status stays.
                _state.update { state ->
                    state.copy(
                        status = state.threads.firstOrNull { it.id == reviewThreadId }?.status.takeIf { it == "running" } ?: state.status,
                        selectedThreadId = reviewThreadId,
                        selectedProjectId = state.threads.firstOrNull { it.id == reviewThreadId }?.projectId ?: state.selectedProjectId,
                        isStreaming = state.threads.firstOrNull { it.id == reviewThreadId }?.status == "running"
                    )
                }
            } catch (error: Throwable) {
                _state.update { it.copy(status = "connected", error = error.message) }
            }
        }
    }

    fun openThreadDiff(threadId: String) {
        // Captured before launch from the current list. Its title, cwd and stats fill a
        // placeholder shown while the diff loads, and they are also passed as defaults to the
        // parser.
        val fallbackThread = state.value.threads.firstOrNull { it.id == threadId }
        viewModelScope.launch {
            try {
                _state.update {
                    it.copy(
                        threadDiff = ThreadDiffDetails(
                            threadId = threadId,
                            title = fallbackThread?.title ?: "Thread diff",
                            cwd = fallbackThread?.cwd,
                            stats = fallbackThread?.diffStats,
                        ),
                        isThreadDiffLoading = true,
                        threadDiffError = null,
                    )
                }
                // A missing relay ends in the catch below and appears as threadDiffError.
                val client = relayClient ?: error("Relay is not connected")
                val response = client.request("thread.diff.read", JSONObject().put("threadId", threadId))
                val diff = response.getJSONObject("diff").toThreadDiffDetails(
                    defaultThreadId = threadId,
                    defaultTitle = fallbackThread?.title ?: "Thread diff",
                    fallbackStats = fallbackThread?.diffStats,
                )
                // The parsed diff replaces the placeholder. A failure keeps the placeholder and
                // shows the message, or "Unable to load diff" when the message is null.
                _state.update { it.copy(threadDiff = diff, isThreadDiffLoading = false, threadDiffError = null) }
            } catch (error: Throwable) {
                _state.update {
                    it.copy(isThreadDiffLoading = false, threadDiffError = error.message ?: "Unable to load diff")
                }
            }
        }
    }

    fun dismissThreadDiff() {
        // Synchronous: clears the diff view and its loading and error flags.
        _state.update { it.copy(threadDiff = null, isThreadDiffLoading = false, threadDiffError = null) }
    }

    fun installPlugin(pluginId: String) {
        viewModelScope.launch {
            try {
                // "updating tools" is shown while the request runs.
                _state.update { it.copy(status = "updating tools") }
                // Without a relay or a response the state is left untouched.
                val result = relayClient?.request(
                    "plugin.install",
                    JSONObject().put("pluginId", pluginId),
                ) ?: return@launch
                _state.update {
                    it.copy(
                        status = "connected",
                        extensions = result.toExtensionSnapshot(),
                        error = null,
                    )
                }
            } catch (error: Throwable) {
                // The previous extensions snapshot is kept, and the status returns to "connected" even on
                // failure.
                _state.update {
                    it.copy(status = "connected", error = error.message)
                }
            }
        }
    }

    /**
     * Mirrors installPlugin with the uninstall method, and the reply's extension snapshot replaces
     * the current one.
     */
    fun uninstallPlugin(pluginId: String) {
        viewModelScope.launch {
            try {
                _state.update { it.copy(status = "updating tools") }
                val result = relayClient?.request(
                    "plugin.uninstall",
                    JSONObject().put("pluginId", pluginId),
                ) ?: return@launch
                _state.update {
                    it.copy(
                        status = "connected",
                        extensions = result.toExtensionSnapshot(),
                        error = null,
                    )
                }
            } catch (error: Throwable) {
                _state.update {
                    it.copy(status = "connected", error = error.message)
                }
            }
        }
    }

    fun sendPrompt(prompt: String, attachments: List<PromptAttachment>) {
        // Sends at once without checking whether the thread is already running. queuePrompt is the
        // path that waits for the thread to go idle.
        val threadId = _state.value.selectedThreadId ?: return
        // An empty prompt is accepted when attachments are present. The text is trimmed, and its
        // display form comes from promptDisplayText.
        if (prompt.isBlank() && attachments.isEmpty()) return
        val cleanPrompt = prompt.trim()
        val displayText = promptDisplayText(cleanPrompt, attachments)
        viewModelScope.launch {
            try {
                startPromptTurn(threadId, cleanPrompt, displayText, attachments)
            } catch (error: Throwable) {
                // A failure clears streaming and the turn id, so the UI stops showing a turn that
                // did not start.
                _state.update { it.copy(status = "connected", error = error.message, isStreaming = false, activeTurnId = null) }
            }
        }
    }

    fun queuePrompt(prompt: String, attachments: List<PromptAttachment> = emptyList()) {
        val threadId = _state.value.selectedThreadId ?: return
        if (prompt.isBlank() && attachments.isEmpty()) return
        val cleanPrompt = prompt.trim()
        // Both the id and createdAt come from the clock, and createdAt orders the merged local and
        // remote queue.
        val item = QueuedPrompt(
            id = "queued-${System.currentTimeMillis()}",
            threadId = threadId,
            text = cleanPrompt,
            displayText = promptDisplayText(cleanPrompt, attachments),
            attachments = attachments,
            createdAt = System.currentTimeMillis(),
        )
        // Appends, then keeps the last MAX_QUEUED_PROMPTS: with 20 already waiting, the oldest is
        // dropped.
        queuedPromptsByThread[threadId] = ((queuedPromptsByThread[threadId].orEmpty() + item).takeLast(MAX_QUEUED_PROMPTS))
        _state.update { current ->
            if (current.selectedThreadId == threadId) current.copy(error = null, queuedPrompts = cachedQueuedPromptsForThread(threadId)) else current
        }
        // If the thread is idle, the first queued prompt is sent right away, so queuing on an idle
        // thread acts like sending.
        drainNextQueuedPrompt(threadId)
    }

    fun deleteQueuedPrompt(promptId: String) {
        val threadId = _state.value.selectedThreadId ?: return
        // Local prompts are removed at once, with no request. Only ids found in the remote queue
        // go to the relay.
        val local = queuedPromptsByThread[threadId].orEmpty()
        if (local.any { it.id == promptId }) {
            queuedPromptsByThread[threadId] = local.filterNot { it.id == promptId }
            _state.update { current ->
                if (current.selectedThreadId == threadId) current.copy(queuedPrompts = cachedQueuedPromptsForThread(threadId)) else current
            }
            return
        }
        if (remoteQueuedPromptsByThread[threadId].orEmpty().none { it.id == promptId }) return
        viewModelScope.launch {
            try {
                // The remote entry is removed before the request. The reply's list then replaces
                // the remote queue, and a missing array or a missing client leaves it empty.
                remoteQueuedPromptsByThread[threadId] = remoteQueuedPromptsByThread[threadId].orEmpty().filterNot { it.id == promptId }
                _state.update { current ->
                    if (current.selectedThreadId == threadId) current.copy(queuedPrompts = cachedQueuedPromptsForThread(threadId)) else current
                }
                val result = relayClient?.request("queued_prompt.delete", JSONObject().put("threadId", threadId).put("promptId", promptId))
                val remotePrompts = result?.optJSONArray("queuedPrompts")?.toQueuedPrompts(threadId).orEmpty()
                updateRemoteQueuedPrompts(threadId, remotePrompts)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
                // After a failure, refreshThread reloads the remote queue from the relay, which
                // brings the prompt back if the relay still holds it.
                refreshThread(threadId)
            }
        }
    }

    fun steerQueuedPrompt(promptId: String) {
        val threadId = _state.value.selectedThreadId ?: return
        // Steering needs a running turn id, taken from state first and then from the turn cache;
        // without one nothing happens.
        val turnId = _state.value.activeTurnId ?: activeTurnByThread[threadId] ?: return
        val cached = queuedPromptsByThread[threadId].orEmpty().firstOrNull { it.id == promptId }
        if (cached == null) {
            // Not queued locally; the prompt may be held in the remote queue.
            steerRemoteQueuedPrompt(threadId, turnId, promptId)
            return
        }
        viewModelScope.launch {
            try {
                // The local prompt leaves the queue before it is steered, so a failed steer does
                // not put it back.
                queuedPromptsByThread[threadId] = queuedPromptsByThread[threadId].orEmpty()
                    .filterNot { it.id == promptId }
                _state.update {
                    if (it.selectedThreadId == threadId) {
                        it.copy(queuedPrompts = cachedQueuedPromptsForThread(threadId))
                    } else {
                        it
                    }
                }
                steerPromptTurn(threadId, turnId, cached.text, cached.displayText, cached.attachments)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    private fun steerRemoteQueuedPrompt(threadId: String, turnId: String, promptId: String) {
        val prompt = remoteQueuedPromptsByThread[threadId].orEmpty().firstOrNull { it.id == promptId } ?: return
        viewModelScope.launch {
            try {
                remoteQueuedPromptsByThread[threadId] = remoteQueuedPromptsByThread[threadId].orEmpty()
                    .filterNot { it.id == promptId }
                _state.update {
                    if (it.selectedThreadId == threadId) {
                        val next = cachedQueuedPromptsForThread(threadId)
                        // A pending user message with the remote prompt's display text is shown at
                        // once, and status goes to running.
                        it.copy(
                            status = "running",
                            messages = it.messages + ChatMessage(
                                id = "remote-steer-${System.currentTimeMillis()}",
                                role = "user",
                                text = prompt.displayText,
                                pending = true,
                            ),
                            queuedPrompts = next,
                        )
                    } else {
                        it
                    }
                }
                val result = relayClient?.request("queued_prompt.steer", JSONObject()
                    .put("threadId", threadId)
                    .put("turnId", turnId)
                    .put("promptId", promptId))
                // The reply's list replaces the remote queue; with no reply the queue is emptied.
                val prompts = result?.optJSONArray("queuedPrompts")?.toQueuedPrompts(threadId)
                updateRemoteQueuedPrompts(threadId, prompts ?: emptyList())
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
                refreshThread(threadId)
            }
        }
    }

    fun stopTurn() {
        val threadId = _state.value.selectedThreadId ?: return
        val turnId = _state.value.activeTurnId ?: return
        viewModelScope.launch {
            try {
                _state.update { it.copy(status = "stopping") }
                // With no client, the request is skipped and the thread is still marked idle
                // locally.
                relayClient?.request("turn.interrupt", JSONObject().put("threadId", threadId).put("turnId", turnId))
                _state.update {
                    val selected = it.selectedThreadId == threadId
                    // The thread is marked idle locally before refreshThread confirms it from the
                    // relay. Streaming state is cleared only if the thread is still selected.
                    it.copy(
                        status = "connected",
                        error = null,
                        threads = it.threads.map { item -> if (item.id == threadId) item.copy(status = "idle") else item },
                        isStreaming = if (selected) false else it.isStreaming,
                        activeTurnId = if (selected) null else it.activeTurnId
                    )
                }
                refreshThread(threadId)
                refreshWorkspace()
            } catch (error: Throwable) {
                _state.update {
                    // On failure, status is chosen from isStreaming, which the failed request left
                    // as it was.
                    it.copy(
                        status = if (it.isStreaming) "running" else "connected",
                        error = error.message
                    )
                }
            }
        }
    }

    fun steerTurn(prompt: String, attachments: List<PromptAttachment> = emptyList()) {
        val threadId = _state.value.selectedThreadId ?: return
        // Requires an active turn in state. Unlike steerQueuedPrompt, it does not fall back to the
        // turn cache.
        val turnId = _state.value.activeTurnId ?: return
        if (prompt.isBlank() && attachments.isEmpty()) return
        val cleanPrompt = prompt.trim()
        val displayText = promptDisplayText(cleanPrompt, attachments)
        viewModelScope.launch {
            try {
                steerPromptTurn(threadId, turnId, cleanPrompt, displayText, attachments)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    /**
     * Sets up the optimistic view, sends turn.start and records the returned turn id. Its callers
     * are sendPrompt and drainNextQueuedPrompt, and errors propagate to them.
     */
    private suspend fun startPromptTurn(
        threadId: String,
        cleanPrompt: String,
        displayText: String,
        attachments: List<PromptAttachment>
    ) {
        // Reset the per-thread streaming state before a new turn begins
        liveActivitiesByThread[threadId] = emptyList()
        streamingTextByThread[threadId] = ""
        completedStreamingTextByThread.remove(threadId)
        // Removing the key drops any stale turn, so the cache does not count the thread as running
        // until turn.started or the reply records the new id.
        activeTurnByThread.remove(threadId)
        // The thread is marked running and a pending user message with a local id is added at
        // once. activeTurnId stays null until the reply.
        _state.update {
            it.copy(
                status = "running",
                threads = it.threads.map { item -> if (item.id == threadId) item.copy(status = "running") else item },
                messages = it.messages + ChatMessage("local-user-${System.currentTimeMillis()}", "user", displayText, true),
                activities = emptyList(),
                streamingText = "",
                isStreaming = true,
                activeTurnId = null
            )
        }
        // Settings are read from state when the request is built, not captured when the prompt was
        // typed or queued.
        val result = relayClient?.request(
            "turn.start",
            JSONObject().put("threadId", threadId)
                .put("prompt", cleanPrompt)
                .put("items", attachments.toInputItemsJson())
                .put("settings", _state.value.settings.toJson())
        )
        // A missing turnId leaves the cache as it was and, for the selected thread, keeps the
        // current activeTurnId.
        val turnId = result?.optNullableString("turnId")
        if (turnId != null) {
            activeTurnByThread[threadId] = turnId
        }
        // Status returns to connected once the request returns. Running is then shown through
        // isStreaming and the thread's status, and a turn.started event sets status to running
        // again.
        _state.update {
            if (it.selectedThreadId == threadId) {
                it.copy(status = "connected", activeTurnId = turnId ?: it.activeTurnId)
            } else {
                it.copy(status = "connected")
            }
        }
        // When called from drainNextQueuedPrompt, the thread is still in drainingQueuedThreads
        // here, so a drain triggered by this refresh returns without sending.
        refreshThread(threadId)
        refreshWorkspace()
    }

    /**
     * Adds a pending user message and sends turn.steer. No reply is read, so the message stays
     * pending until a refresh replaces the list.
     */
    private suspend fun steerPromptTurn(
        threadId: String,
        turnId: String,
        cleanPrompt: String,
        displayText: String,
        attachments: List<PromptAttachment>
    ) {
        _state.update { it.copy(status = "running", messages = it.messages + ChatMessage("local-steer-${System.currentTimeMillis()}", "user", displayText, true)) }
        relayClient?.request("turn.steer", JSONObject().put("threadId", threadId).put("turnId", turnId).put("prompt", cleanPrompt).put("items", attachments.toInputItemsJson()))
    }

    // Sends the next queued prompt of a thread, but only while that thread is idle and not already draining.
    private fun drainNextQueuedPrompt(threadId: String) {
        if (threadId in drainingQueuedThreads) return
        // A key in the turn cache blocks draining, even with a null value.
        if (activeTurnByThread.containsKey(threadId)) return
        // Both the listed status and, for the selected thread, isStreaming must show idle.
        val isThreadRunning = _state.value.threads.firstOrNull { it.id == threadId }?.status == "running"
        val isSelectedRunning = _state.value.selectedThreadId == threadId && _state.value.isStreaming
        if (isThreadRunning || isSelectedRunning) return
        val next = queuedPromptsByThread[threadId].orEmpty().firstOrNull() ?: return
        // The thread is marked before launching, so a second call arriving before the send
        // finishes returns at the first check.
        drainingQueuedThreads.add(threadId)
        viewModelScope.launch {
            try {
                // The first queued prompt is dropped and the view updated before the turn starts.
                queuedPromptsByThread[threadId] = queuedPromptsByThread[threadId].orEmpty().drop(1)
                _state.update {
                    if (it.selectedThreadId == threadId) {
                        it.copy(queuedPrompts = cachedQueuedPromptsForThread(threadId))
                    } else {
                        it
                    }
                }
                startPromptTurn(threadId, next.text, next.displayText, next.attachments)
            } finally {
                // The flag is cleared whether the send succeeds or fails, so the next idle signal
                // can send the following prompt.
                drainingQueuedThreads.remove(threadId)
            }
        }
    }

    /**
     * Adds a running entry right away, then runs the command on the relay for the selected thread
     * and fills in the result. The entry is found again by its clock-based id, even if other
     * entries were added meanwhile.
     */
    fun runTerminalCommand(command: String) {
        val selectedThreadId = _state.value.selectedThreadId ?: return
        val cleanCommand = command.trim()
        if (cleanCommand.isBlank()) return
        // The entry's starting cwd is the thread's cwd, or empty if the thread is not listed.
        val thread = _state.value.threads.firstOrNull { it.id == selectedThreadId }
        val entryId = "terminal-${System.currentTimeMillis()}"
        _state.update {
            it.copy(
                terminalEntries = it.terminalEntries + TerminalEntry(
                    id = entryId,
                    command = cleanCommand,
                    cwd = thread?.cwd.orEmpty(),
                    status = "running",
                ),
                terminalRunning = true,
            )
        }
        viewModelScope.launch {
            try {
                val client = relayClient ?: return@launch
                val result = client.request(
                    "terminal.run",
                    JSONObject()
                        .put("threadId", selectedThreadId)
                        .put("command", cleanCommand),
                )
                // exitCode is null when the key is missing or JSON null; optInt alone would turn
                // those cases into 0.
                val exitCode = if (result.has("exitCode") && !result.isNull("exitCode")) result.optInt("exitCode") else null
                val timedOut = result.optBoolean("timedOut", false)
                val output = result.optString("output")
                // A manual compare-and-set loop: the next state is rebuilt from the latest value
                // and written only if nothing changed in between, otherwise the loop retries.
                while (true) {
                    val old = _state.value
                    val nextEntries = old.terminalEntries.map {
                        if (it.id == entryId) {
                            // timedOut takes precedence, then exit code 0 gives done, and anything
                            // else, including a null code, gives failed. For example, exitCode 2
                            // with timedOut false gives failed. The reply's cwd replaces the
                            // entry's cwd when present.
                            it.copy(
                                cwd = result.optString("cwd", it.cwd),
                                status = if (timedOut) "timed out" else if (exitCode == 0) "done" else "failed",
                                output = output,
                                exitCode = exitCode,
                                timedOut = timedOut,
                                truncated = result.optBoolean("truncated", false),
                            )
                        } else {
                            it
                        }
                    }
                    val next = old.copy(
                        error = null,
                        terminalEntries = nextEntries,
                        terminalRunning = false,
                    )
                    if (_state.compareAndSet(old, next)) break
                }
            } catch (error: Throwable) {
                // The same retry loop marks the entry failed, using the error message as output,
                // or a fixed text when the message is null.
                while (true) {
                    val old = _state.value
                    val nextEntries = old.terminalEntries.map {
                        if (it.id == entryId) {
                            it.copy(status = "failed", output = error.message ?: "Terminal command failed")
                        } else {
                            it
                        }
                    }
                    val next = old.copy(
                        error = error.message,
                        terminalEntries = nextEntries,
                        terminalRunning = false,
                    )
                    if (_state.compareAndSet(old, next)) break
                }
            }
        }
    }

    fun respondToApproval(approvalId: String, decision: String) {
        viewModelScope.launch {
            try {
                relayClient?.request("approval.respond", JSONObject().put("approvalId", approvalId).put("decision", decision))
                // The activity is marked locally after the request returns; an approval.resolved
                // event, if one arrives, applies the same change.
                markApprovalResolved(approvalId, decision)
            } catch (error: Throwable) {
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    /**
     * Connects a pairing payload. Only after a successful connect does it replace the previous
     * client, restart the collectors, optionally save the payload and load the workspace.
     */
    private suspend fun connect(rawPairingPayload: String, persist: Boolean) {
        // The previous client and status are captured so that a failed attempt can restore them.
        // The previous client is left open on failure.
        val previousClient = relayClient
        val previousStatus = _state.value.status
        val previousPaired = _state.value.paired

        // Held outside the try so the catch can close a client that was built before the failure.
        var candidateClient: RelayClient? = null
        // Assigned inside the try. The catch returns, so these are definitely assigned below.
        val cleanPayload: String
        val pairingSummary: PairingEndpointSummary
        val client: RelayClient
        try {
            cleanPayload = rawPairingPayload.trim()
            val pairing = PairingParser.parse(cleanPayload)
            pairingSummary = pairing.toEndpointSummary()
            client = RelayClient(pairing)
            candidateClient = client

            _state.update {
                it.copy(
                    status = "connecting",
                    error = null,
                    pairingEndpoint = pairingSummary,
                )
            }

            client.connect()
        } catch (error: Throwable) {
            // The new pairing could not be reached: drop it and fall back to the previous state.
            candidateClient?.close()
            // A paired app keeps its previous status, while an unpaired one reads disconnected.
            // For example, a bad scan while connected leaves status connected with the parse error
            // shown.
            _state.update {
                it.copy(
                    paired = previousPaired,
                    status = if (previousPaired) previousStatus else "disconnected",
                    error = error.message,
                )
            }
            return
        }

        // The old jobs stop before the new client is installed. Cancelling reconnectJob first ends
        // any backoff loop for the old client.
        reconnectJob?.cancel()
        connectionJob?.cancel()
        eventJob?.cancel()
        runningRefreshJob?.cancel()
        if (previousClient !== client) {
            previousClient?.close()
        }

        relayClient = client
        // Only a new pairing is saved, on IO, and then the service is started; the startup path
        // passes persist false.
        if (persist) {
            withContext(Dispatchers.IO) {
                PairingSaver(this@CodexRemoteViewModel, cleanPayload).save()
            }
            RemoteRelayService.start(getApplication())
        }

        _state.update {
            it.copy(
                paired = true,
                status = "connected",
                pairingEndpoint = pairingSummary,
            )
        }

        eventJob = viewModelScope.launch {
            EventsCollector(client, this@CodexRemoteViewModel).run()
        }

        // Each status change goes to handleConnectionState, which hands a dropped link to the
        // reconnect scheduler.
        connectionJob = viewModelScope.launch {
            ConnectionStatesCollector(client, this@CodexRemoteViewModel).run()
        }

        // A subscribe or refresh failure only sets error: paired stays true and the collectors
        // keep running.
        try {
            client.request("events.subscribe")
            refreshWorkspace()
            ensureRunningRefresh()
        } catch (error: Throwable) {
            _state.update {
                it.copy(error = error.message)
            }
        }
    }

    // Reloads every workspace section in sequence, then the settings of the selected thread.
    private suspend fun refreshWorkspace() {
        // Each section runs in order with no catch here, so a failure stops the rest and reaches
        // the caller; the account and extension reads catch their own failures. Threads come
        // before settings because refreshThreads can clear the selection.
        refreshProjects()
        refreshAccount()
        refreshExtensions()
        refreshModels()
        refreshThreads()
        refreshArchivedThreads()
        refreshSettings(_state.value.selectedThreadId)
        // Started after the thread list is loaded, so a running thread found there starts the
        // polling loop.
        ensureRunningRefresh()
    }

    // Suspend helpers that fetch projects, models, account details and extensions from the relay
    // and write the results into the UI state.
    private suspend fun refreshProjects() {
        // No client means no change. The stored selection is kept while the new list still has it.
        // Otherwise it falls back to the selected thread's projectId or non-blank cwd, if a
        // project has that id or path, then to the first project, then to null.
        val result = relayClient?.request("project.list") ?: return
        val projects = result.getJSONArray("projects").toProjectSummaries()
        _state.update { current ->
            val stillSelected = current.selectedProjectId == null || projects.any { it.id == current.selectedProjectId }
            // Fall back to the project of the selected thread, if the project list still contains it.
            val selectedThread = current.threads.firstOrNull { it.id == current.selectedThreadId }
            // A candidate is matched against both project id and path, but the value stored is the
            // candidate itself, which may be a path.
            val threadProjectId = selectedThread
                ?.let { thread -> thread.projectId ?: thread.cwd.takeIf { it.isNotBlank() } }
                ?.takeIf { candidate -> projects.any { it.id == candidate || it.path == candidate } }
            current.copy(
                projects = projects,
                selectedProjectId = if (stillSelected && current.selectedProjectId != null) {
                    current.selectedProjectId
                } else {
                    threadProjectId ?: projects.firstOrNull()?.id
                }
            )
        }
    }

    private suspend fun refreshModels() {
        val result = relayClient?.request("model.list") ?: return
        // getJSONArray throws when models is missing, and that failure propagates to the caller.
        // The parse sits inside the update lambda, so a retried update parses again.
        _state.update { current ->
            val options = result.getJSONArray("models").toModelOptions()
            current.copy(models = options)
        }
    }

    private suspend fun refreshAccount() {
        // runCatching is inline, so return here leaves refreshAccount, and with no client the
        // account is left untouched.
        runCatching {
            val result = relayClient?.request("account.read", JSONObject()) ?: return
            _state.update { it.copy(account = result.toAccountSnapshot()) }
        }.onFailure { throwable ->
            _state.update {
                // A failure replaces the whole account snapshot with one that holds only the error
                // message.
                it.copy(
                    account = AccountSnapshot(
                        accountError = throwable.message
                    )
                )
            }
        }
    }

    /**
     * Same shape as refreshAccount: a missing client leaves extensions untouched, and the reply
     * replaces the snapshot.
     */
    private suspend fun refreshExtensions() {
        runCatching {
            val result = relayClient?.request("extensions.read", JSONObject()) ?: return
            _state.update { it.copy(extensions = result.toExtensionSnapshot()) }
        }.onFailure { throwable ->
            _state.update {
                // Any request or parse failure replaces all three section errors with the same, possibly
                // null, message.
                it.copy(
                    extensions = ExtensionSnapshot(
                        skillsError = throwable.message,
                        pluginsError = throwable.message,
                        mcpError = throwable.message
                    )
                )
            }
        }
    }

    private suspend fun refreshThreads() {
        // Loads the active threads, merges in the stats and turn ids remembered here, and then
        // keeps or clears the selection. The selected thread is reloaded after the update.
        val result = relayClient?.request("thread.list") ?: return
        val parsedThreads = result.getJSONArray("threads").toThreadSummaries()
        // Captured from inside the update lambda, so the reload below targets the committed
        // selection.
        var nextThreadId: String? = null
        _state.update { state ->
            val threads = parsedThreads.map { thread ->
                val diffStats = thread.diffStats
                    ?: diffStatsByThread[thread.id]
                    ?: state.threads.firstOrNull { it.id == thread.id }?.diffStats
                // Stats come from the listing, then the cache, then the previous list entry, and
                // the chosen value is written back to the cache.
                if (diffStats != null) {
                    diffStatsByThread[thread.id] = diffStats
                }
                // A listed turn id is recorded, and the cached key is removed only when the
                // listing says the thread is not running. For example, a thread listed idle with
                // no turn id drops the key and shows idle, while one listed idle with a turn id is
                // kept as running.
                val listedActiveTurnId = thread.activeTurnId
                if (listedActiveTurnId != null) {
                    activeTurnByThread[thread.id] = listedActiveTurnId
                } else if (thread.status != "running") {
                    activeTurnByThread.remove(thread.id)
                }
                val activeTurnId = listedActiveTurnId ?: activeTurnByThread[thread.id]
                // A thread with a known active turn stays marked as running even if the list says otherwise.
                val rememberedRunning = thread.status == "running" ||
                    listedActiveTurnId != null ||
                    activeTurnByThread.containsKey(thread.id)
                thread.copy(
                    status = if (rememberedRunning) "running" else thread.status,
                    activeTurnId = activeTurnId,
                    diffStats = diffStats,
                )
            }
            val selectedProjectId = state.selectedProjectId
            // Same visibility rule as selectProject: projectId or cwd equal to the selected
            // project, or no project selected.
            val visibleThreads = threads.filter {
                selectedProjectId == null || it.projectId == selectedProjectId || it.cwd == selectedProjectId
            }
            val selectedId = state.selectedThreadId
            // A selected thread that is no longer visible is cleared to null rather than replaced,
            // so the view empties.
            val selectedStillVisible = selectedId != null && visibleThreads.any { it.id == selectedId }
            nextThreadId = if (selectedStillVisible) state.selectedThreadId else null
            val nextId = nextThreadId
            val selectedRunning = nextId != null && threads.any { it.id == nextId && it.status == "running" }
            val anyRunning = threads.any { it.status == "running" }
            val sameThread = nextId == state.selectedThreadId && nextId != null
            // Streaming text is kept only while the selected thread is running; otherwise it is
            // cleared.
            val streamingText = if (selectedRunning) {
                if (nextId == state.selectedThreadId) {
                    state.streamingText
                } else {
                    nextId.let { cachedStreamingTextForThread(it) } ?: ""
                }
            } else {
                ""
            }
            // For the same thread, the turn id in state wins, then the listed id, then the cache.
            val activeTurnId = if (selectedRunning) {
                val listedTurnId = nextId.let { id -> threads.firstOrNull { it.id == id }?.activeTurnId }
                if (nextId == state.selectedThreadId) {
                    state.activeTurnId ?: listedTurnId
                } else {
                    listedTurnId ?: nextId.let { activeTurnByThread[it] }
                }
            } else {
                null
            }
            // Messages, cursor and activities are kept for an unchanged selection, and a cleared
            // selection empties them. The queue is rebuilt from both caches.
            state.copy(
                status = when {
                    // "waiting approval" and "stopping" survive a listing. Otherwise status is
                    // running if any thread runs, else connected when paired.
                    state.status == "waiting approval" || state.status == "stopping" -> state.status
                    anyRunning -> "running"
                    state.paired -> "connected"
                    else -> state.status
                },
                selectedProjectId = selectedProjectId,
                threads = threads,
                selectedThreadId = nextId,
                messages = if (sameThread) state.messages else emptyList(),
                messageHistoryCursor = if (sameThread) state.messageHistoryCursor else null,
                isThreadLoading = nextId != null && nextId != state.selectedThreadId,
                isLoadingOlderMessages = false,
                activities = if (sameThread) {
                    state.activities
                } else {
                    nextId?.let { cachedActivitiesForThread(it) } ?: emptyList()
                },
                queuedPrompts = nextId?.let { cachedQueuedPromptsForThread(it) } ?: emptyList(),
                streamingText = streamingText,
                isStreaming = selectedRunning,
                activeTurnId = activeTurnId,
            )
        }
        // The selected thread is read after the list update, outside the lambda, since
        // refreshThread suspends.
        nextThreadId?.let { refreshThread(it) }
    }

    private suspend fun refreshArchivedThreads() {
        // Archived threads get the same diff-stats fallback, from the cache and then the previous
        // archived entry. They get no turn or status bookkeeping and no cache write.
        val result = relayClient?.request("thread.archive.list") ?: return
        _state.update { state ->
            val threads = result.getJSONArray("threads").toThreadSummaries().map { thread ->
                val diffStats = thread.diffStats
                    ?: diffStatsByThread[thread.id]
                    ?: state.archivedThreads.firstOrNull { it.id == thread.id }?.diffStats
                thread.copy(diffStats = diffStats)
            }
            state.copy(archivedThreads = threads)
        }
    }

    internal suspend fun refreshThread(threadId: String, includeMessages: Boolean = false) {
        // thread.resume is used when the full history is wanted on selection, and thread.read for
        // every other refresh. Either reply must carry messages and a thread, or getJSONArray and
        // getJSONObject throw.
        val method = if (includeMessages) "thread.resume" else "thread.read"
        val response = relayClient?.request(
            method = method,
            params = JSONObject().put("threadId", threadId),
        ) ?: return
        val messages = response.getJSONArray("messages").toMessages()
        val fetchedThread = response.getJSONObject("thread").toThreadSummary()
        // The thread's remote queue is replaced from the reply, and a missing array empties it.
        remoteQueuedPromptsByThread[fetchedThread.id] = response.optJSONArray("queuedPrompts")
            ?.toQueuedPrompts(fetchedThread.id)
            .orEmpty()
        // Stats fall back from the thread, to counts derived from activity messages, then to the
        // cache.
        val diffStats = fetchedThread.diffStats ?: messages.diffStatsFromActivityMessages() ?: diffStatsByThread[fetchedThread.id]
        diffStats?.let { diffStatsByThread[fetchedThread.id] = it }
        // After this block, the cache holds a key only for a running thread. A running thread
        // keeps or gains a key when a turn id is known or a key already exists, and any other
        // status removes it.
        var activeTurnId = fetchedThread.activeTurnId ?: activeTurnByThread[fetchedThread.id]
        if (fetchedThread.status != "running") {
            activeTurnId = null
        }
        if (fetchedThread.status == "running" && (activeTurnId != null || activeTurnByThread.containsKey(fetchedThread.id))) {
            activeTurnByThread[fetchedThread.id] = activeTurnId
        } else if (fetchedThread.status != "running") {
            activeTurnByThread.remove(fetchedThread.id)
        }
        val thread = fetchedThread.copy(
            status = if (activeTurnByThread.containsKey(fetchedThread.id)) "running" else fetchedThread.status,
            activeTurnId = if (fetchedThread.status == "running" || activeTurnByThread.containsKey(fetchedThread.id)) activeTurnId else null,
            diffStats = diffStats,
        )
        // Three cases: a non-selected thread only updates the list. A running selected thread
        // merges live assistant messages over the history with preferLive true. An idle selected
        // thread reconciles the output kept from its completed turn.
        _state.update { current ->
            val updatedThreads = (current.threads.filterNot { it.id == thread.id } + thread)
                .sortedByDescending { it.updatedAt }
            if (current.selectedThreadId != thread.id) {
                current.copy(threads = updatedThreads)
            } else if (thread.status == "running") {
                current.copy(
                    threads = updatedThreads,
                    messages = mergeLiveAssistantMessages(
                        historyMessages = messages,
                        liveMessages = cachedLiveAssistantMessagesForThread(thread.id),
                        preferLive = true,
                    ),
                    messageHistoryCursor = response.optNullableString("olderCursor"),
                    isThreadLoading = false,
                    isLoadingOlderMessages = false,
                    queuedPrompts = cachedQueuedPromptsForThread(thread.id),
                    isStreaming = true,
                    activeTurnId = thread.activeTurnId ?: current.activeTurnId,
                )
            } else {
                // Blank completed text counts as none, so it does not hold the caches back.
                val completedText = completedStreamingTextByThread[thread.id]?.takeIf { it.isNotBlank() }
                val completedLiveMessages = completedLiveAssistantMessagesByThread[thread.id].orEmpty()
                val historyCoversCompletedText = completedText == null || messages.containsAssistantText(completedText)
                val historyCoversCompletedLiveMessages = completedLiveMessages.all { liveMessage ->
                    messages.containsAssistantMessage(liveMessage)
                }
                // Cached live output is only dropped once the fetched history contains all of it.
                if (historyCoversCompletedText && historyCoversCompletedLiveMessages) {
                    completedStreamingTextByThread.remove(thread.id)
                    streamingTextByThread.remove(thread.id)
                    completedLiveAssistantMessagesByThread.remove(thread.id)
                    liveAssistantMessagesByThread.remove(thread.id)
                }
                // The completed streamed text stays visible until the fetched history contains it,
                // and then streamingText is cleared.
                current.copy(
                    threads = updatedThreads,
                    messages = if (historyCoversCompletedLiveMessages) {
                        messages
                    } else {
                        // Completed live messages not yet in history are merged with preferLive
                        // false, unlike the running case.
                        mergeLiveAssistantMessages(
                            historyMessages = messages,
                            liveMessages = completedLiveMessages,
                            preferLive = false,
                        )
                    },
                    messageHistoryCursor = response.optNullableString("olderCursor"),
                    isThreadLoading = false,
                    isLoadingOlderMessages = false,
                    queuedPrompts = cachedQueuedPromptsForThread(thread.id),
                    streamingText = if (historyCoversCompletedText) "" else completedText.orEmpty(),
                    isStreaming = false,
                    activeTurnId = null,
                )
            }
        }
        // An idle thread may now send its next queued prompt, whether or not it is selected.
        if (thread.status != "running") {
            drainNextQueuedPrompt(thread.id)
        }
    }

    fun loadOlderMessages() {
        val current = _state.value
        val threadId = current.selectedThreadId ?: return
        // Needs a selected thread and a cursor from the last page: a null cursor ends paging, and
        // an active load blocks a second one.
        val cursor = current.messageHistoryCursor ?: return
        if (current.isLoadingOlderMessages) return

        viewModelScope.launch {
            try {
                _state.update { it.copy(isLoadingOlderMessages = true) }
                // Pages of 40 messages are requested from the stored cursor.
                val response = relayClient?.request(
                    method = "thread.messages.list",
                    params = JSONObject()
                        .put("threadId", threadId)
                        .put("cursor", cursor)
                        .put("limit", 40),
                ) ?: run {
                    _state.update { it.copy(isLoadingOlderMessages = false) }
                    return@launch
                }
                val olderMessages = response.getJSONArray("messages").toMessages()
                // The page is dropped if the selection changed while it loaded. Otherwise it is
                // merged ahead of the current messages and the cursor advances.
                _state.update { latest ->
                    if (latest.selectedThreadId != threadId) {
                        latest.copy(isLoadingOlderMessages = false)
                    } else {
                        latest.copy(
                            messages = mergeMessages(olderMessages, latest.messages),
                            messageHistoryCursor = response.optNullableString("olderCursor"),
                            error = null,
                            isLoadingOlderMessages = false,
                        )
                    }
                }
            } catch (cause: Throwable) {
                _state.update {
                    it.copy(
                        isLoadingOlderMessages = false,
                        error = cause.message,
                    )
                }
            }
        }
    }

    // Reads the default settings and, for a thread, its own settings from the relay,
    // then publishes both into the UI state.
    internal suspend fun refreshSettings(threadId: String?) {
        // Defaults are read first, and with no client nothing changes. A thread read that yields
        // no reply falls back to the defaults, and with no thread id the single reply serves both.
        val defaultResult = relayClient?.request("settings.read", JSONObject()) ?: return
        val threadResult = if (threadId == null) {
            defaultResult
        } else {
            relayClient?.request("settings.read", JSONObject().put("threadId", threadId)) ?: defaultResult
        }

        // Option lists come from the thread reply and keep their current values when absent.
        // Settings must be present in both replies, or getJSONObject throws.
        _state.update { current ->
            current.copy(
                models = threadResult.optJSONArray("models")?.toModelOptions() ?: current.models,
                collaborationModes = threadResult.optJSONArray("collaborationModes")
                    ?.toCollaborationModeOptions()
                    ?: current.collaborationModes,
                profileOptions = threadResult.optJSONArray("profiles")?.toConfigProfileOptions() ?: current.profileOptions,
                settings = threadResult.getJSONObject("settings").toThreadSettings(),
                defaultSettings = defaultResult.getJSONObject("settings").toThreadSettings()
            )
        }
    }

    /**
     * Routes incoming server events to the matching state updates and live-activity bookkeeping.
     */
    internal fun handleEvent(payload: JSONObject) {
        // An event without params gets an empty object, so the opt lookups below return defaults
        // instead of failing.
        val params = payload.optJSONObject("params") ?: JSONObject()
        val eventName = payload.optString("event")
        val eventThreadId = params.optEventThreadId()
        val eventTurnId = params.optEventTurnId()

        when (eventName) {
            "account.login.completed" -> {
                val success = params.optBoolean("success", false)
                val error = params.optNullableString("error")
                // Kotlin's nullable equals returns false for a null error, so only an explicit
                // cancelled message counts. Success or cancel clears the challenge; any other
                // outcome keeps it and shows the error.
                val cancelled = error.equals("cancelled", ignoreCase = true)
                _state.update {
                    it.copy(
                        accountLoginChallenge = if (success || cancelled) null else it.accountLoginChallenge,
                        accountSessionError = if (success || cancelled) null else error
                    )
                }
                refreshWorkspaceFromEvent(includeAccount = true)
            }

            "turn.started" -> {
                // A new turn resets every live cache for the thread. The turn id is stored even
                // when null, which still marks the thread as running in the cache.
                eventThreadId?.let {
                    liveActivitiesByThread[it] = emptyList()
                    liveAssistantMessagesByThread[it] = emptyList()
                    completedLiveAssistantMessagesByThread.remove(it)
                    streamingTextByThread[it] = ""
                    completedStreamingTextByThread.remove(it)
                    activeTurnByThread[it] = eventTurnId
                }
                _state.update {
                    // An event with no thread id is applied to the selected view.
                    val targetSelected = eventThreadId == null || it.selectedThreadId == eventThreadId
                    it.copy(
                        status = "running",
                        isStreaming = if (targetSelected) true else it.isStreaming,
                        activeTurnId = if (targetSelected && eventTurnId != null) eventTurnId else it.activeTurnId,
                        streamingText = if (targetSelected) "" else it.streamingText,
                        threads = it.threads.map { thread ->
                            if (thread.id == eventThreadId) {
                                thread.copy(
                                    status = "running",
                                    activeTurnId = eventTurnId ?: thread.activeTurnId
                                )
                            } else {
                                thread
                            }
                        }
                    )
                }
                ensureRunningRefresh()
                // The thread id and the delays 0 and 1000 ms go to the suspend overload for
                // repeated reads, and the workspace reloads in the background.
                refreshSelectedThreadFromEvent(eventThreadId, listOf(0L, 1_000L))
                refreshWorkspaceFromEvent()
            }

            "turn.diff.updated" -> {
                if (eventThreadId != null) {
                    // Stats from params win; otherwise they are counted from unified_diff, then
                    // patch, then an empty string.
                    val stats = params.optDiffStats()
                        ?: countDiffStatsFromPatch(
                            params.optNullableString("unified_diff")
                                ?: params.optNullableString("patch")
                                ?: ""
                        )
                    updateThreadDiffStatsState(eventThreadId, stats)
                }
                // The event is also kept as a running activity for the thread.
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "file.change.patch.updated" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "agent.message.delta" -> {
                val delta = params.optString("delta")
                // The item id is read under either key spelling.
                val itemId = params.optNullableString("itemId")
                    ?: params.optNullableString("item_id")
                eventThreadId?.let {
                    // The turn id is stored even if both values are null, which marks the thread
                    // as running in the cache.
                    activeTurnByThread[it] = eventTurnId ?: activeTurnByThread[it]
                    if (itemId != null) {
                        // With an item id, the text goes into a per-item live message; without
                        // one, it goes into the thread's raw streaming text.
                        appendLiveAssistantDelta(it, itemId, delta)
                    } else {
                        streamingTextByThread[it] = cachedStreamingTextForThread(it) + delta
                    }
                }
                _state.update {
                    if (eventThreadId == null || it.selectedThreadId == eventThreadId) {
                        // An item delta with no thread id falls to the raw-text path, appending to
                        // streamingText in state without touching any cache.
                        if (eventThreadId != null && itemId != null) {
                            val cachedLiveAssistantMessages = cachedLiveAssistantMessagesForThread(eventThreadId)
                            it.copy(
                                isStreaming = true,
                                activeTurnId = eventTurnId ?: it.activeTurnId,
                                messages = mergeLiveAssistantMessages(
                                    it.messages,
                                    cachedLiveAssistantMessages,
                                    preferLive = true
                                )
                            )
                        } else {
                            it.copy(
                                isStreaming = true,
                                activeTurnId = eventTurnId ?: it.activeTurnId,
                                streamingText = it.streamingText + delta
                            )
                        }
                    } else {
                        it
                    }
                }
            }

            "reasoning.delta" -> {
                // Reasoning, tool, file-change and image events are folded into the activity list
                // by id through upsertActivity. The status passed in is completed for the two
                // completion events and running for the rest.
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "tool.started" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "tool.output.delta" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "file.change.output.delta" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "tool.completed" -> {
                upsertActivity(payload.toRemoteActivity("completed"), eventThreadId)
            }

            "image.generation.started" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "image.generation.completed" -> {
                upsertActivity(payload.toRemoteActivity("completed"), eventThreadId)
            }

            "image.view" -> {
                upsertActivity(payload.toRemoteActivity("running"), eventThreadId)
            }

            "turn.input.persisted" -> {
                refreshSelectedThreadFromEvent(eventThreadId)
                refreshWorkspaceFromEvent()
            }

            "approval.requested" -> {
                // refreshThreads keeps this "waiting approval" status across listings until
                // markApprovalResolved replaces it.
                val activity = payload.toRemoteActivity("waiting")
                upsertActivity(activity, eventThreadId)
                _state.update {
                    it.copy(status = "waiting approval")
                }
            }

            "approval.resolved" -> {
                val approvalId = params.optString("approvalId")
                // A missing approvalId reads as empty, which markApprovalResolved ignores, and a
                // missing decision defaults to "resolved".
                val decision = params.optString("decision", "resolved")
                markApprovalResolved(approvalId, decision)
            }

            "thread.created" -> {
                refreshWorkspaceFromEvent()
            }

            "thread.archived" -> {
                // Applies the same removal and reselection as archiveThread, for an archive
                // reported by the relay.
                _state.update {
                    val remaining = it.threads.filterNot { thread -> thread.id == eventThreadId }
                    val visibleRemaining = remaining.filter { thread ->
                        it.selectedProjectId == null ||
                            thread.projectId == it.selectedProjectId ||
                            thread.cwd == it.selectedProjectId
                    }
                    val selectedRemoved = it.selectedThreadId == eventThreadId
                    val nextThreadId = if (selectedRemoved) visibleRemaining.firstOrNull()?.id else it.selectedThreadId
                    it.copy(
                        threads = remaining,
                        selectedThreadId = nextThreadId,
                        messages = if (!selectedRemoved && nextThreadId != null) it.messages else emptyList(),
                        activities = if (!selectedRemoved && nextThreadId != null) it.activities else emptyList(),
                        queuedPrompts = nextThreadId?.let { id -> cachedQueuedPromptsForThread(id) } ?: emptyList(),
                        streamingText = if (selectedRemoved) "" else it.streamingText,
                        isStreaming = if (selectedRemoved) false else it.isStreaming,
                        activeTurnId = if (!selectedRemoved && nextThreadId == it.selectedThreadId) it.activeTurnId else null
                    )
                }
                refreshWorkspaceFromEvent(includeArchived = true)
            }

            "thread.deleted" -> {
                // Same as thread.archived, except that the thread also leaves the archived list.
                _state.update {
                    val remaining = it.threads.filterNot { thread -> thread.id == eventThreadId }
                    val visibleRemaining = remaining.filter { thread ->
                        it.selectedProjectId == null ||
                            thread.projectId == it.selectedProjectId ||
                            thread.cwd == it.selectedProjectId
                    }
                    val selectedRemoved = it.selectedThreadId == eventThreadId
                    val nextThreadId = if (selectedRemoved) visibleRemaining.firstOrNull()?.id else it.selectedThreadId
                    it.copy(
                        threads = remaining,
                        archivedThreads = it.archivedThreads.filterNot { thread -> thread.id == eventThreadId },
                        selectedThreadId = nextThreadId,
                        messages = if (!selectedRemoved && nextThreadId != null) it.messages else emptyList(),
                        activities = if (!selectedRemoved && nextThreadId != null) it.activities else emptyList(),
                        queuedPrompts = nextThreadId?.let { id -> cachedQueuedPromptsForThread(id) } ?: emptyList(),
                        streamingText = if (selectedRemoved) "" else it.streamingText,
                        isStreaming = if (selectedRemoved) false else it.isStreaming,
                        activeTurnId = if (!selectedRemoved && nextThreadId == it.selectedThreadId) it.activeTurnId else null
                    )
                }
                refreshWorkspaceFromEvent(includeArchived = true)
            }

            "thread.unarchived" -> {
                // The restored thread moves from the archived list into the active list, sorted
                // newest first. Unlike unarchiveThread, the selection is not changed.
                params.optJSONObject("thread")?.toThreadSummary()?.let { restored ->
                    _state.update {
                        it.copy(
                            archivedThreads = it.archivedThreads.filterNot { thread -> thread.id == restored.id },
                            threads = (it.threads.filterNot { thread -> thread.id == restored.id } + restored)
                                .sortedByDescending { thread -> thread.updatedAt }
                        )
                    }
                }
                refreshWorkspaceFromEvent(includeArchived = true)
            }

            "thread.archive.cleared" -> {
                val ids = params.optJSONArray("threadIds")
                // Blank ids are skipped, and an empty or missing list clears the whole archived
                // list.
                val clearedThreadIds = ids?.let { array ->
                    (0 until array.length()).mapNotNull { index ->
                        array.optString(index).takeUnless { id -> id.isBlank() }
                    }
                } ?: emptyList()
                _state.update {
                    it.copy(
                        archivedThreads = if (clearedThreadIds.isEmpty()) {
                            emptyList()
                        } else {
                            it.archivedThreads.filterNot { thread -> clearedThreadIds.contains(thread.id) }
                        }
                    )
                }
                refreshWorkspaceFromEvent(includeArchived = true)
            }

            "thread.name.updated" -> {
                // The title is taken from threadName, then name; with neither, titles are left as
                // they are.
                val threadName = params.optNullableString("threadName") ?: params.optNullableString("name")
                _state.update {
                    it.copy(
                        threads = it.threads.map { thread ->
                            if (thread.id == eventThreadId && threadName != null) {
                                thread.copy(title = threadName)
                            } else {
                                thread
                            }
                        }
                    )
                }
                refreshWorkspaceFromEvent()
            }

            "thread.goal.updated" -> {
                // return leaves handleEvent, and nothing follows the when, so only this branch
                // ends early. A goal comes from the goal object, or else from objective and
                // status; with neither, the goal is left unchanged.
                val threadId = eventThreadId ?: return
                val goal = params.optJSONObject("goal")?.toThreadGoal()
                    ?: params.optNullableString("objective")?.let { objective ->
                        ThreadGoal(
                            objective = objective,
                            status = params.optNullableString("status")
                        )
                    }
                if (goal != null) {
                    updateThreadGoalState(threadId, goal)
                }
            }

            "thread.goal.cleared" -> {
                val threadId = eventThreadId ?: return
                updateThreadGoalState(threadId, null)
            }

            "thread.status.changed" -> {
                // Events without a status are ignored.
                val status = params.optStatusString() ?: return
                val nextTurnId = params.optEventTurnId()
                // A turn id forces running: status idle with turn id t1 is stored as running with
                // turn t1.
                val isRunningStatus = status == "running" || nextTurnId != null
                if (eventThreadId != null) {
                    if (isRunningStatus) {
                        activeTurnByThread[eventThreadId] = nextTurnId ?: activeTurnByThread[eventThreadId]
                    } else {
                        activeTurnByThread.remove(eventThreadId)
                    }
                }
                _state.update {
                    it.copy(
                        threads = it.threads.map { thread ->
                            if (thread.id == eventThreadId) {
                                thread.copy(
                                    status = if (isRunningStatus) "running" else status,
                                    activeTurnId = if (isRunningStatus) nextTurnId ?: thread.activeTurnId else null
                                )
                            } else {
                                thread
                            }
                        }
                    )
                }
                ensureRunningRefresh()
                // Any non-running status lets the thread send its next queued prompt.
                if (!isRunningStatus && eventThreadId != null) {
                    drainNextQueuedPrompt(eventThreadId)
                }
            }

            "review.started",
            "thread.compacted",
            "thread.rolled_back" -> {
                // These only start a background workspace refresh; the state changes arrive with
                // the next listing.
                refreshWorkspaceFromEvent()
            }

            "thread.queuedFollowups.updated",
            "thread.queued_followups.updated" -> {
                // Both key spellings are handled alike, and a missing array empties the thread's
                // remote queue.
                eventThreadId?.let { threadId ->
                    val queuedArray = params.optJSONArray("queuedPrompts")
                    val queuedEntries = if (queuedArray != null) {
                        queuedArray.toQueuedPrompts(threadId)
                    } else {
                        emptyList()
                    }
                    updateRemoteQueuedPrompts(threadId, queuedEntries)
                }
            }

            "thread.tokenUsage.updated",
            "thread.token_usage.updated" -> {
                // Needs both a thread id and parseable usage; otherwise nothing changes.
                val threadId = eventThreadId ?: return
                val usage = params.optTokenUsage() ?: return
                updateThreadTokenUsageState(threadId, usage)
            }

            "turn.interrupted",
            "turn.completed" -> {
                eventThreadId?.let {
                    // The selected thread's text comes from state, which also holds threadless
                    // deltas, while other threads use the cache.
                    val threadStreamingText = if (_state.value.selectedThreadId == it) {
                        _state.value.streamingText
                    } else {
                        cachedStreamingTextForThread(it)
                    }
                    // Live assistant messages are marked not pending, and running cached
                    // activities become completed.
                    val completedMessages = liveAssistantMessagesByThread[it]
                        .orEmpty()
                        .map { msg -> msg.copy(pending = false) }
                    liveActivitiesByThread[it] = liveActivitiesByThread[it]
                        .orEmpty()
                        .map { activity ->
                            if (activity.status == "running") activity.copy(status = "completed") else activity
                        }
                    // Only turn.completed keeps text and messages for refreshThread to reconcile;
                    // an interrupt discards the live messages.
                    if (eventName == "turn.completed" && threadStreamingText.isNotBlank()) {
                        completedStreamingTextByThread[it] = threadStreamingText
                    }
                    if (eventName == "turn.completed" && completedMessages.isNotEmpty()) {
                        completedLiveAssistantMessagesByThread[it] = completedMessages
                    } else {
                        completedLiveAssistantMessagesByThread.remove(it)
                    }
                    liveAssistantMessagesByThread.remove(it)
                    activeTurnByThread.remove(it)
                }
                _state.update {
                    val targetSelected = eventThreadId == null || it.selectedThreadId == eventThreadId
                    // The view stops streaming only if the event's turn matches the active one, or
                    // either id is unknown. For example, active t2 with an event for t1 keeps
                    // streaming.
                    val matchesActiveTurn = eventTurnId == null || it.activeTurnId == null || it.activeTurnId == eventTurnId
                    // Read after the cache update above, so it is non-empty only for
                    // turn.completed.
                    val completedMessages = if (eventThreadId != null) {
                        completedLiveAssistantMessagesByThread[eventThreadId] ?: emptyList()
                    } else {
                        emptyList()
                    }
                    it.copy(
                        status = "connected",
                        isStreaming = if (targetSelected && matchesActiveTurn) false else it.isStreaming,
                        activeTurnId = if (targetSelected && matchesActiveTurn) null else it.activeTurnId,
                        messages = if (targetSelected && completedMessages.isNotEmpty()) {
                            mergeLiveAssistantMessages(it.messages, completedMessages, preferLive = true)
                        } else {
                            it.messages
                        },
                        activities = if (targetSelected && matchesActiveTurn) {
                            it.activities.map { activity ->
                                if (activity.status == "running") activity.copy(status = "completed") else activity
                            }
                        } else {
                            it.activities
                        },
                        threads = it.threads.map { thread ->
                            if (thread.id == eventThreadId) {
                                // The thread is marked idle even when the turn did not match.
                                thread.copy(status = "idle")
                            } else {
                                thread
                            }
                        }
                    )
                }
                ensureRunningRefresh()
                // The thread read is repeated at 250, 1500 and 5000 ms after the event.
                refreshSelectedThreadFromEvent(eventThreadId, listOf(250L, 1_500L, 5_000L))
                refreshWorkspaceFromEvent()
                // Only a completed turn drains the queue here; after an interrupt, queued prompts
                // wait for the next idle signal.
                if (eventName == "turn.completed") {
                    eventThreadId?.let { drainNextQueuedPrompt(it) }
                }
            }

            "project.created",
            "project.renamed",
            "project.deleted" -> {
                refreshWorkspaceFromEvent()
            }

            "settings.updated" -> {
                // A settings change also re-reads settings, and the extension and account events
                // add their own sections.
                refreshWorkspaceFromEvent(includeSettings = true)
            }

            "extensions.updated" -> {
                refreshWorkspaceFromEvent(includeExtensions = true)
            }

            "account.updated",
            "account.rate_limits.updated" -> {
                refreshWorkspaceFromEvent(includeAccount = true)
            }
        }
    }

    /**
     * Runs in a new coroutine the caller does not wait for. Projects and threads are always
     * reloaded, with the flagged sections in between or after.
     */
    private fun refreshWorkspaceFromEvent(
        includeSettings: Boolean = false,
        includeAccount: Boolean = false,
        includeExtensions: Boolean = false,
        includeArchived: Boolean = false
    ) {
        viewModelScope.launch {
            // A failure skips the remaining steps. Its message, which may be null, replaces
            // error.
            runCatching {
                refreshProjects()
                if (includeAccount) {
                    refreshAccount()
                }
                if (includeExtensions) {
                    refreshExtensions()
                }
                refreshThreads()
                if (includeArchived) {
                    refreshArchivedThreads()
                }
                if (includeSettings) {
                    refreshSettings(_state.value.selectedThreadId)
                }
            }.onFailure { error ->
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    /**
     * Does nothing without a thread id; otherwise the delay list and id go to the suspend overload
     * in a new coroutine.
     */
    private fun refreshSelectedThreadFromEvent(
        threadId: String?,
        delaysMillis: List<Long> = listOf(0L)
    ) {
        val targetThreadId = threadId ?: return
        viewModelScope.launch {
            refreshSelectedThreadFromEvent(delaysMillis, targetThreadId)
        }
    }

    private fun ensureRunningRefresh() {
        val state = _state.value
        // Polling is wanted while paired and while something runs; otherwise any loop is cancelled
        // and cleared.
        val shouldRun =
            state.paired && (state.isStreaming || state.threads.any { it.status == "running" })
        if (!shouldRun) {
            runningRefreshJob?.cancel()
            runningRefreshJob = null
            return
        }
        // A live loop is left alone, so repeated calls start at most one loop.
        if (runningRefreshJob?.isActive == true) {
            return
        }

        runningRefreshJob = viewModelScope.launch {
            // Runs every 1.5 s until the client is gone, nothing runs, or status reads
            // disconnected.
            while (relayClient != null) {
                delay(1500)
                val current = _state.value
                val stillRunning =
                    (current.isStreaming || current.threads.any { it.status == "running" }) &&
                        current.status != "disconnected"
                if (!stillRunning) {
                    break
                }
                // The selected thread is re-read only if the selection did not change during the
                // list refresh. A failure is shown and the loop carries on.
                runCatching {
                    refreshProjects()
                    refreshThreads()
                    current.selectedThreadId
                        ?.takeIf { _state.value.selectedThreadId == it }
                        ?.let { refreshThread(it) }
                }.onFailure { error ->
                    _state.update { it.copy(error = error.message) }
                }
                // Checked again after refreshing, so a turn that finished during this pass ends
                // the loop without waiting another interval.
                val keepRunning =
                    _state.value.isStreaming || _state.value.threads.any { it.status == "running" }
                if (!keepRunning) {
                    break
                }
            }
            // Clearing the field lets the next ensureRunningRefresh start a new loop. A cancelled
            // job never gets here; ensureRunningRefresh clears it instead.
            runningRefreshJob = null
        }
    }

    internal fun handleConnectionState(client: RelayClient, status: String) {
        // Unknown status strings are ignored.
        when (status) {
            "disconnected" -> {
                _state.update { it.copy(status = "disconnected") }
                // A drop schedules reconnects for this client, and scheduleReconnect ignores it if
                // the client has since been replaced.
                scheduleReconnect(client)
            }

            "connecting" -> _state.update { it.copy(status = "connecting") }
            "connected" -> _state.update { it.copy(status = "connected", error = null) }
        }
    }

    private fun scheduleReconnect(client: RelayClient) {
        // Stale clients and an already running backoff loop are ignored.
        if (relayClient !== client || reconnectJob?.isActive == true) return
        reconnectJob = viewModelScope.launch {
            // Retries while this client is still current, doubling the wait up to 15 seconds.
            var delayMillis = 1_000L
            // For example, the waits run 1, 2, 4 and 8 s, then 15 s after every later failure. A
            // success returns after re-subscribing and reloading the workspace.
            while (relayClient === client) {
                try {
                    _state.update { it.copy(status = "reconnecting") }
                    client.reconnect()
                    client.request("events.subscribe")
                    refreshWorkspace()
                    _state.update { it.copy(status = "connected", error = null) }
                    return@launch
                } catch (err: Throwable) {
                    _state.update { it.copy(error = "Reconnect failed: ${err.message}") }
                    delay(delayMillis)
                    delayMillis = minOf(delayMillis * 2L, 15_000L)
                }
            }
        }
    }

    /**
     * The default thread is read when the call is made, and a null thread also falls back to the
     * selection.
     */
    private fun upsertActivity(activity: RemoteActivity, threadId: String? = _state.value.selectedThreadId) {
        // Items without a positive sequence get the next one, and a sequence already present is
        // kept.
        val sequencedActivity = if (activity.liveSequence > 0) activity else activity.copy(liveSequence = nextLiveSequence())
        val targetThreadId = threadId ?: _state.value.selectedThreadId
        val nextCachedActivities = targetThreadId?.let { id ->
            val existing = liveActivitiesByThread[id].orEmpty()
            val previous = existing.firstOrNull { it.id == sequencedActivity.id }
            val mergedActivity = mergeActivity(previous, sequencedActivity)
            // A new id is appended and only the last 24 are kept, so a 25th activity drops the
            // oldest. A known id is merged in place.
            if (previous == null) {
                (existing + mergedActivity).takeLast(24)
            } else {
                existing.map { if (it.id == mergedActivity.id) mergedActivity else it }
            }.also { liveActivitiesByThread[id] = it }
        }
        // The state changes only if the target thread is selected, or when there is no target.
        _state.update { state ->
            if (targetThreadId != null && state.selectedThreadId != targetThreadId) return@update state
            val previous = state.activities.firstOrNull { it.id == sequencedActivity.id }
            val mergedActivity = mergeActivity(previous, sequencedActivity)
            // With a target, the shown list becomes the cache list; with none, the merge is done
            // on the state's list alone.
            val nextActivities = nextCachedActivities ?: if (previous == null) {
                (state.activities + mergedActivity).takeLast(24)
            } else {
                state.activities.map { if (it.id == mergedActivity.id) mergedActivity else it }
            }
            state.copy(activities = nextActivities)
        }
    }

    private fun markApprovalResolved(approvalId: String, decision: String) {
        if (approvalId.isBlank()) return
        // Every thread's cache is scanned, since only the approval id is known here.
        liveActivitiesByThread.keys.toList().forEach { threadId ->
            liveActivitiesByThread[threadId] = liveActivitiesByThread[threadId].orEmpty().map { activity ->
                if (activity.approvalId == approvalId) activity.copy(decision = decision) else activity
            }
        }
        // Status leaves "waiting approval": running while streaming, else connected.
        _state.update { state ->
            state.copy(
                activities = state.activities.map { activity ->
                    if (activity.approvalId == approvalId) activity.copy(decision = decision) else activity
                },
                status = if (state.isStreaming) "running" else "connected",
            )
        }
    }

    private fun cachedActivitiesForThread(threadId: String): List<RemoteActivity> =
        liveActivitiesByThread[threadId].orEmpty()

    private fun cachedLiveAssistantMessagesForThread(threadId: String): List<ChatMessage> =
        liveAssistantMessagesByThread[threadId].orEmpty()

    private fun appendLiveAssistantDelta(threadId: String, itemId: String?, delta: String) {
        // Empty deltas are ignored, so no empty message is created.
        if (delta.isEmpty()) return
        val messageId = liveAssistantMessageId(itemId)
        val previous = liveAssistantMessagesByThread[threadId].orEmpty()
        val existing = previous.firstOrNull { it.id == messageId }
        // An existing message grows and stays pending. A new one gets the next live sequence, and
        // the list keeps the last 20.
        val message = existing?.copy(
            text = existing.text + delta,
            pending = true,
        ) ?: ChatMessage(
            id = messageId,
            role = "assistant",
            text = delta,
            pending = true,
            liveSequence = nextLiveSequence(),
        )
        liveAssistantMessagesByThread[threadId] = if (existing == null) {
            (previous + message).takeLast(20)
        } else {
            previous.map { if (it.id == messageId) message else it }
        }
    }

    /**
     * This is a post-increment, so the first call returns 1, the counter's start.
     */
    private fun nextLiveSequence(): Long = liveSequenceCounter++

    private fun cachedQueuedPromptsForThread(threadId: String): List<QueuedPrompt> =
        (remoteQueuedPromptsByThread[threadId].orEmpty() + queuedPromptsByThread[threadId].orEmpty())
            .sortedWith(QueuedPromptThenByIdComparator(QueuedPromptCreatedAtComparator()))

    private fun updateRemoteQueuedPrompts(
        threadId: String,
        queuedPrompts: List<QueuedPrompt>
    ) {
        // The thread id is forced onto each prompt, and a blank source gets a fixed default tag.
        remoteQueuedPromptsByThread[threadId] = queuedPrompts.map { prompt ->
            prompt.copy(
                threadId = threadId,
                source = prompt.source.ifBlank { "mac" }
            )
        }
        // Only the selected thread's view is updated; other threads read the cache when selected.
        _state.update { current ->
            if (current.selectedThreadId == threadId) {
                current.copy(queuedPrompts = cachedQueuedPromptsForThread(threadId))
            } else {
                current
            }
        }
    }

    private fun cachedStreamingTextForThread(threadId: String): String =
        streamingTextByThread[threadId].orEmpty()

    private fun updateThreadGoalState(
        threadId: String,
        goal: ThreadGoal?
    ) {
        _state.update { current ->
            current.copy(
                threads = current.threads.map { thread ->
                    if (thread.id == threadId) {
                        thread.copy(goal = goal)
                    } else {
                        thread
                    }
                }
            )
        }
    }

    /**
     * Replaces or adds the thread and re-sorts the list newest first by updatedAt.
     */
    private fun updateThreadState(thread: ThreadSummary) {
        _state.update { current ->
            current.copy(
                threads = (current.threads.filterNot { it.id == thread.id } + thread)
                    .sortedByDescending { it.updatedAt }
            )
        }
    }

    private fun updateThreadTokenUsageState(
        threadId: String,
        tokenUsage: TokenUsage?
    ) {
        _state.update { current ->
            current.copy(
                threads = current.threads.map { thread ->
                    if (thread.id == threadId) {
                        thread.copy(tokenUsage = tokenUsage)
                    } else {
                        thread
                    }
                }
            )
        }
    }

    private fun updateThreadDiffStatsState(
        threadId: String,
        diffStats: DiffStats?
    ) {
        // A null value is stored too, and the fallback chains elsewhere treat it as no stats.
        diffStatsByThread[threadId] = diffStats
        _state.update { current ->
            current.copy(
                threads = current.threads.map { thread ->
                    if (thread.id == threadId) {
                        thread.copy(diffStats = diffStats)
                    } else {
                        thread
                    }
                }
            )
        }
    }

    /**
     * Same teardown as forgetPairing, except that the stored pairing, the relay service and the
     * caches are left as they are.
     */
    override fun onCleared() {
        reconnectJob?.cancel()
        runningRefreshJob?.cancel()
        connectionJob?.cancel()
        eventJob?.cancel()
        relayClient?.close()
        super.onCleared()
    }
}
