/*
 * Shows one reasoning-summary choice as a toggle, checked when it equals the draft's summary.
 */
package com.openai.codexremote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.SummaryOptionItem(
  summary: String,
  draft: MutableState<ThreadSettings>,
) {
  // Null counts as auto, so auto appears selected before any choice.
  val current = draft.value.reasoningSummary ?: "auto"
  SettingToggle(
    summary,
    current == summary,
    remember(draft, summary) { { draft.value = draft.value.copy(reasoningSummary = summary) } },
  )
}
