package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {

    private var relayClient: RelayClient? = null

    private val _state = MutableStateFlow(UiState())

    fun deleteProject(projectId: String) {
        viewModelScope.launch {
            runCatching {
                relayClient?.request("project.delete", JSONObject().put("projectId", projectId))
                // This still runs when relayClient is null, because the safe call just yields
                // null. It is skipped only if the delete request throws.
                refreshWorkspace()
            }.onFailure { error ->
                _state.update { it.copy(lastError = error.message) }
            }
        }
    }

    fun renameProject(projectId: String, name: String) {
        val cleanName = name.trim()
        // A name that is blank after trimming is dropped without any request or error.
        if (cleanName.isBlank()) return
        viewModelScope.launch {
            runCatching {
                // A null client leaves the whole launch with no state change. onFailure does not
                // run.
                val result = relayClient?.request(
                    "project.rename",
                    JSONObject()
                        .put("projectId", projectId)
                        .put("name", cleanName),
                ) ?: return@launch
                val project = toProjectSummary(result.getJSONObject("project"))
                _state.update { current ->
                    current.copy(
                        lastError = null,
                        projects = current.projects.map { if (it.id == project.id) project else it },
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(lastError = error.message) }
            }
        }
    }

    fun openProjectFiles(projectId: String) {
        if (projectId.isBlank()) return
        viewModelScope.launch {
            // Opening a project lists its files using the project id as the starting path.
            listProjectFiles(projectId, projectId)
        }
    }

    fun listProjectFiles(path: String) {
        val projectId = _state.value.fileBrowserProjectId ?: return
        viewModelScope.launch {
            listProjectFiles(projectId, path)
        }
    }

    fun readProjectFile(path: String) {
        val projectId = _state.value.fileBrowserProjectId ?: return
        viewModelScope.launch {
            runCatching {
                _state.update { it.copy(fileContentLoading = true, fileError = null) }
                val result = relayClient?.request(
                    "project.file.read",
                    JSONObject()
                        .put("projectId", projectId)
                        .put("path", path),
                ) ?: run {
                    _state.update { it.copy(fileContentLoading = false) }
                    // This counts as success, so onFailure is skipped. The loading flag is
                    // therefore cleared here first.
                    return@runCatching
                }
                _state.update {
                    it.copy(
                        fileContent = result.getJSONObject("file").toProjectFileContent(),
                        fileContentLoading = false,
                        fileError = null,
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(fileContentLoading = false, fileError = error.message) }
            }
        }
    }

}
