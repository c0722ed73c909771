package com.openai.codexremote

/**
 * No field has a default, so every count and timestamp must be supplied.
 */
data class ProjectSummary(
    val id: String,
    val name: String,
    val path: String,
    val trustLevel: String,
    val updatedAt: Long,
    val threadCount: Int,
    val runningCount: Int,
)

/**
 * Null when the path may be sent; a blank path gets the message shown instead.
 */
fun projectPathValidationMessage(path: String): String? =
    if (path.isBlank()) "Enter the project folder's path." else null
