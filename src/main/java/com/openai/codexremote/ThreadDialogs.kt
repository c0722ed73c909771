/*
 * Hosts the thread screen's modal dialogs, the composer's suggestion popup and the archived-thread
 * list, all driven by state holders that the caller owns. ThreadDialogs reads each MutableState
 * flag or holder and composes the matching dialog while it is set. Each dialog's buttons run the
 * caller's callback and then clear that holder, which removes the dialog on the next
 * recomposition. Every dialog goes through ThreadDialog for shared buttons, width and colors.
 * Images come either from a typed link or from the system picker, whose bytes readLocalImage turns
 * into base64. The popup rewrites the prompt and hands commands, attachments and file requests to
 * helper objects built here.
 */
package com.openai.codexremote

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import java.net.URLConnection
import java.util.Base64

/**
 * The thread's dialogs, each shown while its flag or holder is set, and the popup of "@" and "/"
 * suggestions shown above the composer while the prompt ends in such a token. Compose it once in
 * the home screen's full-size root.
 */
@Composable
fun ThreadDialogs(
    state: UiState,
    prompt: MutableState<String>,
    attachments: MutableState<List<PromptAttachment>>,
    attachmentError: MutableState<String>,
    showAttachmentDialog: MutableState<Boolean>,
    showReviewDialog: MutableState<Boolean>,
    compactingThread: MutableState<ThreadSummary?>,
    rollingBackThread: MutableState<ThreadSummary?>,
    showGoalEditor: MutableState<Boolean>,
    showFilesDialog: MutableState<Boolean>,
    archivingThread: MutableState<ThreadSummary?>,
    renamingThread: MutableState<ThreadSummary?>,
    responseDiffPreview: MutableState<ThreadDiffDetails?>,
    showSettings: MutableState<Boolean>,
    resettingMemories: MutableState<Boolean>,
    onUpdateSettings: (ThreadSettings) -> Unit,
    onForkThread: () -> Unit,
    onListProjectFiles: (String) -> Unit,
    onOpenProjectFiles: (String) -> Unit,
    onReadProjectFile: (String) -> Unit,
    onStartReview: (ReviewTarget) -> Unit,
    onCompactThread: () -> Unit,
    onRollbackThread: () -> Unit,
    onUpdateGoal: (String) -> Unit,
    onClearGoal: () -> Unit,
    onArchiveThread: (String) -> Unit,
    onRenameThread: (String, String) -> Unit,
    onDismissThreadDiff: () -> Unit,
) {
    // Built on every composition from the two holders. The link dialog and the picker result both
    // add through it, and each then checks attachmentError to decide whether to close.
    val addAttachment = PromptAttachmentAdder(attachments, attachmentError)
    // Captured by the picker callback, which needs a content resolver to read the chosen image.
    val context = LocalContext.current
    // Registered here rather than in the dialog so the picker's answer still finds it.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Any failure while querying or reading the image, including a missing stream, becomes
            // the message shown in the attachment dialog instead of escaping the callback.
            runCatching { readLocalImage(context, uri) }
                .onSuccess { addAttachment(it) }
                .onFailure { attachmentError.value = "Could not read the image: ${it.message}" }
            // The dialog closes only when no error is showing, so a failed read or add leaves it
            // open with its message. A cancelled pick (null uri) changes nothing.
            if (attachmentError.value.isEmpty()) showAttachmentDialog.value = false
        }
    }
    ComposerSuggestionPopup(
        state = state,
        prompt = prompt,
        addAttachment = addAttachment,
        requestFiles = ComposerFileSuggestionRequester(state, onListProjectFiles, onOpenProjectFiles),
        runCommand = ComposerSlashCommandRunner(
            state, onUpdateSettings, onForkThread, showReviewDialog, compactingThread, onOpenProjectFiles,
            showFilesDialog, showSettings, resettingMemories,
        ),
    )
    if (showAttachmentDialog.value) {
        // The typed link survives configuration changes while the dialog is open. It is cleared
        // only after a successful add, so a rejected link stays for editing.
        var link by rememberSaveable { mutableStateOf("") }
        val close = { showAttachmentDialog.value = false }
        // The label is the text after the last '/', or the whole link when that is empty:
        // "a/b/cat.png" gives "cat.png", while "a/b/" gives "a/b/". Label and url both use the
        // trimmed link, and Add link stays disabled while the field is blank.
        ThreadDialog("Add attachment", "Add link", link.isNotBlank(), onConfirm = {
            addAttachment(PromptAttachment("image", link.trim().substringAfterLast('/').ifBlank { link.trim() }, url = link.trim()))
            if (attachmentError.value.isEmpty()) { link = ""; close() }
        }, onDismiss = close) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(link, { link = it }, label = { Text("Image link") }, singleLine = true, colors = codexTextFieldColors())
                OutlinedButton(onClick = { pickImage.launch("image/*") }) { Text("Pick image") }
                Text("Type @ in the prompt to mention a file or skill, / for commands.", color = TextMuted, fontSize = 13.sp)
                if (attachmentError.value.isNotEmpty()) Text(attachmentError.value, color = MaterialTheme.colorScheme.error)
            }
        }
    }
    // Closing happens here rather than in ReviewDialog, after the target has been handed to
    // onStartReview.
    if (showReviewDialog.value) ReviewDialog(onStart = { onStartReview(it); showReviewDialog.value = false }, onDismiss = { showReviewDialog.value = false })
    // The held thread only supplies the title shown, because onCompactThread takes no id. The
    // holder is cleared after the callback runs or on dismiss.
    compactingThread.value?.let { thread ->
        ThreadDialog("Compact thread?", "Compact", onConfirm = { onCompactThread(); compactingThread.value = null }, onDismiss = { compactingThread.value = null }) {
            Text("The history of “${thread.title}” is summarized to free context.")
        }
    }
    rollingBackThread.value?.let { thread ->
        ThreadDialog("Roll back the last turn?", "Roll back", onConfirm = { onRollbackThread(); rollingBackThread.value = null }, onDismiss = { rollingBackThread.value = null }) {
            Text("The last turn of “${thread.title}” is removed from its history.")
        }
    }
    // Unlike compact and roll back, archive passes the held thread's id to its callback.
    archivingThread.value?.let { thread ->
        ThreadDialog("Archive thread?", "Archive thread", onConfirm = { onArchiveThread(thread.id); archivingThread.value = null }, onDismiss = { archivingThread.value = null }) {
            Text("“${thread.title}” moves to the archived threads.")
        }
    }
    // The saved title is keyed by the thread id, so opening the dialog for a different thread
    // starts from that thread's title rather than the last one typed.
    renamingThread.value?.let { thread ->
        var title by rememberSaveable(thread.id) { mutableStateOf(thread.title) }
        // The saved title is trimmed, and a blank title disables Save title.
        ThreadDialog("Rename thread", "Save title", title.isNotBlank(), onConfirm = { onRenameThread(thread.id, title.trim()); renamingThread.value = null }, onDismiss = { renamingThread.value = null }) {
            OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true, colors = codexTextFieldColors())
        }
    }
    if (showGoalEditor.value) {
        val goal = state.selectedThread?.goal
        // Seeded from the current goal each time the editor opens, since this state leaves
        // composition with the dialog. With no goal it starts empty.
        var objective by rememberSaveable { mutableStateOf(goal?.objective.orEmpty()) }
        val close = { showGoalEditor.value = false }
        // Clear goal appears only when the thread already has a goal. Like Save goal, it closes
        // the editor after calling back.
        ThreadDialog(
            "Thread goal", "Save goal", objective.isNotBlank(), onConfirm = { onUpdateGoal(objective.trim()); close() }, onDismiss = close,
            extraButton = if (goal != null) ({ TextButton(onClick = { onClearGoal(); close() }) { Text("Clear goal") } }) else null,
        ) {
            OutlinedTextField(objective, { objective = it }, label = { Text("Objective") }, colors = codexTextFieldColors())
        }
    }
    // FilesDialog's trailing lambda is its dismiss action, which only lowers the flag.
    if (showFilesDialog.value) FilesDialog(state, onListProjectFiles, onOpenProjectFiles, onReadProjectFile) { showFilesDialog.value = false }
    // A response diff is already loaded, so it is shown with no loading text or error and is
    // cleared locally on close.
    responseDiffPreview.value?.let { DiffDialog(it, loading = false, error = null) { responseDiffPreview.value = null } }
    // The thread diff is driven by UiState instead of a local holder. The dialog appears as soon
    // as loading starts or an error arrives, and it stays until none of the three is set; closing
    // only calls onDismissThreadDiff.
    if (state.threadDiff != null || state.isThreadDiffLoading || state.threadDiffError != null) {
        DiffDialog(state.threadDiff, state.isThreadDiffLoading, state.threadDiffError, onDismissThreadDiff)
    }
}

