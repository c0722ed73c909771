package com.openai.codexremote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class CodexRemoteViewModel(application: Application) : AndroidViewModel(application) {
  private var relayClient: RelayClient? = null
  private val _state = MutableStateFlow(UiState())
  val state: StateFlow<UiState> = _state

  fun openThreadDiff(threadId: String) {
    // Captured from the current state before launching, so the placeholder and the parsed result
    // share the same fallback title, cwd and stats.
    val fallbackThread = state.value.threads.firstOrNull { it.id == threadId }
    viewModelScope.launch {
      try {
        // The placeholder is published before any relay call, so the diff view opens at once with
        // the known thread header while loading.
        _state.update {
          it.copy(
            threadDiff = ThreadDiffDetails(
              threadId = threadId,
              title = fallbackThread?.title ?: "Thread diff",
              cwd = fallbackThread?.cwd,
              diffStats = fallbackThread?.diffStats,
            ),
            threadDiffLoading = true,
            threadDiffError = null,
          )
        }
        // A missing relay and a null response both end in the catch below and appear as
        // threadDiffError.
        val client = relayClient ?: error("Relay is not connected")
        val response = client.request("thread.diff.read", JSONObject().put("threadId", threadId)) as JSONObject?
          ?: error("Relay is not connected")
        // getJSONObject throws if "diff" is absent, which also lands in the catch.
        val diff = response.getJSONObject("diff").toThreadDiffDetails(
          fallbackThreadId = threadId,
          fallbackTitle = fallbackThread?.title ?: "Thread diff",
          fallbackStats = fallbackThread?.diffStats,
        )
        _state.update { it.copy(threadDiff = diff, threadDiffLoading = false, threadDiffError = null) }
      } catch (error: Throwable) {
        // threadDiff is left as the placeholder, so the error shows under the thread's header.
        _state.update {
          it.copy(threadDiffLoading = false, threadDiffError = error.message ?: "Unable to load diff")
        }
      }
    }
  }

  fun dismissThreadDiff() {
    _state.update { it.copy(threadDiff = null, threadDiffLoading = false, threadDiffError = null) }
  }

  fun installPlugin(pluginId: String) {
    viewModelScope.launch {
      try {
        _state.update { it.copy(refreshStatus = "updating tools") }
        // Without a relay or a response the state is left untouched.
        val result = relayClient?.request(
          "plugin.install",
          JSONObject().put("pluginId", pluginId),
        ) as JSONObject? ?: return@launch
        _state.update {
          it.copy(
            refreshStatus = "connected",
            extensionSnapshot = result.toExtensionSnapshot(),
            extensionError = null,
          )
        }
      } catch (error: Throwable) {
        // The previous extensionSnapshot is kept, and the status returns to "connected" even on
        // failure.
        _state.update {
          it.copy(refreshStatus = "connected", extensionError = error.message)
        }
      }
    }
  }

  fun uninstallPlugin(pluginId: String) {
    viewModelScope.launch {
      try {
        _state.update { it.copy(refreshStatus = "updating tools") }
        val result = relayClient?.request(
          "plugin.uninstall",
          JSONObject().put("pluginId", pluginId),
        ) as JSONObject? ?: return@launch
        _state.update {
          it.copy(
            refreshStatus = "connected",
            extensionSnapshot = result.toExtensionSnapshot(),
            extensionError = null,
          )
        }
      } catch (error: Throwable) {
        _state.update {
          it.copy(refreshStatus = "connected", extensionError = error.message)
        }
      }
    }
  }

}

/**
 * Each label falls back to name, then id. For example, {"id":"x"} gives name "x" and label "x". A
 * plugin with no status reads "Not Connected".
 */
private fun JSONObject.toExtensionSnapshot(): ExtensionSnapshot = ExtensionSnapshot(
  skills = optJSONArray("skills").toDataArray().map {
    ExtensionSkill(
      id = it.optString("id"),
      name = it.optString("name", it.optString("id")),
      label = it.optString("label", it.optString("name", it.optString("id"))),
      description = it.optNullableString("description"),
      source = it.optNullableString("source"),
      enabled = it.optBoolean("enabled", false),
      path = it.optNullableString("path"),
    )
  },
  plugins = optJSONArray("plugins").toDataArray().map {
    ExtensionPlugin(
      id = it.optString("id"),
      name = it.optString("name", it.optString("id")),
      label = it.optString("label", it.optString("name", it.optString("id"))),
      description = it.optNullableString("description"),
      installed = it.optBoolean("installed", false),
      enabled = it.optBoolean("enabled", false),
      hasAppsDependency = it.optBoolean("hasAppsDependency", false),
      status = it.optString("status", "Not Connected"),
      authPolicy = it.optNullableString("authPolicy"),
      authStatus = it.optNullableString("authStatus"),
    )
  },
  statusMessage = optNullableString("statusMessage"),
)
