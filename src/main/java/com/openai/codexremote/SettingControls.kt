/*
 * Provides the small styled pieces that settings lists are built from: headings, option chips, an
 * outlined selectable row and a text field palette, all using the app's color values. None of them
 * keeps state. Whether a chip or row looks selected comes only from the values the caller passes.
 * A click either runs the caller's callback or, for the scope chips, writes a fixed string into a
 * MutableState the caller owns.
 */
package com.openai.codexremote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Small uppercase-free heading above one group of settings.
 */
@Composable
internal fun SettingLabel(text: String) {
    Text(
        text,
        color = TextMuted,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
    )
}

/**
 * A chip that shows one choice of a setting; the caller decides what a click selects.
 */
@Composable
internal fun SettingToggle(label: String, selected: Boolean, onClick: () -> Unit) {
    // Only container and label colors are overridden: unselected chips sit on AppBackground and
    // selected ones on PaneRaised, with TextPrimary labels in both states, so the background is
    // the selection cue; other chip colors keep the FilterChipDefaults values.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = AppBackground,
            labelColor = TextPrimary,
            selectedContainerColor = PaneRaised,
            selectedLabelColor = TextPrimary,
        ),
    )
}

/**
 * A full-width row with a title and a muted subtitle, outlined more strongly while selected.
 */
@Composable
internal fun SelectableSettingRow(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    // One shape is shared by clip and border, so the fill, the outline and the click ripple all
    // follow the same 8dp corners.
    val shape = RoundedCornerShape(8.dp)
    // Modifier order matters here. Clipping before background rounds the fill, and clickable
    // before padding makes the padded area part of the tap target. Selection switches both the
    // fill and the border (2dp TextPrimary versus 1dp Border).
    Column(
        Modifier.fillMaxWidth().clip(shape).background(if (selected) PaneRaised else AppBackground)
            .border(if (selected) 2.dp else 1.dp, if (selected) TextPrimary else Border, shape)
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        if (subtitle.isNotBlank()) {
            Text(subtitle, color = TextMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// The memory scope a thread reads and writes: its workspace's memory or the global one.
@Composable
internal fun LazyItemScope.WorkspaceScopeChip(scope: MutableState<String>) {
    // Selection is an exact string match, so a scope holding any other value selects neither chip.
    // Clicking overwrites the shared state, which is how this chip and the global one act as a
    // pair; the LazyItemScope receiver only limits where they can be called.
    SettingToggle("workspace", scope.value == "workspace") { scope.value = "workspace" }
}

/**
 * Writes "global" into the same state the workspace chip reads, so choosing one deselects the
 * other on the next recomposition.
 */
@Composable
internal fun LazyItemScope.GlobalScopeChip(scope: MutableState<String>) {
    SettingToggle("global", scope.value == "global") { scope.value = "global" }
}

/**
 * Passes mode and the draft settings state unchanged to WebSearchOptionItem.
 */
@Composable
internal fun LazyItemScope.WebSearchModeChip(mode: String, draft: MutableState<ThreadSettings>) {
    WebSearchOptionItem(mode, draft)
}

/**
 * Sets text, border, label and cursor colors: focused fields use TextPrimary for all of them,
 * unfocused ones use Border and TextMuted. Every other color keeps the OutlinedTextFieldDefaults
 * value.
 */
@Composable
internal fun codexTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextPrimary,
    unfocusedTextColor = TextPrimary,
    focusedBorderColor = TextPrimary,
    unfocusedBorderColor = Border,
    focusedLabelColor = TextPrimary,
    unfocusedLabelColor = TextMuted,
    cursorColor = TextPrimary,
)
