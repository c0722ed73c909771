package com.openai.codexremote

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ProjectCreator(
    private val cleanPath: String,
    private val name: String?,
    private val viewModel: CodexRemoteViewModel
) {
    suspend fun create() {
        try {
            val params = JSONObject().put("path", cleanPath)
            // The name is sent trimmed and only when not blank; otherwise the key is omitted.
            if (!name.isNullOrBlank()) params.put("name", name.trim())
            // A null relayClient skips all updates without error.
            val response = viewModel.relayClient?.request("project.create", params)
            if (response != null) {
                // The same-id filter below replaces an existing entry, so the project list never
                // holds duplicates.
                val project = response.getJSONObject("project").toProjectSummary()
                // Select the new project and reset the thread view for it.
                viewModel._state.update { current ->
                    current.copy(
                        error = null,
                        projects = (current.projects.filterNot { it.id == project.id } + project)
                            .sortedByDescending { it.updatedAt },
                        selectedProjectId = project.id,
                        selectedThreadId = null,
                        threads = emptyList(),
                        isThreadLoading = false,
                    )
                }
                // Settings reload only after a successful create.
                viewModel.refreshSettings(null)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            // Any other failure, including a reply with no project object, becomes the state error.
            viewModel._state.update {
                it.copy(error = throwable.message)
            }
        }
    }
}
