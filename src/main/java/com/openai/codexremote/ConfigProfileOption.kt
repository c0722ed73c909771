package com.openai.codexremote

data class ConfigProfileOption(
    val id: String,
    val name: String,
    val settings: ThreadSettings = ThreadSettings(),
)
