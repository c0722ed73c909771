/*
 * Renders the Summary setting as a label over a horizontal row of option items, each given the
 * same draft state so any option's click rewrites the draft.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ReasoningSummarySettingItem(
  draft: MutableState<ThreadSettings>,
) {
  SettingLabel("Summary")
  LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // List order sets on-screen order; a null reasoningSummary is treated as auto, so auto starts
    // selected.
    listOf("auto", "concise", "detailed", "none").forEach { summary ->
      item { SummaryOptionItem(summary, draft) }
    }
  }
}
