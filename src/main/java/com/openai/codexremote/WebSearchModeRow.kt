/*
 * Shows the web search mode setting as a label over a horizontal row of three chips, one per mode.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class WebSearchModeRow(
    private val draft: MutableState<ThreadSettings>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingLabel("Web Search")
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every chip is given the same draft, and the list order sets the chip order from left
            // to right.
            listOf("disabled", "cached", "live").forEach { mode -> item { WebSearchModeChip(mode, draft) } }
        }
    }
}
