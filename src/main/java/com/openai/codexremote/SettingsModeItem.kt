/*
 * Renders the mode section of a settings list as selectable rows, one per option from
 * collaborationModeOptions for the state's modes. Tapping a row copies that option into the shared
 * draft, and the highlighted row is worked out again from the draft on the next recomposition.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

class SettingsModeItem(
    private val state: UiState,
    private val draft: MutableState<ThreadSettings>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingLabel("Mode")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            collaborationModeOptions(state.collaborationModes).forEach { preset ->
                val selected = (draft.value.collaborationMode ?: "default") == preset.mode
                val onSelect = remember(draft, preset) {
                    {
                        val current = draft.value
                        // Preset values replace the draft's only when non-null, so a preset with
                        // no model keeps the current model, while the mode is always replaced.
                        draft.value = current.copy(
                            model = preset.model ?: current.model,
                            reasoningEffort = preset.reasoningEffort ?: current.reasoningEffort,
                            collaborationMode = preset.mode,
                        )
                    }
                }
                SelectableSettingRow(
                    title = preset.name,
                    subtitle = collaborationModeDetail(preset),
                    selected = selected,
                    onClick = onSelect,
                )
            }
        }
    }
}
