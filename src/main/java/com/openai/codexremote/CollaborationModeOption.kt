package com.openai.codexremote

/**
 * Data class equality compares all four fields, including the nullable ones.
 */
data class CollaborationModeOption(
    val name: String,
    val mode: String,
    val model: String? = null,
    val reasoningEffort: String? = null,
)

/**
 * The relay's modes, led by a "default" mode when it lists none, so a draft without a
 * collaboration mode still has a row shown as selected.
 */
fun collaborationModeOptions(modes: List<CollaborationModeOption>): List<CollaborationModeOption> =
    if (modes.any { it.mode == "default" }) modes else listOf(CollaborationModeOption(name = "Default", mode = "default")) + modes

/**
 * The model and effort a mode switches to; a mode that sets neither keeps the draft's own.
 */
fun collaborationModeDetail(mode: CollaborationModeOption): String =
    listOfNotNull(mode.model, mode.reasoningEffort?.intelligenceShortLabel())
        .joinToString(", ")
        .ifEmpty { "Keeps the current model and effort" }
