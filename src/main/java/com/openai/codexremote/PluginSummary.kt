/*
 * Immutable record of a plugin's listing and state: only id, name and displayName are required,
 * while description defaults empty, flags false, capabilities empty and the rest null.
 */
package com.openai.codexremote

data class PluginSummary(
    val id: String,
    val name: String,
    val displayName: String,
    val description: String = "",
    val category: String? = null,
    val installed: Boolean = false,
    val enabled: Boolean = false,
    val availability: String? = null,
    val installPolicy: String? = null,
    val authPolicy: String? = null,
    val capabilities: List<String> = emptyList(),
    val marketplaceName: String? = null,
    val marketplacePath: String? = null,
    val featured: Boolean = false,
)
