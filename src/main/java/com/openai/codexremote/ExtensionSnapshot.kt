/*
 * Immutable snapshot of MCP servers, skills and plugins, with separate error strings; every field
 * defaults to empty or null.
 */
package com.openai.codexremote

data class ExtensionSnapshot(
    val mcpServers: List<McpServerSummary> = emptyList(),
    val skills: List<SkillSummary> = emptyList(),
    val plugins: List<PluginSummary> = emptyList(),
    val featuredPluginIds: List<String> = emptyList(),
    val marketplaceLoadErrors: List<String> = emptyList(),
    val mcpError: String? = null,
    val skillsError: String? = null,
    val pluginsError: String? = null,
)
