/*
 * Renders the workspace drawer as a header, a search field, project and thread creation buttons,
 * an optional way back to all projects, a lazy list of project headers each followed by its
 * matching threads, and a Settings button. The query and every action are hoisted to the caller
 * through callbacks. Only the tapped project is held here, in saveable state, so it outlives
 * configuration changes. The groups are rebuilt from UiState on each recomposition, and each
 * thread row reports taps by id and renames and archives with its own ThreadSummary.
 */
package com.openai.codexremote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The workspace drawer: projects with their threads, narrowed by the search query. Tapping a
 * project shows only its threads; "All projects" shows every project again.
 */
@Composable
internal fun WorkspaceBrowserDrawerContent(
    state: UiState,
    query: String,
    onQueryChange: (String) -> Unit,
    onCloseDrawer: () -> Unit,
    onSelectThread: (String) -> Unit,
    onNewProject: () -> Unit,
    onNewThread: () -> Unit,
    onArchiveThread: (ThreadSummary) -> Unit,
    onRenameThread: (ThreadSummary) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Id of the project the user tapped, or null to show every project.
    val shownProject = rememberSaveable { mutableStateOf<String?>(null) }
    // Trimmed so surrounding spaces neither hide matches nor count as a query; a blank query
    // leaves needle empty, which every filter treats as matching all.
    val needle = query.trim()
    // Threads group under their workspace; a project matching the query keeps all its threads.
    val groups = (state.projects.map { it.id to it.name } + state.threads.map { it.workspaceId to it.workspaceId })
        .distinctBy { it.first }
        .filter { shownProject.value == null || it.first == shownProject.value }
        .map { (id, name) ->
            val projectMatches = needle.isEmpty() || name.contains(needle, ignoreCase = true)
            // Projects come before thread workspaces, so distinctBy keeps a project's own name,
            // and a workspace known only from its threads is titled by its id. A thread stays if
            // it is in this group and either the group's name matched or its own title does: with
            // query "fix" under project "app", only threads titled with "fix" stay, while query
            // "app" keeps all of that project's threads. Under a query, a group with no thread
            // left drops out unless its name matches.
            Triple(id, name, state.threads.filter {
                it.workspaceId == id && (projectMatches || it.title.contains(needle, ignoreCase = true))
            })
        }
        .filter { (_, name, threads) -> needle.isEmpty() || threads.isNotEmpty() || name.contains(needle, ignoreCase = true) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Workspaces", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            TextButton(onCloseDrawer) { Text("Close") }
        }
        OutlinedTextField(query, onQueryChange, Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true,
            colors = codexTextFieldColors())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onNewProject) { Text("New project") }
            OutlinedButton(onNewThread) { Text("New thread") }
        }
        // The way back appears only while narrowed, and it clears the chosen project, not the
        // search query.
        if (shownProject.value != null) {
            TextButton({ shownProject.value = null }) { Text("All projects") }
        }
        // Takes the remaining height so the Settings button below stays in view however long the
        // list grows.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            groups.forEach { (id, name, threads) ->
                item(key = "project:$id") {
                    // Tapping a project header narrows the list to that project alone.
                    Text(name, Modifier.fillMaxWidth().clickable { shownProject.value = id }.padding(vertical = 8.dp),
                        color = TextMuted, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The "project:" and "thread:" prefixes keep a project and a thread with the same
                // id from sharing a key, since LazyColumn needs every key to be unique.
                items(threads, key = { "thread:${it.id}" }) { thread ->
                    WorkspaceThreadRow(thread, thread.id == state.selectedThreadId, onSelectThread, onArchiveThread, onRenameThread)
                }
            }
        }
        TextButton(onOpenSettings) { Text("Settings") }
    }
}

@Composable
private fun WorkspaceThreadRow(
    thread: ThreadSummary,
    selected: Boolean,
    onSelectThread: (String) -> Unit,
    onArchiveThread: (ThreadSummary) -> Unit,
    onRenameThread: (ThreadSummary) -> Unit,
) {
    // The whole row opens the thread by id, while Rename and Archive hand the full summary to
    // their callbacks.
    Row(Modifier.fillMaxWidth().clickable { onSelectThread(thread.id) }.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank title falls back to a placeholder, and the selected thread is marked only by
            // a heavier font weight.
            Text(thread.title.ifBlank { "Untitled thread" }, color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
            Text(thread.status, color = TextMuted, style = MaterialTheme.typography.labelSmall)
        }
        TextButton({ onRenameThread(thread) }) { Text("Rename") }
        TextButton({ onArchiveThread(thread) }) { Text("Archive") }
    }
}
