/*
 * Lays out the thread settings drawer as a list of setting items over one draft of the thread's
 * settings and a set of text states. The draft is remembered per selected thread and received
 * settings. The free-text states are rebuilt from the draft only when their own source fields
 * change, and Apply merges them back through SettingsTexts.applyTo before sending. The header and
 * thread-action buttons hand off to caller callbacks, and the thread actions appear only while a
 * thread is selected.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The thread settings drawer. Choices that take effect at once (sandbox, permissions, network)
 * go straight to onUpdateSettings; the others edit a draft that Apply sends, Reset drops (and asks
 * the desktop to reset the selected thread's settings) and Defaults replaces with the default settings.
 */
@Composable
internal fun ThreadSettingsDrawerContent(
    state: UiState,
    onClose: () -> Unit,
    onUpdateSettings: (ThreadSettings) -> Unit,
    onOpenSettings: () -> Unit,
    onNewThread: () -> Unit,
    onEditGoal: () -> Unit,
    onForkThread: () -> Unit,
    onStartReview: () -> Unit,
    onCompactThread: () -> Unit,
    onRollbackThread: () -> Unit,
    onOpenFiles: (String) -> Unit,
) {
    // A new thread or new settings from the relay start a fresh draft.
    val draft = remember(state.selectedThreadId, state.settings) { mutableStateOf(state.settings) }
    // Rebuilt only when one of these source fields in the draft changes, as after Reset, Defaults
    // or a new draft. Edits to other settings, such as the model, leave unapplied text alone.
    // Typing changes only the texts and never these keys, so a keystroke never rebuilds them.
    val texts = remember(draft.value.profile, draft.value.modelProvider, draft.value.reviewModel, draft.value.webSearchAllowedDomains,
        draft.value.baseInstructions, draft.value.developerInstructions, draft.value.memoryMode) { SettingsTexts(draft.value) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Thread settings", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            TextButton(onOpenSettings) { Text("Settings") }
            TextButton(onClose) { Text("Close") }
        }
        // Takes the space left under the header, so the header stays put while the list scrolls.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { with(NewThreadItem(onNewThread)) { invoke() } }
            item { with(SettingsModelItem(state, draft)) { Content() } }
            item { with(ReasoningSettingsItem(state, draft)) { Content() } }
            item { ReasoningSummarySettingItem(draft) }
            item { VerbositySettingItem(draft) }
            item { with(SettingsModeItem(state, draft)) { Content() } }
            // These three items get onUpdateSettings and not the draft, so their changes are sent
            // without Apply.
            item { with(SandboxSettingsItem(state, onUpdateSettings)) { Content() } }
            item { with(PermissionsSettingsItem(state, onUpdateSettings)) { Content() } }
            item { with(ThreadNetworkSettingItem(state, onUpdateSettings)) { invoke() } }
            item { with(WebSearchModeRow(draft)) { Content() } }
            // WebSearchDetailColumn and AdvancedModelItem are handed the same domains state, so an
            // edit through either one is seen by both.
            item { with(WebSearchDetailColumn(draft, texts.domains)) { Content() } }
            item {
                with(AdvancedModelItem(state, texts.profile, texts.modelProvider, texts.reviewModel, draft, texts.domains,
                    texts.baseInstructions, texts.developerInstructions)) { invoke() }
            }
            item {
                SettingLabel("Instructions")
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(texts.baseInstructions.value, { texts.baseInstructions.value = it }, Modifier.fillMaxWidth(),
                        label = { Text("Base instructions") }, maxLines = 4, colors = codexTextFieldColors())
                    OutlinedTextField(texts.developerInstructions.value, { texts.developerInstructions.value = it }, Modifier.fillMaxWidth(),
                        label = { Text("Developer instructions") }, maxLines = 4, colors = codexTextFieldColors())
                }
            }
            item { ScopeSettingItem(texts.memoryScope) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sends the draft with the text fields folded in. The draft state itself is
                    // not changed by this.
                    Button({ onUpdateSettings(texts.applyTo(draft.value)) }) { Text("Apply") }
                    val resetThreadSettings = LocalResetThreadSettings.current
                    // The draft returns to the settings last received, and the reset callback is
                    // the one LocalResetThreadSettings provides here.
                    OutlinedButton({ draft.value = state.settings; resetThreadSettings() }) { Text("Reset") }
                    // Only swaps the draft and sends nothing until Apply. The texts follow
                    // wherever the default values of their fields differ, because their keys
                    // change.
                    OutlinedButton({ draft.value = state.defaultSettings }) { Text("Defaults") }
                }
            }
            // Without a selected thread the list has no thread actions item.
            state.selectedThread?.let { thread ->
                item {
                    with(ThreadActionsItem(thread, state, onEditGoal, onForkThread, onStartReview, onCompactThread, onRollbackThread, onOpenFiles)) { invoke() }
                }
            }
        }
    }
}

/**
 * The free-text fields of the draft, edited apart from it and folded back in by Apply.
 */
private class SettingsTexts(settings: ThreadSettings) {
    /**
     * Each null setting starts as an empty field.
     */
    val profile = mutableStateOf(settings.profile.orEmpty())
    val modelProvider = mutableStateOf(settings.modelProvider.orEmpty())
    val reviewModel = mutableStateOf(settings.reviewModel.orEmpty())
    /**
     * Domains are shown joined by ", ", so ["alpha", "beta"] becomes "alpha, beta" and applyTo
     * splits it back to the same two entries. "alpha, beta\n\n gamma" gives three entries, and ",
     * ," gives null.
     */
    val domains = mutableStateOf(settings.webSearchAllowedDomains?.joinToString(", ").orEmpty())
    /**
     * applyTo sends the instructions as typed, without trimming, unless they are blank. Profile,
     * provider and review model are trimmed.
     */
    val baseInstructions = mutableStateOf(settings.baseInstructions.orEmpty())
    val developerInstructions = mutableStateOf(settings.developerInstructions.orEmpty())
    /**
     * Holds the draft's memoryMode. ScopeSettingItem edits it, and applyTo writes it back
     * untrimmed.
     */
    val memoryScope = mutableStateOf(settings.memoryMode.orEmpty())

    // Blank fields send no value; domains may be split by commas or lines.
    fun applyTo(draft: ThreadSettings): ThreadSettings = draft.copy(
        profile = profile.value.trim().ifBlank { null },
        modelProvider = modelProvider.value.trim().ifBlank { null },
        reviewModel = reviewModel.value.trim().ifBlank { null },
        webSearchAllowedDomains = domains.value.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { null },
        baseInstructions = baseInstructions.value.ifBlank { null },
        developerInstructions = developerInstructions.value.ifBlank { null },
        memoryMode = memoryScope.value.ifBlank { null },
    )
}
