/*
 * Immutable record of one terminal command: status, output, an optional exit code, and timeout and
 * truncation flags.
 */
package com.openai.codexremote

data class TerminalEntry(
    val id: String,
    val command: String,
    val cwd: String,
    val status: String,
    val output: String = "",
    val exitCode: Int? = null,
    val timedOut: Boolean = false,
    val truncated: Boolean = false
)