/**
 * Shared AlertDialog frame. The confirm button runs onConfirm and is greyed out while
 * confirmEnabled is false, while a tap outside, back and the dismiss button all run onDismiss.
 * extraButton sits to the left of the dismiss button. A null dismissLabel drops that button, as in
 * the Files and Diff dialogs, where Close is the confirm action wired to onDismiss.
 */
@Composable
internal fun ThreadDialog(
    title: String,
    confirmLabel: String,
    confirmEnabled: Boolean = true,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String? = "Cancel",
    extraButton: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, enabled = confirmEnabled) { Text(confirmLabel) } },
        dismissButton = {
            Row {
                extraButton?.invoke()
                if (dismissLabel != null) TextButton(onClick = onDismiss) { Text(dismissLabel) }
            }
        },
        title = { Text(title) },
        text = content,
        // Sized by the screen less a margin rather than by the platform's dialog width: at that
        // width a dialog holding a text field never settles under Robolectric.
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        containerColor = Pane,
        titleContentColor = TextPrimary,
        textContentColor = TextPrimary,
    )
}

/**
 * The picked image as a local image attachment: its bytes in base64 with its name and type.
 */
private fun readLocalImage(context: Context, uri: Uri): PromptAttachment {
    val resolver = context.contentResolver
    // The name comes from the provider's DISPLAY_NAME column. A failed query, an empty cursor or a
    // null value falls back to the uri's last path segment and then to "image".
    val name = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "image"
    // The whole file is read into memory. A provider that returns no stream raises an error, which
    // the picker callback turns into its message.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("no data")
    val mimeType = resolver.getType(uri) ?: URLConnection.guessContentTypeFromName(name) ?: "image/*"
    // Base64 grows the data by about a third, since every 3 bytes become 4 characters: a 3 MB
    // image becomes a 4 MB string.
    return PromptAttachment(
        type = "localImage",
        label = name,
        dataBase64 = Base64.getEncoder().encodeToString(bytes),
        mimeType = mimeType,
        fileName = name,
    )
}

