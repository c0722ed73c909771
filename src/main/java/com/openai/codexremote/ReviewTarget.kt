/*
 * Describes what to review; with no arguments it targets uncommitted changes.
 */
package com.openai.codexremote

data class ReviewTarget(
    val type: String = "uncommittedChanges",
    val branch: String? = null,
    val sha: String? = null,
    val title: String? = null,
    val instructions: String? = null,
)
