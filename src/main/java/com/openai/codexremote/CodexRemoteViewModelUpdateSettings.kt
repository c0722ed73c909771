/*
 * Sends the requested thread settings to the relay as "settings.update" and merges the reply into
 * the state. Each field the reply leaves out keeps the requested settings or the current model,
 * mode or profile list. A thrown error skips the merge and records only its message.
 */
package com.openai.codexremote

import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun CodexRemoteViewModel.updateSettingsRequest(
    next: ThreadSettings,
) {
    try {
        val params = JSONObject().put("settings", next.toJson())
        // The thread id is added only when a thread is selected; otherwise the request has no
        // threadId key.
        _state.value.selectedThreadId?.let { params.put("threadId", it) }
        val response = relayClient?.request("settings.update", params)
        // With no relay client the response is null, so the requested settings are applied as
        // given and the lists stay unchanged.
        val updated = response?.optJSONObject("settings")?.toThreadSettings() ?: next
        val nextModels = response?.optJSONArray("models")?.toModelOptions() ?: _state.value.models
        val nextCollaborationModes =
            response?.optJSONArray("collaborationModes")?.toCollaborationModeOptions()
                ?: _state.value.collaborationModes
        val nextProfiles = response?.optJSONArray("profiles")?.toConfigProfileOptions()
            ?: _state.value.profileOptions
        _state.update {
            it.copy(
                error = null,
                settings = updated,
                models = nextModels,
                collaborationModes = nextCollaborationModes,
                profileOptions = nextProfiles,
            )
        }
    } catch (error: Throwable) {
        _state.update { it.copy(error = error.message) }
    }
}
