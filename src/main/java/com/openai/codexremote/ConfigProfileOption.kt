package com.openai.codexremote

data class ConfigProfileOption(
    val id: String,
    val name: String,
    val settings: ThreadSettings = ThreadSettings(),
)

/**
 * The profile's model and reasoning effort, e.g. "gpt-5, High"; the id when it sets neither.
 */
fun ConfigProfileOption.configProfileDetail(): String =
    listOfNotNull(settings.model, settings.reasoningEffort?.intelligenceShortLabel())
        .joinToString(", ")
        .ifEmpty { id }