/**
 * Shows the popup only while a thread is selected, the prompt holds a trigger token and at least
 * one suggestion matches; otherwise it composes nothing. Choosing a suggestion edits the prompt
 * and then runs a command, adds an attachment or moves into a folder.
 */
@Composable
private fun ComposerSuggestionPopup(
    state: UiState,
    prompt: MutableState<String>,
    addAttachment: PromptAttachmentAdder,
    requestFiles: ComposerFileSuggestionRequester,
    runCommand: ComposerSlashCommandRunner,
) {
    val query = composerTriggerQuery(prompt.value)?.takeIf { state.selectedThread != null } ?: return
    // Gives the effect below the latest requester without restarting it when a new requester
    // object arrives on each composition.
    val request by rememberUpdatedState(requestFiles)
    // Each folder the "@" query enters is listed once.
    val folder = if (query.trigger == '@') query.query.substringBeforeLast('/', "") else null
    // For a query such as "src/ui/Ma" the key is "src/ui", so typing more letters inside the same
    // folder does not ask again, though the request carries the full query. A query with no '/'
    // keys on "", and "/" commands key on null, which requests nothing.
    LaunchedEffect(folder) { folder?.let { request(query.query) } }
    // Recomputed from UiState on every composition, so the list updates as listings arrive.
    val suggestions = composerSuggestions(state, query)
    if (suggestions.isEmpty()) return
    // Raised by the keyboard's height plus 150 dp, in pixels. With a 300 px keyboard at density 2,
    // the popup's bottom sits 600 px above the screen's bottom.
    val lift = with(LocalDensity.current) { WindowInsets.ime.getBottom(this) + 150.dp.roundToPx() }
    // Not focusable, so the composer's text field keeps focus and the keyboard stays up while the
    // popup is shown.
    Popup(alignment = Alignment.BottomCenter, offset = IntOffset(0, -lift), properties = PopupProperties(focusable = false)) {
        Surface(
            color = PaneRaised,
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, Border),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).heightIn(max = 260.dp),
        ) {
            LazyColumn {
                // Keyed by suggestion id, so rows keep their identity as the list changes.
                items(suggestions, key = { it.id }) { suggestion ->
                    Column(
                        Modifier.fillMaxWidth().clickable {
                            // The token is replaced: by nothing once it is used, or by the folder
                            // path so the query continues inside that folder.
                            val rest = prompt.value.removeRange(query.start, query.end)
                            val command = suggestion.slashCommand
                            val attachment = suggestion.attachment
                            // Checked in this order, so a suggestion carrying both a command and
                            // an attachment runs only the command. A suggestion with none of the
                            // three does nothing.
                            when {
                                command != null -> { prompt.value = rest; runCommand(command) }
                                attachment != null -> { prompt.value = rest; addAttachment(attachment) }
                                // The folder token goes at the end of the prompt: "see @sr", with
                                // the token spanning "@sr" and an entry of "src", becomes "see
                                // @src/".
                                suggestion.fileEntry != null -> prompt.value = rest + "@" + suggestion.fileEntry.path + "/"
                            }
                        }.padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        // Directories get a trailing '/' so they read differently from files.
                        Text(suggestion.title + if (suggestion.kind == ComposerSuggestionKind.Directory) "/" else "", color = TextPrimary)
                        Text(suggestion.detail, color = TextMuted, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

// Review targets the dialog offers: type, label and the field the type needs, if any.
private val reviewTargets = listOf(
    Triple("uncommittedChanges", "Uncommitted changes", null),
    Triple("baseBranch", "Base branch", "Branch"),
    Triple("commit", "Commit", "Commit SHA"),
    Triple("custom", "Custom", "Instructions"),
)

/**
 * Lets the user pick one review target and, for targets that need it, type a branch, SHA or
 * instructions. The caller closes the dialog after onStart.
 */
@Composable
private fun ReviewDialog(onStart: (ReviewTarget) -> Unit, onDismiss: () -> Unit) {
    var type by rememberSaveable { mutableStateOf("uncommittedChanges") }
    // One text value is shared by all targets, so switching from Base branch to Commit keeps what
    // was typed.
    var value by rememberSaveable { mutableStateOf("") }
    // type is only ever set from reviewTargets, so first always finds a match. A null field means
    // the target needs no text.
    val field = reviewTargets.first { it.first == type }.third
    // Start is enabled at once for Uncommitted changes, and for the other targets only once the
    // text is non-blank. The text is trimmed before it goes into the target, and any unlisted type
    // gets a ReviewTarget built from defaults alone.
    ThreadDialog("Start review", "Start", field == null || value.isNotBlank(), onConfirm = {
        val text = value.trim()
        onStart(
            when (type) {
                "baseBranch" -> ReviewTarget(type, branch = text)
                "commit" -> ReviewTarget(type, sha = text)
                "custom" -> ReviewTarget(type, instructions = text)
                else -> ReviewTarget()
            },
        )
    }, onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            reviewTargets.forEach { (option, label) ->
                FilterChip(selected = type == option, onClick = { type = option }, label = { Text(label) })
            }
            if (field != null) OutlinedTextField(value, { value = it }, label = { Text(field) }, colors = codexTextFieldColors())
        }
    }
}

/**
 * Browses the project's files and shows one file's text. Listing and reading go through the
 * callbacks; the dialog only renders what UiState then holds and remembers which file it asked
 * for.
 */
@Composable
private fun FilesDialog(
    state: UiState,
    onListProjectFiles: (String) -> Unit,
    onOpenProjectFiles: (String) -> Unit,
    onReadProjectFile: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val thread = state.selectedThread
    // Opened for a thread whose project or working directory is not the one listed, the browser
    // starts at the project's root.
    LaunchedEffect(thread?.id) {
        if (thread != null && state.fileBrowserProjectId != thread.workspaceId && state.fileBrowserProjectId != thread.cwd) {
            onOpenProjectFiles(thread.workspaceId)
        }
    }
    // A plain remember, so the opened file is forgotten when the dialog closes and the dialog
    // reopens on the listing.
    var openedPath by remember { mutableStateOf<String?>(null) }
    // Only a selected file whose path matches the one asked for is shown, so a previously read
    // file does not appear while the new one loads.
    val file = state.selectedFile?.takeIf { it.path == openedPath }
    ThreadDialog("Files", "Close", onConfirm = onDismiss, onDismiss = onDismiss, dismissLabel = null) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The header shows the opened file's path, or the current folder when on the listing.
            Text(openedPath ?: state.fileBrowserPath.orEmpty(), color = TextMuted, fontSize = 12.sp)
            state.fileBrowserError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.isFileBrowserLoading) Text("Loading…", color = TextMuted)
            if (openedPath != null) {
                TextButton(onClick = { openedPath = null }) { Text("Back to files") }
                if (file != null) {
                    Text(
                        file.text ?: "Not a text file (${file.sizeBytes} bytes)",
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp,
                        modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                    )
                    if (file.truncated) Text("Truncated", color = TextMuted, fontSize = 12.sp)
                }
            } else {
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    val path = state.fileBrowserPath
                    // Up lists the parent folder, so "proj/src/ui" lists "proj/src". It is hidden
                    // when the path equals fileBrowserProjectId or has no '/'.
                    if (path != null && path != state.fileBrowserProjectId && path.contains('/')) {
                        item { TextButton(onClick = { onListProjectFiles(path.substringBeforeLast('/')) }) { Text("Up") } }
                    }
                    items(state.fileEntries, key = { it.path }) { entry ->
                        Text(
                            entry.name + if (entry.isDirectory) "/" else "",
                            color = TextPrimary,
                            fontWeight = if (entry.isDirectory) FontWeight.SemiBold else FontWeight.Normal,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Folders are listed in place, while files switch the dialog to
                                // the viewer and request their contents.
                                if (entry.isDirectory) {
                                    onListProjectFiles(entry.path)
                                } else {
                                    openedPath = entry.path
                                    onReadProjectFile(entry.path)
                                }
                            }.padding(vertical = 8.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the stats, per-file counts and a colored patch. It serves both a loaded response diff and
 * the thread diff while that loads or fails.
 */
@Composable
private fun DiffDialog(details: ThreadDiffDetails?, loading: Boolean, error: String?, onDismiss: () -> Unit) {
    val added = MaterialTheme.colorScheme.primary
    val removed = MaterialTheme.colorScheme.error
    ThreadDialog(details?.title ?: "Diff", "Close", onConfirm = onDismiss, onDismiss = onDismiss, dismissLabel = null) {
        Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (loading) Text("Loading diff…", color = TextMuted)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (details != null) {
                details.stats?.let { Text("+${it.added} −${it.removed}", fontWeight = FontWeight.SemiBold) }
                details.files.forEach { Text("${it.path}  +${it.added} −${it.removed}", color = TextMuted, fontSize = 12.sp) }
                if (details.patch.isBlank()) Text("No changes.", color = TextMuted)
                Text(
                    buildAnnotatedString {
                        // At most 40,000 characters are colored and shown, cut before splitting,
                        // so the last line can end mid-line.
                        details.patch.take(40_000).lineSequence().forEach { line ->
                            val color = when {
                                // File headers are tested first, so "+++ b/a.kt" is muted rather
                                // than shown as an added line.
                                line.startsWith("+++") || line.startsWith("---") -> TextMuted
                                line.startsWith("+") -> added
                                line.startsWith("-") -> removed
                                else -> null
                            }
                            if (color != null) withStyle(SpanStyle(color = color)) { append(line) } else append(line)
                            // A newline follows every line, so the text always ends with one.
                            append('\n')
                        }
                    },
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                )
                if (details.truncated) Text("The diff is truncated.", color = TextMuted, fontSize = 12.sp)
            }
        }
    }
}

/**
 * The archived threads, each with Unarchive and Delete, and a button that clears the archive.
 */
@Composable
fun ArchivedThreadsSection(
    state: UiState,
    onUnarchive: (String) -> Unit,
    onDelete: (String) -> Unit,
    onClearArchive: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (state.archivedThreads.isEmpty()) Text("No archived threads.", color = TextMuted)
        state.archivedThreads.forEach { thread ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes the remaining width and one line, so long titles are cut and the
                // buttons stay visible.
                Text(thread.title, color = TextPrimary, maxLines = 1, modifier = Modifier.weight(1f))
                TextButton(onClick = { onUnarchive(thread.id) }) { Text("Unarchive") }
                TextButton(onClick = { onDelete(thread.id) }) { Text("Delete") }
            }
        }
        // The clear button only appears when there is something to clear.
        if (state.archivedThreads.isNotEmpty()) OutlinedButton(onClick = onClearArchive) { Text("Clear archive") }
    }
}
