/*
 * Shows one verbosity choice as a toggle, checked when it equals the draft's verbosity.
 */
package com.openai.codexremote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.VerbosityOptionItem(
  verbosity: String,
  draft: MutableState<ThreadSettings>,
) {
  // Null counts as medium, so medium appears selected before any choice.
  val current = draft.value.verbosity ?: "medium"
  SettingToggle(
    verbosity,
    current == verbosity,
    remember(draft, verbosity) { { draft.value = draft.value.copy(verbosity = verbosity) } },
  )
}
