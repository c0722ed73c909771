/*
 * Holds a server's name, optional auth status, and tool, resource and template counts.
 */
package com.openai.codexremote

data class McpServerSummary(
    val name: String,
    val authStatus: String? = null,
    val toolCount: Int = 0,
    val resourceCount: Int = 0,
    val resourceTemplateCount: Int = 0,
)
