/*
 * Renders the Verbosity setting as a label over a row of three options that all share one draft,
 * so picking one updates the draft the others read.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.VerbositySettingItem(
  draft: MutableState<ThreadSettings>,
) {
  SettingLabel("Verbosity")
  LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // List order sets on-screen order; medium is the default shown when the draft's verbosity is
    // null.
    listOf("low", "medium", "high").forEach { verbosity ->
      item { VerbosityOptionItem(verbosity, draft) }
    }
  }
}
