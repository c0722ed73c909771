/*
 * Renders the "Advanced Model" settings block inside a lazy list: one selectable row per entry in
 * the state's profile options, followed by single-line text fields for profile, model provider and
 * review model. The class keeps no state of its own, since every value it reads or writes lives in
 * MutableState holders supplied by the caller. Tapping a profile row rebuilds the draft
 * ThreadSettings from that profile and then resyncs all six text holders from the result. Typing
 * in a field changes only that field's holder and leaves the draft untouched here.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The caller owns all holders, so it must pass the same instances on each composition for edits to
 * persist.
 */
internal class AdvancedModelItem(
    private val state: UiState,
    private val profileText: MutableState<String>,
    private val modelProviderText: MutableState<String>,
    private val reviewModelText: MutableState<String>,
    private val draft: MutableState<ThreadSettings>,
    private val webSearchDomainsText: MutableState<String>,
    private val baseInstructionsText: MutableState<String>,
    private val developerInstructionsText: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
                        SettingLabel("Advanced Model")
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A row counts as selected when profileText equals the profile's id.
                            // Typing an exact id into the Profile field therefore highlights the
                            // matching row as well.
                            state.profileOptions.forEach { profile ->
                                SelectableSettingRow(
                                    title = profile.name,
                                    subtitle = profile.configProfileDetail(),
                                    selected = profileText.value == profile.id
                                ) {
                                    // Applying a profile also refreshes the dependent text fields
                                    val profileSettings = draft.value.withProfile(profile)
                                    draft.value = profileSettings
                                    profileText.value = profile.id
                                    // Null settings become "" so the fields show blank text
                                    // instead of the word null.
                                    modelProviderText.value = profileSettings.modelProvider.orEmpty()
                                    reviewModelText.value = profileSettings.reviewModel.orEmpty()
                                    // A domain list of a.com and b.org becomes "a.com, b.org". A
                                    // null list becomes an empty field, and so does an empty list.
                                    webSearchDomainsText.value = profileSettings.webSearchAllowedDomains?.joinToString(", ").orEmpty()
                                    baseInstructionsText.value = profileSettings.baseInstructions.orEmpty()
                                    developerInstructionsText.value = profileSettings.developerInstructions.orEmpty()
                                }
                            }
                            // Edits here only replace profileText and do not run withProfile, so
                            // the draft and the other fields keep their current values.
                            OutlinedTextField(
                                value = profileText.value,
                                onValueChange = { profileText.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Profile") },
                                singleLine = true,
                                colors = codexTextFieldColors()
                            )
                            OutlinedTextField(
                                value = modelProviderText.value,
                                onValueChange = { modelProviderText.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Model provider") },
                                singleLine = true,
                                colors = codexTextFieldColors()
                            )
                            OutlinedTextField(
                                value = reviewModelText.value,
                                onValueChange = { reviewModelText.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Review model") },
                                singleLine = true,
                                colors = codexTextFieldColors()
                            )
                        }
    }
}
