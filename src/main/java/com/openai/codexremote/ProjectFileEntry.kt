/*
 * One listing entry, with isDirectory and isFile stored as independent flags.
 */
package com.openai.codexremote

data class ProjectFileEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val isFile: Boolean,
)
