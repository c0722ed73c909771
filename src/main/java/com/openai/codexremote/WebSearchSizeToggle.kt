/*
 * Renders one context-size option as a toggle. It is selected when the draft's size matches it,
 * and tapping it stores that size in the draft.
 */
package com.openai.codexremote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WebSearchSizeToggle(
    private val size: String,
    private val draft: MutableState<ThreadSettings>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // An unset context size counts as "medium".
        val selected = (draft.value.webSearchContextSize ?: "medium") == size
        // copy keeps the other settings, and assigning the new value recomposes every toggle that
        // reads draft.
        SettingToggle(size, selected) { draft.value = draft.value.copy(webSearchContextSize = size) }
    }
}
