/*
 * Renders one selectable row per model in the UI state and writes the tapped model into the shared
 * draft, so the highlighted row follows the draft's model.
 */
package com.openai.codexremote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SettingsModelItem(
    private val state: UiState,
    private val draft: MutableState<ThreadSettings>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingLabel("Model")
        state.models.forEach { model ->
            val selected = draft.value.model == model.id || (draft.value.model == null && model.isDefault)
            val onSelect = remember(draft, model) {
                {
                    val current = draft.value
                    // An existing reasoning effort is kept, and the model's default effort fills
                    // in only when the draft has none.
                    draft.value = current.copy(
                        model = model.id,
                        reasoningEffort = current.reasoningEffort ?: model.defaultReasoningEffort,
                    )
                }
            }
            SelectableSettingRow(
                title = model.displayName,
                subtitle = model.description,
                selected = selected,
                onClick = onSelect,
            )
        }
    }
}
