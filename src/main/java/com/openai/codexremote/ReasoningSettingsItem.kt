/*
 * Renders the Reasoning row as one ReasoningEffortItem per effort. The efforts come from the model
 * in state.models whose id equals the current settings' model. Unlike the sibling rows, choices go
 * through the shared draft state rather than an update callback.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class ReasoningSettingsItem(
    private val state: UiState,
    private val draft: MutableState<ThreadSettings>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingLabel("Reasoning")
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // If no model matches, including when models is empty, this is null and the fallback
            // list below applies.
            val selectedModel = state.models.firstOrNull { it.id == state.settings.model }
            // Fall back to the standard efforts when the model doesn't list its own
            val efforts = selectedModel?.supportedReasoningEfforts ?: listOf("low", "medium", "high", "xhigh")
            efforts.forEach { effort ->
                item {
                    // Every item receives the same draft instance.
                    with(ReasoningEffortItem(effort, draft)) { invoke() }
                }
            }
        }
    }
}
