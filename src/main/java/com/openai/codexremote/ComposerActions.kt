/*
 * Turns the end of the prompt into composer suggestions and acts on the one the user picks.
 * composerTriggerQuery finds a trailing "@" or "/" token. composerSuggestions turns it into
 * commands (named by slashName and detail) or into files and skills. A picked command goes to
 * runComposerSlashCommand and a picked file or skill to addPromptAttachment.
 * requestComposerFileSuggestions asks, through its callbacks, for the folder an "@" query names.
 * All shared state is Compose MutableState or UiState passed in by the caller, so these functions
 * keep nothing of their own.
 */
package com.openai.codexremote

import androidx.compose.runtime.MutableState

/**
 * Adds [attachment] unless the same item is already attached, in which case only the error is set.
 */
internal fun addPromptAttachment(
    attachments: MutableState<List<PromptAttachment>>,
    attachmentError: MutableState<String>,
    attachment: PromptAttachment,
) {
    // Two attachments count as the same only when type, label, path and url all match; other
    // fields such as name are not compared.
    if (attachments.value.any { it.type == attachment.type && it.label == attachment.label && it.path == attachment.path && it.url == attachment.url }) {
        attachmentError.value = "${attachment.label} is already attached"
        return
    }
    // Assigning a new list, rather than changing the old one, gives the state a new value so
    // readers recompose; the error from any earlier duplicate is then cleared.
    attachments.value = attachments.value + attachment
    attachmentError.value = ""
}

/**
 * Loads the folder an "@" query points at: the part before its last slash, or the project root of
 * the selected thread (or workspace) when the query has no slash.
 */
internal fun requestComposerFileSuggestions(
    state: UiState,
    onListProjectFiles: (String) -> Unit,
    onOpenProjectFiles: (String) -> Unit,
    query: String,
) {
    // With neither a selected thread nor a selected workspace there is no root to list, so nothing
    // is requested.
    val workspaceId = state.selectedThread?.workspaceId ?: state.selectedWorkspaceId ?: return
    // For example "src/ui/Ma" gives folder "src/ui", while "Ma" has no slash and gives "", which
    // takes the root branch below.
    val folder = query.substringBeforeLast('/', "")
    // A subfolder is listed only once the file browser already shows this workspace; otherwise the
    // browser is first opened at the workspace root.
    if (folder.isNotEmpty() && state.fileBrowserProjectId == workspaceId) {
        onListProjectFiles(folder)
    } else if (state.fileBrowserProjectId != workspaceId || state.fileBrowserPath != workspaceId) {
        onOpenProjectFiles(workspaceId)
    }
}

/**
 * Runs a slash command picked in the composer; commands about the thread do nothing without one.
 */
internal fun runComposerSlashCommand(
    state: UiState,
    onUpdateSettings: (ThreadSettings) -> Unit,
    onForkThread: () -> Unit,
    showReviewDialog: MutableState<Boolean>,
    compactingThread: MutableState<ThreadSummary?>,
    onOpenProjectFiles: (String) -> Unit,
    showFilesDialog: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    resettingMemories: MutableState<Boolean>,
    command: ComposerSlashCommand,
) {
    val thread = state.selectedThread
    when (command) {
        // With no thread this writes false, so the review dialog stays closed.
        ComposerSlashCommand.CodeReview -> showReviewDialog.value = thread != null
        // A null thread is stored as is, which leaves nothing to compact.
        ComposerSlashCommand.Compact -> compactingThread.value = thread
        // Fast mode, memories, MCP and plan mode act without a thread.
        ComposerSlashCommand.Fast -> onUpdateSettings(state.settings.withFastToggled())
        ComposerSlashCommand.Fork -> if (thread != null) onForkThread()
        ComposerSlashCommand.Files -> if (thread != null) {
            onOpenProjectFiles(thread.workspaceId)
            showFilesDialog.value = true
        }
        ComposerSlashCommand.Mcp -> showSettings.value = true
        ComposerSlashCommand.Memories -> resettingMemories.value = true
        // Steps to the next model the desktop lists, wrapping round to the first.
        ComposerSlashCommand.Model -> state.models.takeIf { it.isNotEmpty() }?.let { models ->
            val currentIndex = models.indexOfFirst { it.id == (state.settings.model ?: models.firstOrNull { model -> model.isDefault }?.id) }
            onUpdateSettings(state.settings.copy(model = models[(currentIndex + 1) % models.size].id))
        }
        ComposerSlashCommand.PlanMode -> onUpdateSettings(state.settings.withPlanModeToggled())
    }
}

