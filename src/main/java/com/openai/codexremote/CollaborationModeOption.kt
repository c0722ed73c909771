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
