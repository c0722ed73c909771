/*
 * Draws the home screen as one LazyColumn. It shows a header, the connection status with recovery
 * buttons and notices, project search, create buttons, one card per workspace and the archived
 * toggle. Every value comes from state and the parameters, and every action goes out through a
 * callback. The only state this composable changes is two saveable fields naming the project being
 * renamed or deleted. Those fields open confirm dialogs drawn after the list, and each dialog
 * clears its field on confirm or dismiss.
 */
package com.openai.codexremote

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The home screen while no thread is selected: the connection and its warnings, then every
 * workspace with its latest threads and actions, and the archived threads on request.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HomeOverview(
    state: UiState,
    query: String,
    workspaces: List<HomeWorkspaceItem>,
    onQueryChange: (String) -> Unit,
    onOpenWorkspaces: () -> Unit,
    onOpenThreadSettings: () -> Unit,
    onSelectWorkspace: (HomeWorkspaceItem) -> Unit,
    onSelectThread: (String) -> Unit,
    onOpenFiles: (String) -> Unit,
    onNewThreadIn: (String) -> Unit,
    onNewProject: () -> Unit,
    onRenameThread: (ThreadSummary) -> Unit,
    onArchiveThread: (ThreadSummary) -> Unit,
    onOpenSettings: () -> Unit,
    onShowHome: () -> Unit,
    onClearArchive: () -> Unit,
    onStartLogin: () -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onUnarchiveThread: (String) -> Unit,
    onNewThread: () -> Unit,
    onDeleteThread: (String) -> Unit,
    onRenameProject: (String, String) -> Unit,
    onDeleteProject: (String) -> Unit,
    onOpenThreadDiff: (String) -> Unit,
    onReconnect: () -> Unit,
    onForgetPairing: () -> Unit,
    onSetBackgroundRelayEnabled: (Boolean) -> Unit,
    onShowArchivedChange: (Boolean) -> Unit,
    threadsPerWorkspace: Int,
    showArchived: Boolean,
    modifier: Modifier = Modifier,
) {
    // Project ids are held in saveable state so an open dialog survives recreation; null means no
    // dialog.
    var renamingProject by rememberSaveable { mutableStateOf<String?>(null) }
    var deletingProject by rememberSaveable { mutableStateOf<String?>(null) }
    // The horizontal padding is added on top of whatever modifier the caller passes.
    LazyColumn(modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onOpenWorkspaces) { Text("Workspaces") }
                Text("Home", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                TextButton(onOpenThreadSettings) { Text("Thread settings") }
                TextButton(onOpenSettings) { Text("Settings") }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Status: ${state.status}", color = TextMuted)
                // Any error shows under the status, whatever the status is.
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Reconnect and Forget pairing show only when the status is exactly
                // "disconnected".
                if (state.status == "disconnected") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onReconnect) { Text("Reconnect") }
                        OutlinedButton(onForgetPairing) { Text("Forget pairing") }
                    }
                }
                // The sign-in notice needs account info saying auth is required with no account;
                // with no account info at all it stays hidden.
                if (state.account?.requiresOpenaiAuth == true && state.account.account == null) {
                    HomeNotice("Not signed in.", "Sign in", onStartLogin)
                }
                // At most one of these notices shows: a relay that is off comes first, and the
                // notification prompt appears only once the relay is on.
                if (!state.backgroundRelayEnabled) {
                    HomeNotice("The background relay is off.", "Turn on") { onSetBackgroundRelayEnabled(true) }
                } else if (!state.notificationPermissionGranted) {
                    HomeNotice("Notifications are off.", "Allow notifications", onRequestNotificationPermission)
                }
            }
        }
        item {
            // The field only reports edits through onQueryChange; nothing here filters by query.
            OutlinedTextField(query, onQueryChange, Modifier.fillMaxWidth(), label = { Text("Search projects") }, singleLine = true,
                colors = codexTextFieldColors())
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onNewProject) { Text("New project") }
                OutlinedButton(onNewThread) { Text("New thread") }
                // "All projects" appears only while a project is selected.
                if (state.selectedProjectId != null) OutlinedButton(onShowHome) { Text("All projects") }
            }
        }
        if (workspaces.isEmpty()) {
            // The empty message depends on state.projects, telling "no projects at all" apart from
            // "none in this list".
            item { Text(if (state.projects.isEmpty()) "No projects yet." else "No matching projects.", color = TextMuted) }
        }
        // Items are keyed by workspace id, so ids must be unique within workspaces, as LazyColumn
        // rejects duplicate keys.
        items(workspaces, key = { it.id }) { workspace ->
            val threads = state.threads.filter { it.workspaceId == workspace.id || (workspace.path != null && it.cwd == workspace.path && it.projectId == null) }
            Column(
                Modifier.fillMaxWidth().border(1.dp, Border, RoundedCornerShape(8.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The title and the Open button both select the workspace.
                Text(workspace.title, Modifier.clickable { onSelectWorkspace(workspace) }, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge)
                Text(workspace.detail, color = TextMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                FlowRow {
                    TextButton({ onSelectWorkspace(workspace) }) { Text("Open") }
                    TextButton({ onNewThreadIn(workspace.id) }) { Text("New thread here") }
                    // Files, rename and delete appear only for workspaces backed by a project, and
                    // they act on the projectId, not the workspace id.
                    workspace.projectId?.let { projectId ->
                        TextButton({ onOpenFiles(projectId) }) { Text("Files") }
                        TextButton({ renamingProject = projectId }) { Text("Rename project") }
                        TextButton({ deletingProject = projectId }) { Text("Delete project") }
                    }
                }
                // Only the first threadsPerWorkspace threads in state.threads order are shown; a
                // negative count makes take throw.
                threads.take(threadsPerWorkspace).forEach { thread ->
                    Row(Modifier.fillMaxWidth().clickable { onSelectThread(thread.id) }, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Blank titles show as "Untitled thread".
                            Text(thread.title.ifBlank { "Untitled thread" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(thread.status, color = TextMuted, style = MaterialTheme.typography.labelSmall)
                        }
                        // The diff button appears only when stats exist, for example "+12 −3".
                        thread.diffStats?.let { stats ->
                            TextButton({ onOpenThreadDiff(thread.id) }) { Text("+${stats.added} −${stats.removed}") }
                        }
                        TextButton({ onRenameThread(thread) }) { Text("Rename") }
                        TextButton({ onArchiveThread(thread) }) { Text("Archive") }
                    }
                }
            }
        }
        item {
            // The archived toggle is owned by the caller; this only asks for the flipped value.
            TextButton({ onShowArchivedChange(!showArchived) }) { Text(if (showArchived) "Hide archived" else "Show archived") }
        }
        if (showArchived) {
            // The whole archived section is a single list item.
            item { ArchivedThreadsSection(state, onUnarchiveThread, onDeleteThread, onClearArchive) }
        }
    }
    // The dialogs sit outside the LazyColumn, so they don't scroll with it.
    renamingProject?.let { projectId ->
        var name by rememberSaveable(projectId) { mutableStateOf(state.projects.firstOrNull { it.id == projectId }?.name.orEmpty()) }
        // Saving needs a non-blank name and sends it trimmed, then closes the dialog.
        ThreadDialog("Rename project", "Save name", name.isNotBlank(), onConfirm = {
            onRenameProject(projectId, name.trim())
            renamingProject = null
        }, onDismiss = { renamingProject = null }) {
            OutlinedTextField(name, { name = it }, label = { Text("Project name") }, singleLine = true, colors = codexTextFieldColors())
        }
    }
    deletingProject?.let { projectId ->
        val name = state.projects.firstOrNull { it.id == projectId }?.name ?: projectId
        ThreadDialog("Delete project?", "Delete", onConfirm = {
            onDeleteProject(projectId)
            deletingProject = null
        }, onDismiss = { deletingProject = null }) {
            Text("“$name” is removed from the project list.")
        }
    }
}

@Composable
private fun HomeNotice(text: String, action: String, onAction: () -> Unit) {
    // The message takes the free width, so the action button stays at the end of the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = TextMuted)
        OutlinedButton(onAction) { Text(action) }
    }
}