/**
 * Any tier other than "fast", including null, becomes "fast"; "fast" becomes null.
 */
internal fun ThreadSettings.withFastToggled(): ThreadSettings =
    copy(serviceTier = if (serviceTier == "fast") null else "fast")

/**
 * Any mode other than "plan" becomes "plan", and "plan" always returns to "default", not to the
 * mode held before.
 */
internal fun ThreadSettings.withPlanModeToggled(): ThreadSettings =
    copy(collaborationMode = if (collaborationMode == "plan") "default" else "plan")

/**
 * The word typed after "/" and matched in composerSuggestions: two commands have custom words, the
 * rest use the lowercased enum name, so Compact gives "compact".
 */
internal val ComposerSlashCommand.slashName: String
    get() = when (this) {
        ComposerSlashCommand.CodeReview -> "review"
        ComposerSlashCommand.PlanMode -> "plan"
        else -> name.lowercase()
    }

/**
 * The `when` has no else branch, so a new command does not compile until it gets a line here.
 */
private val ComposerSlashCommand.detail: String
    get() = when (this) {
        ComposerSlashCommand.CodeReview -> "Start a code review"
        ComposerSlashCommand.Compact -> "Summarize the thread to free context"
        ComposerSlashCommand.Fast -> "Turn fast mode on or off"
        ComposerSlashCommand.Fork -> "Fork this thread"
        ComposerSlashCommand.Files -> "Browse the project's files"
        ComposerSlashCommand.Mcp -> "MCP servers and extensions"
        ComposerSlashCommand.Memories -> "Reset memories"
        ComposerSlashCommand.Model -> "Switch to the next model"
        ComposerSlashCommand.PlanMode -> "Turn plan mode on or off"
    }

/**
 * The "@" or "/" token the prompt ends with; "/" counts only at the start of the prompt.
 */
internal fun composerTriggerQuery(text: String): ComposerTriggerQuery? {
    // start is the index after the last space or newline, or 0 if there is none. For "fix
    // @src/Ma", start is 4, trigger '@', query "src/Ma" and range 4 to 11.
    val start = text.lastIndexOfAny(charArrayOf(' ', '\n')) + 1
    // A prompt ending in a space or newline makes start equal the length, so getOrNull gives null
    // and no suggestions show.
    val trigger = text.getOrNull(start) ?: return null
    // "/" counts only when the whole prompt is one token; "@" counts anywhere.
    if (trigger != '@' && (trigger != '/' || start != 0)) return null
    return ComposerTriggerQuery(trigger, text.substring(start + 1), start, text.length)
}

/**
 * Slash commands for "/", and for "@" the listed files and folders whose name holds the query's
 * last segment plus the enabled skills whose name holds the query.
 */
internal fun composerSuggestions(state: UiState, query: ComposerTriggerQuery): List<ComposerSuggestion> {
    if (query.trigger == '/') {
        // Matching is a case-insensitive prefix test, so a bare "/" lists every command.
        return ComposerSlashCommand.entries.filter { it.slashName.startsWith(query.query, ignoreCase = true) }.map {
            ComposerSuggestion("command-${it.name}", "/${it.slashName}", it.detail, ComposerSuggestionKind.Command, slashCommand = it)
        }
    }
    // Files are matched on the last segment only, since the query's folder part chose which folder
    // was listed.
    val segment = query.query.substringAfterLast('/')
    // Directory suggestions carry no attachment, only their fileEntry.
    val files = state.fileEntries.filter { it.name.contains(segment, ignoreCase = true) }.map { entry ->
        ComposerSuggestion(
            id = "file-${entry.path}",
            title = entry.name,
            detail = entry.path,
            kind = if (entry.isDirectory) ComposerSuggestionKind.Directory else ComposerSuggestionKind.File,
            attachment = if (entry.isDirectory) null else PromptAttachment("mention", entry.name, path = entry.path, name = entry.name),
            fileEntry = entry,
        )
    }
    // Skills with enabled left null count as enabled; they are matched on the whole query, slashes
    // included.
    val skills = state.extensions?.skills.orEmpty().filter { it.enabled != false && it.name.contains(query.query, ignoreCase = true) }.map { skill ->
        ComposerSuggestion(
            id = "skill-${skill.name}",
            title = skill.name,
            detail = skill.description,
            kind = ComposerSuggestionKind.Skill,
            attachment = PromptAttachment("skill", skill.name, path = skill.path, name = skill.name),
        )
    }
    // Files come first, so a folder with 30 or more matches leaves no room for skills.
    return (files + skills).take(30)
}
