/*
 * Shows a network-access toggle row in a lazy list, with a title and hint on the left and a Switch
 * on the right. The switch mirrors state.settings.networkAccess. Changes go to onUpdateSettings as
 * a copy of the current settings, so the switch moves only when the caller supplies a new UiState.
 */
package com.openai.codexremote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ThreadNetworkSettingItem(
    private val state: UiState,
    private val onUpdateSettings: (ThreadSettings) -> Unit
) {

    @Composable @UiComposable  operator fun LazyItemScope.invoke() {
        // clip comes before background so the fill gets the same 8dp rounded corners that the
        // border draws.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(AppBackground)
                .border(1.dp, Border, RoundedCornerShape(8.dp)).padding(12.dp), Arrangement.SpaceBetween, Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f), Arrangement.spacedBy(2.dp), Alignment.Start) {
                Text("Network", color = TextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Text("Allow network access for future turns", color = TextMuted, style = MaterialTheme.typography.labelSmall)
            }
            // Only a value equal to true turns the switch on. The remembered lambda is rebuilt
            // when state changes, so each toggle copies the latest settings and changes only
            // networkAccess.
            Switch(state.settings.networkAccess == true, remember(onUpdateSettings, state) { { enabled: Boolean -> onUpdateSettings(state.settings.copy(networkAccess = enabled)) } })
        }
    }
}
