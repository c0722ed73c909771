/*
 * Shows one web-search mode as a toggle, checked when it equals the draft's webSearch.
 */
package com.openai.codexremote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.WebSearchOptionItem(
  mode: String,
  draft: MutableState<ThreadSettings>,
) {
  // Null counts as disabled, so the disabled mode is selected by default.
  val current = draft.value.webSearch ?: "disabled"
  SettingToggle(
    mode,
    current == mode,
    remember(draft, mode) { { draft.value = draft.value.copy(webSearch = mode) } },
  )
}
