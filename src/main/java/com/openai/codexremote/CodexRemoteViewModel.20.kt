package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private var relayClient: RelayClient? = null

    private val _state = MutableStateFlow(UiState())

    // Reads the default settings and, for a thread, its own settings from the relay,
    // then publishes both into the UI state.
    private suspend fun refreshSettings(threadId: String?) {
        // Without a relay client no request is made and the UI state stays unchanged.
        val defaultResult = relayClient?.let { currentRelay ->
            currentRelay.request("settings.read", JSONObject())
        } ?: return
        val threadResult = if (threadId == null) {
            defaultResult
        } else {
            // Read again after suspending; if the client was cleared meanwhile, the thread shows
            // the default settings.
            relayClient?.let { currentRelay ->
                currentRelay.request("settings.read", JSONObject().put("threadId", threadId))
            } ?: defaultResult
        }

        // Missing option arrays keep the current lists, but a missing "settings" object throws
        // JSONException and nothing is published.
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

}
