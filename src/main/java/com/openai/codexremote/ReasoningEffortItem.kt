/*
 * Renders a single reasoning-effort toggle bound to the shared draft. It shows as selected only
 * when the draft's reasoningEffort equals this item's effort string exactly. Clicking it stores a
 * copy of the draft carrying that effort.
 */
package com.openai.codexremote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReasoningEffortItem(
    private val effort: String,
    private val draft: MutableState<ThreadSettings>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
                                        SettingToggle(
                                            label = effort.intelligenceShortLabel(),
                                            selected = draft.value.reasoningEffort == effort,
                                            onClick = { draft.value = draft.value.copy(reasoningEffort = effort) }
                                        )
    }
}
