/*
 * One file's read result, holding nullable text plus size and truncation flags.
 */
package com.openai.codexremote

data class ProjectFileContent(
    val path: String,
    val name: String,
    val text: String?,
    val isText: Boolean,
    val sizeBytes: Int,
    val truncated: Boolean,
)
