/*
 * Renders the Permissions row of the settings list as a horizontal strip of toggles, one per fixed
 * approval policy. Tapping one passes onUpdateSettings a copy of the current settings with only
 * approvalPolicy replaced.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class PermissionsSettingsItem(
    private val state: UiState,
    private val onUpdateSettings: (ThreadSettings) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingLabel("Permissions")
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("on-request", "on-failure", "never").forEach { policy ->
                item {
                    // A toggle is selected by plain string equality, so a stored policy outside
                    // these three leaves none selected.
                    SettingToggle(policy, state.settings.approvalPolicy == policy) {
                        onUpdateSettings(state.settings.copy(approvalPolicy = policy))
                    }
                }
            }
        }
    }
}
