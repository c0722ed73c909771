/*
 * Builds the web search detail settings as a label over a column holding a row of context-size
 * toggles and a text field for allowed domains. The toggles and the field write to two separate
 * states passed in by the caller. The toggles change `draft`, and the field changes `domainsText`.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content is an extension on LazyItemScope, so it can only be called from inside an item of a lazy
 * list.
 */
internal class WebSearchDetailColumn(
    private val draft: MutableState<ThreadSettings>,
    private val domainsText: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingLabel("Web Search Detail")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every toggle shares one draft, so choosing a size replaces
                // `webSearchContextSize` and the other toggles recompose as unselected.
                listOf("low", "medium", "high").forEach { size -> item { with(WebSearchSizeToggle(size, draft)) { Content() } } }
            }
            // Text is stored exactly as typed, newlines included. No splitting into domains
            // happens here. maxLines = 2 caps the field's visible height, not how many lines can
            // be entered.
            OutlinedTextField(
                value = domainsText.value,
                onValueChange = { domainsText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Allowed Domains (one per line)") },
                maxLines = 2,
                colors = codexTextFieldColors(),
            )
        }
    }
}
