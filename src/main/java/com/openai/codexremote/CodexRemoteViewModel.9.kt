package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    private var relayClient: RelayClient? = null

    fun resetThreadSettings() {
        // The thread id is read before launching, so changing the selection while the request runs
        // does not change which thread is reset. Nothing is sent if no thread is selected.
        val threadId = _state.value.selectedThreadId ?: return
        viewModelScope.launch {
            try {
                val client = relayClient ?: return@launch
                val result = client.request("settings.reset", JSONObject().put("threadId", threadId))
                    ?: return@launch
                // getJSONObject throws if "settings" is absent; the catch below turns that into
                // the error.
                val settings = toThreadSettings(result.getJSONObject("settings"))
                // Missing option arrays keep the current lists instead of clearing them.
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
                        threadSettings = settings
                    )
                }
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
                // when there is no client or the result is null.
                _state.update { it.copy(status = "starting sign in", statusMessage = null) }
                val client = relayClient ?: return@launch
                val result = client.request("account.login.start", JSONObject())
                if (result != null) {
                    _state.update {
                        it.copy(
                            status = "connected",
                            accountLoginChallenge = toAccountLoginChallenge(result),
                            statusMessage = null
                        )
                    }
                }
            } catch (error: Throwable) {
                // A failure returns the status to "connected" and shows the message as both error
                // and status.
                _state.update {
                    it.copy(
                        status = "connected",
                        error = error.message,
                        statusMessage = error.message
                    )
                }
            }
        }
    }

    fun cancelAccountLogin() {
        val challenge = _state.value.accountLoginChallenge ?: return
        // A challenge without a loginId cannot be cancelled and is kept.
        val loginId = challenge.loginId ?: return
        viewModelScope.launch {
            try {
                // The challenge is dropped even when there is no relay connection.
                relayClient?.request("account.login.cancel", JSONObject().put("loginId", loginId))
                _state.update {
                    it.copy(
                        accountLoginChallenge = null,
                        statusMessage = null
                    )
                }
            } catch (error: Throwable) {
                _state.update {
                    it.copy(
                        error = error.message,
                        statusMessage = error.message
                    )
                }
            }
        }
    }

}
