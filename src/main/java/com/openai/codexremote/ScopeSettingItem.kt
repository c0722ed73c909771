/*
 * Renders the Scope setting as a label over a row of two chips, workspace then global.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ScopeSettingItem(
  scope: MutableState<String>,
) {
  SettingLabel("Scope")
  LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Both chips get the same MutableState, so a write by either is seen by the other and by the
    // caller.
    item { WorkspaceScopeChip(scope) }
    item { GlobalScopeChip(scope) }
  }
}
