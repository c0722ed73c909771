/*
 * Renders the Sandbox row as toggles for three fixed sandbox modes, each marked selected when it
 * equals state.settings.sandboxMode. Tapping one sends onUpdateSettings a copy of the current
 * settings with only sandboxMode changed, so the other fields keep their values.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class SandboxSettingsItem(
    private val state: UiState,
    private val onUpdateSettings: (ThreadSettings) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingLabel("Sandbox")
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("workspace-write", "read-only", "danger-full-access").forEach { mode ->
                item {
                    SettingToggle(mode, state.settings.sandboxMode == mode) {
                        onUpdateSettings(state.settings.copy(sandboxMode = mode))
                    }
                }
            }
        }
    }
}
